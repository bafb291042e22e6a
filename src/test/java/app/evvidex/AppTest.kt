/*
 * Drives MainActivity under Robolectric as a user would, reading and clicking through the Compose
 * test rule. Each test first stores its events through a separate DiaryRepository and only then
 * launches the activity, which rebuilds the diary from them. The see and gone helpers wait up to
 * ten seconds for text to appear or vanish; tap and type then act on the matching clickable or
 * editable node. GPS tests grant the permission, start TrackingService by hand from the intent the
 * switch sent, and push fixes through feedFix.
 */
package app.evvidex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.evvidex.data.DiaryRepository
import app.evvidex.domain.Entry
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Event
import app.evvidex.domain.Vehicle
import app.evvidex.tracking.TrackingService
import app.evvidex.tracking.feedFix
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job as a user does it: MainActivity started through the manifest's application class. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2400dp")
class AppTest {
    /**
     * An empty rule launches no activity itself, so start can write events before ActivityScenario
     * opens MainActivity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<EvviDexApplication>()
    /**
     * Two hours (7_200_000 ms) before the test runs, so shifts started here already have two hours
     * of elapsed time.
     */
    private val started = System.currentTimeMillis() - 7_200_000
    /**
     * With commission at 20 percent, a 1000 ₽ order shows 200 ₽ of commission in addOrder.
     */
    private val vehicle = Vehicle(name = "Лада", commissionPercent = "20")

