/*
 * Walks the activity's shortcut XML with a pull parser and builds the list in document order. Each
 * shortcut tag starts a new ManifestShortcut, and later intent and categories tags attach to the
 * most recent one. Labels go through text, which resolves resource references in the target app's
 * resources. Any exception is reported, and the shortcuts read before it are returned.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import dralalio.launcher.core.MainViewModel
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the shortcuts an activity declares in its "android.app.shortcuts" manifest resource, for
 * systems without the shortcut service (before 7.1). An unreadable resource gives no shortcuts.
 */
object AppDetailsFetcher {
    /**
     * Namespace for the android: attributes read below.
     */
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    @JvmStatic
    fun fetch(mainViewModel: MainViewModel, component: ComponentName): List<AppDetails> {
        val packageManager = mainViewModel.context.packageManager
        val result = ArrayList<AppDetails>()
        try {
            // GET_META_DATA fills the activity's meta-data, which loadXmlMetaData needs to find
            // the resource.
            val activityInfo = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA)
            val resources = packageManager.getResourcesForApplication(component.packageName)
            // The package's last update time serves as every shortcut's install time.
            val installTime = packageManager.getPackageInfo(component.packageName, 0).lastUpdateTime
            // An activity without this meta-data gives the empty list.
            val parser = activityInfo.loadXmlMetaData(packageManager, "android.app.shortcuts") ?: return result
            var current: ManifestShortcut? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // End tags and text are skipped, so current stays set until the next shortcut tag.
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // A shortcut tag without shortcutId is skipped. rank is the list size before
                // adding, so kept shortcuts are ranked 0, 1, 2 in document order. An intent
                // without an action gets ACTION_VIEW, and an explicit class is set only when both
                // targetPackage and targetClass are given.
                when (parser.name) {
                    "shortcut" -> current = ManifestShortcut(mainViewModel, component, installTime, result.size,
                        parser.getAttributeValue(ANDROID, "shortcutId") ?: continue,
                        text(resources, parser, "shortcutShortLabel"), text(resources, parser, "shortcutLongLabel"),
                        parser.getAttributeBooleanValue(ANDROID, "enabled", true)).also { result.add(it) }
                    "intent" -> current?.intents?.add(Intent(parser.getAttributeValue(ANDROID, "action") ?: Intent.ACTION_VIEW).apply {
                        parser.getAttributeValue(ANDROID, "data")?.let { data = Uri.parse(it) }
                        val targetPackage = parser.getAttributeValue(ANDROID, "targetPackage")
                        val targetClass = parser.getAttributeValue(ANDROID, "targetClass")
                        if (targetPackage != null && targetClass != null) setClassName(targetPackage, targetClass)
                    })
                    "categories" -> parser.getAttributeValue(ANDROID, "name")?.let { current?.categorySet?.add(it) }
                }
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        return result
    }

    private fun text(resources: Resources, attrs: AttributeSet, name: String): CharSequence? {
        // A value such as @string/name yields its resource id, loaded from the target app's
        // resources. A plain value gives 0 and is returned as written, or null when the attribute
        // is absent.
        val resId = attrs.getAttributeResourceValue(ANDROID, name, 0)
        return if (resId != 0) resources.getText(resId) else attrs.getAttributeValue(ANDROID, name)
    }

    /** As for stored rows, the package name slot holds the shortcut id and the data uri the package. */
    private class ManifestShortcut(
        private val mainViewModel: MainViewModel,
        private val component: ComponentName,
        private val installTime: Long,
        private val rank: Int,
        private val shortcutId: String,
        private val shortLabel: CharSequence?,
        private val longLabel: CharSequence?,
        private val enabled: Boolean
    ) : AppDetails {
        val intents = ArrayList<Intent>()
        val categorySet = HashSet<String>()

        override fun isInstalled() = true
        override fun getIcon(iconSize: Int): Drawable? = mainViewModel.context.packageManager.getActivityIcon(component)
        override fun getSummary() = longLabel
        /**
         * A shortcut without a short label shows an empty label.
         */
        override fun getLabel(): CharSequence = shortLabel ?: ""
        override fun getDescription() = shortLabel
        override fun isHidden() = false
        override fun isSuspended() = false
        /**
         * Builds a new array on each call, holding the intents collected while parsing.
         */
        override fun getIntents(): Array<Intent> = intents.toTypedArray()
        override fun isPinned() = false
        override fun isEnabled() = enabled
        override fun getLastUpdated() = mainViewModel.userManager.currentSerial
        override fun getInstallTime() = installTime
        override fun getRank() = rank
        override fun getDataUri(): String = component.packageName
        override fun getPackageName() = shortcutId
        override fun getComponent() = component
        override fun getCategories(): Set<String> = categorySet
    }
}
