package dralalio.launcher.weather

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.DownloadLinker
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import unnamed.InfoItem
import weatherstub.WeatherStubServer

/** Weather on the desktop (issue 26): the clock's forecast and the location card, behind the expiry check. */
@RunWith(RobolectricTestRunner::class)
class WeatherDesktopTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val server = WeatherStubServer().start()

    @Before
    fun reset() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", false)
        BillingClient.clearTestState()
        File(context.cacheDir, "weather").delete()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        prefs.edit().putString(WeatherServer.KEY_SERVER, server.baseUrl).commit()
    }

    /** Robolectric terminates the application after each test: the view model is let go first (see WeatherTest). */
    @After
    fun stop() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        server.stop()
        BillingClient.clearTestState()
    }

    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun withALocationSetTheClockShowsTheForecastAndTheLocationCardLeaves() {
        BillingClient.recordTestPurchase(Purchase(
            """{"productId":"1.iap.pro.lifetime","purchaseToken":"token-1","purchaseTime":1600000000000,"orderId":"GPA.1","purchaseState":0}""", ""))
        // The user turned weather on and picked Lisbon in the location chooser.
        prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)
            .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", "Lisbon")
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 38.7f)
            .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -9.1f).commit()
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        val activity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()

        waitUntil {
            val temperature = activity.findViewById<TextView>(R.id.weather_temperature)
            temperature != null && temperature.isShown && temperature.text.endsWith("°") &&
                activity.findViewById<View>(R.id.weather_button).isShown
        }
        assertTrue(mainViewModel.screenManager.homeScreen.items.none { it is InfoItem && it.infoType == 12 })
    }
}
