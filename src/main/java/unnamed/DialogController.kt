/*
 * Declares the steps for hosting a MaterialDialog: a default padding that depends on whether a
 * window is available, inflating a root view and finding its DialogLayout, setting up the window
 * with an optional maximum width, applying elevation, adding and removing a dialog callback, and a
 * dismiss hook returning a Boolean.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.main.DialogLayout

interface DialogController {

    fun getDefaultPadding(isWindowAvailable: Boolean): Int

    fun inflateRoot(
        context: Context,
        window: Window,
        inflater: LayoutInflater,
        dialog: MaterialDialog
    ): ViewGroup

    fun findDialogLayout(
        root: ViewGroup
    ): DialogLayout

    fun setupWindow(
        context: Context,
        window: Window,
        layout: DialogLayout,
        maxWidth: Int?
    )

    fun applyElevation(
        layout: DialogLayout,
        maxElevation: Int,
        elevationOffsetAmount: Float
    )

    fun setCallback(dialog: MaterialDialog)

    fun removeCallback(dialog: MaterialDialog)

    fun onDismiss(): Boolean
}
