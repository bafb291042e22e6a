/*
 * Builds the app's single Compose screen: a scaffold with a four-tab bottom bar whose selected
 * index picks which list content the shared lazy column shows. EvviDexAppScreen collects the view
 * model's diary, busy, error and tracking flows and keeps the UI state (page, open dialog key,
 * entry kind, selected shift, entry pending undo, a ticking clock). It hands these state holders
 * down to the body and list builders, which read them during composition and write them from click
 * handlers. Every change to the diary goes through model.append with a domain Event, and the
 * trailing lambda passed to append closes dialogs or moves between pages. GPS tracking is started
 * or stopped here through TrackingService intents, after a location permission request when
 * needed.
 */
package app.evvidex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.evvidex.DiaryViewModel
import app.evvidex.domain.Diary
import app.evvidex.domain.Entry
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Event
import app.evvidex.domain.Ownership
import app.evvidex.domain.Shift
import app.evvidex.domain.Vehicle
import app.evvidex.domain.newId
import app.evvidex.domain.totals
import app.evvidex.tracking.TrackingService
import app.evvidex.tracking.TrackingStatus
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Root composable: supplies the diary view model and wraps the app content in the theme.
@Composable
fun EvviDexApp(model: DiaryViewModel = viewModel()) {
    EvviDexTheme {
        EvviDexAppScreen(model)
    }
}

