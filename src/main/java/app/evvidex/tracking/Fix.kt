/*
 * One location sample, as checked and measured by DistanceFilter.
 */
package app.evvidex.tracking

data class Fix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val elapsedNanos: Long
)
