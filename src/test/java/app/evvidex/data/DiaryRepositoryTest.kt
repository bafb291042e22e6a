/*
 * Checks the event store: each event type's JSON round trip, refusal of an unknown schema or type,
 * replay by a new repository, export order, that a refused event leaves nothing behind and that
 * stored rows resist direct change.
 */
package app.evvidex.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.evvidex.domain.Diary
import app.evvidex.domain.Entry
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Event
import app.evvidex.domain.Ownership
import app.evvidex.domain.Vehicle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiaryRepositoryTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val rented = Vehicle("Киа", Ownership.RENT, 150_000, 40, "7.5", 5_500, "20", "6")

    /** One event of every type, in an order that Diary accepts. */
    private val events = listOf(
        Event.VehicleSaved(rented),
        Event.ShiftStarted("s", 1_000, 1_000_000, rented),
        Event.EntryAdded("s", Entry("e", EntryKind.ORDER, 100_000, 20_000, 5_000, "Аэропорт", 2_000)),
        Event.EntryAdded("s", Entry("r", EntryKind.RENT, 150_000, at = 2_500)),
        Event.EntryVoided("s", "r"),
        Event.BreakChanged("s", 3_000, true),
        Event.BreakChanged("s", 4_000, false),
        Event.DistanceAdded("s", 120),
        Event.ShiftFinished("s", 5_000, 1_050_000),
    )

    @Test fun everyEventTypeSurvivesTheCodec() {
        // Each event goes to text and back, so the test covers the serialized form and not only
        // the in-memory JSONObject.
        for (event in events) assertEquals(event, eventFrom(JSONObject(event.json().toString())))
    }

    @Test fun anUnknownSchemaOrTypeIsRefused() {
        // An unknown schema and an unknown type under schema 1 fail with different exception
        // types.
        assertThrows(IllegalArgumentException::class.java) { eventFrom(JSONObject("""{"schema":2,"type":"DistanceAdded"}""")) }
        assertThrows(IllegalStateException::class.java) { eventFrom(JSONObject("""{"schema":1,"type":"Tip"}""")) }
    }

    @Test fun aNewRepositoryReplaysTheStoredEventsAndExportsThemInOrder() = runBlocking<Unit> {
        DiaryRepository(context).run { events.forEach { append(it) }; close() }
        val again = DiaryRepository(context).apply { load() }
        // The expected diary is the plain fold of the same events over an empty Diary, so replay
        // from storage must match applying them in order.
        assertEquals(events.fold(Diary()) { diary, event -> diary.apply(event) }, again.diary.value)
        val exported = JSONObject(again.export()).getJSONArray("events")
        // Each exported item wraps its event under the "event" key, and the list must come back in
        // the order it was appended.
        assertEquals(events, List(exported.length()) { eventFrom(exported.getJSONObject(it).getJSONObject("event")) })
    }

    @Test fun aRefusedEventIsNotStored() = runBlocking<Unit> {
        val repository = DiaryRepository(context)
        assertThrows(IllegalArgumentException::class.java) {
            // assertThrows takes a plain lambda, so the suspending append runs inside its own
            // runBlocking. No shift is active, so the distance has nowhere to go.
            runBlocking { repository.append(Event.DistanceAdded("none", 100)) }
        }
        // The export is empty, so the event was refused before it was written.
        assertEquals(0, JSONObject(repository.export()).getJSONArray("events").length())
    }

    @Test fun storedEventsCannotBeChangedOrDeleted() = runBlocking<Unit> {
        DiaryRepository(context).run { append(events.first()); close() }
        // The database is opened directly, bypassing the repository, so the refusal must come from
        // the database itself.
        context.openOrCreateDatabase("diary.db", 0, null).use { db ->
            val change = ContentValues().apply { put("payload", "{}") }
            assertThrows(SQLiteConstraintException::class.java) { db.update("events", change, null, null) }
            assertThrows(SQLiteConstraintException::class.java) { db.delete("events", null, null) }
        }
    }
}
