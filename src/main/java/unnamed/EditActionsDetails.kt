package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import dralalio.launcher.R
import dralalio.launcher.details.DetailsItem

class EditActionsDetails :
    DetailsItem {
  private lateinit var context: Context
  /**
   * context, item and intent are lateinit, so reading any of them before assignment throws
   * UninitializedPropertyAccessException.
   */
  lateinit var item: ItemInfo
    private set
  lateinit var intent: Intent
    private set

  override fun getTitle(): String = context.getString(R.string.app_options_edit_actions)

  override fun isIconReady(): Boolean = item.isIconLoaded()

  override fun loadIcon(): Drawable = item.loadIconDrawable()

  override fun getIcon(): Drawable = item.getIconDrawable()
}
