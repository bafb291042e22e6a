/*
 * Keeps an append-only log of events in a SQLite table and exposes the diary state built from them
 * as a StateFlow. load replays every stored payload in sequence order through Diary.apply once and
 * caches the result. append advances that state with the new event, writes the event as a row, and
 * only then publishes the new state. One Mutex serialises load, append and export, each run on the
 * IO dispatcher.
 */
package app.evvidex.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import app.evvidex.domain.Diary
import app.evvidex.domain.Event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Append-only событийный журнал поверх SQLite. */
class DiaryRepository(context: Context, databaseName: String = "diary.db") {
    /**
     * Schema version 1; the two triggers abort any UPDATE or DELETE on events, so rows can only be
     * added.
     */
    private val db = object : SQLiteOpenHelper(context.applicationContext, databaseName, null, 1) {
        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL("CREATE TABLE events (sequence INTEGER PRIMARY KEY AUTOINCREMENT, recorded_at INTEGER NOT NULL, payload TEXT NOT NULL)")
            database.execSQL("CREATE TRIGGER events_no_update BEFORE UPDATE ON events BEGIN SELECT RAISE(ABORT, 'Append only'); END")
            database.execSQL("CREATE TRIGGER events_no_delete BEFORE DELETE ON events BEGIN SELECT RAISE(ABORT, 'Append only'); END")
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change throws instead of migrating, so opening a database of another
            // version fails.
            error("Отсутствует миграция базы $oldVersion → $newVersion")
        }
    }
    /**
     * Guards mutableDiary and the database across load, append and export.
     */
    private val mutex = Mutex()
    private val mutableDiary = MutableStateFlow<Diary?>(null)
    val diary: StateFlow<Diary?> = mutableDiary.asStateFlow()

    suspend fun load() = withContext(Dispatchers.IO) {
        mutex.withLock { loadLocked() }
    }

    private fun loadLocked() {
        // Returns early once loaded, so replay runs at most once per instance; this also makes the
        // !! in append non-null.
        if (mutableDiary.value != null) return
        var value = Diary()
        db.readableDatabase.rawQuery("SELECT payload FROM events ORDER BY sequence", null).use { cursor ->
            while (cursor.moveToNext()) value = value.apply(eventFrom(JSONObject(cursor.getString(0))))
        }
        mutableDiary.value = value
    }

    suspend fun append(event: Event) = withContext(Dispatchers.IO) {
        mutex.withLock {
            loadLocked()
            // The next state is computed before the insert, so if apply throws, no row is written.
            val next = mutableDiary.value!!.apply(event)
            db.writableDatabase.insertOrThrow(
                "events",
                null,
                ContentValues().apply {
                    put("recorded_at", System.currentTimeMillis())
                    put("payload", event.json().toString())
                },
            )
            // Published only after insertOrThrow succeeds, so a failed insert leaves the flow
            // unchanged.
            mutableDiary.value = next
        }
    }

    suspend fun export(): String = withContext(Dispatchers.IO) {
        mutex.withLock {
            val events = JSONArray()
            // Each row becomes an object with sequence, recordedAt and the parsed payload under
            // event.
            db.readableDatabase.rawQuery("SELECT sequence, recorded_at, payload FROM events ORDER BY sequence", null).use { cursor ->
                while (cursor.moveToNext()) events.put(
                    JSONObject()
                        .put("sequence", cursor.getLong(0))
                        .put("recordedAt", cursor.getLong(1))
                        .put("event", JSONObject(cursor.getString(2))),
                )
            }
            // Wraps the events in a header and pretty-prints it with two-space indentation.
            JSONObject()
                .put("format", "true-mile-events")
                .put("version", 1)
                .put("exportedAt", System.currentTimeMillis())
                .put("events", events)
                .toString(2)
        }
    }

    fun close() = db.close()
}
