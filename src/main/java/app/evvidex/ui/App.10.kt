package app.evvidex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.evvidex.domain.Entry
import app.evvidex.domain.EntryKind

@Composable
fun EmptyCard(title: String, description: String) = Section {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Text(description, color = muted)
}

@Composable
fun EntryRow(entry: Entry, undo: (() -> Unit)? = null) {
    Section {
        Metric(entry.kind.title, money(entry.amount))
        // Only ORDER entries carry a commission and a paid distance worth showing, so other kinds
        // show just the amount.
        if (entry.kind == EntryKind.ORDER) {
            Text("Комиссия ${money(entry.commission)} · с пассажиром ${km(entry.paidMeters)} км", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // Whitespace-only notes are skipped.
        if (entry.note.isNotBlank()) Text(entry.note)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(date(entry.at), color = muted, style = MaterialTheme.typography.labelSmall)
            // The correction button appears only when the caller passes an undo action; a null
            // action hides it.
            if (undo != null) TextButton(onClick = undo) { Text("Исправить") }
        }
    }
}
