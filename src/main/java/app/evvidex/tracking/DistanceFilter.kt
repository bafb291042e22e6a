/*
 * Converts a stream of location fixes into whole meters travelled. Each accepted fix is checked,
 * then measured by haversine distance against the last anchored fix. Only movement beyond an
 * accuracy-based threshold is returned, and fractions carry over between calls.
 */
package app.evvidex.tracking

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class DistanceFilter {
    private var previous: Fix? = null
    private var remainder = 0.0
    private var notBeforeNanos = 0L

    var freshFix: Boolean = false
        private set

    fun reset(notBeforeNanos: Long = 0) {
        previous = null
        remainder = 0.0
        this.notBeforeNanos = notBeforeNanos
        freshFix = false
    }

    /** Returns whole meters to commit; a sub-meter remainder is carried forward. */
    fun accept(fix: Fix, nowNanos: Long): Long {
        freshFix = false
        // A fix is used only with accuracy 0–30, finite in-range coordinates, and a timestamp
        // between notBeforeNanos and now, at most 30 s old.
        val fresh = fix.accuracy in 0.0f..30.0f &&
            fix.latitude.isFinite() && fix.latitude in -90.0..90.0 &&
            fix.longitude.isFinite() && fix.longitude in -180.0..180.0 &&
            fix.elapsedNanos in notBeforeNanos..nowNanos && nowNanos - fix.elapsedNanos in 0..30_000_000_000L
        if (!fresh) return 0
        val old = previous
        if (old == null) {
            previous = fix
            freshFix = true
            return 0
        }

        val deltaSeconds = (fix.elapsedNanos - old.elapsedNanos) / 1_000_000_000.0
        if (deltaSeconds <= 0) return 0
        // After a gap over 60 s the fix becomes the new anchor, so the unseen stretch adds
        // nothing.
        if (deltaSeconds > 60) {
            previous = fix
            remainder = 0.0
            freshFix = true
            return 0
        }

        val earthRadius = 6_371_000.0
        val latitude1 = Math.toRadians(old.latitude)
        val latitude2 = Math.toRadians(fix.latitude)
        val deltaLatitude = latitude2 - latitude1
        val deltaLongitude = Math.toRadians(fix.longitude - old.longitude)
        val haversine = sin(deltaLatitude / 2).pow(2) +
            cos(latitude1) * cos(latitude2) * sin(deltaLongitude / 2).pow(2)
        val distance = 2 * earthRadius * asin(sqrt(haversine.coerceIn(0.0, 1.0)))
        // Jumps faster than 60 m/s are dropped and the anchor is kept.
        if (distance / deltaSeconds > 60) return 0

        freshFix = true
        // E.g. accuracies 8 and 16 give 12; an 11 m move returns 0 and later fixes still measure
        // from the old anchor.
        val threshold = max(10.0, (old.accuracy + fix.accuracy) / 2.0)
        if (distance < threshold) return 0
        previous = fix
        // E.g. 12.7 plus a carried 0.6 is 13.3: return 13, keep 0.3.
        val preciseMeters = distance + remainder
        val whole = preciseMeters.toLong()
        remainder = preciseMeters - whole
        return whole
    }
}
