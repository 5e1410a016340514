/*
 * Picks the dialog theme from the controller, based on whether the theme's primary text color is
 * dark.
 */
package unnamed

import android.content.Context
import androidx.annotation.StyleRes
import com.afollestad.materialdialogs.utils.MDUtil

@StyleRes fun resolveDialogTheme(context: Context, dialogBehavior: DialogController): Int =
  dialogBehavior.getDefaultPadding(!isDarkTheme(context))

/**
 * Returns true when textColorPrimary resolves to a dark color.
 */
fun isDarkTheme(context: Context): Boolean =
  with(MDUtil) { resolveColor(context, attr = android.R.attr.textColorPrimary).isColorDark() }