// Root screen: collects the view model state, sets up the snackbar, permission and export
// launchers, and builds the scaffold with the bottom navigation bar.
@Composable
private fun EvviDexAppScreen(model: DiaryViewModel) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating in the background and pick up the latest value on return.
    val diary = model.diary.collectAsStateWithLifecycle()
    val busy = model.busy.collectAsStateWithLifecycle()
    val error = model.error.collectAsStateWithLifecycle()
    val tracking = model.tracking.status.collectAsStateWithLifecycle()
    // Read here during composition, so the whole screen recomposes whenever the tracking status
    // changes and the GPS switch follows it.
    val gps = tracking.value.running
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Page index 0..3, saved across configuration changes; it must stay in that range because the
    // page title list is indexed with it directly.
    val page = rememberSaveable { mutableIntStateOf(0) }
    // Key of the open form: "start", "finish", "vehicle" or "entry"; null means no form is shown.
    val dialog = rememberSaveable { mutableStateOf<String?>(null) }
    val entryKind = rememberSaveable { mutableStateOf(EntryKind.ORDER) }
    val selectedShift = rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the entry whose undo confirmation is open; null hides the confirmation dialog.
    val undoId = rememberSaveable { mutableStateOf<String?>(null) }
    // Wall-clock time used for running work durations; plain remember is enough because it is
    // reset from the system clock.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so one ticker runs while this screen is composed and is cancelled when it
    // leaves; each tick writes now, which recomposes the durations and hourly rates about once a
    // second.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }

    // Keyed on the error text, so each new message starts the effect again; showSnackbar suspends
    // until the snackbar goes away, and only then is the error cleared in the model.
    LaunchedEffect(error.value) {
        error.value?.let {
            snackbar.showSnackbar(it, actionLabel = "Повторить")
            model.clearError()
        }
    }

    // Holds the result callback for the permission request launched from the GPS switch.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> onPermissionResult(model, context, result) }
    // Opens the system file picker to create a JSON document; the picked Uri, or null, is passed
    // to onExportUri.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        onExportUri(model, scope, snackbar, uri)
    }

    Scaffold(
        containerColor = Ink,
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar(containerColor = Ink) {
                // The list order must match the page numbers handled by evviDexAppContent: 0 is
                // shift, 1 is history, 2 is stats and 3 is the garage.
                listOf(
                    "Смена" to "◷",
                    "Дневник" to "▤",
                    "Статистика" to "▥",
                    "Гараж" to "◇",
                ).forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = pageIndex(page) == index,
                        onClick = { onTabSelected(index, page, selectedShift) },
                        icon = { Text(item.second, fontSize = 23.sp) },
                        label = { Text(item.first, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Lime,
                            indicatorColor = Panel,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        EvviDexAppBody(padding, page, busy, dialog, entryKind, tracking, gps, model, context, permissions, undoId, selectedShift, export, diary, now)
    }
}

/**
 * Thin accessors over Compose state; reading a value inside composition subscribes that
 * composition to later changes of it.
 */
private fun diaryOf(diary: State<Diary>): Diary = diary.value

private fun isBusy(busy: State<Boolean>): Boolean = busy.value

private fun errorText(error: State<String>): String = error.value

private fun trackingStatusOf(tracking: State<TrackingStatus>): TrackingStatus = tracking.value

private fun pageIndex(page: MutableIntState): Int = page.intValue

/**
 * Writing intValue triggers recomposition of every reader of the page index, including the bottom
 * bar's selected item.
 */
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

/**
 * Starts the tracking service as a foreground service; it is called from the GPS switch when
 * permission is already granted and from onPermissionResult after a grant.
 */
private fun startGps(context: Context, model: DiaryViewModel) {
    // A start failure is reported to the tracking monitor instead of propagating;
    // the diary keeps working without GPS.
    try {
        val serviceIntent = Intent(context, TrackingService::class.java)
        context.startForegroundService(serviceIntent)
    } catch (e: Exception) {
        // The failure is attached to the active shift's id, or to null when the diary is not
        // loaded or no shift is active.
        model.tracking.fail(
            "Не удалось включить GPS: ${e.message ?: "сервис недоступен"}",
            model.diary.value?.active?.id,
        )
    }
}

/**
 * Only the fine location result decides; coarse and notification results are ignored. A key
 * missing from the map reads as null, which fails the == true test and takes the failure branch.
 */
private fun onPermissionResult(model: DiaryViewModel, context: Context, result: Map<String, Boolean>) {
    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) startGps(context, model)
    else model.tracking.fail(
        "Нет доступа к точному местоположению. Смену можно вести по одометру.",
        model.diary.value?.active?.id,
    )
}

/**
 * A null Uri means the picker was cancelled, so nothing is exported and no snackbar appears.
 */
private fun onExportUri(model: DiaryViewModel, scope: CoroutineScope, snackbar: SnackbarHostState, uri: Uri?) {
    if (uri != null) model.export(uri) {
        exportDone(scope, snackbar)
    }
}

/**
 * The export callback runs outside composition, so the suspending showSnackbar is launched in the
 * screen's remembered scope, which is cancelled when the screen leaves composition.
 */
private fun exportDone(scope: CoroutineScope, snackbar: SnackbarHostState) {
    scope.launch { exportResult(snackbar) }
}

private suspend fun exportResult(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("JSON сохранён")
}

// Switching tabs also drops the shift selected for editing.
private fun onTabSelected(index: Int, page: MutableIntState, selectedShift: MutableState<String?>) {
    // Clearing the selection means that returning to the history tab shows the shift list, not the
    // last opened detail.
    setPageIndex(page, index)
    setSelectedShift(selectedShift, null)
}

// Body of the main screen: the diary list, the shift, entry and vehicle forms picked by the open
// dialog, the undo dialog, and a placeholder with a reload button while the diary is not loaded.
@Composable
private fun EvviDexAppBody(
    padding: PaddingValues,
    page: MutableIntState,
    busy: State<Boolean>,
    dialog: MutableState<String?>,
    entryKind: MutableState<EntryKind>,
    tracking: State<TrackingStatus>,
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
    // The let lambda ends in an if without else and so returns Unit, never null; the elvis
    // placeholder therefore appears only while diary.value itself is null.
    diary.value?.let { data ->
        val active = data.active
        // When the selected id is null or matches no shift, detail is null and the history page
        // falls back to the shift list.
        val detail = data.shifts.find { it.id == selectedShift.value }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            evviDexAppContent(active, data, detail, page, dialog, busy, now, entryKind, model, gps, context, permissions, tracking, undoId, selectedShift, export)
        }
        // "finish" and "entry" need an active shift; if there is none, nothing is drawn while the
        // dialog key stays set. Each form's dismiss lambda clears the key, and each save handler
        // passes the closing step to append.
        when (dialog.value) {
            "start" -> ShiftForm(null, busy.value, { dialog.value = null }) { odo -> onShiftStart(model, data, dialog, odo) }
            "finish" -> active?.let { s -> ShiftForm(s, busy.value, { dialog.value = null }) { odo -> onShiftFinish(model, s, context, dialog, page, selectedShift, odo) } }
            "vehicle" -> VehicleForm(data.vehicle, busy.value, { dialog.value = null }) { v -> onVehicleSaved(model, dialog, v) }
            "entry" -> active?.let { s -> EntryForm(s, entryKind.value, busy.value, { dialog.value = null }) { e -> onEntryAdded(model, s, dialog, e) } }
        }
        // Confirming removes the entry from the active shift, so the dialog also requires an
        // active shift; dismissing in either way only clears undoId.
        if (undoId.value != null && active != null) {
            AlertDialog(onDismissRequest = { undoId.value = null }, confirmButton = { UndoButton(model, active, undoId, busy) }, dismissButton = { TextButton({ undoId.value = null }) { Text("Оставить") } }, title = { Text("Отмена записи") }, text = { Text("Удалить эту запись из смены?") })
        }
    } ?: Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("True Mile", style = MaterialTheme.typography.headlineLarge)
        Text("Открываем дневник…")
        // Shown while the diary has not arrived; the button asks the model to load it again.
        TextButton({ model.reload() }) { Text("Обновить") }
    }
}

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
    tracking: State<TrackingStatus>,
    undoId: MutableState<String?>,
    selectedShift: MutableState<String?>,
    export: ManagedActivityResultLauncher<String, Uri?>,
) {
    // Header item shared by all pages, followed by the page title chosen with the same index as
    // the bottom bar.
    item {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(
                "TRUE MILE",
                style = MaterialTheme.typography.labelLarge,
                color = Lime,
                letterSpacing = 3.sp,
            )
            Text("Личный дневник", style = MaterialTheme.typography.labelSmall, color = Muted)
        }
        Spacer(Modifier.height(24.dp))
        // Example: page 2 gives "Мои результаты"; an index outside 0..3 throws
        // IndexOutOfBoundsException here.
        val pageTitle = listOf("Моя смена", "Дневник смен", "Мои результаты", "Мой гараж")[pageIndex(page)]
        Text(pageTitle, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
    }

    when (pageIndex(page)) {
        0 -> {
            // Without an active shift the page offers to start one and, if any shift exists, shows
            // the profit card of the last element of data.shifts.
            if (active == null) {
                item {
                    Section {
                        StartSection(data, dialog, busy)
                    }
                }
                data.shifts.lastOrNull()?.let { last ->
                    item { ProfitCard(last, nowMillis(nowState)) }
                }
            } else {
                item {
                    Text("${date(active.startedAt)} · ${active.vehicle.name}", color = Muted)
                    Spacer(Modifier.height(12.dp))
                    ProfitCard(active, nowMillis(nowState))
                }
                // Order and fuel buttons set the entry kind before opening the "entry" form.
                entryButtons(entryKind, dialog, busy)
                item {
                    Section {
                        // The switch reaches startGps through this lambda, so the service start
                        // and its failure reporting live in one function.
                        GpsSection(model, active, gps, context, permissions, tracking, busy) { startGps(context, model) }
                    }
                }
                item { CostDetails(active) }
                item { FinishShiftItem(dialog, busy) }
                item { Text("Записи · ${active.entries.size}", style = MaterialTheme.typography.titleMedium) }
                if (active.entries.isEmpty()) {
                    item { Text("Нет записей") }
                }
                // Entries are shown in reverse list order and keyed by id; LazyColumn requires
                // keys to be unique, so two entries with the same id would throw. Each row's undo
                // button stores that entry's id, which opens the confirmation dialog.
                items(active.entries.reversed(), key = { it.id }) { EntryRow(it) { setUndoId(undoId, it.id) } }
            }
        }

        1 -> {
            item { Text("Дневник") }
            // With a shift selected, the page shows its detail and read-only entry rows; otherwise
            // it shows clickable rows for all shifts in reverse order.
            if (detail != null) {
                item { ShiftDetailItem(selectedShift, detail, nowState) }
                items(detail.entries.reversed(), key = { it.id }) { EntryRow(it) }
            } else {
                if (data.shifts.isEmpty()) {
                    item { Text("Нет смен") }
                }
                items(data.shifts.reversed(), key = { it.id }) { shift ->
                    ShiftRow(shift, nowMillis(nowState), selectedShift)
                }
            }
            item {
                OutlinedButton(
                    onClick = remember(export) {
                        {
                            // The suggested file name carries today's local date; the user can
                            // still change it in the picker.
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
            // Only shifts with finishedAt set count toward statistics, so the running shift never
            // affects these totals.
            val completed = data.shifts.filter { it.finishedAt != null }
            if (completed.isEmpty()) {
                item { Text("Нет завершённых смен") }
            } else {
                // Totals are computed once per completed shift and then summed; for example,
                // profits of 1500 and -200 give a netTotal of 1300.
                val report = completed.map { it.totals() }
                // Work time is summed with the ticking now value passed to each shift's
                // workMillis, in the same way as the other cards.
                val work = completed.fold(0L) { sum, shift ->
                    sum + shift.workMillis(nowMillis(nowState))
                }
                val netTotal = report.fold(0L) { sum, shiftTotals ->
                    sum + shiftTotals.profit
                }
                item {
                    Section {
                        Text("За всё время · ${completed.size} смен", color = Muted)
                        Text(
                            money(netTotal),
                            color = Lime,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("${rate(netTotal, work)} / рабочий час", color = Muted)
                        Metric("Выручка", money(report.fold(0L) { sum, s -> sum + s.revenue }))
                        Metric("Расходы и резервы", money(report.fold(0L) { sum, s -> sum + s.costs }))
                        Metric("Пробег", "${km(completed.fold(0L) { sum, s -> sum + s.meters })} км")
                        Metric("Рабочее время", duration(work))
                    }
                }
                item { Text("Последние смены", style = MaterialTheme.typography.titleMedium) }
                // Shows at most the last seven completed shifts in reverse order; with ten
                // completed shifts, elements 9 down to 3 appear. These rows get no selection
                // state, so they do not open a detail.
                items(completed.takeLast(7).reversed(), key = { it.id }) { shift ->
                    ShiftRow(shift, nowMillis(nowState))
                }
            }
        }

        3 -> {
            item {
                Section {
                    Text("◇", fontSize = 64.sp, color = Lime)
                    Text(data.vehicle.name, style = MaterialTheme.typography.headlineMedium)
                    // Any ownership other than OWN is labelled as rented.
                    Text(
                        if (data.vehicle.ownership == Ownership.OWN) "Собственный автомобиль" else "Арендованный автомобиль",
                        color = Muted,
                    )
                    Metric("Топливо", "${data.vehicle.consumption} л/100 км")
                    Metric("Цена литра", money(data.vehicle.fuelPrice))
                    // A rented car shows its per-shift rent and any other car its wear per km,
                    // matching the rent or wear row in CostDetails.
                    if (data.vehicle.ownership == Ownership.RENT) {
                        Metric("Аренда за смену", money(data.vehicle.rent))
                    } else {
                        Metric("Амортизация на км", money(data.vehicle.wearPerKm))
                    }
                    Metric("Комиссия", "${data.vehicle.commissionPercent}%")
                    Metric("Резерв налога", "${data.vehicle.taxPercent}%")
                    // Opens the same vehicle form as the garage button on the start page.
                    Button(onClick = { setDialog(dialog, "vehicle") }, Modifier.fillMaxWidth()) { Text("Изменить") }
                }
            }
            item { Text("Расходы считаются по этим настройкам", color = Muted) }
        }
    }

    // Empty trailing item, which adds the column's item spacing below the last card.
    item { Text("") }
}

/**
 * Start-page prompt shown when no shift is active; the start button is disabled while the model is
 * busy.
 */
@Composable
private fun ColumnScope.StartSection(
    data: Diary,
    dialog: MutableState<String?>,
    busy: State<Boolean>,
) {
    Text("Знай, сколько остаётся", style = MaterialTheme.typography.headlineSmall)
    Text("Записывай заказы и расходы. Считай заработок с учётом автомобиля и своего времени.", color = Muted)
    Text(data.vehicle.name, color = Lime)
    // A fuel price of exactly zero triggers the setup warning; the start button stays enabled
    // either way.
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
    OutlinedButton(
        onClick = { dialog.value = "vehicle" },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Гараж и расходы")
    }
}

/**
 * Adds one list item with a "last shift" label and the summary of the given shift at the ticking
 * time.
 */
private fun LazyListScope.lastShiftItem(
    shift: Shift,
    now: MutableLongState,
) { item {
    Text("Последняя смена", color = Muted)
    ShiftSummary(shift, now.longValue)
} }

/**
 * Adds one row of two equal-width buttons that choose the entry kind and open the entry form;
 * EntryForm reads entryKind when the "entry" dialog is drawn.
 */
private fun LazyListScope.entryButtons(
    entryKind: MutableState<EntryKind>,
    dialog: MutableState<String?>,
    busy: State<Boolean>,
) { item {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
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
                entryKind.value = EntryKind.FUEL
                dialog.value = "entry"
            },
            enabled = !busy.value,
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
        ) {
            Text("Бензин")
        }
    }
} }

// Content of the GPS section for the active shift: GPS mileage, tracking status, GPS switch and break button.
@Composable
private fun ColumnScope.GpsSection(
    model: DiaryViewModel,
    active: Shift,
    gps: Boolean,
    context: Context,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    tracking: State<TrackingStatus>,
    busy: State<Boolean>,
    startGps: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("GPS-пробег · " + km(active.gpsMeters) + " км")
            Text(
                tracking.value.message,
                color = if (tracking.value.needsAttention) MaterialTheme.colorScheme.error else Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The checked state comes from the tracking status, not from local state, so the switch
        // moves only when the tracking monitor reports a change.
        Switch(
            checked = gps,
            onCheckedChange = { enabled ->
                if (!enabled) {
                    // Turning off marks tracking stopped in the model and then stops the service.
                    model.tracking.stop()
                    context.stopService(Intent(context, TrackingService::class.java))
                } else if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startGps()
                } else {
                    // Ask for location (and, on Android 13+, notification) permissions before starting GPS.
                    val requested = buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                    // The answer arrives asynchronously in onPermissionResult, which starts GPS
                    // only if fine location was granted.
                    permissions.launch(requested.toTypedArray())
                }
            },
        )
    }
    Text(
        "Итоговый пробег — по одометру при завершении. Во время перерыва GPS на паузе.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Passes true when no break is running and false when one is, so the same button starts and
    // ends a break at the current time.
    OutlinedButton(
        onClick = {
            model.append(
                Event.BreakChanged(active.id, System.currentTimeMillis(), active.breakStartedAt == null),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) {
        Text(if (active.breakStartedAt == null) "Начать перерыв" else "Продолжить смену")
    }
}

// List item with the button that opens the shift finishing dialog.
@Composable
private fun LazyItemScope.FinishShiftItem(
    dialog: MutableState<String?>,
    busy: State<Boolean>,
) {
    OutlinedButton(
        onClick = { dialog.value = "finish" },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = !busy.value,
    ) {
        Text("Завершить смену")
    }
}

// Detail view of one shift: a button back to the list, its summary and its costs.
@Composable
private fun LazyItemScope.ShiftDetailItem(selected: MutableState<String?>, detail: Shift, now: MutableLongState) {
    val onBack = remember(selected) { { setSelectedShift(selected, null) } }
    TextButton(onBack) { Text("Back") }
    ShiftSummary(detail, nowMillis(now))
    CostDetails(detail)
}

/**
 * Creates a shift with a fresh id, the current time, the odometer typed in the form and the
 * diary's current vehicle; the lambda given to append closes the form.
 */
private fun onShiftStart(model: DiaryViewModel, data: Diary, dialog: MutableState<String?>, odo: Long) {
    model.append(Event.ShiftStarted(newId(), System.currentTimeMillis(), odo, data.vehicle)) {
        dialog.value = null
    }
}

/**
 * Finishes the active shift at the current time with the typed odometer; the lambda given to
 * append runs afterShiftFinished.
 */
private fun onShiftFinish(model: DiaryViewModel, active: Shift, context: Context, dialog: MutableState<String?>, page: MutableIntState, selected: MutableState<String?>, odo: Long) {
    val finish = Event.ShiftFinished(active.id, System.currentTimeMillis(), odo)
    model.append(finish) { afterShiftFinished(model, context, active, dialog, page, selected) }
}

// Stops tracking and opens the finished shift on the history page.
private fun afterShiftFinished(model: DiaryViewModel, context: Context, active: Shift, dialog: MutableState<String?>, page: MutableIntState, selected: MutableState<String?>) {
    // Tracking is stopped in the model before the service is stopped, as the GPS switch does.
    model.tracking.stop()
    context.stopService(Intent(context, TrackingService::class.java))
    dialog.value = null
    // Unlike onTabSelected, this sets the page without clearing the selection, so the next line's
    // id makes the history page open the finished shift's detail.
    setPageIndex(page, 1)
    setSelectedShift(selected, active.id)
}

/**
 * Adds the entry from the form to the active shift; the lambda given to append closes the form.
 */
private fun onEntryAdded(model: DiaryViewModel, active: Shift, dialog: MutableState<String?>, entry: Entry) {
    model.append(Event.EntryAdded(active.id, entry)) { dialog.value = null }
}

/**
 * Saves the vehicle from the form; the shift pages read data.vehicle, so the change shows on
 * recomposition.
 */
private fun onVehicleSaved(model: DiaryViewModel, dialog: MutableState<String?>, vehicle: Vehicle) {
    model.append(Event.VehicleSaved(vehicle)) { dialog.value = null }
}

@Composable
private fun UndoButton(model: DiaryViewModel, active: Shift, undoId: MutableState<String?>, busy: State<Boolean>) {
    // The click lambda is remembered per model, shift and undo holder, so it is rebuilt when the
    // active shift changes.
    val onClick = remember(model, active, undoId) { { onUndo(model, active, undoId) } }
    TextButton(onClick, enabled = !isBusy(busy)) { Text(Strings.UNDO) }
}

/**
 * Relies on undoId being non-null, which holds while the confirmation dialog is shown; a null
 * value here throws NullPointerException. The lambda given to append closes the dialog.
 */
private fun onUndo(model: DiaryViewModel, active: Shift, undoId: MutableState<String?>) {
    model.append(Event.EntryVoided(active.id, undoId.value!!)) { undoId.value = null }
}

/**
 * Rounded card used by every section: full width, 24 dp corners, 20 dp padding and 14 dp between
 * children.
 */
@Composable
fun Section(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Panel, RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/**
 * The label takes all remaining width through weight, which keeps the value at the right edge and
 * lets long labels wrap.
 */
@Composable
fun Metric(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Muted, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Medium)
    }
}

/**
 * Card for a running or last shift: break state, estimated profit, hourly rate and the main
 * totals.
 */
@Composable
fun ProfitCard(shift: Shift, now: Long) {
    val result = shift.totals()
    Section {
        Text(
            if (shift.breakStartedAt == null) "●  На линии" else "Ⅱ  Перерыв",
            color = Lime,
        )
        Text("Расчётная прибыль", color = Muted)
        // Zero profit counts as non-negative and is shown in the accent colour; only values below
        // zero use the error colour.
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
        Metric("Заказы", shift.entries.count { it.kind == EntryKind.ORDER }.toString())
        Metric("Рабочее время", duration(shift.workMillis(now)))
        // The note on missing fuel and wear costs is shown only while the shift has no finishedAt.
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

/**
 * Breaks the shift's totals into commission, fuel, car cost, tax and other costs, then shows the
 * cash-flow figure separately from profit.
 */
@Composable
fun CostDetails(shift: Shift) {
    val result = shift.totals()
    Section {
        Text("Из чего складывается результат", style = MaterialTheme.typography.titleMedium)
        Metric("Комиссии", money(result.commission))
        Metric("Топливо · оценка", money(result.fuelCost))
        // The car-cost row is labelled by the ownership stored on the shift's vehicle, so an old
        // shift keeps the label of the vehicle it used.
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

/**
 * Compact card with start date, profit, distance, work time, vehicle name and whether the shift
 * has finished.
 */
@Composable
fun ShiftSummary(shift: Shift, now: Long) {
    Section {
        Text(date(shift.startedAt), color = Muted)
        Text(money(shift.totals().profit), color = Lime, style = MaterialTheme.typography.headlineMedium)
        Text("${km(shift.meters)} км · ${duration(shift.workMillis(now))} · ${shift.vehicle.name}")
        Text(
            if (shift.finishedAt == null) "Смена активна · предварительный результат"
            else "Смена завершена",
            color = Muted,
        )
    }
}

// One shift in the diary and stats lists. Given selectedShift, a tap opens the shift's detail;
// without it, the row is read-only.
@Composable
fun ShiftRow(shift: Shift, now: Long, selectedShift: MutableState<String?>? = null) {
    // Without a selection holder, a plain Modifier is used, so no click handling is attached.
    Box(if (selectedShift == null) Modifier else Modifier.clickable { setSelectedShift(selectedShift, shift.id) }) {
        ShiftSummary(shift, now)
    }
}

/**
 * Card with a title and a muted description line.
 */
@Composable
fun EmptyCard(title: String, description: String) = Section {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Text(description, color = Muted)
}

/**
 * One entry card: kind and amount, commission and paid distance for orders, the note if not blank,
 * the time and an optional correction button.
 */
@Composable
fun EntryRow(entry: Entry, undo: (() -> Unit)? = null) {
    Section {
        Metric(entry.kind.title, money(entry.amount))
        if (entry.kind == EntryKind.ORDER) {
            Text("Комиссия ${money(entry.commission)} · с пассажиром ${km(entry.paidMeters)} км", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        if (entry.note.isNotBlank()) Text(entry.note)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(date(entry.at), color = Muted, style = MaterialTheme.typography.labelSmall)
            // The correction button appears only when a callback is given; the active shift's list
            // passes one and the history detail does not.
            if (undo != null) TextButton(onClick = undo) { Text("Исправить") }
        }
    }
}
