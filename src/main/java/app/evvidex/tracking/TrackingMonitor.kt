/*
 * Publishes tracking status as a state flow and keeps the active shift id in preferences. A stored
 * id at construction means recording was cut off, so the status starts as interrupted. begin
 * stores the id and stop clears it.
 */
package app.evvidex.tracking

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrackingMonitor(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("tracking", Context.MODE_PRIVATE)
    private val mutableStatus = MutableStateFlow(
        preferences.getString("shift", null)?.let {
            TrackingStatus(
                TrackingPhase.INTERRUPTED,
                it,
                "Запись GPS прервана. Включите её снова; пропущенный пробег сверьте по одометру."
            )
        } ?: TrackingStatus()
    )
    val status: StateFlow<TrackingStatus> = mutableStatus.asStateFlow()

    fun begin(shiftId: String) {
        preferences.edit().putString("shift", shiftId).apply()
        mutableStatus.value = TrackingStatus(TrackingPhase.STARTING, shiftId, "Включаем GPS…")
    }

    fun update(phase: TrackingPhase, message: String) {
        // Ignored once stopped, failed or interrupted, so late updates cannot revive a finished
        // session.
        if (!mutableStatus.value.running) return
        mutableStatus.value = mutableStatus.value.copy(phase = phase, message = message)
    }

    /**
     * Defaults to the current shift. ERROR is not running, so update and interrupt do nothing
     * until begin is called again.
     */
    fun fail(message: String, shiftId: String? = mutableStatus.value.shiftId) {
        mutableStatus.value = TrackingStatus(TrackingPhase.ERROR, shiftId, message)
    }

    fun interrupt() {
        if (!mutableStatus.value.running) return
        mutableStatus.value = mutableStatus.value.copy(
            phase = TrackingPhase.INTERRUPTED,
            message = "Запись GPS прервана. Включите её снова; пропущенный пробег сверьте по одометру."
        )
    }

    fun stop() {
        preferences.edit().remove("shift").apply()
        mutableStatus.value = TrackingStatus()
    }

    fun reconcile(activeShiftId: String?) {
        // A stopped status for another shift is cleared, as is a stored one when no shift is
        // active. E.g. an interrupted "A" while "B" is active resets to OFF and removes the stored
        // id.
        if (!mutableStatus.value.running && mutableStatus.value.shiftId != activeShiftId) stop()
    }
}
