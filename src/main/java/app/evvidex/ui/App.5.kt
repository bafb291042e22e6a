package app.evvidex.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context
import android.net.Uri
import app.evvidex.DiaryViewModel
import app.evvidex.domain.Diary
import app.evvidex.domain.Ownership
import app.evvidex.domain.Shift
import app.evvidex.domain.totals
import java.time.LocalDate

// Lazy list body of the main screen: the header, then the content for each page tab.
private fun LazyListScope.evviDexAppContent(
    active: Shift?,
    data: Diary,
    detail: Shift?,
    page: MutableIntState,
    dialog: MutableState<String?>,
    busy: State<Boolean>,
    nowState: MutableLongState,
    entryKind: MutableState<EntryKind>,
    model: DiaryViewModel,
    gps: Boolean,
    context: Context,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    tracking: State<Boolean>,
    undoId: MutableState<String?>,
    selectedShift: MutableState<String?>,
    export: ManagedActivityResultLauncher<String, Uri?>,
) {
    item {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(
                "TRUE MILE",
                style = MaterialTheme.typography.labelLarge,
                color = lime,
                letterSpacing = 3.sp,
            )
            Text("Личный дневник", style = MaterialTheme.typography.labelSmall, color = muted)
        }
        Spacer(Modifier.height(24.dp))
        // pageIndex must return 0..3, or this four-title list throws. Its order must match the
        // when branches below.
        val pageTitle = listOf("Моя смена", "Дневник смен", "Мои результаты", "Мой гараж")[pageIndex(page)]
        Text(pageTitle, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
    }

    when (pageIndex(page)) {
        0 -> {
            if (active == null) {
                item {
                    Section {
                        EvviDexAppStartShift(data, dialog, busy)
                    }
                }
                // With no running shift, the card shows the last stored shift. An empty diary
                // shows only the start section.
                data.shifts.lastOrNull()?.let { last ->
                    item { ProfitCard(last, now(nowState)) }
                }
            } else {
                item {
                    Text("${date(active.startedAt)} · ${active.vehicle.name}", color = muted)
                    Spacer(Modifier.height(12.dp))
                    ProfitCard(active, now(nowState))
                }
                item { EvviDexAppEntryInput(entryKind, dialog, busy) }
                item {
                    Section {
                        EvviDexAppShiftActions(model, active, gps, context, permissions, tracking, busy)
                    }
                }
                item { CostDetails(active) }
                item { EvviDexAppShiftButtons(dialog, busy) }
                item { Text("Записи · ${active.entries.size}", style = MaterialTheme.typography.titleMedium) }
                if (active.entries.isEmpty()) {
                    item { Text("Нет записей") }
                }
                // Entries show in reverse of stored order. The keys are entry ids, and LazyColumn
                // throws on duplicate keys, so ids must be unique within a shift.
                items(active.entries.reversed(), key = { it.id }) { EntryRow(it, undoId) }
            }
        }

        1 -> {
            item { Text("Дневник") }
            if (detail != null) {
                item { EvviDexAppShiftHeader(selectedShift, detail, now(nowState)) }
                // No undo state is passed, so entries of a past shift are shown without the undo
                // control.
                items(detail.entries.reversed(), key = { it.id }) { EntryRow(it) }
            } else {
                if (data.shifts.isEmpty()) {
                    item { Text("Нет смен") }
                }
                // Passing selectedShift lets a row open the detail view. The results page omits
                // it, so its rows stay read-only.
                items(data.shifts.reversed(), key = { it.id }) { shift ->
                    ShiftRow(shift, now(nowState), selectedShift)
                }
            }
            item {
                OutlinedButton(
                    onClick = remember(export) {
                        {
                            // The date is read at click time and formatted as yyyy-MM-dd by
                            // LocalDate.toString.
                            export.launch("true-mile-${LocalDate.now()}.json")
                        }
                    },
                    Modifier.fillMaxWidth(),
                ) {
                    Text("Экспорт")
                }
            }
        }

        2 -> {
            // Only finished shifts count here, so a running shift never moves these totals.
            val completed = data.shifts.filter { it.finishedAt != null }
            if (completed.isEmpty()) {
                item { Text("Нет завершённых смен") }
            } else {
                val report = completed.map { totals(it) }
                // Work time is summed over the same completed shifts as the profit, so the hourly
                // rate covers exactly those shifts.
                val work = completed.fold(0L) { sum, shift ->
                    sum + shift.workMillis(now(nowState))
                }
                val netTotal = report.fold(0L) { sum, shiftTotals ->
                    sum + shiftTotals.profit
                }
                item {
                    Section {
                        Text("За всё время · ${completed.size} смен", color = muted)
                        Text(
                            money(netTotal),
                            color = lime,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("${rate(netTotal, work)} / рабочий час", color = muted)
                        Metric("Выручка", money(report.fold(0L) { sum, s -> sum + s.revenue }))
                        Metric("Расходы и резервы", money(report.fold(0L) { sum, s -> sum + s.costs }))
                        Metric("Пробег", "${km(completed.fold(0L) { sum, s -> sum + s.meters })} км")
                        Metric("Рабочее время", duration(work))
                    }
                }
                item { Text("Последние смены", style = MaterialTheme.typography.titleMedium) }
                // Takes the last seven shifts in stored order, then reverses them. A diary with
                // fewer than seven shows all of them.
                items(completed.takeLast(7).reversed(), key = { it.id }) { shift ->
                    ShiftRow(shift, now(nowState))
                }
            }
        }

        3 -> {
            item {
                Section {
                    Text("◇", fontSize = 64.sp, color = lime)
                    Text(data.vehicle.name, style = MaterialTheme.typography.headlineMedium)
                    Text(
                        if (data.vehicle.ownership == Ownership.OWN) "Собственный автомобиль" else "Арендованный автомобиль",
                        color = muted,
                    )
                    Metric("Топливо", "${data.vehicle.consumption} л/100 км")
                    Metric("Цена литра", money(data.vehicle.fuelPrice))
                    // Only one per-vehicle cost is shown: rent per shift for a rented car, wear
                    // per km otherwise.
                    if (data.vehicle.ownership == Ownership.RENT) {
                        Metric("Аренда за смену", money(data.vehicle.rent))
                    } else {
                        Metric("Амортизация на км", money(data.vehicle.wearPerKm))
                    }
                    Metric("Комиссия", "${data.vehicle.commissionPercent}%")
                    Metric("Резерв налога", "${data.vehicle.taxPercent}%")
                    Button(onClick = { setDialog(dialog, "vehicle") }, Modifier.fillMaxWidth()) { Text("Изменить") }
                }
            }
            item { Text("Расходы считаются по этим настройкам", color = muted) }
        }
    }

    // The trailing empty item leaves a blank row after the last content.
    item { Text("") }
}
