/*
 * Turns stored integers (kopecks, meters, milliseconds, epoch milliseconds) into Russian-locale
 * display text, and turns typed kilometre text back into meters. Fixed-scale BigDecimal keeps the
 * money and distance arithmetic exact.
 */
package app.evvidex.ui

import app.evvidex.domain.parseDecimal
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ru = Locale.forLanguageTag("ru-RU")

fun money(kopecks: Long): String {
    val f = NumberFormat.getNumberInstance(ru).apply {
        minimumFractionDigits = 0; maximumFractionDigits = 2
    }
    // Scale 2 reads the last two digits as kopecks, so 12345 prints as 123,45 ₽ and 10000 prints
    // as 100 ₽.
    return "${f.format(BigDecimal.valueOf(kopecks, 2))} ₽"
}

fun decimalMoney(kopecks: Long): String =
    BigDecimal.valueOf(kopecks, 2).stripTrailingZeros().toPlainString()

fun km(meters: Long): String =
    BigDecimal.valueOf(meters, 3).setScale(1, RoundingMode.HALF_UP).toPlainString().replace('.', ',')

fun odometerText(meters: Long): String =
    BigDecimal.valueOf(meters, 3).stripTrailingZeros().toPlainString()

fun duration(millis: Long): String {
    val h = millis / 3_600_000
    val m = millis / 60_000 % 60
    return "$h ч ${m.toString().padStart(2, '0')} мин"
}

fun date(at: Long): String =
    DateTimeFormatter.ofPattern("d MMMM · HH:mm", ru)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(at))

fun meters(text: String): Long? =
    runCatching {
        // UNNECESSARY throws when more than three decimals are given, so "1.2345" returns null, as
        // do unparsable input and Long overflow.
        parseDecimal(text)!!.movePointRight(3).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
    }.getOrNull()

/**
 * Hourly rate: 500 kopecks over 1,800,000 ms gives 500·3,600,000/1,800,000 = 1000, shown as "10
 * ₽"; spans under a minute show a dash.
 */
fun rate(amount: Long, millis: Long): String =
    if (millis < 60_000) "—"
    else money(BigDecimal.valueOf(amount).multiply(BigDecimal("3600000"))
        .divide(BigDecimal.valueOf(millis), 0, RoundingMode.HALF_UP).toLong())
