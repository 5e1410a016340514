package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Only the pinned flag, the two timestamps and the ids are backed by data; every other accessor
 * throws UnsupportedOperationException, so callers must use just those.
 */
class ShortcutItem2(
  index: Int,
  private val shortcutId: String,
  private val lastUsed: Long,
  private val packageName: String,
  private val addedTime: Long,
  private val flags: Int
) : AppDetails {

  override fun getIcon(density: Int): Drawable = throw UnsupportedOperationException()
  /**
   * The package name slot returns shortcutId, while getDataUri returns packageName.
   */
  override fun getPackageName() = shortcutId
  override fun isInstalled() = throw UnsupportedOperationException()
  override fun getCategories() = throw UnsupportedOperationException()

  /**
   * Pinned when bit value 4 is set in flags, as createFromShortcut stores LauncherApps' state.
   */
  override fun isPinned() = (flags and 4) == 4

  override fun isHidden() = throw UnsupportedOperationException()
  override fun isSuspended() = throw UnsupportedOperationException()
  override fun getLabel() = throw UnsupportedOperationException()
  override fun getDescription() = throw UnsupportedOperationException()
  override fun getIntents(): Array<Intent> = throw UnsupportedOperationException()
  override fun isEnabled() = throw UnsupportedOperationException()
  /**
   * The install time slot returns lastUsed, and getLastUpdated returns addedTime.
   */
  override fun getInstallTime() = lastUsed
  override fun getRank() = throw UnsupportedOperationException()
  override fun getSummary() = throw UnsupportedOperationException()
  override fun getComponent(): ComponentName = throw UnsupportedOperationException()
  override fun getLastUpdated() = addedTime
  override fun getDataUri() = packageName
}
