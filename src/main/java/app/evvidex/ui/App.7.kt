package app.evvidex.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evvidex.DiaryViewModel
import app.evvidex.domain.Event
import app.evvidex.domain.Shift
import app.evvidex.tracking.TrackingService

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
        // Weight lets the text take the leftover width, keeping the switch at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("GPS-пробег · " + km(active.gpsMeters) + " км")
            Text(
                tracking.value.message,
                color = if (tracking.value.needsAttention) MaterialTheme.colorScheme.error else Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = gps,
            onCheckedChange = { enabled ->
                if (!enabled) {
                    // Switching off stops the model's tracker and also stops TrackingService
                    // itself.
                    model.tracking.stop()
                    context.stopService(Intent(context, TrackingService::class.java))
                } else if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // GPS starts at once only when fine location is already granted; coarse alone
                    // is not enough.
                    startGps()
                } else {
                    // Ask for location (and, on Android 13+, notification) permissions before starting GPS.
                    val requested = buildList {
                        add("android.permission.ACCESS_FINE_LOCATION")
                        add("android.permission.ACCESS_COARSE_LOCATION")
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13
                        // (TIRAMISU), so it is requested only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            add("android.permission.POST_NOTIFICATIONS")
                        }
                    }
                    // Nothing starts here; starting now depends on the launcher's result callback.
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
    // The flag is true when no break is running, so each press toggles: it starts a break if
    // breakStartedAt is null and ends it otherwise. The time is taken from the device clock at the
    // press.
    OutlinedButton(
        onClick = {
            model.append(
                Event.BreakChanged(active.id, System.currentTimeMillis(), active.breakStartedAt == null),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) {
        // The label uses the same null check as the click handler, so it always names the action
        // the press will record.
        Text(if (active.breakStartedAt == null) "Начать перерыв" else "Продолжить смену")
    }
}

// List item with the button that opens the shift finishing dialog.
@Composable
private fun LazyItemScope.FinishShiftItem(
    dialog: MutableState<String>,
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
