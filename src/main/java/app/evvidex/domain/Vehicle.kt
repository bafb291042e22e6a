/*
 * Describes a vehicle's rent, wear, fuel and percentage rates; validate throws
 * IllegalArgumentException when any value falls out of range.
 */
package app.evvidex.domain

import java.math.BigDecimal

data class Vehicle(
    val name: String = "Мой автомобиль",
    val ownership: Ownership = Ownership.OWN,
    val rent: Long = 0,
    val wearPerKm: Long = 0,
    val consumption: String = "10",
    val fuelPrice: Long = 0,
    val commissionPercent: String = "0",
    val taxPercent: String = "0",
) {
    fun validate() {
        require(name.isNotBlank() && name.length <= 100) { "Укажите название автомобиля" }
        // Rent, wear per km and fuel price must each lie within 0 to 10,000,000,000 inclusive.
        require(listOf(rent, wearPerKm, fuelPrice).all { it in 0..10_000_000_000L })
        // A null result from parseDecimal fails the check through == true, so consumption must
        // parse and be at most 100.
        require(parseDecimal(consumption)?.let { it <= BigDecimal("100") } == true)
        require(listOf(commissionPercent, taxPercent).all { parseDecimal(it)?.let { v -> v <= BigDecimal("100") } == true })
    }
}
