/*
 * Tests DistanceFilter's choice of fixes (too early, too inaccurate, too old, too far) and its
 * rounding to whole meters, with any fraction kept for the next fix.
 */
package app.evvidex.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DistanceFilterTest {
    private val second = 1_000_000_000L

    /** [north] degrees north of the start (0.0009 is some 100 m), taken at [at] seconds. */
    private fun fix(north: Double, at: Long, accuracy: Float = 5f) = Fix(55.75 + north, 37.6, accuracy, at * second)

    @Test fun onlyFreshAccurateFixesWithinReachAreMeasured() {
        // A reset at 10 s makes the fix taken at 5 s too early to count.
        val filter = DistanceFilter().apply { reset(10 * second) }
        assertEquals(0L, filter.accept(fix(0.0, 5), 20 * second))
        assertFalse(filter.freshFix)
        filter.accept(fix(0.0, 20, accuracy = 31f), 20 * second)
        assertFalse(filter.freshFix)
        // A fix taken at 20 s but handled at 51 s is 31 s old and is refused as stale.
        filter.accept(fix(0.0, 20), 51 * second)
        assertFalse(filter.freshFix)
        filter.accept(fix(0.0, 20), 20 * second)
        assertTrue(filter.freshFix)
        // 0.009 degrees (about 1 km) in ten seconds is out of reach and refused.
        assertEquals(0L, filter.accept(fix(0.009, 30), 30 * second))
        assertFalse(filter.freshFix)
        // Measured from the last accepted fix at 0.0, not from the refused one: 0.0009 degrees is
        // 100 m.
        assertEquals(100L, filter.accept(fix(0.0009, 40), 40 * second))
    }

    @Test fun smallMovesWaitAndFractionsCarryOver() {
        val filter = DistanceFilter()
        filter.accept(fix(0.0, 0), 0)
        // 0.00008 degrees is about 8.9 m, too small to count yet, though the fix is still fresh.
        assertEquals(0L, filter.accept(fix(0.00008, 1), 1 * second))
        assertTrue(filter.freshFix)
        // From 0 to 0.00015 degrees is about 16.7 m: 16 counted, the fraction kept.
        assertEquals(16L, filter.accept(fix(0.00015, 2), 2 * second))
        // The total at 0.0003 is about 33.4 m; 33 − 16 = 17.
        assertEquals(17L, filter.accept(fix(0.0003, 3), 3 * second))
    }
}
