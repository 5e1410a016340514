/*
 * Hosts the pro purchase screen and turns purchase state reports from PurchaseHelper into a
 * full-screen background plus an optional sheet, dialog or error view on top. Each report runs in
 * a coroutine under a mutex, so one transition finishes tearing down the old background and
 * handler before the next one starts. Reports are dropped until onStart's delayed start sets
 * started and asks the helper for the current state. The helper and the background follow the
 * activity's onStart and onStop.
 */
package dralalio.launcher.purchase.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.DecorViewProvider
import dralalio.launcher.util.ViewLazyProperty
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.LauncherUtils2
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.Log
import unnamed.PurchaseHelper
import unnamed.PurchaseHelper.PurchaseState
import unnamed.PurchaseHelper.PurchaseStateListener
import unnamed.PurchaseManager
import unnamed.StateHandler
import unnamed.PurchaseFailedDialog
import unnamed.NoNetworkErrorView
import unnamed.NothingPurchasedSheet
import unnamed.VerificationRunningSheet
import unnamed.BillingNotReadySheet
import unnamed.ColorAndWallpaperManager
import java.util.Collections

class PurchaseProActivity : BaseActivity(), PurchaseStateListener {
    /**
     * Resolved lazily from the decor view by the root_view id on first read.
     */
    val rootView: ViewGroup by ViewLazyProperty<ViewGroup>(DecorViewProvider(this), R.id.root_view)
    private lateinit var mainViewModel: MainViewModel
    private lateinit var purchaseModel: PurchaseManager
    lateinit var purchaseHelper: PurchaseHelper
    private lateinit var iapSku: String
    private lateinit var subSku: String

    private var stateHandler: StateHandler? = null
    private var pageView: PurchaseBackground? = null

    /**
     * Starts as NONE, so a first report of NONE is a no-op in onPurchaseStateChanged.
     */
    private var purchaseState = PurchaseState.NONE
    private var screenMode = ScreenMode.NONE
    private var started = false

    /**
     * Only BOUGHT_SOMETHING unlocks; every other state, such as VERIFICATION_RUNNING, shows the
     * locked background.
     */
    private fun PurchaseState.toScreenMode(): ScreenMode = when (this) {
        PurchaseState.BOUGHT_NOTHING -> ScreenMode.LOCKED
        PurchaseState.BOUGHT_SOMETHING -> ScreenMode.UNLOCKED

        else -> ScreenMode.LOCKED
    }

    /**
     * Null means nothing is shown over the background. A state not listed here, NONE included,
     * throws SwitchCaseException with the state's name.
     */
    private fun PurchaseState.createStateHandler(): StateHandler? = when (this) {
        PurchaseState.BUYING, PurchaseState.BOUGHT_SOMETHING -> null

        PurchaseState.BOUGHT_NOTHING -> NothingPurchasedSheet(this@PurchaseProActivity)

        PurchaseState.VERIFICATION_RUNNING -> VerificationRunningSheet(this@PurchaseProActivity)

        PurchaseState.VERIFICATION_FAILED ->
            PurchaseFailedDialog(this@PurchaseProActivity, purchaseModel)

        PurchaseState.WAITING_FOR_CONNECTION -> NoNetworkErrorView(
                this@PurchaseProActivity, mainViewModel.internetManager)

        PurchaseState.BILLING_CLIENT_NOT_READY -> BillingNotReadySheet(this@PurchaseProActivity)

        else -> throw SwitchCaseException(toString())
    }

