/*
 * Immutable records describing changes to shifts and vehicles. Every event except ShiftStarted and
 * VehicleSaved names its shift through shiftId.
 */
package app.evvidex.domain

sealed interface Event {
    data class ShiftStarted(
        val id: String,
        val at: Long,
        val odometer: Long,
        val vehicle: Vehicle
    ) : Event
    data class EntryAdded(val shiftId: String, val entry: Entry) : Event
    data class EntryVoided(val shiftId: String, val entryId: String) : Event
    data class DistanceAdded(val shiftId: String, val meters: Long) : Event
    /**
     * The same event type records both the start and the end of a break, and paused carries the
     * new state.
     */
    data class BreakChanged(val shiftId: String, val at: Long, val paused: Boolean) : Event
    data class ShiftFinished(val shiftId: String, val at: Long, val odometer: Long) : Event
    data class VehicleSaved(val vehicle: Vehicle) : Event
}
