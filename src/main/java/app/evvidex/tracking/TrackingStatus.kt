/*
 * Status snapshot. The five phases after OFF count as running. NO_SIGNAL, INTERRUPTED and ERROR
 * need attention, so NO_SIGNAL is in both sets.
 */
package app.evvidex.tracking

data class TrackingStatus(
    val phase: TrackingPhase = TrackingPhase.OFF,
    val shiftId: String? = null,
    val message: String = "GPS выключен"
) {
    val running get() = phase in setOf(TrackingPhase.STARTING, TrackingPhase.WAITING, TrackingPhase.RECORDING, TrackingPhase.PAUSED, TrackingPhase.NO_SIGNAL)
    val needsAttention get() = phase in setOf(TrackingPhase.NO_SIGNAL, TrackingPhase.INTERRUPTED, TrackingPhase.ERROR)
}
