/*
 * Opens a download page for the launcher. It first looks for a Play Store activity that handles
 * the market intent and starts it directly. If no such activity exists, it falls back to a URL
 * read from Firebase Remote Config. isUpdateBlocked computes a blocked flag from remote config and
 * caches it for the life of the object.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2.getScreenBounds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import unnamed.ErrorReporter

object DownloadLinker {

    @JvmStatic
    private fun launchMarketApp(
        context: Context, view: View?
    ): Boolean {
        val marketIntent = MarketIntents.createMarketIntent(context, "dralalio.launcher")
        val pm = context.packageManager
        val resolveInfos = pm.queryIntentActivities(marketIntent, 0)
        for (rInfo in resolveInfos) {
            // Only an activity from com.android.vending is used; other stores resolving the intent
            // are skipped.
            if (rInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                val activity = rInfo.activityInfo
                val targetComponent = ComponentName(
                    activity.applicationInfo.packageName, activity.name
                )
                marketIntent.applyDefaultFlags()
                if (view != null) {
                    marketIntent.sourceBounds = getScreenBounds(view)
                }
                // Setting the component makes the intent explicit, targeting the matched Play
                // activity.
                marketIntent.component = targetComponent
                try {
                    context.startActivity(marketIntent)
                } catch (e: ActivityNotFoundException) {
                    ErrorReporter.showActivityNotFound(context)
                } catch (e: Exception) {
                    ErrorReporter.showError(context, e)
                }
                // Returns true once a Play activity was found even if starting it failed, so the
                // URL fallback is not tried after such an error.
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun openExternalDownload(mainViewModel: MainViewModel, view: View?) {
        val context = mainViewModel.context
        val launchedInPlay = launchMarketApp(context, view)
        if (!launchedInPlay) {
            val url = mainViewModel.remoteConfig.getString("external_download_link")
            val contentIntent = LauncherUtils.createViewIntent(url)
            contentIntent.applyDefaultFlags()
            if (view != null) {
                contentIntent.sourceBounds = getScreenBounds(view)
            }
            val ctx = mainViewModel.context
            try {
                ctx.startActivity(contentIntent)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.showActivityNotFound(ctx)
            } catch (e: Exception) {
                ErrorReporter.showError(ctx, e)
            }
        }
    }

    /**
     * Null until the first isUpdateBlocked call; afterwards the cached result ignores later remote
     * config changes.
     */
    private var cachedUpdateBlocked: Boolean? = null

    fun isUpdateBlocked(remoteConfig: FirebaseRemoteConfig): Boolean {
        val cached = cachedUpdateBlocked
        if (cached != null) {
            return cached
        }
        // FirebaseRemoteConfig returns 0 for an absent key, so 0 means no minimum is configured
        // and the fixed time cutoff decides.
        val remoteMinVersion = remoteConfig.getLong("min_version")
        // 168 is this build's version code
        val blocked = if (remoteMinVersion == 0L) {
            System.currentTimeMillis() > 1585588768000L
        } else if (168 >= remoteMinVersion) {
            val blacklist = remoteConfig.getString("blacklisted_versions")
            if (blacklist.isNotEmpty()) {
                try {
                    // Entries must be bare integers: "160, 168" fails on " 168", is reported, and
                    // counts as not blocked.
                    168 in blacklist.split(",").map {
                        it.toInt()
                    }
                } catch (e: NumberFormatException) {
                    ErrorReporter.report(e)
                    false
                }
            } else {
                false
            }
        } else {
            true
        }
        cachedUpdateBlocked = blocked
        return blocked
    }
}