    /** The view model factory is a static singleton: here it would keep an earlier test's application. */
    @Before fun forgetEarlierApplications() {
        // The static field is private, so it is made accessible and set to null on the class (null
        // receiver).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Stores [events] through a repository of its own, then starts the app, which replays them. */
    private fun start(vararg events: Event): ActivityScenario<MainActivity> {
        // The repository is closed before the launch, so the events reach the app only by replay
        // from storage.
        runBlocking { DiaryRepository(app).run { events.forEach { append(it) }; close() } }
        // Waiting for the shift page's title means every test begins once the diary has loaded.
        return ActivityScenario.launch(MainActivity::class.java).also { see("Моя смена") }
    }

    /**
     * The odometer is in meters: 1_000_000 is 1000 km, the base for the finishing test's minimum.
     */
    private fun shift(id: String = "s", v: Vehicle = vehicle) = Event.ShiftStarted(id, started, 1_000_000, v)

    /**
     * Amounts are in kopecks and distance in meters: 1000 ₽ before commission, 200 ₽ commission, 5
     * km with a passenger.
     */
    private fun order() =
        Event.EntryAdded("s", Entry(id = "e", kind = EntryKind.ORDER, amount = 100_000, commission = 20_000, paidMeters = 5_000))

    /**
     * Matching by substring lets a label be found inside a longer line such as "GPS-пробег · 0,1
     * км".
     */
    private fun see(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    private fun tap(text: String) {
        see(text)
        // When several clickable nodes match, the last in the semantics tree is clicked, for
        // example a dialog's button rather than the same word on the page behind it.
        rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onLast().performClick()
    }

    /**
     * onNode requires exactly one editable node whose text contains the label; none or several
     * fail the test.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextReplacement(value)

    @Test fun opensOnTheShiftPageOnceTheDiaryHasLoaded() {
        start()
        see("Моя смена")
        see("Начать смену")
    }

    /**
     * The app cannot open the newer database, and the error text it shows contains "downgrade".
     */
    @Test fun aFailedLoadShowsTheErrorAndThePlaceholderUntilItIsCleared() {
        // A database of a newer version than the app knows cannot be opened.
        app.openOrCreateDatabase("diary.db", 0, null).use { it.version = 2 }
        ActivityScenario.launch(MainActivity::class.java)
        see("Обновить")
        see("downgrade")
        tap("Повторить")
        gone("downgrade")
    }

    @Test fun aNewStartReplaysTheStoredEvents() {
        start(shift(), order())
        see("Записи · 1")
        // A fresh repository loaded from the same storage must rebuild a diary equal to the one
        // the running app holds.
        val replayed = runBlocking { DiaryRepository(app).run { load(); diary.value } }
        assertEquals(app.repository.diary.value, replayed)
    }

    @Test fun garageSettingsAreEditedAndSaved() {
        start()
        tap("Гараж")
        see("Мой гараж")
        tap("Изменить")
        type("Расход топлива", "150")
        // 150 l/100 km is refused, so Save stays disabled until a valid value is typed.
        rule.onAllNodes(hasText("Сохранить") and hasClickAction()).onLast().assertIsNotEnabled()
        // The comma is accepted as the decimal mark, and the saved value is shown with a dot as
        // 7.5.
        type("Расход топлива", "7,5")
        type("Цена топлива", "55")
        tap("Сохранить")
        see("7.5 л/100 км")
        see("55 ₽")
    }

    @Test fun startsAShiftWithTheOdometer() {
        start()
        tap("Начать смену")
        type("Одометр", "1000")
        tap("Сохранить")
        see("На линии")
        // A shift started from the odometer alone shows zero GPS distance.
        see("GPS-пробег · 0,0 км")
    }

    @Test fun addsAnOrderWithTheDefaultCommissionAndFuelAsFuel() {
        start(shift())
        tap("Заказ")
        type("Стоимость до комиссии", "1000")
        see("Комиссия: 200 ₽")
        // The passenger distance is typed in km: 5 is shown back as "5,0 км".
        type("С пассажиром", "5")
        type("Комментарий", "Аэропорт")
        tap("Сохранить")
        see("Комиссия 200 ₽ · с пассажиром 5,0 км")
        see("Аэропорт")
        tap("Бензин")
        see("Заправка влияет")
        type("Сумма", "500")
        tap("Сохранить")
        see("Записи · 2")
        // Fuel paid is not a cost of its own beside the estimate from distance: profit stays 800.
        see("800 ₽")
        see("Движение денег")
    }

    @Test fun aCorrectedEntryIsVoided() {
        start(shift(), order())
        tap("Исправить")
        see("Отмена записи")
        // Confirming the dialog voids the only entry, so the list becomes empty.
        tap("Удалить")
        see("Нет записей")
    }

    @Test fun aBreakStartsAndEnds() {
        start(shift())
        tap("Начать перерыв")
        see("Перерыв")
        tap("Продолжить смену")
        see("Начать перерыв")
    }

    @Test fun gpsMileageIsRecordedWhileTheSwitchIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start(shift())
        // Turning the switch on asks the app to start TrackingService; Robolectric only records
        // the intent, so the next lines run the service from it.
        rule.onNode(isToggleable()).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, intent.component!!.className)
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        see("Ждём сигнал GPS")
        feedFix(0.0)
        // 0.0009 degrees north is about 100 m, shown as 0,1 km.
        feedFix(0.0009)
        see("GPS-пробег · 0,1 км")
        see("Идёт запись пробега")
        rule.onNode(isToggleable()).performClick()
        see("GPS выключен")
        // Turning the switch off must stop the same service.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun aRefusedPermissionShowsInTheStatus() {
        val scenario = start(shift())
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        // The refusal is delivered straight to the activity, with every requested permission
        // marked denied.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            val refused = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused)
        }
        see("Нет доступа к точному местоположению")
    }

    @Test fun aRecordingCutOffShowsAsInterruptedOnTheNextStart() {
        // A shift id left under "shift" in the "tracking" preferences, with no stop recorded, is
        // what the next start reads as a recording that was cut off.
        app.getSharedPreferences("tracking", 0).edit().putString("shift", "s").commit()
        start(shift())
        see("Запись GPS прервана")
    }

    @Test fun finishingAShiftNeedsTheOdometerAndOpensItInTheDiary() {
        start(shift(), order())
        tap("Завершить смену")
        type("Одометр", "1004")
        // The minimum is the start odometer of 1000 km plus the order's 5 km with a passenger, so
        // 1004 is refused.
        see("не меньше 1005 км")
        type("Одометр", "1050")
        tap("Сохранить")
        see("Дневник смен")
        // The shift's distance comes from the odometer: 1050 − 1000 = 50 km.
        see("50,0 км")
        see("Смена завершена")
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun theDiaryListsShiftsOpensOneAndExportsTheLog() {
        // Two finished shifts, the second on another vehicle, so its name can be tapped in the
        // diary list.
        val scenario = start(
            shift("a"), Event.ShiftFinished("a", started + 1, 1_010_000),
            shift("b", v = Vehicle(name = "Киа")), Event.ShiftFinished("b", started + 2, 1_020_000),
        )
        tap("Дневник")
        tap("Киа")
        see("Из чего складывается результат")
        tap("Back")
        see("Лада")
        tap("Экспорт")
        val uri = Uri.parse("content://documents/export.json")
        // Whatever the app writes to this URI is collected in memory for the check below.
        val written = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(uri, it) }
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            // The document picker is answered with the URI, as if the user chose where to save.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        see("JSON сохранён")
        val json = written.toString(Charsets.UTF_8)
        // indexOf gives -1 for a missing id, so this fails if shift a is missing or if it follows
        // shift b in the export.
        assertTrue(json.indexOf("\"id\": \"a\"") in 0 until json.indexOf("\"id\": \"b\""))
    }

    @Test fun statsTotalTheFinishedShifts() {
        // 1000 ₽ earned over a shift that lasted 7_200_000 ms, two hours, gives 500 ₽ per working
        // hour; 1_050_000 − 1_000_000 m is the 50 km shown.
        start(shift(v = Vehicle()), Event.EntryAdded("s", Entry(kind = EntryKind.ORDER, amount = 100_000)), Event.ShiftFinished("s", started + 7_200_000, 1_050_000))
        tap("Статистика")
        see("За всё время · 1 смен")
        see("500 ₽ / рабочий час")
        see("50,0 км")
        see("Последние смены")
    }
}
