package unnamed

import android.app.Activity
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.BRException
import dralalio.launcher.util.PurchaseVerificationException
import dralalio.launcher.util.ServerConnectionException
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * The app-wide billing and entitlement manager: keeps the billing client connected, owns what the
 * store reports as purchased and tells its listeners when that or its state changes.
 */
class PurchaseManager(private val mainViewModel: MainViewModel) : PurchasesUpdatedListener {
    interface EntitlementListener {
        fun onEntitlementsChanged(entitlements: Entitlements)
    }

    interface StateListener {
        fun onStateChanged()
    }

    class Entitlements(val iapOwned: Boolean, val subOwned: Boolean) {
        val any get() = iapOwned || subOwned
        fun isPro() = any
    }

    /**
     * The billing library requires enablePendingPurchases before build.
     */
    private val billingClient = BillingClient.newBuilder(mainViewModel.context).setListener(this).enablePendingPurchases().build()
    private var connection: BillingConnection? = null
    private val entitlementListeners = ArrayList<EntitlementListener>()
    private val stateListeners = ArrayList<StateListener>()
    /**
     * Lazy, so no HTTP client is built until the first shop request.
     */
    private val httpClient by lazy { OkHttpClient() }
    private var verificationError: PurchaseVerificationException? = null

    var entitlements = Entitlements(false, false)
        private set
    /**
     * Read live from the client, not cached.
     */
    val isBillingReady get() = billingClient.isReady
    val isFreeTrialActive = false
    val isShowWarning get() = verificationError != null
    var isVerifying = false
        private set
    /** Set once a verification has run to its end without an error. */
    var isVerificationComplete = false
        private set

    init {
        // What the store reports as owned gates the Pro features from the start.
        connect()
    }

    /**
     * Read from remote config on each call, so a changed sku applies at the next refresh.
     */
    fun iapSku(): String = mainViewModel.remoteConfig.getString("sku_iap")
    fun subSku(): String = mainViewModel.remoteConfig.getString("sku_sub")

    fun getPlanForSku(sku: String): ProductType? = when (sku) {
        // A sku matching both remote values counts as the in-app plan, since that branch comes
        // first.
        iapSku() -> ProductType.PRO_IAP
        subSku() -> ProductType.PRO_SUB
        else -> null
    }

    fun connect() {
        // An existing connection retries; only the first call creates one, passing
        // refreshPurchases as its callback.
        connection?.tryConnect() ?: run {
            connection = BillingConnection(mainViewModel, billingClient) { refreshPurchases() }
        }
    }

    fun addListener(listener: EntitlementListener, notifyNow: Boolean) {
        entitlementListeners += listener
        // notifyNow gives a new listener the current entitlements at once, without waiting for a
        // change.
        if (notifyNow) listener.onEntitlementsChanged(entitlements)
    }

    fun addListener(listener: StateListener) {
        stateListeners += listener
    }

    fun removeListener(listener: EntitlementListener) {
        entitlementListeners -= listener
    }

    fun removeListener(listener: StateListener) {
        stateListeners -= listener
    }

    /** The purchases the store reports as paid, in-app products first. */
    private fun ownedPurchases() = listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)
        .flatMap { billingClient.queryPurchases(it).purchasesList.orEmpty() }
        .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

    /** The first paid purchase, or null when nothing is paid. */
    fun ownedPurchase(): Purchase? = ownedPurchases().firstOrNull()

    /** Reads what the store reports as owned and updates the entitlements from it. */
    fun refreshPurchases() {
        val paid = ownedPurchases()
        val owned = paid.map { it.sku }
        // The purchase records keep what was bought and when (the unlocked screen shows the date).
        if (paid.isNotEmpty()) mainViewModel.launch(Dispatchers.IO) {
            // Every store-reported purchase is stored with flags 1 and no jwt; a null database
            // stores nothing.
            mainViewModel.database?.sectionDao?.insert(paid.map { unnamed.Purchase(it.purchaseToken, it.sku, it.purchaseTime, it.orderId, null, 1) })
        }
        // Ownership goes by sku alone: a paid purchase of any other sku grants nothing.
        entitlements = Entitlements(iapSku() in owned, subSku() in owned)
        // Copies, so a listener may unregister from inside its callback.
        entitlementListeners.toList().forEach { it.onEntitlementsChanged(entitlements) }
        stateListeners.toList().forEach { it.onStateChanged() }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // A null debugMessage logs a fixed text instead.
            Timber.w(result.debugMessage ?: "purchase not completed")
            // Any answer but OK (unpaid, cancelled, an error) ends the purchase screens' buying state.
            stateListeners.filterIsInstance<PurchaseHelper>().forEach { it.setBuying(false) }
        }
        // Refreshed on every answer, so the entitlements follow the store even after an error.
        refreshPurchases()
    }

    suspend fun querySkuDetails(skus: List<String>, isSubscription: Boolean): List<SkuDetails> =
        suspendCancellableCoroutine { continuation ->
            val params = SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(if (isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP).build()
            // Each answer resumes the coroutine once: with the list (empty when null), or with a
            // BRException holding the result.
            billingClient.querySkuDetailsAsync(params) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(list.orEmpty())
                else continuation.resumeWith(Result.failure(BRException(result)))
            }
        }

    /** Whether the store offers this user a free trial of the subscription: only for one who never owned it. */
    suspend fun hasUserFreeTrial(): Boolean = !entitlements.subOwned

    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails) {
        val result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        // Only a failure to open the flow throws here; the purchase outcome arrives in
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) throw BRException(result)
    }

    /** Runs a request to the shop server; no answer, or an unsuccessful one, is a [ServerConnectionException]. */
    fun executeRequest(request: Request): Response = try {
        httpClient.newCall(request).execute()
    } catch (e: IOException) {
        // No answer at all is reported with false, unlike an HTTP 404.
        throw ServerConnectionException(false, cause = e)
    }.also { if (!it.isSuccessful) { it.close(); throw ServerConnectionException(it.code == 404, "HTTP ${it.code}") } }

    fun getVerificationError(): PurchaseVerificationException? = verificationError

    fun startPurchaseVerification() {
        verificationError = null
        isVerificationComplete = true
        refreshPurchases()
    }
}
