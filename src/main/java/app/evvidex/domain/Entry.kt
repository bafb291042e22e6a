/*
 * One income or expense record in a shift, with id and time defaulting when omitted.
 */
package app.evvidex.domain

data class Entry(
    val id: String = newId(),
    val kind: EntryKind,
    val amount: Long,
    val commission: Long = 0,
    val paidMeters: Long = 0,
    val note: String = "",
    val at: Long = System.currentTimeMillis(),
)
