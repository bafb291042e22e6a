/*
 * Tests Diary.apply's rules for which events may follow which, and the money arithmetic of
 * Shift.totals, on plain objects with no storage.
 */
package app.evvidex.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DiaryTest {
    private val own = Vehicle()
    /**
     * Shift "s" started at 1000 ms with the odometer at 1_000_000 m (1000 km).
     */
    private val started = Diary().apply(Event.ShiftStarted("s", 1_000, 1_000_000, own))

    private fun entry(kind: EntryKind = EntryKind.ORDER, paidMeters: Long = 0) =
        Event.EntryAdded("s", Entry(kind = kind, amount = 100_000, paidMeters = paidMeters))

    private fun refused(diary: Diary, event: Event) {
        assertThrows(IllegalArgumentException::class.java) { diary.apply(event) }
    }

    @Test fun refusesWhatTheRulesForbid() {
        // In order: a second start while one is active, a finish below the start odometer, and a
        // finish at 50 km after 60 km were paid with a passenger.
        refused(started, Event.ShiftStarted("t", 2_000, 0, own))
        refused(started, Event.ShiftFinished("s", 2_000, 999_999))
        refused(started.apply(entry(paidMeters = 60_000)), Event.ShiftFinished("s", 2_000, 1_050_000))
        // Then an entry after the finish, a rent entry on an owned vehicle, and ending a break
        // that was never started.
        refused(started.apply(Event.ShiftFinished("s", 2_000, 1_050_000)), entry())
        refused(started, entry(EntryKind.RENT))
        refused(started, Event.BreakChanged("s", 2_000, false))
        val paused = started.apply(Event.BreakChanged("s", 2_000, true))
        refused(paused, Event.BreakChanged("s", 3_000, true))
        refused(paused, Event.DistanceAdded("s", 100))
        refused(started, Event.DistanceAdded("other", 100))
    }

    @Test fun finishingTakesTheOdometerDistanceAndCountsABreakStillOpen() {
        val diary = started
            .apply(Event.DistanceAdded("s", 7_000))
            .apply(Event.BreakChanged("s", 2_000, true))
            .apply(Event.ShiftFinished("s", 5_000, 1_050_000))
        val shift = diary.shifts.single()
        // The odometer wins over GPS: 1_050_000 − 1_000_000 = 50_000 m, not the 7_000 recorded.
        assertEquals(50_000L, shift.meters)
        // The break still open at 2_000 is closed by the finish at 5_000: 3_000 ms.
        assertEquals(3_000L, shift.breakMillis)
        assertNull(shift.breakStartedAt)
        assertNull(diary.active)
    }

    @Test fun totalsEstimateFuelAndWearFromDistanceAndReserveTax() {
        val vehicle = Vehicle(wearPerKm = 40, consumption = "8", fuelPrice = 5_000, taxPercent = "6")
        val entries = listOf(
            Entry(kind = EntryKind.ORDER, amount = 100_000, commission = 20_000),
            Entry(kind = EntryKind.FUEL, amount = 30_000),
            Entry(kind = EntryKind.WASH, amount = 5_000),
        )
        // For 10 km: fuel 8 l/100 km × 10 km = 0.8 l × 5_000 = 4_000, wear 40 × 10 = 400, tax 6 %
        // of 100_000 = 6_000.
        val totals = Shift("s", vehicle, 0, 0, gpsMeters = 10_000, entries = entries).totals()
        assertEquals(Totals(100_000, 20_000, 6_000, 4_000, 400, 5_000, 55_000), totals)
        // 100_000 − 20_000 − 6_000 − 4_000 − 400 − 5_000 = 64_600; the 30_000 paid for fuel is not
        // subtracted beside the fuel estimate.
        assertEquals(64_600L, totals.profit)
        // Cash flow counts what was actually paid: 100_000 − 20_000 − 30_000 − 5_000 = 45_000.
        assertEquals(45_000L, totals.cashFlow)
    }

    @Test fun aRentedVehicleCostsItsRentAtAnyDistance() {
        val rented = Vehicle(ownership = Ownership.RENT, rent = 150_000, wearPerKm = 40)
        val diary = Diary()
            .apply(Event.ShiftStarted("s", 0, 0, rented))
            .apply(Event.DistanceAdded("s", 10_000))
            .apply(entry(EntryKind.RENT))
        val totals = diary.active!!.totals()
        // The car cost is the vehicle's rent, not wear: 40 × 10 km would give only 400.
        assertEquals(150_000L, totals.carCost)
        // The rent entry paid 100_000 with no income, so the cash flow is −100_000.
        assertEquals(-100_000L, totals.cashFlow)
    }
}
