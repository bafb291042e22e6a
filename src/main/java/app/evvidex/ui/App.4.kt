package app.evvidex.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evvidex.DiaryViewModel
import app.evvidex.domain.Diary
import app.evvidex.domain.EntryKind

// Body of the main screen: the diary list, the shift, entry and vehicle forms picked by the open
// dialog, the undo dialog, and a placeholder with a reload button while the diary is not loaded.
@Composable
private fun EvviDexAppBody(
    padding: PaddingValues,
    page: MutableIntState,
    busy: State<Boolean>,
    dialog: MutableState<String?>,
    entryKind: MutableState<EntryKind>,
    tracking: State<Boolean>,
    gps: Boolean,
    model: DiaryViewModel,
    context: Context,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    undoId: MutableState<String?>,
    selectedShift: MutableState<String?>,
    export: ManagedActivityResultLauncher<String, Uri?>,
    diary: State<Diary?>,
    now: MutableLongState,
) {
    // The elvis branch runs only when the diary is null: the let block ends in an if statement, so
    // it always yields Unit, never null.
    diary.value?.let { data ->
        val active = data.active
        // Null when no shift is selected or the selected id is no longer among the diary's shifts.
        val detail = data.shifts.find { it.id == selectedShift.value }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            lazyContent(active, data, detail, page, dialog, busy, now, entryKind, model, gps, context, permissions, tracking, undoId, selectedShift, export)
        }
        // "finish" and "entry" need an active shift; without one, nothing is drawn. Any other
        // dialog value also draws nothing.
        when (dialog.value) {
            "start" -> ShiftForm(null, busy.value, { dialog.value = null }) { odo -> startCallbacks(model, data, dialog, odo) }
            "finish" -> active?.let { s -> ShiftForm(s, busy.value, { dialog.value = null }) { odo -> shiftDialogCallbacks(model, s, context, dialog, page, selectedShift, odo) } }
            "vehicle" -> VehicleForm(data.vehicle, busy.value, { dialog.value = null }) { v -> vehicleCallbacks(model, dialog, v) }
            "entry" -> active?.let { s -> EntryForm(s, entryKind.value, busy.value, { dialog.value = null }) { e -> entryDialogCallbacks(model, s, dialog, e) } }
        }
        // Undo works on the active shift, so with no active shift the dialog stays hidden even
        // while undoId is set.
        if (undoId.value != null && active != null) {
            // Dismissing or choosing "Оставить" only clears undoId; nothing is deleted.
            AlertDialog(onDismissRequest = { undoId.value = null }, confirmButton = { undoDialogContent(model, active, undoId, busy) }, dismissButton = { TextButton({ undoId.value = null }) { Text("Оставить") } }, title = { Text("Отмена записи") }, text = { Text("Удалить эту запись из смены?") })
        }
    } ?: Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("True Mile", style = MaterialTheme.typography.headlineLarge)
        Text("Открываем дневник…")
        // The placeholder stays until a reload produces a non-null diary.
        TextButton({ model.reload() }) { Text("Обновить") }
    }
}
