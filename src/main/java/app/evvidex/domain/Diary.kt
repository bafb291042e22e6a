/*
 * An immutable driver diary whose state advances only through apply, which checks an event and
 * returns a new Diary with the vehicle or a single shift replaced. Shift events are routed by id
 * through change, so a ShiftStarted must come before any other event for that shift. Any failed
 * require throws IllegalArgumentException before a copy is returned, so the caller's current Diary
 * stays untouched. Breaks and GPS distance are tracked on the open shift and folded into its
 * totals.
 */
package app.evvidex.domain

data class Diary(
    val vehicle: Vehicle = Vehicle(),
    val shifts: List<Shift> = emptyList(),
) {
    /**
     * singleOrNull gives null both when no shift is open and when several are; apply refuses to
     * start a shift while one is open, so only one can be open at a time.
     */
    val active get() = shifts.singleOrNull { it.finishedAt == null }

    fun apply(event: Event): Diary = when (event) {
        is Event.VehicleSaved ->
            copy(vehicle = event.vehicle.also { it.validate() })
        is Event.ShiftStarted -> {
            require(active == null) { "Сначала завершите текущую смену" }
            // Ids must be unique, because change would otherwise transform every shift sharing the
            // id.
            require(shifts.none { shift -> shift.id == event.id } && event.odometer >= 0)
            event.vehicle.validate()
            copy(
                shifts = shifts + Shift(
                    id = event.id,
                    vehicle = event.vehicle,
                    startedAt = event.at,
                    startOdometer = event.odometer,
                )
            )
        }
        is Event.ShiftFinished -> change(event.shiftId) {
            require(it.finishedAt == null && event.at >= it.startedAt)
            require(event.odometer >= it.startOdometer) {
                "Конечный пробег меньше начального"
            }
            // For example, a start of 120000 and an end of 120450 give 450, and the sum of the
            // entries' paidMeters must not exceed that.
            val distance = event.odometer - it.startOdometer
            require(distance >= it.entries.sumOf { it.paidMeters }) {
                "Общий пробег меньше пробега с пассажирами"
            }
            // A break still running at finish is closed and counted
            it.copy(
                finishedAt = event.at, endOdometer = event.odometer,
                breakMillis = it.breakMillis +
                    (it.breakStartedAt?.let { since -> event.at - since } ?: 0L),
                breakStartedAt = null,
            )
        }
        is Event.EntryAdded -> change(event.shiftId) {
            val entry = event.entry
            require(it.finishedAt == null) { "Смена уже завершена" }
            // Amount must be 1..10_000_000_000, commission can be at most the amount, and the note
            // can be at most 300 characters.
            require(
                entry.amount in 1..10_000_000_000 &&
                    entry.commission in 0..entry.amount && entry.paidMeters in 0..10_000_000 &&
                    entry.note.length <= 300
            )
            // Only orders may carry commission or paid distance, and every other kind must leave
            // both at zero.
            require(entry.kind == EntryKind.ORDER || entry.commission == 0L && entry.paidMeters == 0L)
            require(
                entry.kind != EntryKind.RENT ||
                    it.vehicle.ownership == Ownership.RENT
            ) { "В этой смене автомобиль не арендован" }
            require(it.entries.none { entry -> entry.id == event.entry.id })
            it.copy(entries = it.entries + entry)
        }
        is Event.EntryVoided -> change(event.shiftId) {
            require(it.finishedAt == null && it.entries.any { it.id == event.entryId })
            it.copy(entries = it.entries.filterNot { it.id == event.entryId })
        }
        is Event.BreakChanged -> change(event.shiftId) {
            require(it.finishedAt == null && event.at >= it.startedAt)
            // Pausing needs no running break and resuming needs one, so a repeated pause or resume
            // is rejected; this also makes breakStartedAt non-null below.
            require(event.paused == (it.breakStartedAt == null))
            if (event.paused) {
                it.copy(breakStartedAt = event.at)
            } else {
                val since = it.breakStartedAt!!
                require(event.at >= since)
                // A break from 1000 to 61000 adds 60000 ms.
                it.copy(
                    breakMillis = it.breakMillis + (event.at - since),
                    breakStartedAt = null,
                )
            }
        }
        is Event.DistanceAdded -> change(event.shiftId) {
            // No distance is counted during a break, and each sample must be 1 to 10,000.
            require(it.finishedAt == null && it.breakStartedAt == null)
            require(event.meters in 1..10_000)
            it.copy(gpsMeters = it.gpsMeters + event.meters)
        }
    }

    /**
     * Throws on an unknown id; errors thrown inside transform also propagate, so no partial copy
     * escapes.
     */
    private fun change(id: String, transform: (Shift) -> Shift): Diary {
        require(shifts.any { it.id == id }) { "Смена не найдена" }
        return copy(shifts = shifts.map { if (it.id == id) transform(it) else it })
    }
}
