package unnamed

import android.widget.CheckBox
import com.afollestad.materialdialogs.MaterialDialog

/** @return The prompt [CheckBox] of the dialog. */
fun MaterialDialog.getCheckBoxPrompt(): CheckBox {
    // Throws instead of returning null, so callers can rely on getting a CheckBox back.
    return view.buttonsLayout?.checkBoxPrompt
            ?: throw IllegalStateException("The dialog does not have an attached buttons layout.")
}
