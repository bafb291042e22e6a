/*
 * Gives the UI the shared diary state and runs loading, appending and exporting in viewModelScope.
 * Failures become messages in error, which stay until clearError clears them. Construction starts
 * reload once, which loads the repository and then passes the active entry's id to the tracking
 * monitor. A call to append while busy is true returns without doing anything. Each catch rethrows
 * cancellation, so a cancelled coroutine is not reported as an error.
 */
package app.evvidex

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.evvidex.data.DiaryRepository
import app.evvidex.domain.Diary
import app.evvidex.domain.Event
import app.evvidex.tracking.TrackingMonitor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DiaryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException unless the manifest registers EvviDexApplication as the
     * application class.
     */
    private val repository: DiaryRepository = (application as EvviDexApplication).repository
    val tracking: TrackingMonitor = (application as EvviDexApplication).tracking

    val diary: StateFlow<Diary?> = repository.diary

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    init { reload() }

    fun clearError() { _error.value = null }

    fun reload(): Job {
        return viewModelScope.launch {
            try {
                repository.load()
                // Сверка трекинга с активной сменой дневника.
                val active = repository.diary.value?.active
                // The id is null when the diary is not loaded or has no active entry, and
                // reconcile is passed that null.
                tracking.reconcile(active?.id)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось прочитать дневник"
            }
        }
    }

    fun append(event: Event, done: () -> Unit = {}) {
        // The flag is only read and set here, so a second tap while a save runs is dropped, not
        // queued.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                repository.append(event)
                // done runs only after the repository append returns without throwing.
                done()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось сохранить запись"
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays true.
                _busy.value = false
            }
        }
    }

    fun export(uri: Uri, done: () -> Unit): Job {
        return viewModelScope.launch {
            try {
                val json = repository.export()
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the file first, so a shorter export leaves no old bytes
                    // behind. If openOutputStream returns null, the error call throws and the
                    // catch below stores its message.
                    getApplication<Application>().contentResolver
                        .openOutputStream(uri, "wt")
                        ?.bufferedWriter(Charsets.UTF_8)
                        ?.use { it.write(json) }
                        ?: error("Не удалось открыть файл")
                }
                done()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка экспорта"
            }
        }
    }
}
