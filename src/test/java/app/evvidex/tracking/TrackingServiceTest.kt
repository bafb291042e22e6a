package app.evvidex.tracking

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.evvidex.EvviDexApplication
import app.evvidex.domain.Event
import app.evvidex.domain.Vehicle
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TrackingServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<EvviDexApplication>()

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; status ${app.tracking.status.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun append(event: Event) = runBlocking { app.repository.append(event) }

    private fun startTracking() {
        append(Event.ShiftStarted("s", 0, 1_000_000, Vehicle()))
        Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        await { app.tracking.status.value.phase != TrackingPhase.STARTING && app.tracking.status.value.phase != TrackingPhase.OFF }
    }

    /** A fix ten seconds after the last one, [north] degrees north of the first (0.0009 is some 100 m). */
    private fun move(north: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75 + north
            longitude = 37.6
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gpsMeters() = app.repository.diary.value!!.active!!.gpsMeters

    @Test fun recordsTheDistanceBetweenFixesOnTheActiveShift() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startTracking()
        move(0.0)
        move(0.0009)
        await { gpsMeters() > 0 }
        assertEquals(100L, gpsMeters())
        assertEquals(TrackingPhase.RECORDING, app.tracking.status.value.phase)
    }

    @Test fun aBreakAddsNoDistance() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startTracking()
        move(0.0)
        append(Event.BreakChanged("s", 1, true))
        await { app.tracking.status.value.phase == TrackingPhase.PAUSED }
        move(0.0009)
        append(Event.BreakChanged("s", 2, false))
        move(0.0018)
        await { app.tracking.status.value.phase == TrackingPhase.RECORDING }
        assertEquals(0L, gpsMeters())
    }

    @Test fun aRefusedPermissionEndsInError() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        startTracking()
        assertEquals(TrackingPhase.ERROR, app.tracking.status.value.phase)
    }
}
