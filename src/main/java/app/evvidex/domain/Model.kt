/*
 * Parses typed money and decimal text, then derives a shift's totals. Money is held as Long
 * hundredths. totals() sums entries by kind, takes tax as a percentage of revenue, and estimates
 * fuel from distance. Fuel is meters × consumption × fuelPrice / 100000, so 50000 m at "8" and 150
 * gives 600.
 */
package app.evvidex.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

/**
 * Any failure returns null. A comma is accepted as the decimal point, and more than two fraction
 * digits fail under UNNECESSARY, so "12,5" gives 1250 but "1.234" gives null.
 */
fun parseMoney(text: String): Long? = runCatching {
    require(text.length <= 24 && !text.contains('e', ignoreCase = true))
    BigDecimal(text.trim().replace(',', '.'))
        .setScale(2, RoundingMode.UNNECESSARY)
        .movePointRight(2)
        .longValueExact()
        .also { require(it in 0..10_000_000_000) }
}.getOrNull()

fun parseDecimal(text: String): BigDecimal? = runCatching {
    require(text.length <= 24 && !text.contains('e', ignoreCase = true))
    BigDecimal(text.trim().replace(',', '.')).also {
        require(it >= BigDecimal.ZERO && it <= BigDecimal("10000000"))
    }
}.getOrNull()

/**
 * Throws if percent does not parse, and rounds half up, so 1250 at "7" gives 88.
 */
fun percentage(amount: Long, percent: String): Long =
    BigDecimal.valueOf(amount)
        .multiply(requireNotNull(parseDecimal(percent)))
        .divide(BigDecimal("100"), 0, RoundingMode.HALF_UP)
        .longValueExact()

fun Shift.totals(): Totals {
    val revenue = entries.filter {
        it.kind in listOf(EntryKind.ORDER, EntryKind.INCOME)
    }.sumOf { it.amount }
    val commission = entries.sumOf { it.commission }
    val tax = percentage(revenue, vehicle.taxPercent)
    // meters * litres per 100 km * price per litre
    val fuel = BigDecimal.valueOf(meters)
        .multiply(requireNotNull(parseDecimal(vehicle.consumption)))
        .multiply(BigDecimal.valueOf(vehicle.fuelPrice))
        .divide(BigDecimal("100000"), 0, RoundingMode.HALF_UP)
        .longValueExact()
    // A rented vehicle costs its rent as is. Any other vehicle costs wearPerKm for each 1000
    // meters.
    val car = if (vehicle.ownership == Ownership.RENT) vehicle.rent else BigDecimal.valueOf(meters)
        .multiply(BigDecimal.valueOf(vehicle.wearPerKm))
        .divide(BigDecimal("1000"), 0, RoundingMode.HALF_UP)
        .longValueExact()
    val other = entries.filter {
        it.kind !in listOf(EntryKind.ORDER, EntryKind.INCOME, EntryKind.FUEL, EntryKind.RENT)
    }.sumOf { it.amount }
    val paidFuel = entries.filter { it.kind == EntryKind.FUEL }.sumOf { it.amount }
    val paidRent = entries.filter { it.kind == EntryKind.RENT }.sumOf { it.amount }
    // The last total counts only money recorded as paid out in entries, not the fuel or car
    // estimates.
    return Totals(revenue, commission, tax, fuel, car, other, commission + other + paidFuel + paidRent)
}
