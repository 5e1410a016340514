package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * A stored row of the Shortcut table: only the pinned flag, the timestamp, the user serial and the
 * ids are backed by data; every other accessor
 * throws UnsupportedOperationException, so callers must use just those.
 */
class StoredShortcut(
  index: Int,
  private val shortcutId: String,
  private val lastChanged: Long,
  private val packageName: String,
  private val user: Long,
  private val flags: Int
) : AppDetails {

  /**
   * Throwing rather than returning a default makes any accessor not backed by the row fail at
   * once.
   */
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
   * The install time slot returns lastChanged, and getLastUpdated returns the user serial.
   */
  override fun getInstallTime() = lastChanged
  override fun getRank() = throw UnsupportedOperationException()
  override fun getSummary() = throw UnsupportedOperationException()
  override fun getComponent(): ComponentName = throw UnsupportedOperationException()
  /**
   * Holds the user serial, not a time; callers must read it as the user.
   */
  override fun getLastUpdated() = user
  /**
   * The stored package name; the shortcut id is in getPackageName.
   */
  override fun getDataUri() = packageName
}
