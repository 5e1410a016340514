/*
 * Declares what a launchable app entry exposes: install, hidden, suspended, pinned and enabled
 * flags, label, summary, description and sized icon, launch intents, component and package,
 * install and update times, rank and categories.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

interface AppDetails {
    fun isInstalled(): Boolean
    fun getIcon(iconSize: Int): Drawable?
    fun getSummary(): CharSequence?
    fun getLabel(): CharSequence
    fun getDescription(): CharSequence?
    fun isHidden(): Boolean
    fun isSuspended(): Boolean
    fun getIntents(): Array<Intent>
    fun isPinned(): Boolean
    fun isEnabled(): Boolean
    fun getLastUpdated(): Long
    fun getInstallTime(): Long
    fun getRank(): Int
    fun getDataUri(): String?
    fun getPackageName(): String
    fun getComponent(): ComponentName
    fun getCategories(): Set<String>
}
