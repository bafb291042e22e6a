/*
 * Lifecycle states, grouped by TrackingStatus into running and attention sets.
 */
package app.evvidex.tracking

enum class TrackingPhase {
    OFF, STARTING, WAITING, RECORDING, PAUSED, NO_SIGNAL, INTERRUPTED, ERROR
}
