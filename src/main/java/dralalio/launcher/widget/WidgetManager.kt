/*
 * Allocates, binds and configures app widget ids for a launcher feed, and builds the views that
 * host them. requestCreateWidget allocates an id and tries a silent bind. When the system needs
 * user consent, or the provider has a configure activity, it stores a single PendingRequest.
 * processPendingRequest turns that request into a bind, configure or replace-confirmation step,
 * and onActivityResult consumes it to either finish through completeAddWidget or release the ids.
 * createWidgetView separately turns stored WidgetItemInfo records into a hosted view or a
 * placeholder, binding restored ids on the way.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.view.View
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.imported.HostedWidgetView
import dralalio.launcher.imported.WidgetHost
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.showAndLog
import com.afollestad.materialdialogs.MaterialDialog

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import unnamed.ErrorReporter
import unnamed.FeedItemAdapter
import unnamed.LabelProvider
import unnamed.Log
import unnamed.WidgetItemInfo

/**
 * Manages widget ids, pending add-widget requests and the widget views hosted by [WidgetHost].
 * A widget id must be allocated for the ItemInfo to be able to add a view.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class WidgetManager(private val mainViewModel: MainViewModel) : CoroutineScope {

    /**
     * Coroutines started with launch run on the main thread, so feed and callback updates happen
     * there; blocking database and entity work is moved off it with
     * withContext(LauncherUtils.dispatcher).
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    private val context = mainViewModel.context
    private val userManager = mainViewModel.userManager
    private val appWidgetManager = AppWidgetManager.getInstance(context)

    private val widgetHost = WidgetHost(mainViewModel)
    /**
     * Holds at most one in-flight add-widget flow; a new requestCreateWidget overwrites it, and
     * onActivityResult reads and clears it.
     */
    private var pendingRequest: PendingRequest? = null
    private var listenerEnabled = true

    protected fun getAppWidgetManager() = appWidgetManager
    fun getMainViewModel() = mainViewModel
    /**
     * Collects providers across every user profile. If any profile query throws
     * TransactionTooLargeException, the return inside the inline apply leaves the whole function,
     * so the caller gets an empty list rather than a partial one.
     */
    fun getAllProviders(): List<AppWidgetProviderInfo> = mutableListOf<AppWidgetProviderInfo>().apply {
        try {
            userManager.userProfiles.forEach { addAll(appWidgetManager.getInstalledProvidersForProfile(it)) }
        } catch (e: TransactionTooLargeException) {
            return emptyList()
        }
    }

    fun startListening() {
        if (listenerEnabled) widgetHost.startListening()
    }

    fun stopListening() = widgetHost.stopListening()

    /**
     * With a null key, returns providers from all user profiles. Otherwise it returns only those
     * in the key's user whose provider package equals the key's package. For example, a key for
     * package "a.b" keeps "a.b/.Clock" and drops "c.d/.Clock".
     */
    protected open fun getInstalledProviders(appKey: AppKey?): List<AppWidgetProviderInfo> =
        if (appKey == null) {
            mutableListOf<AppWidgetProviderInfo>().apply {
                mainViewModel.userManager.userProfiles.forEach { addAll(appWidgetManager.getInstalledProvidersForProfile(it)) }
            }
        } else {
            appWidgetManager.getInstalledProvidersForProfile(appKey.userHandle).toMutableList().apply {
                val iterator = iterator()
                while (iterator.hasNext()) {
                    val info = iterator.next()
                    val componentName = info.provider
                    // Removal goes through the iterator so the list can be filtered while it is
                    // being walked without a ConcurrentModificationException.
                    if (componentName.packageName != appKey.packageName) iterator.remove()
                }
            }
        }

    /**
     * Narrows the search to the component's package and user first, then requires an exact
     * ComponentName match; it returns null when the provider is not installed.
     */
    fun findProviderInfo(componentKey: ComponentKey): AppWidgetProviderInfo? {
        for (info in getInstalledProviders(AppKey(componentKey.packageName, componentKey.userHandle))) {
            if (componentKey.componentName == info.provider) return info
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    fun createWidgetView(widgetItemInfo: WidgetItemInfo, widgetViewHolder: WidgetViewHolder): HostedWidgetView? {
        // In safe mode no widget view is built at all, and the caller gets null.
        if (mainViewModel.context.packageManager.isSafeMode) return null
        // The provider info source depends on the item's flags: flag 2 yields no info, flag 1
        // looks the provider up by stored component, and any other item asks the system about its
        // current widget id.
        val info = when {
            widgetItemInfo.hasFlag(2) -> null
            widgetItemInfo.hasFlag(1) -> findProviderInfo(widgetItemInfo.component)
            else -> appWidgetManager.getAppWidgetInfo(widgetItemInfo.widgetId)
        }
        // Binding and repair are attempted only for items that are not yet bound and lack flag 2;
        // an unbound item whose provider cannot be found is dropped by returning null.
        if (!widgetItemInfo.hasFlag(2) && !widgetItemInfo.isProviderBound) {
            if (info == null) {
                Log.log("Removing restored widget: id=${widgetItemInfo.widgetId} belongs to component ${widgetItemInfo.component}, as the provider is null")
                return null
            }
            if (widgetItemInfo.hasFlag(1)) {
                // Flag 16 marks that a fresh id was already allocated for this item, so a second
                // pass through here does not allocate again.
                if (!widgetItemInfo.hasFlag(16)) {
                    widgetItemInfo.widgetId = widgetHost.allocateAppWidgetId()
                    widgetItemInfo.flags = widgetItemInfo.flags or 16
                    val hasRestoreFlag = widgetItemInfo.hasFlag(32)
                    // Bind options are taken from the stored intent's extras only when flag 32 is
                    // set. The intent is cleared and flag 32 is reset afterwards whether or not
                    // the bind succeeds.
                    val options = if (hasRestoreFlag) widgetItemInfo.intent?.extras else null
                    val component = widgetItemInfo.component
                    val bound = appWidgetManager.bindAppWidgetIdIfAllowed(
                        widgetItemInfo.widgetId, component.userHandle, component.componentName, options)
                    widgetItemInfo.intent = null
                    widgetItemInfo.setFlag(32, false)
                    if (bound) {
                        widgetItemInfo.markBound()
                        // After a successful bind, flag 4 is set only when the provider has a
                        // configure activity and the item did not carry flag 32.
                        if (info.configure != null && !hasRestoreFlag) widgetItemInfo.setFlag(4, true)
                    }
                }
            } else if (widgetItemInfo.hasFlag(4)) {
                // An item already carrying flag 4 is treated as bound once its provider has no
                // configure activity.
                if (info.configure == null) {
                    widgetItemInfo.markBound()
                }
            }
        }
        val hostView = if (widgetItemInfo.isProviderBound) {
            if (info == null) {
                // Removal is posted to the holder's view so the feed is not changed while this
                // view is still being created; the method returns null at once.
                widgetViewHolder.itemView.post { mainViewModel.feedManager.homeWidget.removeItem(widgetItemInfo) }
                return null
            }
            widgetItemInfo.providerInfo = info
            widgetHost.createView(context, widgetItemInfo.widgetId, info) ?: return null
        } else WidgetPlaceholderView(mainViewModel)
        hostView.apply {
            visibility = View.VISIBLE
            isFocusable = true
            // The view is tagged with its WidgetItemInfo so code holding only the view can find
            // the item.
            tag = widgetItemInfo
            setWidgetViewHolder(widgetViewHolder)
            setPadding(0, 0, 0, 0)
        }
        return hostView
    }

    fun deleteWidgetId(widgetId: Int) {
        // -1 is the "no id" value used by requests and result parsing, so passing it is a no-op.
        if (widgetId != -1) widgetHost.deleteAppWidgetId(widgetId)
    }

    // Drops the home widget back to none and frees its id.
    fun resetWidgets() {
        (mainViewModel.feedManager.homeWidget.item as? WidgetItemInfo)?.let { deleteWidgetId(it.widgetId) }
        // The current item is read and its id freed before the feed is cleared, since afterwards
        // the id would no longer be reachable.
        mainViewModel.feedManager.homeWidget.setItem(null)
    }

    /**
     * Alignment 0 becomes 2 and any other value becomes 0; with alignment 1, for example, the
     * result is 0. A home item that is not a WidgetItemInfo makes the cast throw.
     */
    fun toggleHomeWidgetAlignment() {
        mainViewModel.feedManager.homeWidget.item?.let { info ->
            info as WidgetItemInfo
            updateHomeWidgetAlignment(info, if (info.alignment == 0) 2 else 0)
        }
    }

    /**
     * Updates memory and refreshes the feed first, then stores the value in the background; a
     * failed write is only reported, so the in-memory alignment stays changed.
     */
    private fun updateHomeWidgetAlignment(item: WidgetItemInfo, alignment: Int) {
        if (item.alignment == alignment) return
        item.alignment = alignment
        mainViewModel.feedManager.homeWidget.refresh(item)
        launch {
            withContext(LauncherUtils.dispatcher) {
                try {
                    mainViewModel.database.widgetDao.updateUsageRank(item.infoId.index, alignment)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
        }
    }

    fun processPendingRequest(activity: Activity) {
        pendingRequest?.also { request ->
            when (request) {
                is WidgetRequest -> {
                    when (request.requestType) {
                        // On a successful launch the request stays pending so onActivityResult can
                        // match the result; if no activity handles the intent, the request is
                        // dropped and its id freed.
                        REQUEST_BIND -> {
                            val info = request.appWidgetProviderInfo
                            try {
                                activity.startActivityForResult(
                                    Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, request.appWidgetId)
                                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile),
                                    REQUEST_BIND)
                            } catch (e: ActivityNotFoundException) {
                                ErrorReporter.showError(context, e)
                                pendingRequest = null
                                deleteWidgetId(request.appWidgetId)
                            }
                        }
                        REQUEST_CONFIGURE -> {
                            check(request.configureAllowed) { "widget configuration not allowed" }
                            // The request stays pending while the configure activity runs; if it
                            // cannot start, both the request and the id are released.
                            if (!startConfigureActivity(activity, request.appWidgetId, request.requestType)) {
                                pendingRequest = null
                                deleteWidgetId(request.appWidgetId)
                            }
                        }
                        REQUEST_CONFIGURE_AFTER_BIND -> {
                            check(request.configureAllowed) { "widget configuration not allowed" }
                            // The request is cleared whether or not the activity starts, and the
                            // id is freed only on failure. A later result with this code just
                            // returns true.
                            if (!startConfigureActivity(activity, request.appWidgetId, request.requestType)) deleteWidgetId(request.appWidgetId)
                            pendingRequest = null
                        }
                        REQUEST_CONFIRM_REPLACE_FAVORITE -> {
                            // The request is cleared before the dialog shows. The positive button
                            // restarts the flow with checkFavorites false, so the confirmation
                            // cannot repeat. The negative button allocates nothing, because this
                            // request's id is -1.
                            pendingRequest = null
                            val dialog = MaterialDialog(activity)
                            dialog.title(R.string.dialog_widgets_favorites_replace_title)
                            dialog.message(R.string.dialog_widgets_favorites_replace_text)
                            dialog.positiveButton(R.string.dialog_widgets_favorites_replace_positive) { _ ->
                                requestCreateWidget(request.appWidgetProviderInfo, activity, request.configureAllowed, false, request.callback, request.options, request.targetFeed)
                            }
                            dialog.negativeButton(R.string.dialog_widgets_favorites_replace_negative)
                            dialog.show()
                        }
                        else -> throw SwitchCaseException(request.requestType)
                    }
                }
                else -> throw SwitchCaseException(request.toString())
            }
        }
    }

    /**
     * Returns early without storing anything when the callback is inactive, or when a silent bind
     * succeeds and no configuration is needed. In that second case the widget is added directly.
     */
    fun requestCreateWidget(providerInfo: AppWidgetProviderInfo, activity: Activity? = null, configureAllowed: Boolean = true, checkFavorites: Boolean = true, callback: WidgetCallback? = null, options: Bundle? = null, targetFeed: FeedItemAdapter = mainViewModel.feedManager.homeWidget) {
        if (pendingRequest != null) {
            ErrorReporter.report(RuntimeException("old pending request got thrown away"))
        }
        if (callback != null && !callback.isActive()) return
        // A target feed that already has items needs confirmation first, so no id is allocated
        // yet.
        val request = if (checkFavorites && targetFeed.hasMoreItems()) {
            WidgetRequest(REQUEST_CONFIRM_REPLACE_FAVORITE, -1, providerInfo, callback, configureAllowed, targetFeed, options)
        } else {
            val appWidgetId = widgetHost.allocateAppWidgetId()
            val component = providerInfo.provider
            val requestType: Int
            // A successful bind leads to REQUEST_CONFIGURE only when configuration is allowed and
            // the provider has a configure activity. A refused bind leads to REQUEST_BIND, which
            // asks the user for permission.
            if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, component, options)) {
                if (!configureAllowed || providerInfo.configure == null) {
                    completeAddWidget(appWidgetId, providerInfo, callback, targetFeed)
                    return
                }
                requestType = REQUEST_CONFIGURE
            } else {
                requestType = REQUEST_BIND
            }
            WidgetRequest(requestType, appWidgetId, providerInfo, callback, configureAllowed, targetFeed)
        }
        pendingRequest = request
        if (activity != null) {
            processPendingRequest(activity)
        } else {
            // Without an activity the request stays stored, and event 28 is posted to homeState
            // instead of processing the request here.
            mainViewModel.homeState.postEvent(28)
        }
    }

    /**
     * Returns true when the result code belongs to this manager's request codes and a request was
     * pending, or for the configure-after-bind code; otherwise it returns false.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_CONFIGURE_AFTER_BIND) {
            pendingRequest = null
            return true
        }
        val requestType = when (requestCode) {
            // Request codes double as request types, so a matching code maps directly to the type.
            REQUEST_CONFIGURE, REQUEST_BIND -> requestCode
            else -> return false
        }
        pendingRequest?.also {
            pendingRequest = null
            if (it !is WidgetRequest) throw SwitchCaseException(it.toString())
            // the widget is kept only when the result confirms its id, otherwise the ids are released
            val resultId = data?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) ?: -1
            // The widget is added (or moves on to configuration) only on RESULT_OK whose returned
            // id matches the request's id and whose callback, if any, is still active; any other
            // outcome falls through to release the ids.
            if (resultId != -1 && it.appWidgetId == resultId && resultCode == Activity.RESULT_OK) {
                val callback = it.callback
                if (callback == null || callback.isActive()) {
            when (it) {
                is WidgetRequest -> {
                    when (requestType) {
                        REQUEST_CONFIGURE -> {
                            completeAddWidget(it.appWidgetId, it.appWidgetProviderInfo, it.callback, it.targetFeed)
                        }
                        // A successful bind turns into a second, configure request when the
                        // provider has a configure activity and configuration is allowed. That
                        // request is started right away with the same id; otherwise the widget is
                        // added at once.
                        REQUEST_BIND -> {
                            if (it.appWidgetProviderInfo.configure != null && it.configureAllowed) {
                                pendingRequest = WidgetRequest(REQUEST_CONFIGURE, it.appWidgetId, it.appWidgetProviderInfo, it.callback, it.configureAllowed, it.targetFeed)
                                processPendingRequest(activity)
                            } else {
                                completeAddWidget(it.appWidgetId, it.appWidgetProviderInfo, it.callback, it.targetFeed)
                            }
                        }
                        else -> return false
                    }
                }
                else -> throw SwitchCaseException(it.toString())
            }
                    return true
                }
            }
            // Example: request id 12 with a returned id of 15 frees both 12 and 15. A missing id
            // gives -1, which deleteWidgetId ignores, so only 12 is freed.
            deleteWidgetId(it.appWidgetId)
            if (it.appWidgetId != resultId) deleteWidgetId(resultId)
            return true
        }
        return false
    }

    /**
     * Any exception from starting the activity is turned into a toast and a false result, and
     * callers release the id when they get false.
     */
    private fun startConfigureActivity(activity: Activity, widgetId: Int, requestCode: Int): Boolean {
        try {
            widgetHost.startAppWidgetConfigureActivityForResult(activity, widgetId, 0, requestCode, null)
            return true
        } catch (e: Exception) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * An id of -1 fails the require check. An inactive callback or an unloaded launcher state
     * stops here without adding anything. The entity is built on the background dispatcher, then
     * added to the feed and reported to the callback back on the main thread. Only EntityException
     * is caught and shown.
     */
    private fun completeAddWidget(appWidgetId: Int, providerInfo: AppWidgetProviderInfo, callback: WidgetCallback?, feed: FeedItemAdapter) {
        require(appWidgetId != -1) { "id invalid" }
        if (callback != null && !callback.isActive()) return
        if (!mainViewModel.launcherState.isLoaded) {
            ErrorReporter.showError(context, RuntimeException("DB not loaded"))
            return
        }

        launch {
            try {
                val item = withContext(LauncherUtils.dispatcher) {
                    ShortcutEntityFactory.createWidgetItem(mainViewModel, LabelProvider(mainViewModel), providerInfo, appWidgetId)
                }
                feed.addItem(item)
                callback?.onWidgetAdded(appWidgetId)
            } catch (e: EntityException) {
                e.showAndLog(context)
            }
        }
    }

    fun addListener(callback: WidgetHost.WidgetHostListener) = widgetHost.addListener(callback)

    fun removeListener(callback: WidgetHost.WidgetHostListener) = widgetHost.removeListener(callback)

    fun setListeningEnabled(enable: Boolean) = widgetHost.setListeningEnabled(enable)

    /**
     * processPendingRequest and onActivityResult throw SwitchCaseException for any request that is
     * not a WidgetRequest.
     */
    abstract class PendingRequest(val requestType: Int, val targetFeed: FeedItemAdapter)

    class WidgetRequest(requestType: Int, val appWidgetId: Int = -1, val appWidgetProviderInfo: AppWidgetProviderInfo,
                        val callback: WidgetCallback?, val configureAllowed: Boolean = true, targetFeed: FeedItemAdapter, val options: Bundle? = null)
        : PendingRequest(requestType, targetFeed)

    /**
     * isActive is checked before allocating and before adding; onWidgetAdded runs only after the
     * item has been added to the feed.
     */
    interface WidgetCallback {
        fun onWidgetAdded(id: Int)
        fun isActive(): Boolean
    }

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {
        /**
         * These values serve both as request types and as startActivityForResult request codes, so
         * they must stay distinct from each other.
         */
        private const val REQUEST_CONFIGURE = 5397
        private const val REQUEST_BIND = 5398
        private const val REQUEST_CONFIRM_REPLACE_FAVORITE = 5399
        private const val REQUEST_CONFIGURE_AFTER_BIND = 5401

        @JvmStatic
        fun create(mainViewModel: MainViewModel): WidgetManager = when {
            LauncherUtils.isEmui() -> LegacyWidgetManager(mainViewModel)
            else                                  -> WidgetManager(mainViewModel)
        }
    }
}
