/*
 * Builds the dialogs for starting or ending a shift, adding an entry to a shift and editing
 * vehicle settings. Each form keeps raw text in saveable state and reparses it on every
 * recomposition into typed values, then derives a validity flag that enables the save button.
 * FormDialog supplies the shared frame: a scrollable column, a save button gated by validity, and
 * a busy mode that locks both buttons and dismissal. The forms hand only parsed values to their
 * callbacks and persist nothing themselves.
 */
package app.evvidex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.evvidex.domain.Entry
import app.evvidex.domain.EntryKind
import app.evvidex.domain.Ownership
import app.evvidex.domain.Shift
import app.evvidex.domain.Vehicle
import app.evvidex.domain.parseMoney
import app.evvidex.domain.percentage

/**
 * The numeric flag only picks the decimal keyboard and does not filter input, so every caller
 * parses the text itself and must cope with any string.
 */
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * While busy, both buttons are disabled and back presses or outside taps are ignored, so a save
 * cannot be triggered twice and the dialog cannot close mid-save. The caller is expected to clear
 * busy when saving ends.
 */
@Composable
private fun FormDialog(
    title: String,
    valid: Boolean,
    busy: Boolean,
    dismiss: () -> Unit,
    save: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            TextButton(onClick = save, enabled = valid && !busy) {
                Text(if (busy) "Сохраняем…" else "Сохранить")
            }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) { content() }
        },
    )
}

/**
 * A null shift means the form starts a shift; otherwise it ends the given shift. In both cases
 * onSave receives the odometer reading in the units returned by meters.
 */
