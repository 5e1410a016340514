package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.details.DetailsItem

class EditActionsDetailsItem(
  private val context: Context,
  /** The item whose actions are edited; the sheet's rows act on it. */
  val item: ItemInfo,
  /** Sesame's intent for the item's actions, null when Sesame has none. */
  val intent: Intent?
) : DetailsItem {

  override val title: String get() = context.getString(R.string.app_options_edit_actions)

  override val isIconReady: Boolean get() = item.isIconReady

  override fun loadIcon(): Drawable? = item.loadIcon()

  override val image: Drawable? get() = item.image
}
