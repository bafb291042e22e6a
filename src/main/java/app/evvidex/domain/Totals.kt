/*
 * Derives total costs, profit and cash flow from stored money amounts.
 */
package app.evvidex.domain

data class Totals(
    val revenue: Long,
    val commission: Long,
    val tax: Long,
    val fuelCost: Long,
    val carCost: Long,
    val otherCosts: Long,
    val cashOut: Long,
) {
    val costs: Long get() = commission + tax + fuelCost + carCost + otherCosts
    val profit: Long get() = revenue - costs
    /**
     * This uses cashOut rather than costs, so it can differ from profit.
     */
    val cashFlow: Long get() = revenue - cashOut
}
