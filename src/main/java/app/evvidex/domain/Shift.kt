/*
 * Holds one vehicle shift and derives its distance and working time from odometer, GPS and break
 * fields.
 */
package app.evvidex.domain

data class Shift(
    val id: String,
    val vehicle: Vehicle,
    val startedAt: Long,
    val startOdometer: Long,
    val finishedAt: Long? = null,
    val endOdometer: Long? = null,
    val gpsMeters: Long = 0,
    val entries: List<Entry> = emptyList(),
    val breakStartedAt: Long? = null,
    val breakMillis: Long = 0,
) {
    /**
     * The odometer difference wins once endOdometer is set, e.g. 1500 - 1200 = 300; otherwise
     * gpsMeters is used.
     */
    val meters: Long get() = endOdometer?.let { it - startOdometer } ?: gpsMeters
    fun workMillis(now: Long): Long {
        val active = (finishedAt ?: now) - startedAt - breakMillis
        // An open break is measured to finish or now and also subtracted; the result never drops
        // below zero.
        val openBreak = breakStartedAt?.let { (finishedAt ?: now) - it } ?: 0L
        return (active - openBreak).coerceAtLeast(0)
    }
}
