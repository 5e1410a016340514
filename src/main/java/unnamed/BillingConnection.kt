/*
 * Keeps a BillingClient connected: construction and every service disconnect call tryConnect,
 * which launches at most one coroutine at a time to start the connection. The coroutine does not
 * get the setup result directly; it waits for onBillingSetupFinished to pass it through a channel.
 * An OK result runs onConnectedBlock, two codes are only logged, and the rest are thrown into
 * LauncherUtils.retryBillingOperation.
 */
package unnamed

import dralalio.launcher.util.BRException
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.logThrowable
import dralalio.launcher.util.toReadableString
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import timber.log.Timber

class BillingConnection(
    private val coroutineScope: CoroutineScope,
    private val billingClient: BillingClient,
    private val onConnectedBlock: () -> Unit
) : BillingClientStateListener {

    private var connectJob: Job? = null
    /**
     * Unlimited capacity means trySend from the setup callback never fails for lack of room, and
     * each queued result is taken by the receive that follows a startConnection call.
     */
    private val connectionEvents = Channel<BillingResult?>(Channel.UNLIMITED)

    init {
        tryConnect()
    }

    override fun onBillingServiceDisconnected() {
        Timber.w("onBillingServiceDisconnected")
        tryConnect()
    }

    override fun onBillingSetupFinished(result: BillingResult?) {
        connectionEvents.trySend(result)
    }

    fun tryConnect() {
        // A non-null connectJob means an attempt is already running, so a second call, for example
        // a disconnect during setup, starts nothing new.
        if (connectJob == null && !billingClient.isReady) {
            connectJob = coroutineScope.launch {
                // The block's argument is logged as the attempt number; 10 is passed as-is to the
                // helper.
                LauncherUtils.retryBillingOperation(10) {
                    Timber.i("Trying to start connection (attempt #$it)")
                    billingClient.startConnection(this@BillingConnection)
                    val result = connectionEvents.receive()
                    // A null result has a null response code, so it falls into the else branch and
                    // is thrown.
                    when (result?.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            Timber.i("onConnected")
                            onConnectedBlock()
                        }
                        // BILLING_UNAVAILABLE and SERVICE_TIMEOUT only log, so the block returns
                        // normally just as it does for OK.
                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            Timber.e(result.toReadableString())
                        }
                        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                            Timber.w(result.toReadableString())
                        }
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                            throw BRException(result)
                        }
                        else -> {
                            throw BRException(result).also {
                                it.logThrowable()
                            }
                        }
                    }
                }
                // Clearing the job lets a later tryConnect, such as one from
                // onBillingServiceDisconnected, launch a new attempt.
                connectJob = null
            }
        }
    }

    companion object

}
