package unnamed

import android.content.Intent
import android.net.Uri
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ComponentKey

/**
 * Reads the apps the previous home screen held, from the launcher favorites provider, in screen
 * order, so a first start ranks them first. Null when no such provider answers.
 */
object ContentProviderUtil {
    private val favoritesUri = Uri.parse("content://com.android.launcher3.settings/favorites")

    fun getComponentKeys(mainViewModel: MainViewModel): List<ComponentKey>? = try {
        // The sort gives screen order, then row, then column. A null cursor makes the whole call
        // return null.
        mainViewModel.context.contentResolver.query(favoritesUri, arrayOf("intent", "profileId"), null, null, "screen, cellY, cellX")?.use { cursor ->
            val keys = ArrayList<ComponentKey>()
            while (cursor.moveToNext()) {
                // Rows without an intent, or whose intent names no component, are skipped. So are
                // rows whose profileId maps to no user.
                val component = cursor.getString(0)?.let { Intent.parseUri(it, 0).component } ?: continue
                val user = mainViewModel.userManager.getUserHandle(cursor.getLong(1)) ?: continue
                keys.add(ComponentKey(component, user))
            }
            keys
        }
    } catch (e: Exception) {
        // Any exception, including one from an unparsable intent URI, discards the keys already
        // read.
        null
    }
}
