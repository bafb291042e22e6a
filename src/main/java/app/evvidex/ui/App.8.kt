package app.evvidex.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.evvidex.DiaryViewModel
import app.evvidex.domain.Diary
import app.evvidex.domain.Entry
import app.evvidex.domain.Event
import app.evvidex.domain.Shift
import app.evvidex.domain.Vehicle
import app.evvidex.domain.newId
import app.evvidex.tracking.TrackingService

// Detail view of one shift: a button back to the list, its summary and its costs.
@Composable
private fun LazyItemScope.ShiftDetailItem(selected: MutableState<String?>, detail: Shift, now: MutableLongState) {
    val onBack = remember(selected) { { setSelectedShift(selected, null) } }
    TextButton(onBack) { Text("Back") }
    ShiftSummary(detail, getNow(now))
    CostDetails(detail)
}

private fun onShiftStart(model: DiaryViewModel, data: Diary, dialog: MutableState<String?>, odo: Long) {
    model.append(Event.ShiftStarted(newId(), java.lang.System.currentTimeMillis(), odo, data.vehicle)) {
        // The dialog closes only after the append completes, never before.
        dialog.value = null
    }
}

private fun onShiftFinish(model: DiaryViewModel, active: Shift, context: Context, dialog: MutableState<String?>, page: MutableIntState, selected: MutableState<String?>, odo: Long) {
    val finish = Event.ShiftFinished(active.id, java.lang.System.currentTimeMillis(), odo)
    // The finish uses the active shift's id, so it closes that shift and no other.
    model.append(finish) { afterShiftFinished(model, context, active, dialog, page, selected) }
}

// Stops tracking and opens the finished shift on the history page.
private fun afterShiftFinished(model: DiaryViewModel, context: Context, active: Shift, dialog: MutableState<String?>, page: MutableIntState, selected: MutableState<String?>) {
    // Runs in the append callback, so tracking and the service stop only once the finish event is
    // stored. The finished shift then opens on page 1.
    model.tracking.stop()
    context.stopService(Intent(context, TrackingService::class.java))
    dialog.value = null
    setPage(page, 1)
    setSelectedShift(selected, active.id)
}

private fun onEntryAdded(model: DiaryViewModel, active: Shift, dialog: MutableState<String?>, entry: Entry) {
    model.append(Event.EntryAdded(active.id, entry)) { dialog.value = null }
}

private fun onVehicleSaved(model: DiaryViewModel, dialog: MutableState<String?>, vehicle: Vehicle) {
    model.append(Event.VehicleSaved(vehicle)) { dialog.value = null }
}

@Composable
private fun UndoButton(model: DiaryViewModel, active: Shift, undoId: MutableState<String?>, busy: State<Boolean>) {
    // Keyed on these inputs, so the handler is rebuilt when the shift or undo state changes.
    val onClick = remember(model, active, undoId) { { onUndo(model, active, undoId) } }
    // Disabled while busy is true, which keeps a second void from being sent while one is still
    // being appended.
    TextButton(onClick, enabled = !isBusy(busy)) { Text(Strings.UNDO) }
}

private fun onUndo(model: DiaryViewModel, active: Shift, undoId: MutableState<String?>) {
    // Needs undoId to hold an id when called, as !! throws on null. The id is cleared only after
    // the void event is appended.
    model.append(Event.EntryVoided(active.id, undoId.value!!)) { undoId.value = null }
}

@Composable
fun Section(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(panel, RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

@Composable
fun Metric(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        // Weight on the label alone lets the value keep its natural width while the label takes
        // the remaining space.
        Text(label, color = muted, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Medium)
    }
}
