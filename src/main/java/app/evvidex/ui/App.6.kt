package app.evvidex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evvidex.domain.Diary
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Shift

@Composable
private fun ColumnScope.sectionContent(
    data: Diary,
    dialog: MutableState<String>,
    busy: State<Boolean>,
) {
    Text("Знай, сколько остаётся", style = MaterialTheme.typography.headlineSmall)
    Text("Записывай заказы и расходы. Считай заработок с учётом автомобиля и своего времени.", color = muted)
    Text(data.vehicle.name, color = lime)
    // A zero fuel price is taken as not yet configured, so the warning shows until the garage is
    // set up.
    if (data.vehicle.fuelPrice == 0L) {
        Text("Перед первой сменой настрой цену топлива и расходы в гараже.", color = MaterialTheme.colorScheme.error)
    }
    Button(
        onClick = { dialog.value = "start" },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        Text("Начать смену")
    }
    // Unlike the start button, this stays enabled while busy.
    OutlinedButton(
        onClick = { dialog.value = "vehicle" },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Гараж и расходы")
    }
}

private fun LazyListScope.lastShiftItem(
    shift: Shift,
    now: MutableLongState,
) { item {
    Text("Последняя смена", color = muted)
    // Reading now.longValue inside the item ties this item's recomposition to changes of now.
    ShiftSummary(shift, now.longValue)
} }

private fun LazyListScope.entryButtons(
    entryKind: MutableState<EntryKind>,
    dialog: MutableState<String>,
    busy: State<Boolean>,
) { item {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons open the same "entry" dialog, so only entryKind tells them apart. It is
        // written before the dialog key.
        Button(
            onClick = {
                entryKind.value = EntryKind.ORDER
                dialog.value = "entry"
            },
            enabled = !busy.value,
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
        ) {
            Text("Заказ")
        }
        OutlinedButton(
            onClick = {
                entryKind.value = EntryKind.OTHER
                dialog.value = "entry"
            },
            enabled = !busy.value,
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
        ) {
            Text("Бензин")
        }
    }
} }
