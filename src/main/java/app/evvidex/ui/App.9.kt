package app.evvidex.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Ownership
import app.evvidex.domain.Shift
import app.evvidex.domain.totals

@Composable
fun ProfitCard(shift: Shift, now: Long) {
    // totals is recomputed on every recomposition, and workMillis depends on the caller's now, so
    // time-based figures only advance when a new now is passed.
    val result = totals(shift)
    Section {
        // A non-null breakStartedAt means a break is running; otherwise the shift shows as on the
        // line.
        Text(
            if (shift.breakStartedAt == null) "●  На линии" else "Ⅱ  Перерыв",
            color = Lime,
        )
        Text("Расчётная прибыль", color = Muted)
        Text(
            money(result.profit),
            color = if (result.profit >= 0) Lime else MaterialTheme.colorScheme.error,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("${rate(result.profit, shift.workMillis(now))} / рабочий час", color = Muted)
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
        Metric("Выручка", money(result.revenue))
        Metric("Расходы и резервы", money(result.costs))
        // Only ORDER entries count here; other entry kinds are ignored.
        Metric("Заказы", shift.entries.count { it.kind == EntryKind.ORDER }.toString())
        Metric("Рабочее время", duration(shift.workMillis(now)))
        // The provisional note shows only while finishedAt is null.
        if (shift.finishedAt == null) {
            Text(
                "Пока пробег не записан GPS, топливо и амортизация не учтены. " +
                    "Итог — после ввода одометра.",
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun CostDetails(shift: Shift) {
    val result = totals(shift)
    Section {
        Text("Из чего складывается результат", style = MaterialTheme.typography.titleMedium)
        Metric("Комиссии", money(result.commission))
        Metric("Топливо · оценка", money(result.fuelCost))
        // The same carCost row reads as rent for rented vehicles and as depreciation for any other
        // ownership.
        Metric(
            if (shift.vehicle.ownership == Ownership.RENT) "Аренда" else "Амортизация",
            money(result.carCost),
        )
        Metric("Резерв налога", money(result.tax))
        Metric("Другие расходы", money(result.otherCosts))
        HorizontalDivider()
        Metric("Движение денег", money(result.cashFlow))
        Text(
            "Доходы минус записанные платежи и комиссии. " +
                "Резервы налога, топлива, амортизации и неоплаченная аренда сюда не входят. " +
                "Это не баланс кошелька.",
            color = Muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun ShiftSummary(shift: Shift, now: Long) {
    Section {
        Text(date(shift.startedAt), color = Muted)
        Text(money(totals(shift).profit), color = Lime, style = MaterialTheme.typography.headlineMedium)
        Text("${km(shift.meters)} км · ${duration(shift.workMillis(now))} · ${shift.vehicle.name}")
        Text(
            if (shift.finishedAt == null) "Смена активна · предварительный результат"
            else "Смена завершена",
            color = Muted,
        )
    }
}
