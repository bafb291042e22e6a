/*
 * Checks parsing of typed money, decimals and distances and the formatting of money, km,
 * durations, hourly rates and odometer text.
 */
package app.evvidex.ui

import app.evvidex.domain.parseDecimal
import app.evvidex.domain.parseMoney
import app.evvidex.domain.percentage
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    @Test fun typedAmountsParseToKopecksAndMeters() {
        // Surrounding spaces are accepted and the comma is the decimal mark: 12,5 ₽ is 1_250
        // kopecks.
        assertEquals(1_250L, parseMoney(" 12,5 "))
        assertNull(parseMoney("1.234"))
        assertNull(parseMoney("1e9"))
        assertNull(parseMoney("-1"))
        assertEquals(BigDecimal("7.5"), parseDecimal("7,5"))
        assertNull(parseDecimal("10000001"))
        // Kilometres become meters: 1000,5 km is 1_000_500 m; a fourth decimal place is refused.
        assertEquals(1_000_500L, meters("1000,5"))
        assertNull(meters("1,2345"))
    }

    @Test fun theDefaultCommissionRoundsHalfUp() {
        // 1_999 × 7.5 % = 149.925, which rounds to 150.
        assertEquals(150L, percentage(1_999, "7.5"))
    }

    @Test fun figuresShowAsTheJobsShowThem() {
        assertEquals("0,5 ₽", money(50))
        assertEquals("1,5", km(1_450))
        // 3_660_000 ms is 61 minutes.
        assertEquals("1 ч 01 мин", duration(3_660_000))
        // 300 ₽ in 30 minutes is 600 ₽ per hour.
        assertEquals("600 ₽", rate(30_000, 1_800_000))
        // Under a minute of work gives no rate, so a dash is shown.
        assertEquals("—", rate(30_000, 59_999))
        // The odometer is shown in kilometres with a dot as the decimal mark.
        assertEquals("1000.5", odometerText(1_000_500))
    }
}
