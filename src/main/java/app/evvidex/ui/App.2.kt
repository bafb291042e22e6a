package app.evvidex.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import app.evvidex.DiaryViewModel
import app.evvidex.domain.EntryKind

// Root screen: collects the view model state, sets up the snackbar, permission and export
// launchers, and builds the scaffold with the bottom navigation bar.
@Composable
fun EvviDexApp(model: DiaryViewModel) {
    val diary by model.diary.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val tracking by model.tracking.status.collectAsStateWithLifecycle()
    val gps = tracking.running
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Page, dialog and selection survive configuration changes. The clock is not saved because it
    // is refreshed every second anyway.
    var page by rememberSaveable { mutableIntStateOf(0) }
    var dialog by rememberSaveable { mutableStateOf<Dialog?>(null) }
    var entryKind by rememberSaveable { mutableStateOf(EntryKind.ORDER) }
    var selectedShift by rememberSaveable { mutableStateOf<Long?>(null) }
    var undoId by rememberSaveable { mutableStateOf<Long?>(null) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // This ticks once per second so running durations on the shift screen advance. It lives as
    // long as this composable.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only
    // afterwards. A new error in the meantime restarts this effect and replaces the current
    // snackbar.
    LaunchedEffect(error) {
        error?.let {
            snackbar.showSnackbar(it, actionLabel = "Повторить")
            model.clearError()
        }
    }

    // Either fine or coarse location counts as granted. A grant does not start tracking here, so
    // the user taps start again.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (!granted) model.showError("Разрешите GPS, чтобы считать километражи и зоны смены")
    }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            model.export(uri)
            snackbar.showSnackbar("Экспорт сохранён")
        }
    }

    Scaffold(
        containerColor = ink,
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar(containerColor = ink) {
                // The list order must match the page numbers handled by the when below: 0 is
                // shift, 1 is history, 2 is stats, and any other value is the garage.
                listOf(
                    "Смена" to "◷",
                    "Дневник" to "▤",
                    "Статистика" to "▥",
                    "Гараж" to "◇",
                ).forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = page == index,
                        onClick = {
                            if (index != 1) selectedShift = null
                            page = index
                        },
                        icon = { Text(item.second, fontSize = 23.sp) },
                        label = { Text(item.first, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = lime,
                            indicatorColor = panel,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        when (page) {
            0 -> ShiftScreen(
                diary = diary,
                tracking = tracking,
                gpsRunning = gps,
                now = now.longValue,
                modifier = Modifier.padding(padding),
                onStart = {
                    if (hasLocationPermission(context)) model.start()
                    else permissions.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                },
                onStop = model::stop,
                onOpenDialog = { dialog = it },
                onOpenShift = model::openShift,
                onAddKm = model::addTrusted,
                onPause = model::pause,
                onResume = model::resume,
                onEndShift = { dialog = Dialog.End },
            )
            1 -> HistoryScreen(
                diary = diary,
                shiftId = selectedShift,
                modifier = Modifier.padding(padding),
                onSync = model::sync,
                onOpen = { selectedShift = it },
                onBack = { selectedShift = null },
                onEdit = { order, km -> model.editOrderKm(order, km) },
                onDelete = { order -> model.deleteOrder(order) },
            )
            2 -> StatsScreen(diary, tracking, busy, error, Modifier.padding(padding))
            else -> GarageScreen(
                diary, Modifier.padding(padding),
                onFuel = { dialog = Dialog.Car(CarAction.FUEL) },
                onService = { dialog = Dialog.Car(CarAction.SERVICE) },
                onMove = { dialog = Dialog.Car(CarAction.MOVE) },
                onDebt = { dialog = Dialog.Debt },
                onSyncNow = model::sync,
                onResetToken = { dialog = Dialog.Reset },
                onExport = { export.launch("evvidex-${LocalDate.now()}.json") },
                onSettings = { page = 4 },
            )
        }

        val active = diary.active

        // The undo timer runs only while no dialog is open. Opening a dialog cancels it, and
        // closing the dialog restarts it with a full 4 seconds, so the undo offer cannot expire
        // behind a dialog.
        if (undoId != null && dialog == null) {
            LaunchedEffect(undoId) {
                delay(4_000)
                undoId = null
            }
        }

        // The delegated property is copied so the `is` branches can smart-cast it.
        val d = dialog
        if (d != null) {
            when (d) {
                Dialog.Start -> StartShiftDialog(error, { dialog = null }) {
                    // openShift returns null on failure, which keeps the dialog open. The returned
                    // id starts the undo window.
                    model.openShift(it)?.let { id -> undoId = id; dialog = null }
                }
                // These dialogs are drawn only while a shift is active.
                Dialog.End -> active?.let {
                    EndShiftDialog(it, error, { dialog = null }) { km ->
                        val result = model.endShift(it, km)
                        // With visible errors the dialog stays open so the user can correct the
                        // km.
                        if (!result.hasVisibleErrors) {
                            dialog = null
                            undoId = it.order.shiftId
                        }
                    }
                }
                is Dialog.Manage -> ManageOrderDialog(
                    d.order,
                    { model.editOrderKm(d.order, it) },
                    { model.deleteOrder(d.order) },
                ) { dialog = null }
                // Each form dialog closes only when the model call returns true. Otherwise it
                // stays open beside the reported error.
                Dialog.Order -> AddOrderDialog(entryKind, error, { dialog = null }) { platform, amount, pickup, takeOut ->
                    if (model.addOrder(platform, amount, pickup, takeOut)) dialog = null
                }
                Dialog.Fuel -> FuelDialog(error, { dialog = null }) { liters, cost, price, odo, full ->
                    if (model.addFuel(liters, cost, price, odo, full)) dialog = null
                }
                is Dialog.Car -> CarServiceDialog(d.action == CarAction.MOVE, error, { dialog = null }) { kind, km, cost, garage ->
                    if (model.addCarService(kind, km, cost, garage)) dialog = null
                }
                Dialog.Debt -> DebtDialog(error, { dialog = null }) { driver, car ->
                    if (model.repayDebt(driver, car)) dialog = null
                }
                Dialog.Reset -> ResetTokenDialog(error, { dialog = null }) {
                    if (model.resetTokenAndSync(it)) dialog = null
                }
                Dialog.Smart -> active?.let {
                    SmartAddDialog(error, { dialog = null }) { raw, amount, km, odo, isActive ->
                        val implicitEnd = !isActive || (it.order?.tripEndKm != null && (km == null || odo == null))
                        if (implicitEnd) {
                            // The shift is closed using the odometer reading alone. The return
                            // value tells SmartAddDialog whether it succeeded, so it can keep its
                            // input on failure.
                            val result = model.endShift(it, odo)
                            if (!result.hasVisibleErrors) {
                                undoId = it.order.shiftId
                                dialog = Dialog.End
                            }
                            return@SmartAddDialog !result.hasVisibleErrors
                        }
                        if (model.addOrder(raw, amount, km, odo)) {
                            undoId = it.order.shiftId
                            dialog = null
                            true
                        } else false
                    }
                }
            }
        }

        // The undo snackbar appears only once no shift is active. Tapping it discards that shift
        // and clears the id, which also cancels the 4-second timer.
        undoId?.let { shiftId ->
            if (active == null) Snackbar(
                Modifier.fillMaxSize().padding(14.dp).navigationBarsPadding().wrapContentSize(Alignment.BottomCenter),
                action = { Text("Отменить", Modifier.clickable { model.discardShift(shiftId); undoId = null }, color = lime, fontWeight = FontWeight.Black) },
            ) { Text("Смена сохранена") }
        }
    }
}
