/*
 * Wraps one AppWidgetHost so the rest of the launcher allocates and frees widget ids, builds
 * widget views and opens configure screens through it. The inner host builds every view as a
 * HostedWidgetView and passes each change of the installed providers to the registered listeners.
 * Listening runs between startListening and stopListening. setListeningEnabled(false) stops it at
 * once and makes later startListening calls do nothing until listening is enabled again.
 */
package dralalio.launcher.imported

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Bundle
import dralalio.launcher.core.MainViewModel

/**
 * The launcher's AppWidgetHost: it hands out ids, makes [HostedWidgetView]s and tells its
 * listeners when the installed widget providers change.
 */
class WidgetHost(mainViewModel: MainViewModel) {
    interface WidgetHostListener {
        fun onWidgetsChanged()
    }

    private val listeners = ArrayList<WidgetHostListener>()
    private var listeningEnabled = true
    private val host = object : AppWidgetHost(mainViewModel.context, HOST_ID) {
        // Every view the host builds is a HostedWidgetView, so the cast in createView below
        // succeeds.
        override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
            HostedWidgetView(context)

        override fun onProvidersChanged() {
            // Iterates over a copy, so a listener may add or remove listeners inside its callback
            // without breaking the loop.
            listeners.toList().forEach { it.onWidgetsChanged() }
        }
    }

    fun allocateAppWidgetId(): Int = host.allocateAppWidgetId()

    fun deleteAppWidgetId(appWidgetId: Int) = host.deleteAppWidgetId(appWidgetId)

    /**
     * Returns null only if the host hands back some other kind of view.
     */
    fun createView(context: Context, appWidgetId: Int, info: AppWidgetProviderInfo): HostedWidgetView? =
        host.createView(context, appWidgetId, info) as? HostedWidgetView

    fun startAppWidgetConfigureActivityForResult(activity: Activity, appWidgetId: Int, intentFlags: Int, requestCode: Int, options: Bundle?) =
        host.startAppWidgetConfigureActivityForResult(activity, appWidgetId, intentFlags, requestCode, options)

    fun startListening() {
        // While listening is disabled this does nothing, so callers need not check the flag
        // themselves.
        if (listeningEnabled) host.startListening()
    }

    fun stopListening() = host.stopListening()

    fun setListeningEnabled(enabled: Boolean) {
        listeningEnabled = enabled
        // Turning listening back on does not restart it; the next startListening call does.
        if (!enabled) host.stopListening()
    }

    fun addListener(listener: WidgetHostListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: WidgetHostListener) {
        listeners.remove(listener)
    }

    companion object {
        /**
         * Widget ids from allocateAppWidgetId are allocated under this host id.
         */
        const val HOST_ID = 1024
    }
}