    /**
     * Serialises transitions so that two quick state reports can't interleave background teardown
     * and creation.
     */
    private val purchaseMutex = Mutex()
    private var job: Job? = null
    /**
     * Reports that arrive before started is set are dropped; the updateState call in onStart
     * replays the current state afterwards.
     */
    override fun onPurchaseStateChanged(purchaseState: PurchaseState) {
        Log.debug("onPurchaseStateChanged: $purchaseState")
        if (!started) {
            return
        }

        job = launch {
            purchaseMutex.withLock {
                // A repeated report of the current state changes nothing.
                if (this@PurchaseProActivity.purchaseState == purchaseState) {
                    return@withLock
                }
                this@PurchaseProActivity.purchaseState = purchaseState
                // The old handler is stopped first, before any background swap.
                stateHandler?.suspendStop()

                val m = purchaseState.toScreenMode()
                // The background is replaced only when the screen mode changes: going from
                // VERIFICATION_RUNNING to BOUGHT_NOTHING maps LOCKED to LOCKED, so only the
                // handler is replaced.
                if (screenMode != m) {
                    screenMode = m

                    pageView?.onPause()
                    // Waits for the old page's exit animation to end before the new page is
                    // created.
                    pageView?.destroyAndWaitForAnimation()
                    pageView = when (m) {
                        ScreenMode.NONE -> null
                        ScreenMode.LOCKED -> ProLockedBackground(this@PurchaseProActivity)
                        ScreenMode.UNLOCKED -> ProUnlockedBackground(
                                this@PurchaseProActivity, mainViewModel.database.sectionDao)
                        else -> throw SwitchCaseException(m.name)
                    }
                    pageView?.onCreateSuspend()
                    pageView?.onResume()
                }

                stateHandler = purchaseState.createStateHandler()
            }
            // Runs after the mutex is released, using the handler stored in the locked block.
            stateHandler?.show()
        }
    }

    enum class ScreenMode { NONE, UNLOCKED, LOCKED }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_purchase_pro_base)
        mainViewModel = LauncherApplication.get(this)
        purchaseModel = mainViewModel.purchaseManager
        iapSku = purchaseModel.iapSku()
        subSku = purchaseModel.subSku()
        // The helper tracks exactly one subscription SKU and one in-app SKU.
        purchaseHelper = PurchaseHelper(
                mainViewModel, this, this,
                Collections.singletonList(subSku),
                Collections.singletonList(iapSku))
    }

    override fun onStart() {
        super.onStart()

        // Once started is true it stays true, so later onStart calls skip the 800 ms delay.
        if (!started) {
            // Start reacting to purchase state changes after a short delay
            launch {
                delay(800)
                started = true
                // Pulls the current state so that a report dropped during the delay is still
                // delivered.
                purchaseHelper.updateState()
            }
        }

        // Null until the first transition; the background is resumed here and paused in onStop.
        pageView?.onResume()
        purchaseHelper.start()
    }

    override fun onStop() {
        super.onStop()

        pageView?.onPause()
        purchaseHelper.stop()
    }

    override val systemUiFlags: Int get() {
        // Content is always laid out behind the navigation bar; dark navigation icons are added
        // only when LauncherUtils2.sdkAtLeast27 holds and night mode is off.
        var v = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        if (LauncherUtils2.sdkAtLeast27 && !ColorAndWallpaperManager.isNightMode(this)) {
            v = v or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        return v
    }

    /**
     * Latest transition coroutine, or null before any report has been handled.
     */
    fun purchaseJob(): Job? = job
    /**
     * Null until the helper's SKU details map holds this SKU.
     */
    val iapProduct: SkuDetails? get() = purchaseHelper.getSkuDetailsMap()[iapSku]
    val subProduct: SkuDetails? get() = purchaseHelper.getSkuDetailsMap()[subSku]
    fun buyIap() = purchaseHelper.openPurchaseDialog(iapSku)
    fun buySub() = purchaseHelper.openPurchaseDialog(subSku)

    companion object {
        // Logs pro_activity_open, then a second event chosen by whether the entitlements report
        // pro, then opens the screen sliding in from the bottom.
        fun start(mainViewModel: MainViewModel, activity: Activity) {
            mainViewModel.analytics.logEvent("pro_activity_open")

            val s = if (mainViewModel.purchaseManager.entitlements.isPro()) {
                "pro_activity_purchased_open"
            } else {
                "pro_activity_open"
            }
            mainViewModel.analytics.logEvent(s)

            val intent = Intent(activity, PurchaseProActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
        }
    }
}
