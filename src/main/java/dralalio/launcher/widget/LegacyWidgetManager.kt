package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.AppKey

/**
 * The widget manager for systems (EMUI) whose per-profile provider lists are unreliable: it reads
 * the plain list of installed providers.
 */
class LegacyWidgetManager(mainViewModel: MainViewModel) : WidgetManager(mainViewModel) {
    override fun getInstalledProviders(appKey: AppKey?): List<AppWidgetProviderInfo> =
        getAppWidgetManager().installedProviders.filter { appKey == null || it.provider.packageName == appKey.packageName }
}
