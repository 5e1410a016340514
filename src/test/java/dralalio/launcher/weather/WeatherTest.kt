/*
 * Drives the weather feature end to end under Robolectric against a local WeatherStubServer, whose
 * base URL is written into preferences under WeatherServer.KEY_SERVER. Each test starts from a
 * cleared view model, update-block cache and billing state, with no weather cache file and a
 * network that reports internet. Tests then seed a location, a purchase or the update-block flag,
 * and poll with waitUntil, which advances the main looper in 50 ms steps. The assertions cover no
 * requests while the build counts as blocked, a purchased build fetching, caching and showing the
 * forecast, the by-name location chooser and the home screen's weather views.
 */
package dralalio.launcher.weather

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter
import com.afollestad.materialdialogs.list.getListAdapter
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.DownloadLinker
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import unnamed.InfoItem
import weatherstub.WeatherStubServer

/** Weather: WeatherProvider, its client WeatherServer and the stub weather server. */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * The stub server starts when the test instance is built, so each test gets its own server,
     * and stop() shuts it down.
     */
    private val server = WeatherStubServer().start()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun reset() {
        // Clearing the static mainViewModel and cachedUpdateBlocked keeps state from an earlier
        // test out of this one. Tests that need the build unblocked set cachedUpdateBlocked to
        // false themselves.
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", null)
        BillingClient.clearTestState()
        // With the cache file gone, the existence check in the forecast test can pass only if this
        // run wrote the file.
        File(context.cacheDir, "weather").delete()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The shadow connectivity manager gives the active network capabilities with
        // NET_CAPABILITY_INTERNET, so any check for internet access sees a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // commit() writes synchronously, so the stub's URL is stored before any view model is
        // created.
        prefs.edit().putString(WeatherServer.KEY_SERVER, server.baseUrl).commit()
    }

    @After
    fun stop() {
        server.stop()
        BillingClient.clearTestState()
    }

    /**
     * Polls up to 500 rounds. Each round advances the main looper by 50 ms of virtual time,
     * checks, then sleeps 10 ms of real time so background threads can progress. That gives about
     * 25 s of virtual time before the test fails.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Latitude and longitude are stored as floats, which is why the assertions compare Float pairs
     * and Float values.
     */
    private fun saveLocation(name: String, lat: Float, long: Float) = prefs.edit()
        .putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", name)
        .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", lat)
        .putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", long)
        .commit()

    @Test
    fun withTheDefaultsTheBuildIsBlockedAndNothingSyncs() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        saveLocation("Lisbon", 38.7f, -9.1f)
        // A full second of looper time passes after the location is saved, so an empty request
        // list means no sync started rather than one not yet sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(DownloadLinker.isUpdateBlocked(mainViewModel.remoteConfig))
        assertTrue(server.requests.isEmpty())
        // weatherData stays null because no forecast was ever fetched.
        assertNull(mainViewModel.widgetRouter.weatherWidget!!.weatherData)
    }

    @Test
    fun forecastForTheSavedLocationComesFromTheServerAndIsShownAndCached() {
        // Setting the cached flag to false makes isUpdateBlocked report an unblocked build without
        // going through remote config.
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", false)
        // A lifetime product and a purchase of it are registered with the test billing client;
        // withoutAPurchaseThereIsNoToken checks the token is absent when none is recorded.
        BillingClient.addTestProduct(SkuDetails("""{"productId":"1.iap.pro.lifetime","type":"inapp","price":"9,99 €"}"""))
        BillingClient.recordTestPurchase(Purchase(
            """{"productId":"1.iap.pro.lifetime","purchaseToken":"token-1","purchaseTime":1600000000000,"orderId":"GPA.1","purchaseState":0}""", ""))
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val provider = mainViewModel.widgetRouter.weatherWidget!!
        saveLocation("Lisbon", 38.7f, -9.1f)
        waitUntil { provider.weatherData != null }

        // At least one request must have reached the stub, and every recorded request must carry
        // the saved coordinates as a (lat, long) pair.
        assertTrue(server.requests.isNotEmpty() && server.requests.all { it == 38.7f to -9.1f })
        assertTrue(File(context.cacheDir, "weather").exists())
        // The preview must exist once data has arrived, and its display temperature ends with a
        // degree sign.
        val preview = provider.preview
        assertNotNull(preview)
        assertTrue(preview!!.displayTemperature.endsWith("°"))

        val model = WeatherDialogModel(mainViewModel, provider, View(context))
        assertFalse(model.hourlyPoints.isEmpty())
        // The stub's forecast must yield exactly three daily points.
        assertEquals(3, model.dailyPoints.size)
        val hourly = WeatherAdapter(R.layout.weather_tile_hourly)
        // Each hourly point becomes one adapter item with its formatted temperature, an empty
        // string and null, so itemCount must equal the number of points.
        hourly.setItems(model.hourlyPoints.map {
            WeatherAdapter.WeatherItem(it.timeMillis, WeatherProvider.formatTemperature(it.temperature), "", null)
        }.toTypedArray())
        assertEquals(model.hourlyPoints.size, hourly.itemCount)
    }

    @Test
    fun withoutAPurchaseThereIsNoToken() {
        val mainViewModel = LauncherApplication[context]
        // reset() cleared the billing state and no purchase is recorded here, so the server has no
        // auth token.
        assertNull(WeatherServer(mainViewModel).authToken)
    }

    /** A geocoder that knows one place, Lisbon, for names it starts with. */
    @Implements(Geocoder::class)
    class LisbonGeocoder {
        companion object {
            /**
             * isPresent returns true so that code asking Geocoder.isPresent goes on to use this
             * shadow.
             */
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        /**
         * Ignores the bounding box and returns the single Lisbon address when it starts with the
         * name, ignoring case, capped at max. For example, "lis" gives one result and "porto"
         * gives an empty list.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int, lowLat: Double, lowLong: Double, highLat: Double, highLong: Double) =
            listOf(Address(Locale.ROOT).apply { locality = "Lisbon"; latitude = 38.72; longitude = -9.14; setAddressLine(0, "Lisbon, Portugal") })
                .filter { it.locality.startsWith(name, ignoreCase = true) }.take(max)
    }

    @Test
    @Config(shadows = [LisbonGeocoder::class])
    fun aLocationTypedByNameIsSaved() {
        // Weather is switched on before the view model is created.
        prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The home bus asks for the location; without the permission the user is asked, refuses,
        // and is offered the chooser: automatic or by name.
        mainViewModel.homeState.postEvent(43)
        shadowOf(Looper.getMainLooper()).idle()
        // A result of -1, PERMISSION_DENIED, for fine location plays the user's refusal.
        activity.onRequestPermissionsResult(5400, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        (dialog.getListAdapter() as PlainListDialogAdapter).itemClicked(1)
        // Waiting for a different latest dialog confirms that choosing the second item opened the
        // next dialog.
        waitUntil { ShadowDialog.getLatestDialog() !== dialog }

        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Typing "lis" and pressing the positive button runs the search, which through
        // LisbonGeocoder must list exactly one place.
        dialog.getInputField().setText("lis")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil { dialog.getListAdapter()?.itemCount == 1 }
        (dialog.getListAdapter() as PlainListDialogAdapter).itemClicked(0)
        // Choosing it stores the geocoder's name and coordinates: 38.72 and -9.14, held as floats.
        waitUntil { prefs.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null) == "Lisbon" }
        assertEquals(38.72f, prefs.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", 0f))
        assertEquals(-9.14f, prefs.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", 0f))
    }

    /** Weather on the desktop: the clock's forecast and the location card, behind the expiry check. */
    @Test
    fun withALocationSetTheClockShowsTheForecastAndTheLocationCardLeaves() {
        // The build is marked unblocked and a lifetime purchase is recorded, as in the forecast
        // test.
        ReflectionHelpers.setStaticField(DownloadLinker::class.java, "cachedUpdateBlocked", false)
        BillingClient.recordTestPurchase(Purchase(
            """{"productId":"1.iap.pro.lifetime","purchaseToken":"token-1","purchaseTime":1600000000000,"orderId":"GPA.1","purchaseState":0}""", ""))
        // The user turned weather on and picked Lisbon in the location chooser.
        prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).commit()
        saveLocation("Lisbon", 38.7f, -9.1f)
        val mainViewModel = LauncherApplication[context]
        // Setup is completed only after the loader reports finished; HomeActivity is then launched
        // with a home intent.
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        val activity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()

        // Polls until the temperature view is shown with degree-sign text and the weather button
        // is shown as well.
        waitUntil {
            val temperature = activity.findViewById<TextView>(R.id.weather_temperature)
            temperature != null && temperature.isShown && temperature.text.endsWith("°") &&
                activity.findViewById<View>(R.id.weather_button).isShown
        }
        // Once a location is set, the home screen must hold no InfoItem whose infoType is 12.
        assertTrue(mainViewModel.screenManager.homeScreen.items.none { it is InfoItem && it.infoType == 12 })
    }
}
