package app.evvidex

import android.app.Application
import app.evvidex.data.DiaryRepository
import app.evvidex.tracking.TrackingMonitor

/** Композиционный корень: общие репозиторий и монитор трекинга. */
class EvviDexApplication : Application() {
    /**
     * Each is created on first access and then shared by every caller.
     */
    val repository: DiaryRepository by lazy { DiaryRepository(this) }
    val tracking: TrackingMonitor by lazy { TrackingMonitor(this) }
}
