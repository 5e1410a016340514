package unnamed

import dralalio.launcher.util.BRException
import dralalio.launcher.util.Retry
import dralalio.launcher.util.logThrowable
import dralalio.launcher.util.toReadableString
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Keeps the billing client connected, retrying through Retry.retryBillingOperation. The first
 * attempt starts at construction.
 */
class BillingConnection(
    private val coroutineScope: CoroutineScope,
    private val billingClient: BillingClient,
    private val onConnectedBlock: () -> Unit
) : BillingClientStateListener {

    private var connectJob: Job? = null
    /**
     * Unlimited capacity, so offer never fails when setup results arrive faster than the retry
     * loop reads them.
     */
    private val connectionEvents = Channel<BillingResult?>(Channel.UNLIMITED)

    init {
        tryConnect()
    }

    override fun onBillingServiceDisconnected() {
        Log.w("onBillingServiceDisconnected")
        tryConnect()
    }

    override fun onBillingSetupFinished(result: BillingResult?) {
        // Hands the result to the coroutine waiting in tryConnect; the result may be null.
        connectionEvents.offer(result)
    }

    /**
     * Does nothing while a connection job is pending or the client is already ready, so
     * overlapping calls start one job at most.
     */
    fun tryConnect() {
        if (connectJob == null && !billingClient.isReady) {
            connectJob = coroutineScope.launch {
                // Passes 10 to the retry helper; each attempt waits for the next setup result.
                Retry.retryBillingOperation(10) {
                    Log.i("Trying to start connection (attempt #$it)")
                    billingClient.startConnection(this@BillingConnection)
                    val result = connectionEvents.receive()
                    when (result?.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            Log.i("onConnected")
                            onConnectedBlock()
                        }
                        // Unavailable and timeout results are only logged and do not throw.
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            Log.e(result.toReadableString())
                        }
                        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                            Log.w(result.toReadableString())
                        }
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                            // Disconnected and unknown codes throw, leaving Retry to decide
                            // whether to try again. Unknown codes are also logged.
                            throw BRException(result)
                        }
                        else -> {
                            throw BRException(result).also {
                                it.logThrowable()
                            }
                        }
                    }
                }
                // Cleared so that a later disconnect can start a new job.
                connectJob = null
            }
        }
    }

    companion object

}
