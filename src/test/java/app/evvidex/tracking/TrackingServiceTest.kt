/*
 * Runs TrackingService under Robolectric against the app's real repository and tracking status.
 * feedFix moves the main looper's clock ten seconds ahead, injects a GPS fix stamped with the new
 * time, and runs the looper so the listener and the coroutines it starts get to finish. await
 * polls the status or the diary while running the looper. Tests append shift and break events,
 * start the service and wait until it has left OFF and STARTING before checking distance or phase.
 */
package app.evvidex.tracking

import android.Manifest
import android.content.Context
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
import org.robolectric.android.controller.ServiceController

/** Feeds a GPS fix ten seconds after the last one, [north] degrees north of the first (0.0009 is some 100 m). */
fun feedFix(north: Double) {
    // Moving the clock ahead ten seconds keeps each fix within reach of the one before and avoids
    // two fixes with the same timestamp.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 55.75 + north
        longitude = 37.6
        accuracy = 5f
        // Stamped with the current clock, the fix is never too old for DistanceFilter.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Runs the listener and the append it launches on the main thread before returning.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(AndroidJUnit4::class)
class TrackingServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<EvviDexApplication>()

    /**
     * Polls for up to 5 s, running the main looper between checks; on timeout the message includes
     * the current tracking status.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; status ${app.tracking.status.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Goes through the app's own repository, so the diary flow the service collects sees the
     * event.
     */
    private fun append(event: Event) = runBlocking { app.repository.append(event) }

    private fun service(): ServiceController<TrackingService> =
        Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).also {
            // Returns once start has finished, having reached WAITING or failed with ERROR.
            await { app.tracking.status.value.phase !in setOf(TrackingPhase.OFF, TrackingPhase.STARTING) }
        }

    private fun startTracking(): ServiceController<TrackingService> {
        append(Event.ShiftStarted("s", 0, 1_000_000, Vehicle()))
        return service()
    }

    private fun gpsMeters() = app.repository.diary.value!!.active!!.gpsMeters

    @Test fun recordsTheDistanceBetweenFixesOnTheActiveShift() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startTracking()
        feedFix(0.0)
        feedFix(0.0009)
        await { gpsMeters() > 0 }
        // The two fixes are 0.0009 degrees apart, about 100 m.
        assertEquals(100L, gpsMeters())
        assertEquals(TrackingPhase.RECORDING, app.tracking.status.value.phase)
    }

    @Test fun aBreakAddsNoDistance() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startTracking()
        feedFix(0.0)
        append(Event.BreakChanged("s", 1, true))
        await { app.tracking.status.value.phase == TrackingPhase.PAUSED }
        // This fix arrives during the break and is ignored.
        feedFix(0.0009)
        append(Event.BreakChanged("s", 2, false))
        // The filter was reset at the break, so this is the first fix after it and adds nothing,
        // yet being fresh it sets RECORDING.
        feedFix(0.0018)
        await { app.tracking.status.value.phase == TrackingPhase.RECORDING }
        assertEquals(0L, gpsMeters())
    }

    @Test fun aRefusedPermissionEndsInError() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        startTracking()
        assertEquals(TrackingPhase.ERROR, app.tracking.status.value.phase)
    }

    @Test fun anEndNotAskedForShowsTheRecordingAsInterrupted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // stop() first marks the end as asked for, so destroy leaves the status OFF.
        startTracking().also { app.tracking.stop() }.destroy()
        assertEquals(TrackingPhase.OFF, app.tracking.status.value.phase)
        // A second service destroyed without stop() leaves the recording shown as interrupted.
        service().destroy()
        assertEquals(TrackingPhase.INTERRUPTED, app.tracking.status.value.phase)
    }
}