@Composable
fun ShiftForm(shift: Shift?, busy: Boolean, onDismiss: () -> Unit, onSave: (Long) -> Unit) {
    var odometer by rememberSaveable { mutableStateOf("") }
    val value = meters(odometer)
    // This is the lower bound for the reading: the start odometer plus the paid distance of every
    // entry. For example, a start of 1,000,000 with entries of 3,000 and 5,000 gives 1,008,000,
    // and a smaller reading is rejected. For a new shift the bound is 0.
    val previous = shift?.let { it.startOdometer + it.entries.sumOf(Entry::paidMeters) } ?: 0L
    val title = if (shift == null) "Начать смену" else "Завершить смену"
    val valid = value != null && value >= previous
    // The save lambda also checks for null, although the button is already disabled when value is
    // null.
    FormDialog(title, valid, busy, onDismiss, { value?.let(onSave) }) {
        Text(
            if (shift == null)
                "Запишите показание одометра. Настройки автомобиля сохранятся для этой смены."
            else "Укажите конечное показание одометра: оно определит итоговый пробег смены."
        )
        if (shift != null) {
            Text("Начало: ${odometerText(shift.startOdometer)} км\nGPS: ${km(shift.gpsMeters)} км")
        }
        Field("Одометр, км", odometer, { odometer = it })
        // The error appears only for a reading that parses but is too small. Unparseable text just
        // disables save and shows no message.
        if (value != null && value < previous) {
            Text("Показание должно быть не меньше ${odometerText(previous)} км", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
fun EntryForm(shift: Shift, initialKind: EntryKind, busy: Boolean, onDismiss: () -> Unit, onSave: (Entry) -> Unit) {
    var kind by rememberSaveable { mutableStateOf(initialKind) }
    var gross by rememberSaveable { mutableStateOf("") }
    var fee by rememberSaveable { mutableStateOf("") }
    var paidKm by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    // This uses plain remember, so an open dropdown closes after a configuration change while the
    // typed values survive.
    var typePicker by remember { mutableStateOf(false) }

    val grossValue = parseMoney(gross)
    // A blank commission falls back to the vehicle's default percentage
    val feeValue = when {
        // Non-order kinds always carry zero commission, whatever text is in the commission field.
        kind != EntryKind.ORDER -> 0L
        fee.isBlank() -> grossValue?.let { percentage(it, shift.vehicle.commissionPercent) }
        else -> parseMoney(fee)
    }
    // The distance is 0 when the kind is not an order or the field is blank. Unparseable text
    // yields null, which fails validation below.
    val distance = if (kind == EntryKind.ORDER && paidKm.isNotBlank()) meters(paidKm) else 0L
    // A valid entry needs a positive amount, a commission no larger than the amount, a distance of
    // at most 10,000,000 and a note of at most 300 characters. For example, an amount of 1000.00
    // with a commission of 1200.00 fails here and triggers the message further down.
    val valid = grossValue != null && grossValue > 0 &&
        feeValue != null && feeValue <= grossValue &&
        distance != null && distance <= 10_000_000L &&
        note.length <= 300

    FormDialog("Новая запись", valid, busy, onDismiss, {
        // The note is trimmed only when saving, while the 300-character limit applies to the
        // untrimmed text.
        if (valid) onSave(Entry(kind = kind, amount = grossValue, commission = feeValue, paidMeters = distance, note = note.trim()))
    }) {
        Box {
            OutlinedButton(onClick = { typePicker = true }, modifier = Modifier.fillMaxWidth()) { Text(kind.title) }
            DropdownMenu(typePicker, { typePicker = false }) {
                // The RENT kind is offered only when the shift's vehicle is rented. The list
                // follows the declaration order of EntryKind.
                EntryKind.entries.filter { it != EntryKind.RENT || shift.vehicle.ownership == Ownership.RENT }.forEach {
                    DropdownMenuItem(text = { Text(it.title) }, onClick = { kind = it; typePicker = false })
                }
            }
        }
        Field(if (kind == EntryKind.ORDER) "Стоимость до комиссии, ₽" else "Сумма, ₽", gross, { gross = it })
        if (kind == EntryKind.ORDER) {
            Field("Комиссия, ₽ (авто ${shift.vehicle.commissionPercent}%)", fee, { fee = it })
            // This shows the commission that will actually be saved, including the default from
            // the vehicle's percentage when the field is blank.
            if (feeValue != null) Text("Комиссия: ${money(feeValue)}", style = MaterialTheme.typography.bodySmall)
            Field("С пассажиром, км (необязательно)", paidKm, { paidKm = it })
        }
        if (kind == EntryKind.FUEL) {
            Text(
                "Заправка влияет на движение денег. Стоимость топлива для прибыли рассчитывается по пробегу и настройкам автомобиля.",
            )
        }
        if (kind == EntryKind.RENT) {
            Text("Это фактическая оплата. Расход аренды для прибыли уже учтён по ставке за смену.")
        }
        // An edit that would push the note past 300 characters is ignored as a whole, not
        // truncated.
        Field("Комментарий", note, { if (it.length <= 300) note = it }, numeric = false)
        // This message appears only for text that does not parse. A blank amount disables save
        // silently.
        if (grossValue == null && gross.isNotBlank()) {
            Text("Укажите сумму с точностью до копеек", color = MaterialTheme.colorScheme.error)
        }
        if (grossValue != null && feeValue != null && feeValue > grossValue) {
            Text("Комиссия больше стоимости заказа", color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Fields start from the given vehicle. onSave receives a newly built Vehicle only when
 * construction and validate succeed.
 */
@Composable
fun VehicleForm(vehicle: Vehicle, busy: Boolean, onDismiss: () -> Unit, onSave: (Vehicle) -> Unit) {
    var name by rememberSaveable { mutableStateOf(vehicle.name) }
    var ownership by rememberSaveable { mutableStateOf(vehicle.ownership) }
    var rent by rememberSaveable { mutableStateOf(decimalMoney(vehicle.rent)) }
    var wear by rememberSaveable { mutableStateOf(decimalMoney(vehicle.wearPerKm)) }
    // Consumption and both percentages stay as strings. They are only trimmed and converted from a
    // decimal comma to a dot when the candidate is built.
    var fuel by rememberSaveable { mutableStateOf(vehicle.consumption) }
    var price by rememberSaveable { mutableStateOf(decimalMoney(vehicle.fuelPrice)) }
    var commission by rememberSaveable { mutableStateOf(vehicle.commissionPercent) }
    var tax by rememberSaveable { mutableStateOf(vehicle.taxPercent) }
    // Any parse or validation failure leaves the form without a candidate to save
    val candidate = runCatching {
        // A money field that fails to parse throws through !!, and validate may throw as well.
        // runCatching turns either failure into a null candidate. Rent and wear are both parsed
        // even though only one of them is visible, so bad text in the hidden field still blocks
        // saving.
        Vehicle(
            name = name.trim(),
            ownership = ownership,
            rent = parseMoney(rent)!!,
            wearPerKm = parseMoney(wear)!!,
            consumption = fuel.trim().replace(',', '.'),
            fuelPrice = parseMoney(price)!!,
            commissionPercent = commission.trim().replace(',', '.'),
            taxPercent = tax.trim().replace(',', '.'),
        ).also { it.validate() }
    }.getOrNull()
    FormDialog("Настройки автомобиля", candidate != null, busy, onDismiss, { candidate?.let(onSave) }) {
        // Edits that would make the name longer than 100 characters are ignored.
        Field("Автомобиль", name, { if (it.length <= 100) name = it }, false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(ownership == Ownership.OWN, { ownership = Ownership.OWN }, { Text("Свой") })
            FilterChip(ownership == Ownership.RENT, { ownership = Ownership.RENT }, { Text("Аренда") })
        }
        // Switching ownership only swaps which field is shown. The hidden field keeps its text and
        // is still part of the candidate.
        if (ownership == Ownership.RENT) Field("Аренда за смену, ₽", rent, { rent = it })
        else Field("Амортизация, ₽/км", wear, { wear = it })
        Field("Расход топлива, л/100 км", fuel, { fuel = it })
        Field("Цена топлива, ₽/л", price, { price = it })
        Field("Комиссия по умолчанию, %", commission, { commission = it })
        Field("Резерв налога с доходов, %", tax, { tax = it })
        Text(
            "Проценты и расход: от 0 до 100. Налог — ваша оценка со всех доходов. Амортизация учитывает потерю стоимости автомобиля; обслуживание записывается отдельно.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("Изменения применяются к новым сменам.", color = Lime)
    }
}
