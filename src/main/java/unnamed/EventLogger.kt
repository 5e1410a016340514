/*
 * Sends launcher events to Firebase Analytics, starts Crashlytics once when consent is on, and
 * saves a stats record for every launch. Consent lives in one preference flag that is read at
 * construction and rewritten by setAnalyticsEnabled, which also switches collection. Item
 * callbacks arrive only after registerListener adds this object as a feed observer. Background
 * work is launched on the main dispatcher and then moved to LauncherUtils.dispatcher.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.LauncherNotification
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.LauncherUtils
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EventLogger(private val mainViewModel: MainViewModel) : ItemListener, CoroutineScope {

  companion object {
    /**
     * This is the minimum gap between open_action events: logOpenAction stores now plus this value
     * as the next time it may log.
     */
    private var actionIntervalMillis: Long = 3 * 60 * 1000L // 3 minutes
  }

  private val analytics: FirebaseAnalytics
  /**
   * Holds the earliest time, in epoch millis, after which logOpenAction logs again; the zero start
   * lets the first call through.
   */
  private var lastActionTime: Long = 0
  /**
   * It is set before Crashlytics is launched, so repeated consent or init calls start it at most
   * once per instance.
   */
  private var crashlyticsInitialized = false

  override val coroutineContext: CoroutineContext
    get() = kotlinx.coroutines.Dispatchers.Main

  init {
    val prefs = mainViewModel.prefs
    if (prefs.getBoolean("dralalio.launcher.key.ANALYTICS", false)) {
      // Crashlytics starts here only when consent was stored earlier; a flag that was never
      // written counts as off.
      initCrashlyticsAsync()
    }
    analytics = FirebaseAnalytics.getInstance(mainViewModel.context)
  }

  private fun applyAnalyticsEnabled(enabled: Boolean) {
    analytics.setAnalyticsCollectionEnabled(enabled)
    if (enabled) {
      initCrashlyticsAsync()
    }
  }

  private fun initCrashlyticsAsync() {
    if (!crashlyticsInitialized) {
      crashlyticsInitialized = true
      launch {
        withContext(LauncherUtils.dispatcher) {
          Fabric.with(mainViewModel.context, Crashlytics())
        }
      }
    }
  }

  fun logAddedToFavorites(value: Int) {
    val bundle = Bundle()
    bundle.putInt(FirebaseAnalytics.Param.VALUE, value)
    analytics.logEvent("added_to_favorites", bundle)
  }

  override fun onItemAdded(container: Int, itemInfo: ItemInfo) {
    // Only widget items added to container 5 are logged; other containers and item kinds are
    // ignored.
    if (container == 5 && itemInfo is WidgetItemInfo) {
      val bundle = Bundle()
      bundle.putString(
          "widget_component",
          itemInfo.component.componentName.flattenToShortString()
      )
      analytics.logEvent("widget_add", bundle)
    }
  }

  override fun onItemRemoved(position: Int, item: ItemInfo) {}

  override fun onItemsUpdated(position: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>) {}

  override fun onListsUpdated(oldItems: List<ItemInfo>, oldHeader: List<ItemInfo>, newItems: List<ItemInfo>) {}

  /** Listens to every feed, so a widget added to the home widget feed (5) is heard. */
  override fun observesFeed(feedId: Int) = true

  fun initialize(activity: Activity) {
    DialogUtil.showAnalyticsDialog(
        this,
        activity,
        mainViewModel.prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)
    )
  }

  fun logEvent(event: String) { analytics.logEvent(event, Bundle()) }

  fun logLaunch(itemInfo: ItemInfo, iconItem: IconItem?, notification: LauncherNotification? = null) {
    val time: Long = System.currentTimeMillis()
    val detailedLogging = mainViewModel.subActionManager.isSubActionActive()
    // Analytics events are sent only when refreshIfDue accepts this time, but the stats record
    // below is saved in every case.
    if (itemInfo.refreshIfDue(time)) {
      if (detailedLogging) {
        val bundle = Bundle()
        bundle.putInt("info_type", itemInfo.infoId.column)
        analytics.logEvent("open_action_item", bundle)
      }
      val bundle = Bundle()
      bundle.putString("location", ItemLocations.describe(mainViewModel, iconItem))
      analytics.logEvent("open_item", bundle)
    }
    launch {
      withContext(LauncherUtils.dispatcher) {
        // Each launch is stored as one use at the launch time; a failed save is reported to
        // ErrorReporter and not thrown to the caller.
        val record = OcEntityRecord(time, itemInfo.infoId, 1)
        try {
          mainViewModel.database.statsDao.save(record)
        } catch (e: Exception) {
          ErrorReporter.report(e)
        }
      }
    }
  }

  fun logNotifDialogResult(positive: Boolean) {
    analytics.logEvent(
        if (positive) "notif_dialog_positive"
        else "notif_dialog_negative", Bundle()
    )
  }

  fun registerListener() { mainViewModel.feedManager.addFeedObserver(this) }

  fun logMappedEvent(code: Int) {
    // Codes without a mapped name are ignored.
    DetailsEventNames.getEventName(code)?.let {
      analytics.logEvent(it, Bundle())
    }
  }

  fun logQuickReply(quickReplyText: String) {
    if (!TextUtils.isEmpty(quickReplyText)) {
      analytics.logEvent("quick_reply_sent", Bundle())
    }
  }

  fun setAnalyticsEnabled(enabled: Boolean) {
    // The flag is persisted with apply, so the write finishes asynchronously while collection is
    // switched at once.
    mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.ANALYTICS", enabled).apply()
    applyAnalyticsEnabled(enabled)
  }

  fun logOpenAction() {
    val time = System.currentTimeMillis()
    // For example, a call at t=0 logs and sets the mark to 180000; a call at 100000 is dropped; a
    // call at 180001 logs again.
    if (time > lastActionTime) {
      lastActionTime = time + actionIntervalMillis
      analytics.logEvent("open_action", Bundle())
    }
  }

  fun logSearch(searchTerm: String) {
    if (!TextUtils.isEmpty(searchTerm)) {
      val bundle = Bundle()
      bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm)
      analytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle)
    }
  }

  fun updateAnalyticsConsent(enabled: Boolean) {
    // analytics_disabled is logged before collection stops and analytics_enabled after it starts,
    // so both events can be sent; an unchanged disabled state logs nothing.
    if (mainViewModel.prefs.getBoolean("dralalio.launcher.key.ANALYTICS", false) != enabled) {
      if (!enabled) {
        logEvent("analytics_disabled")
      }
      setAnalyticsEnabled(enabled)
      if (enabled) {
        logEvent("analytics_enabled")
      }
    } else if (enabled) {
      logEvent("analytics_keep_enabled")
    }
  }

  fun logNotifDialogNeutral() {
    analytics.logEvent("notif_dialog_neutral", Bundle())
  }

}
