package app.evvidex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.evvidex.DiaryViewModel
import app.evvidex.domain.Diary
import app.evvidex.domain.EntryKind
import app.evvidex.tracking.TrackingService
import app.evvidex.tracking.TrackingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun diaryOf(diary: State<Diary>): Diary = diary.value

private fun isBusy(busy: State<Boolean>): Boolean = busy.value

private fun errorText(error: State<String>): String = error.value

private fun trackingStatusOf(tracking: State<TrackingStatus>): TrackingStatus = tracking.value

private fun pageIndex(page: MutableIntState): Int = page.intValue

private fun setPageIndex(page: MutableIntState, index: Int) {
    page.intValue = index
}

private fun setDialog(dialog: MutableState<String?>, s: String?) {
    dialog.value = s
}

private fun dialogText(dialog: MutableState<String?>): String? = dialog.value

private fun entryKindOf(entryKind: MutableState<EntryKind?>): EntryKind? = entryKind.value

private fun setEntryKind(entryKind: MutableState<EntryKind?>, kind: EntryKind?) {
    entryKind.value = kind
}

private fun selectedShiftOf(selectedShift: MutableState<String?>): String? = selectedShift.value

private fun setSelectedShift(selectedShift: MutableState<String?>, s: String?) {
    selectedShift.value = s
}

private fun undoIdOf(undoId: MutableState<String?>): String? = undoId.value

private fun setUndoId(undoId: MutableState<String?>, s: String?) {
    undoId.value = s
}

private fun nowMillis(now: MutableLongState): Long = now.longValue

private fun setNowMillis(now: MutableLongState, l: Long) {
    now.longValue = l
}

private fun startGps(context: Context, model: DiaryViewModel) {
    // A start failure is reported to the tracking monitor instead of propagating;
    // the diary keeps working without GPS.
    try {
        val serviceIntent = Intent(context, TrackingService::class.java)
        context.startForegroundService(serviceIntent)
    } catch (e: Exception) {
        // The failure is tied to the open shift's id, or to null when the diary has no active
        // shift.
        model.tracking.fail(
            "Не удалось включить GPS: ${e.message ?: "сервис недоступен"}",
            model.diary.value?.active?.id,
        )
    }
}

private fun onPermissionResult(model: DiaryViewModel, context: Context, result: Map<String, Boolean>) {
    // Only a fine-location grant starts tracking. A coarse-only grant, a denial or a missing key
    // all report a failure, and the odometer is left as the way to log the shift.
    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) startGps(context, model)
    else model.tracking.fail(
        "Нет доступа к точному местоположению. Смену можно вести по одометру.",
        model.diary.value?.active?.id,
    )
}

private fun onExportUri(model: DiaryViewModel, scope: CoroutineScope, snackbar: SnackbarHostState, uri: Uri?) {
    // A null uri means no target was chosen, so nothing is exported and no snackbar appears.
    if (uri != null) model.export(uri) {
        exportDone(scope, snackbar)
    }
}

private fun exportDone(scope: CoroutineScope, snackbar: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine
    // instead of holding up the export callback.
    scope.launch { exportResult(snackbar) }
}

private suspend fun exportResult(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("CSV сохранён")
}

// Switching tabs also drops the shift selected for editing.
private fun onTabSelected(index: Int, page: MutableIntState, selectedShift: MutableState<String?>) {
    setPageIndex(page, index)
    setSelectedShift(selectedShift, null)
}
