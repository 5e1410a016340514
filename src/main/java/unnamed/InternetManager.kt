/*
 * Tracks internet connectivity three ways: a synchronous check, a suspending wait and a listener
 * list. isConnected reads the active network at the moment of the call. awaitAvailable registers
 * its own one-shot callback for each wait. The instance is also the default-network callback, and
 * on API 24 and up each onAvailable notifies and then drops every pending WaitingListener on the
 * main thread.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.applyDefaultFlags
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class InternetManager(val context: Context, private val coroutineScope: CoroutineScope) : ConnectivityManager.NetworkCallback() {
    private val cm by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Iterated and cleared only on the main thread inside onAvailable, so no lock guards it.
     */
    private val waitingListenerList: MutableList<WaitingListener> by lazy { ArrayList<WaitingListener>(1) }

    init {
        // Registered once for the process, so onAvailable hears every network that comes up.
        if (LauncherUtils2.sdkAtLeast24) cm.registerDefaultNetworkCallback(this)
    }

    suspend fun awaitAvailable() {
        // Returns at once when already connected; otherwise the coroutine stays suspended until
        // the one-shot callback resumes it or the caller cancels.
        if (!isConnected()) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
                val networkCallback = OnceNetworkCallback(continuation)
                cm.registerNetworkCallback(request, networkCallback)
                continuation.invokeOnCancellation {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback
                    // that is no longer registered, as when onAvailable removed it just before
                    // cancellation.
                    try {
                        cm.unregisterNetworkCallback(networkCallback)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun isConnected(): Boolean {
        // API 23 and up asks whether the active network has internet capability; older levels
        // accept only an active Wi-Fi, mobile or Ethernet network. With no active network, both
        // paths give false.
        val isConnected = if (LauncherUtils2.sdkAtLeast23)
        {
            val capabilities =
                cm.getNetworkCapabilities(cm.activeNetwork)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } else {
            val type = cm.activeNetworkInfo?.type
            type?.let {
                listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET)
                    .contains(type)
            } ?: false
        }
        return isConnected
    }

    fun openInternetSettings() {
        val intent = Intent(
            if (LauncherUtils2.sdkAtLeast29) Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            else Settings.ACTION_WIFI_SETTINGS
        )
        if (!LauncherUtils2.sdkAtLeast29) {
            intent.applyDefaultFlags(true)
        } else {
            // Starting an activity from a non-activity Context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // Network callbacks arrive off the main thread, so listener handling moves to Main;
        // clearing after the loop means each listener fires once.
        coroutineScope.launch {
            withContext(Dispatchers.Main) {
                LauncherUtils.checkMainThread()
                for (waitingListener in waitingListenerList) {
                    waitingListener.onNetworkAvailable()
                }
                waitingListenerList.clear()
            }
        }
    }

    interface WaitingListener {
        fun onNetworkAvailable()
    }

    /**
     * Resumes the continuation just once. Subsequent calls are ignored.
     */
    private inner class OnceNetworkCallback(
        private val continuation: CancellableContinuation<Unit>
    ) : ConnectivityManager.NetworkCallback() {
        private var resumed = false

        override fun onAvailable(network: Network) {
            // Unregistering first stops later networks from calling back, and the resumed flag
            // still blocks a second delivery that was already queued.
            cm.unregisterNetworkCallback(this)
            if (!resumed) {
                resumed = true
                continuation.resume(Unit)
            }
        }
    }
}
