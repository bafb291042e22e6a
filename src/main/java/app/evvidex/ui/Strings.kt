package app.evvidex.ui

object Strings {
    // Confirm button of the undo dialog, which removes the entry from the shift.
    const val UNDO = "Удалить"
}
