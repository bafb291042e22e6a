/*
 * Foreground service that records GPS mileage for the active shift. Location fixes pass through
 * DistanceFilter, whole meters are appended as DistanceAdded events, and the status goes to
 * TrackingMonitor. It stops itself when the shift is no longer active or on a failure.
 */
package app.evvidex.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.SystemClock
import app.evvidex.EvviDexApplication
import app.evvidex.R
import app.evvidex.domain.Event
import app.evvidex.domain.Shift
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TrackingService : Service() {
    private val app get() = application as EvviDexApplication
    private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val filter = DistanceFilter()
    private val listener = LocationListener { onLocation(it) }
    private var started = false
    private var shiftId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start keeps the session that is already recording.
        if (!started) {
            started = true
            scope.launch { start() }
        }
        return START_NOT_STICKY
    }

    private suspend fun start() {
        try {
            // Runs at once on the main thread, so the service is in the foreground right away.
            startForeground(1, notification())
            app.repository.load()
            val shift = app.repository.diary.value?.active ?: return stopSelf()
            shiftId = shift.id
            app.tracking.begin(shift.id)
            // Fixes taken before this start are ignored.
            filter.reset(SystemClock.elapsedRealtimeNanos())
            // The platform refuses updates without the permission; this says so before asking.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException()
            }
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener)
        } catch (e: SecurityException) {
            return fail("Нет доступа к точному местоположению. Смену можно вести по одометру.")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            return fail("Не удалось включить GPS: ${e.message ?: "сервис недоступен"}")
        }
        app.tracking.update(TrackingPhase.WAITING, "Ждём сигнал GPS…")
        // The diary tells of breaks and of the shift's end.
        app.repository.diary.collect { follow(it?.active) }
    }

    private fun follow(shift: Shift?) {
        when {
            shift == null || shift.id != shiftId -> stopSelf()
            shift.breakStartedAt != null -> {
                // The filter starts afresh after the break, so the break adds no distance.
                filter.reset(SystemClock.elapsedRealtimeNanos())
                app.tracking.update(TrackingPhase.PAUSED, "Перерыв: запись GPS на паузе")
            }
            app.tracking.status.value.phase == TrackingPhase.PAUSED ->
                app.tracking.update(TrackingPhase.WAITING, "Ждём сигнал GPS…")
        }
    }

    private fun onLocation(location: Location) {
        val shift = app.repository.diary.value?.active
        // Nothing is recorded during a break or once the shift is no longer active.
        if (shift == null || shift.id != shiftId || shift.breakStartedAt != null) return
        val meters = filter.accept(
            Fix(location.latitude, location.longitude, location.accuracy, location.elapsedRealtimeNanos),
            SystemClock.elapsedRealtimeNanos(),
        )
        if (!filter.freshFix) {
            app.tracking.update(TrackingPhase.NO_SIGNAL, "Слабый сигнал GPS: точки не учитываются")
            return
        }
        app.tracking.update(TrackingPhase.RECORDING, "Идёт запись пробега")
        if (meters > 0) scope.launch {
            try {
                app.repository.append(Event.DistanceAdded(shift.id, meters))
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                fail("Не удалось сохранить пробег: ${e.message ?: "ошибка записи"}")
            }
        }
    }

    private fun fail(message: String) {
        app.tracking.fail(message)
        stopSelf()
    }

    private fun notification(): Notification {
        val channel = NotificationChannel("tracking", "GPS-пробег", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return Notification.Builder(this, channel.id)
            .setSmallIcon(R.drawable.ic_mile)
            .setContentTitle("GPS-пробег")
            .setContentText("Идёт запись пробега смены")
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        locations.removeUpdates(listener)
        scope.cancel()
        // Does nothing after the user's own stop; otherwise the recording shows as cut off.
        app.tracking.interrupt()
        super.onDestroy()
    }
}
