/*
 * Runs the pro-upgrade purchase screen. It loads SKU details and free-trial eligibility from the
 * billing manager, combines billing state with its own flags into one PurchaseState, and sends
 * that state to a listener whenever something changes. start connects billing, registers for state
 * and entitlement callbacks and begins both loads, and stop unregisters. openPurchaseDialog posts
 * a check request to a shop server before launching the billing flow. When the device is offline
 * it raises a waiting flag, suspends until connectivity returns and may reopen the dialog for the
 * remembered SKU.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.backend.model.common.CheckSkuRequest
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.DownloadLinker
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.ServerConnectionException
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Implements both billing listener interfaces so that every billing or entitlement callback
 * recomputes the state. subSkuList is queried as subscriptions and iapSkuList as in-app products.
 */
class PurchaseHelper(
    private val mainViewModel: MainViewModel,
    private val purchaseStateListener: PurchaseStateListener,
    private val activity: PurchaseProActivity,
    private val subSkuList: List<String>,
    private val iapSkuList: List<String>,
) : PurchaseManager.StateListener, PurchaseManager.EntitlementListener {
    private val billing = mainViewModel.purchaseManager
    private val connectivity = mainViewModel.internetManager
    /**
     * Set when a purchase starts and cleared by any entitlement, by error paths, by
     * reopenAfterConnection's callers or by setBuying.
     */
    private var buying = false
    private var subFreeTrialAvailable = false
    private val skuDetailsMap: HashMap<String, SkuDetails> = HashMap<String, SkuDetails>()
    private var skuDetailsLoaded = false
    /**
     * The last SKU the user picked, kept so the dialog can reopen once SKU details arrive or the
     * connection returns.
     */
    private var selectedSku: String? = null
    private var skuDetailsJob: Job? = null
    private var freeTrialLoaded = false
    private var freeTrialJob: Job? = null
    /**
     * Forces WAITING_FOR_CONNECTION until a load finishes or reopenAfterConnection clears it.
     */
    private var waitingForConnection = false

    enum class PurchaseState() {
        NONE(),
        BUYING(),
        BOUGHT_NOTHING(),
        BOUGHT_SOMETHING(),
        WAITING_FOR_CONNECTION(),
        VERIFICATION_RUNNING(),
        VERIFICATION_FAILED(),
        BILLING_CLIENT_NOT_READY();
    }

    /**
     * Checks run in priority order and the first match wins. For example, buying=true with an
     * owned subscription yields BOUGHT_SOMETHING, so BUYING only shows when nothing is owned and
     * billing is ready, idle and not warning.
     */
    private fun computePurchaseState(): PurchaseState {
        if (!billing.isBillingReady) return PurchaseState.BILLING_CLIENT_NOT_READY

        if (billing.isFreeTrialActive || waitingForConnection) return PurchaseState.WAITING_FOR_CONNECTION
        if (billing.isShowWarning) return PurchaseState.VERIFICATION_FAILED
        if (billing.isVerifying) return PurchaseState.VERIFICATION_RUNNING

        val e = billing.entitlements
        if (e.iapOwned || e.subOwned) {
            return PurchaseState.BOUGHT_SOMETHING
        }

        if (buying) return PurchaseState.BUYING
        return PurchaseState.BOUGHT_NOTHING
    }

    /**
     * Runs at most once successfully; cancelling the previous job keeps a single load in flight.
     */
    private fun loadFreeTrialState() {
        if (freeTrialLoaded) return

        freeTrialJob?.cancel()
        freeTrialJob = activity.launch {
            Log.debug("trying to load free trial state")
            LauncherUtils.retryBillingOperation {
                try {
                    withContext(Dispatchers.Main) {
                        subFreeTrialAvailable = withContext(mainViewModel.coroutineContext + Dispatchers.Main) {
                            billing.hasUserFreeTrial()
                        }
                        Log.debug("free trial loaded. subFreeTrialAvailable: $subFreeTrialAvailable")
                    }
                } catch (e: BRException) {
                    // Non-retryable errors propagate at once; retryable ones first wait for
                    // connectivity, then rethrow so retryBillingOperation sees the failure.
                    if (!e.isRetryable) throw e
                    connectivity.awaitAvailable()
                    freeTrialJob?.cancel()
                    throw e
                }
            }

            // Reached only when retryBillingOperation returns normally; later calls then return
            // early.
            freeTrialLoaded = true
            waitingForConnection = false
            updateState()
        }
    }

    /**
     * Queries in-app products, then subscriptions, and indexes both by SKU; if a SKU appears in
     * both lists, the subscription entry overwrites the in-app one.
     */
    private fun loadSkuDetails() {
        if (skuDetailsLoaded) return

        skuDetailsJob?.cancel()
        skuDetailsJob = activity.launch {
            LauncherUtils.retryBillingOperation {
                Log.debug("trying to load sku details")
                try {
                    val iapDetails = billing.querySkuDetails(iapSkuList, false)
                    val subDetails = billing.querySkuDetails(subSkuList, true)
                    for (skuDetails in iapDetails + subDetails) {
                        skuDetailsMap[skuDetails.sku] = skuDetails
                    }
                    Log.debug("sku details loaded")
                } catch (e: BRException) {
                    // Waits for the network only on retryable errors, but rethrows in every case
                    // so the failure reaches retryBillingOperation.
                    if (e.isRetryable) {
                        connectivity.awaitAvailable()
                    }
                    throw e
                }
            }

            // An empty result leaves skuDetailsLoaded false, so the next openPurchaseDialog starts
            // another load.
            if (skuDetailsMap.isNotEmpty()) {
                skuDetailsLoaded = true
            }
            waitingForConnection = false
            updateState()

            // Opens the dialog here if the user tapped a SKU before its details had loaded.
            selectedSku?.let { sku ->
                if (skuDetailsLoaded) {
                    openPurchaseDialog(sku)
                }
            }
        }
    }

    interface PurchaseStateListener {
        fun onPurchaseStateChanged(purchaseState: PurchaseState)
    }

    /**
     * Switches to Main because callers reach this after awaitAvailable, and updateState insists on
     * the main thread.
     */
    private suspend fun reopenAfterConnection() {
        withContext(Dispatchers.Main) {
            waitingForConnection = false

            // reopen pending purchase dialog if user already selected an sku
            selectedSku?.let {
                openPurchaseDialog(it)
            }

            updateState()
        }
    }

    /**
     * Returns the internal map itself, so callers see entries added by later loads.
     */
    fun getSkuDetailsMap(): HashMap<String, SkuDetails> = skuDetailsMap

    /**
     * Stores the SKU first so that every waiting path can reopen it. The purchase path checks for
     * a blocking update, marks buying, posts the SKU check, waits for the activity's purchase job,
     * logs an event and then launches the billing flow.
     */
    fun openPurchaseDialog(sku: String) {
        selectedSku = sku

        LauncherUtils.vibrate(activity)

        val skuDetails = skuDetailsMap[sku]
        // Needs both the loaded flag and an entry for this SKU; otherwise the else branch loads or
        // waits.
        if (skuDetailsLoaded && skuDetails != null) {
            // don't let the user purchase when an update is available
            if (DownloadLinker.isUpdateBlocked(mainViewModel.remoteConfig)) {
                MaterialDialog(activity).apply {
                    title(
                        text = String.format(
                            context.getString(R.string.update_prompt_title),
                            context.getString(R.string.app_name_untranslated),
                        ),
                    )
                    positiveButton(R.string.update_prompt_positive) {
                        DownloadLinker.openExternalDownload(mainViewModel, null)
                    }
                    negativeButton(android.R.string.cancel)
                    show()
                }
                // Returns before buying is set, so the reported state stays unchanged.
                return
            }

            buying = true
            updateState()
            activity.launch {
                val format = "application/json; charset=utf-8".toMediaTypeOrNull()
                val requestBody = mainViewModel.json.encodeToString(CheckSkuRequest.serializer(), CheckSkuRequest(sku, 168.toString())).toRequestBody(format)
                val request = Request.Builder().apply {
                    // The shop base URL comes from preferences, with a default, and the check path
                    // is appended to it.
                    url(mainViewModel.prefs.getString("dralalio.launcher.key.SHOP_URL", "https://shop.example") + "/api/check-sku")
                    post(requestBody)
                }.build()

                try {
                    withContext(LauncherUtils.dispatcher) {
                        // The response is closed unread: only a thrown ServerConnectionException
                        // stops the purchase here.
                        billing.executeRequest(request).close()
                    }
                } catch (e: ServerConnectionException) {
                    // Offline means wait and reopen; online but unreachable means show an error
                    // and reset buying.
                    if (!connectivity.isConnected()) {
                        buying = false
                        waitingForConnection = true
                        updateState()

                        connectivity.awaitAvailable()
                        reopenAfterConnection()
                    } else {
                        // Skips the dialog once the activity is destroyed, but the state is still
                        // reset.
                        if (!activity.isDestroyed) {
                            MaterialDialog(activity).apply {
                                title(res = R.string.purchase_not_completed)
                                message(res = R.string.error_no_server_connection)
                                positiveButton(res = android.R.string.ok)
                                show()
                            }
                        }
                        buying = false
                        updateState()
                    }
                    return@launch
                }

                // Waits for any purchase job the activity already has running before starting a
                // new flow.
                activity.purchaseJob()?.join()

                // Maps the plan to an analytics event name; any other plan logs nothing.
                when (mainViewModel.purchaseManager.getPlanForSku(sku)) {
                    ProductType.PRO_IAP -> "pro_purchase_flow_iap_open"
                    ProductType.PRO_SUB -> "pro_purchase_flow_sub_open"
                    else -> null
                }?.let {
                    mainViewModel.analytics.logEvent(it)
                }

                try {
                    billing.launchPurchaseFlow(activity, skuDetails)
                } catch (e: BRException) {
                    // Retryable or offline failures wait for the network and reopen the dialog;
                    // any other failure just ends the buying state.
                    if (e.isRetryable || !connectivity.isConnected()) {
                        buying = false
                        waitingForConnection = true
                        updateState()

                        connectivity.awaitAvailable()
                        reopenAfterConnection()
                    } else {
                        buying = false
                        updateState()
                    }
                }
            }
        } else {
            // The loading path reopens the dialog through selectedSku once loadSkuDetails
            // finishes.
            if (connectivity.isConnected()) {
                ErrorReporter.showLoading(activity)
                loadSkuDetails()
            } else {
                // Only raises the waiting flag and suspends until connectivity returns; nothing on
                // this path calls openPurchaseDialog again.
                activity.launch {
                    waitingForConnection = true
                    updateState()

                    connectivity.awaitAvailable()
                }
            }
        }
    }

    override fun onEntitlementsChanged(entitlements: PurchaseManager.Entitlements) {
        // Any entitlement ends the buying state, even while a flow is still open.
        if (entitlements.any) buying = false
        updateState()
    }

    fun setBuying(buying: Boolean) {
        this.buying = buying
    }

    override fun onStateChanged() {
        updateState()
    }

    fun setSubFreeTrialAvailable(subFreeTrialAvailable: Boolean) {
        this.subFreeTrialAvailable = subFreeTrialAvailable
    }

    fun isSubFreeTrialAvailable() = subFreeTrialAvailable

    /**
     * Connects and registers before pushing the first state, so that later billing changes are not
     * missed.
     */
    fun start() {
        billing.connect()
        billing.addListener(this as PurchaseManager.StateListener)
        billing.addListener(this, false)
        updateState()
        loadSkuDetails()
        loadFreeTrialState()
    }

    fun stop() {
        billing.removeListener(this as PurchaseManager.StateListener)
        billing.removeListener(this as PurchaseManager.EntitlementListener)
    }

    /**
     * Must be called on the main thread; every coroutine path above reaches it from
     * activity.launch or via Dispatchers.Main.
     */
    fun updateState() {
        LauncherUtils.checkMainThread()
        purchaseStateListener.onPurchaseStateChanged(computePurchaseState())
    }
}
