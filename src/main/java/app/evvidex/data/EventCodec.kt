/*
 * Converts vehicles and events to and from org.json objects. Each event is written as one flat
 * object carrying a schema marker of 1, a type string naming the variant, and that variant's
 * fields, with vehicles and entries nested as sub-objects. Decoding reverses this: eventFrom
 * checks the schema, branches on type, and rebuilds nested vehicles through vehicleFrom. Enum
 * fields are stored as their constant names, so renaming a constant makes previously written data
 * unreadable.
 */
package app.evvidex.data

import app.evvidex.domain.Entry
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Event
import app.evvidex.domain.Ownership
import app.evvidex.domain.Vehicle

import org.json.JSONObject

/**
 * Явный JSON-кодек событий.
 *
 * Событие — плоский объект с полем `type` и версией формата `schema`.
 *
 * Совместимость: чужие/неизвестные ключи JSON-объекта игнорируются,
 * неизвестная версия или неизвестный `type` падают с понятной ошибкой.
 */

// -- vehicle --

internal fun Vehicle.json(): JSONObject = JSONObject()
    .put("name", name)
    .put("ownership", ownership.name)
    .put("rent", rent)
    .put("wearPerKm", wearPerKm)
    .put("consumption", consumption)
    .put("fuelPrice", fuelPrice)
    .put("commissionPercent", commissionPercent)
    .put("taxPercent", taxPercent)

/**
 * Every key is read with a get accessor, so a missing key or a value of the wrong type throws
 * JSONException. Consumption and both percentages are read as strings. An ownership name that no
 * constant matches makes valueOf throw IllegalArgumentException.
 */
internal fun vehicleFrom(j: JSONObject) = Vehicle(
    name = j.getString("name"),
    ownership = Ownership.valueOf(j.getString("ownership")),
    rent = j.getLong("rent"),
    wearPerKm = j.getLong("wearPerKm"),
    consumption = j.getString("consumption"),
    fuelPrice = j.getLong("fuelPrice"),
    commissionPercent = j.getString("commissionPercent"),
    taxPercent = j.getString("taxPercent"),
)

// -- события --

internal fun Event.json(): JSONObject {
    // The schema marker is put before the branch so that every variant carries it, and eventFrom
    // rejects any value other than 1.
    val j = JSONObject().put("schema", 1)
    // The when is used as a statement: each branch only adds keys to j, and j itself is returned
    // below. Adding an Event subclass needs a branch here and a matching type string in eventFrom.
    when (this) {
        is Event.VehicleSaved -> j
            .put("type", "VehicleSaved")
            .put("vehicle", vehicle.json())
        is Event.ShiftStarted -> j
            .put("type", "ShiftStarted")
            .put("id", id)
            .put("at", at)
            .put("odometer", odometer)
            .put("vehicle", vehicle.json())
        is Event.ShiftFinished -> j
            .put("type", "ShiftFinished")
            .put("shiftId", shiftId)
            .put("at", at)
            .put("odometer", odometer)
        is Event.EntryAdded -> j
            .put("type", "EntryAdded")
            .put("shiftId", shiftId)
            .put(
                "entry",
                JSONObject()
                    .put("id", entry.id)
                    .put("kind", entry.kind.name)
                    .put("amount", entry.amount)
                    .put("commission", entry.commission)
                    .put("paidMeters", entry.paidMeters)
                    .put("note", entry.note)
                    .put("at", entry.at)
            )
        is Event.EntryVoided -> j
            .put("type", "EntryVoided")
            .put("shiftId", shiftId)
            .put("entryId", entryId)
        is Event.BreakChanged -> j
            .put("type", "BreakChanged")
            .put("shiftId", shiftId)
            .put("at", at)
            .put("paused", paused)
        is Event.DistanceAdded -> j
            .put("type", "DistanceAdded")
            .put("shiftId", shiftId)
            .put("meters", meters)
    }
    return j
}

/**
 * The schema is checked before the type, so an object with schema 2 fails on the version even if
 * its type is known. Keys the branch does not read are ignored:
 * {"schema":1,"type":"EntryVoided","shiftId":"s1","entryId":"e1","extra":5} decodes to EntryVoided
 * with shiftId s1 and entryId e1.
 */
internal fun eventFrom(j: JSONObject): Event {
    // require throws IllegalArgumentException on a wrong version, while a missing or non-integer
    // schema key throws from getInt first.
    require(j.getInt("schema") == 1) { "Неизвестная версия данных" }
    // The type strings must match exactly those written by Event.json. The else branch throws
    // IllegalStateException that names the unknown type.
    return when (j.getString("type")) {
        "VehicleSaved" ->
            Event.VehicleSaved(vehicleFrom(j.getJSONObject("vehicle")))
        "ShiftStarted" -> Event.ShiftStarted(
            id = j.getString("id"),
            at = j.getLong("at"),
            odometer = j.getLong("odometer"),
            vehicle = vehicleFrom(j.getJSONObject("vehicle")),
        )
        "ShiftFinished" -> Event.ShiftFinished(
            shiftId = j.getString("shiftId"),
            at = j.getLong("at"),
            odometer = j.getLong("odometer"),
        )
        "EntryAdded" -> Event.EntryAdded(
            shiftId = j.getString("shiftId"),
            entry = j.getJSONObject("entry").let { je ->
                Entry(
                    id = je.getString("id"),
                    kind = EntryKind.valueOf(je.getString("kind")),
                    amount = je.getLong("amount"),
                    commission = je.getLong("commission"),
                    paidMeters = je.getLong("paidMeters"),
                    note = je.getString("note"),
                    at = je.getLong("at"),
                )
            },
        )
        "EntryVoided" -> Event.EntryVoided(
            shiftId = j.getString("shiftId"),
            entryId = j.getString("entryId"),
        )
        "BreakChanged" -> Event.BreakChanged(
            shiftId = j.getString("shiftId"),
            at = j.getLong("at"),
            paused = j.getBoolean("paused"),
        )
        "DistanceAdded" -> Event.DistanceAdded(
            shiftId = j.getString("shiftId"),
            meters = j.getLong("meters"),
        )
        else -> error("Неизвестное событие: ${j.getString("type")}")
    }
}
