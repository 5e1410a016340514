/*
 * Keeps a weather preview for the launcher's at-a-glance area and the forecast data behind it. On
 * start it loads a cached forecast body, then registers for launcher clock ticks and preference
 * changes. Each tick may rebuild the preview (at most every fifteen minutes) and may fetch new
 * data from the weather server (two hours after the last sync). Fetched bodies are parsed into
 * WeatherData and written to a cache file that expires after twelve hours. The location lives in
 * shared preferences and is set through dialogs, geocoder lookups or fused location updates, and
 * dispose must be called to remove the listeners that init registers.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Looper
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.BlurShadowDrawable
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.ActivityResultDispatcher
import dralalio.launcher.util.DownloadLinker
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.longName
import dralalio.launcher.util.shortName
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import unnamed.AtAGlanceManager
import unnamed.ErrorReporter
import unnamed.LauncherController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import okhttp3.Request

/**
 * Listener registration happens only after the cache load in init completes, so no tick or
 * preference change reaches this object before cached data is in place.
 */
class WeatherProvider(
        private val atAGlanceManager: AtAGlanceManager,
        private val mainViewModel: MainViewModel
) : LauncherController.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    private val context = mainViewModel.context

    /**
     * Every assignment, null included, rebuilds the preview from the data formatted at the current
     * time. Through updatePreview it also pushes the next tick-driven rebuild fifteen minutes out
     * and requests a glance update.
     */
    var weatherData: WeatherData? = null
        set(value) {
            field = value
            updatePreview(value?.getFormattedAt(System.currentTimeMillis()))
        }

    /**
     * Only updatePreview writes this; a null data value gives a null preview.
     */
    var preview: WeatherPreview? = null
        private set

    /**
     * Wall-clock deadline in milliseconds after which a tick rebuilds the preview.
     */
    private var nextRefreshTime: Long = 0L
    /**
     * Holds the deadline after which a tick starts a server fetch: two hours past the last fetch,
     * or past the cached data's created timestamp.
     */
    private var lastSyncTime: Long = 0L
    /**
     * Set when a fetch starts and cleared when its coroutine finishes, so ticks in between do not
     * start another fetch.
     */
    private var refreshInProgress = false
    /**
     * Kept so that a new fetch or dispose can cancel the running one.
     */
    private var refreshJob: Job? = null

    /**
     * The cache is read off the main thread, and the listeners are added only afterwards. With no
     * cache, lastSyncTime stays 0, so the immediate onClockTick passes the check time > 0 and
     * starts a fetch.
     */
    init {
        mainViewModel.launch {
            val cachedWeatherData = withContext(LauncherUtils.dispatcher) {
                loadCache()
            }
            if (cachedWeatherData != null) {
                weatherData = cachedWeatherData
            }
            // For example, data created at time t gives a fetch deadline of t + 7,200,000 ms.
            lastSyncTime = weatherData?.createdTimestamp?.plus(TWO_HOURS) ?: 0L

            mainViewModel.launcherController.addListener(this@WeatherProvider)
            mainViewModel.prefs.registerOnSharedPreferenceChangeListener(this@WeatherProvider)

            onClockTick(System.currentTimeMillis())
        }
    }

    private val savedCoordinates: Coordinates?
        get() {
            val prefs = mainViewModel.prefs
            val latitude = prefs.getFloat(PREF_WEATHER_LOCATION_LAT, -1.0f)
            val longitude = prefs.getFloat(PREF_WEATHER_LOCATION_LONG, -1.0f)
            // -1.0f in either value is the marker that clearLocation writes, and it reads as no
            // saved location.
            return if (latitude == -1.0f || longitude == -1.0f) {
                null
            } else {
                Coordinates(latitude, longitude)
            }
        }

    /**
     * Stamps the decoded data with the current unit preference and the given time, which is the
     * fetch time for network bodies and the file modification time for cached ones. Any decode
     * failure is reported and yields null.
     */
    private fun parseWeatherData(body: String, lastModified: Long): WeatherData? {
        return try {
            val result = Json.decodeFromString(WeatherData.serializer(), body)
            result.updateCreatedTimestamp(usesMetricUnits(mainViewModel.prefs), lastModified)
            result
        } catch (e: Exception) {
            ErrorReporter.report(e)
            null
        }
    }

    /**
     * The two checks are independent: the preview rebuild is throttled by nextRefreshTime, and the
     * fetch by lastSyncTime plus the in-progress flag.
     */
    private fun onClockTick(time: Long) {
        if (time > nextRefreshTime) {
            nextRefreshTime = time + FIFTEEN_MINUTES
            updatePreview(weatherData?.getFormattedAt(time))
        }
        if (time > lastSyncTime && !refreshInProgress) {
            connectToServer()
        }
    }

    fun refreshWeather(activity: Activity, allowLocationPrompt: Boolean) {
        // With prompting allowed, this goes straight to fused location updates, which may show the
        // settings resolution dialog. Otherwise it opens the chooser without asking for
        // permission.
        if (allowLocationPrompt) {
            requestLocationUpdates(activity)
        } else {
            openLocationChooser(activity, false)
        }
    }

    fun requestDeviceLocation(activity: Activity) {
        // resolvable = false means a location-settings failure that could be resolved shows
        // nothing.
        requestLocationUpdates(activity, false)
    }

    // opens the Dark Sky forecast for the saved location
    fun openForecast(view: View) {
        val coordinates = savedCoordinates
        if (coordinates == null) {
            ErrorReporter.showLocationUnavailable(context)
            return
        }
        // The units segment follows the metric preference, and the language comes from the default
        // locale.
        val units = if (usesMetricUnits(mainViewModel.prefs)) "ca12" else "us12"
        val language = Locale.getDefault().language
        val url = "https://darksky.net/forecast/%s,%s/%s/%s"
                .format(coordinates.latitude, coordinates.longitude, units, language)
        LauncherUtils.openUrlFromView(context, url, view)
    }

    fun openLocationChooser(activity: Activity, allowLocationPrompt: Boolean) {
        // The network check comes first, because every later path may need the geocoder or the
        // server.
        if (!mainViewModel.internetManager.isConnected()) {
            val dialog = MaterialDialog(activity)
            dialog.message(R.string.error_no_network)
            dialog.positiveButton(android.R.string.ok)
            dialog.show()
            return
        }
        // The permission request replaces the dialog only when prompting is allowed, no location
        // is saved and permission is missing.
        if (allowLocationPrompt
                && isLocationMissing(mainViewModel)
                && !ActivityResultDispatcher.hasLocationPermission(activity)) {
            ensureLocationPermission(activity)
            return
        }

        // The activity is held weakly across the asynchronous location and geocoder callbacks.
        // showLocationChoices drops the dialog if the activity was collected or is finishing.
        val activityRef = WeakReference(activity)
        ActivityResultDispatcher.requestLastLocation(activity) { location ->
            if (location != null) {
                mainViewModel.launch {
                    val address = withContext(LauncherUtils.dispatcher) {
                        lookupAddress(location.latitude, location.longitude)
                    }
                    showLocationChoices(activityRef.get(), address)
                }
            } else {
                showLocationChoices(activityRef.get(), null)
            }
        }
    }

    /**
     * Each submitted query is geocoded off the main thread, and the results replace the list in
     * the same dialog. noAutoDismiss keeps the dialog open for another query, and cancel returns
     * to the chooser.
     */
    private fun showLocationInputDialog(activity: Activity) {
        val dialog = MaterialDialog(activity)
        dialog.title(R.string.dialog_weather_location_title)
        dialog.negativeButton(android.R.string.cancel) {
            dialog.dismiss()
            openLocationChooser(activity, false)
        }
        dialog.input { _, text ->
            mainViewModel.launch {
                val addresses = withContext(LauncherUtils.dispatcher) {
                    findAddresses(text.toString())
                }
                // null comes from findAddresses catching an exception, and it is shown as a
                // network error.
                if (addresses == null) {
                    dialog.message(R.string.error_no_network)
                } else {
                    val names = addresses.map {
                        it.longName.toString()
                    }
                    if (names.isEmpty()) {
                        dialog.message(R.string.dialog_weather_location_no_results)
                    } else {
                        // clear the message once results are found
                        dialog.message(text = "")
                    }
                    // names is a one-to-one map of addresses, so the tapped index selects the
                    // matching Address.
                    dialog.listItems(items = names, waitForPositiveButton = false) { _, index, _ ->
                        dialog.dismiss()
                        applyAddress(addresses[index])
                    }
                }
            }
        }
        dialog.noAutoDismiss()
        dialog.positiveButton(android.R.string.ok)
        dialog.show()
    }

    /**
     * Asks for up to four matches and keeps only those with coordinates and a non-empty short
     * name. No matches gives an empty list, and any exception gives null.
     */
    private fun findAddresses(query: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())

        return try {
            geocoder.getFromLocationName(query, 4)
                    .filterTo(mutableListOf()) { it.hasLatitude() && it.hasLongitude() && !it.shortName.isNullOrEmpty() }
        } catch (e: Exception) { // catch everything
            e.printStackTrace()
            null
        }
    }

    /**
     * Must run off the main thread. Returns null when no geocoder backend is present, when nothing
     * is found, or when the lookup throws.
     */
    private fun lookupAddress(latitude: Double, longitude: Double): Address? {
        LauncherUtils.checkNotMainThread()

        if (!Geocoder.isPresent()) {
            return null
        }

        val geocoder = Geocoder(context, Locale.getDefault())

        @Suppress("TooGenericExceptionCaught")
        return try {
            geocoder.getFromLocation(latitude, longitude, 1).firstOrNull()
        } catch (e: Exception) { // catch everything
            null
        }
    }

    private fun showLocationChoices(activity: Activity?, address: Address?) {
        if (activity == null || activity.isFinishing) {
            return
        }

        // With neither a geocoder nor an address there is nothing to list, so this goes straight
        // to device location.
        if (!Geocoder.isPresent() && address == null) {
            ensureLocationPermission(activity)
            return
        }

        val dialog = MaterialDialog(activity)

        dialog.title(R.string.dialog_weather_location_title)

        val baseItems = listOf(
                dialog.context.getString(R.string.weather_location_automatic),
                dialog.context.getString(R.string.weather_location_manual)
        )

        val shortName = address?.shortName
        val items = if (shortName != null) {
            listOf(shortName) + baseItems
        } else {
            baseItems
        }

        // Choices are indexed from the end so that the optional address entry can be put in front.
        // With an address, items are [name, automatic, manual] and last = 2, so index 0 applies
        // the address. Without one, last = 1, and last - 2 = -1 never matches a tap.
        val last = items.lastIndex

        dialog.listItems(items = items) { _, index, _ ->
            when (index) {
                last -> showLocationInputDialog(activity)
                last - 1 -> ensureLocationPermission(activity)
                last - 2 -> applyAddress(address!!)
                else -> throw SwitchCaseException(index)
            }
        }

        dialog.show()
    }

    /**
     * The double coordinates are narrowed to floats, the type the preferences store.
     */
    private fun applyAddress(address: Address) {
        saveLocation(
                address.latitude.toFloat(),
                address.longitude.toFloat(),
                address.shortName
        )
    }

    /**
     * All three keys are written in one asynchronous apply. Writing the longitude key is what
     * makes onSharedPreferenceChanged clear the cache and refetch.
     */
    private fun saveLocation(latitude: Float, longitude: Float, name: String?) {
        mainViewModel.prefs.edit()
                .putString(PREF_WEATHER_LOCATION_NAME, name)
                .putFloat(PREF_WEATHER_LOCATION_LAT, latitude)
                .putFloat(PREF_WEATHER_LOCATION_LONG, longitude)
                .apply()
    }

    /**
     * Without permission, this only requests it; no location is fetched on that path.
     */
    private fun ensureLocationPermission(activity: Activity) {
        if (ActivityResultDispatcher.hasLocationPermission(activity)) {
            requestLocationUpdates(activity)
        } else {
            ActivityResultDispatcher.requestLocationPermission(activity)
        }
    }

    /**
     * Location settings are checked first. Only on success does this subscribe to high-accuracy
     * updates on the main looper, with a 10,000 ms interval and a 5,000 ms fastest interval.
     */
    private fun requestLocationUpdates(activity: Activity, resolvable: Boolean = true) {
        val client = LocationServices.getFusedLocationProviderClient(activity)
        val locationRequest = LocationRequest.create()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // The callback removes itself after the first non-null location, so it acts as a
                // one-shot fix.
                val location = locationResult.lastLocation ?: return

                applyDeviceLocation(location)
                client.removeLocationUpdates(this)
            }
        }

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        val settingsClient = LocationServices.getSettingsClient(activity)
        val task = settingsClient.checkLocationSettings(builder.build())
        @Suppress("TooGenericExceptionCaught")
        task.addOnSuccessListener {
            client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }.addOnFailureListener(activity) {
            // A resolvable failure with resolvable = false falls through both branches and shows
            // nothing.
            if (it !is ResolvableApiException) {
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                ErrorReporter.showLocationUnavailable(context)
            } else if (resolvable) {
                // Location settings are not satisfied. But could be fixed by showing the
                // user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    it.startResolutionForResult(activity, 5403)
                } catch (e: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    private fun applyDeviceLocation(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    /**
     * The coordinates are saved even when reverse geocoding finds no name; in that case the name
     * key is written as null.
     */
    private fun applyLocation(latitude: Double, longitude: Double) {
        mainViewModel.launch {
            val name = withContext(LauncherUtils.dispatcher) {
                lookupAddress(latitude, longitude)
                        ?.shortName
            }

            saveLocation(latitude.toFloat(), longitude.toFloat(), name)
        }
    }

    /**
     * Every rebuild moves the next tick-driven rebuild fifteen minutes from now, so assigning
     * weatherData also postpones it.
     */
    private fun updatePreview(preview: WeatherPreview?) {
        this.preview = preview
        nextRefreshTime = System.currentTimeMillis() + FIFTEEN_MINUTES
        atAGlanceManager.requestUpdate()
    }

    fun clearLocation() {
        // Writing -1 to both coordinates makes savedCoordinates return null. The longitude change
        // then reaches clearCache, and connectToServer only clears the tile.
        saveLocation(-1f, -1f, null)
    }

    fun hasSavedLocation(): Boolean {
        return savedCoordinates != null
    }

    /**
     * Cancels any fetch in flight, clears the tile, and removes both listeners that init added.
     */
    fun dispose() {
        refreshJob?.cancel()
        clearWeatherTile()
        mainViewModel.launcherController.removeListener(this)
        mainViewModel.prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun clearWeatherTile() {
        // Only runs when the home screen has a refresher.
        mainViewModel.screenManager.homeScreen.refresher?.updateItem(12)
    }

    fun refreshCache() {
        clearCache()
    }

    /**
     * Nulls the data at once, which rebuilds the preview as empty. The cache file is then deleted
     * off the main thread, and the fetch starts only after the deletion finishes.
     */
    private fun clearCache() {
        weatherData = null
        mainViewModel.launch {
            withContext(LauncherUtils.dispatcher) {
                val cacheFile = File(context.cacheDir, "weather")
                cacheFile.delete()
            }
            connectToServer()
        }
    }

    private fun connectToServer() {
        val coordinates = savedCoordinates
        // Without a location there is nothing to fetch, so the tile is cleared instead.
        if (coordinates == null) {
            clearWeatherTile()
            return
        }

        // This returns before setting the flag or the deadline, so the next tick tries again.
        if (DownloadLinker.isUpdateBlocked(mainViewModel.remoteConfig)) {
            return
        }

        refreshInProgress = true

        // Cancelling first means only the latest fetch can assign weatherData.
        refreshJob?.cancel()

        refreshJob = mainViewModel.launch {
            val newWeatherData = try { withContext(LauncherUtils.dispatcher) {
                // Each attempt waits for connectivity and builds an authorised request with the
                // saved float coordinates. A missing token or a not-found response makes the block
                // return null instead of throwing.
                LauncherUtils.retryExponentialBackoff(10, shouldRetry = { true }) {
                    LauncherUtils.checkNotMainThread()
                    mainViewModel.internetManager.awaitAvailable()

                    val token = mainViewModel.weatherServer.authToken
                            ?: return@retryExponentialBackoff null

                    val url = mainViewModel.weatherServer.baseUrl + "/api/weather" +
                            "?lat=${coordinates.latitude}" +
                            "&long=${coordinates.longitude}" +
                            "&lang=en"

                    val request = Request.Builder()
                            .url(url)
                            .header("Authorization", "Bearer $token")
                            .build()

                    @Suppress("TooGenericExceptionCatched")
                    val response = try {
                        mainViewModel.weatherServer.execute(request)
                    } catch (e: ServerConnectionException) {
                        // A connection error is retried; a fatal one (the server has no such
                        // resource) makes this attempt yield null.
                        if (!e.isNotFound) {
                            throw e
                        }
                        return@retryExponentialBackoff null
                    }

                    // use closes the response. The cache is written only when the body parsed, so
                    // an unparseable body never replaces a good cache file.
                    response?.use {
                        val body = response.body?.string().orEmpty()
                        val weatherData = parseWeatherData(body, System.currentTimeMillis())

                        if (weatherData != null) {
                            writeCache(body)
                        }

                        weatherData
                    }
                }
            } } catch (e: ServerConnectionException) { null }

            // Back on the main thread, a null result clears the data and the preview. Either way,
            // the next fetch is pushed two hours out.
            LauncherUtils.checkMainThread()

            weatherData = newWeatherData
            lastSyncTime = System.currentTimeMillis() + TWO_HOURS
            refreshInProgress = false
        }
    }

    /**
     * A file older than twelve hours by modification time is deleted and ignored; for example, a
     * file modified at t is used until t + 43,200,000 ms. Its modification time becomes the data's
     * created timestamp, which init turns into the fetch deadline.
     */
    private fun loadCache(): WeatherData? {
        val cacheFile = File(context.cacheDir, "weather")
        if (cacheFile.exists()) {
            val lastModified = cacheFile.lastModified()
            if (System.currentTimeMillis() > lastModified + TWELVE_HOURS) {
                cacheFile.delete()
                return null
            }

            // read body from cache file
            @Suppress("TooGenericExceptionCaught")
            try {
                val body = cacheFile.bufferedReader().use { it.readText() }

                // parse the body
                return parseWeatherData(body, lastModified)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
        return null
    }

    /**
     * Replaces the whole file. A failure is only reported, and the in-memory data is still used.
     */
    private fun writeCache(json: String) {
        val cacheFile = File(context.cacheDir, "weather")
        // write body to cache file
        @Suppress("TooGenericExceptionCaught")
        try {
            cacheFile.bufferedWriter().use { it.write(json) }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Reparses the cached body so that the current unit preference is stamped on it. If no valid
     * cache exists, the current data is kept.
     */
    private fun reloadCache() {
        mainViewModel.launch {
            val cachedResult = withContext(LauncherUtils.dispatcher) { loadCache() }
            if (cachedResult != null) {
                weatherData = cachedResult
            }
        }
    }

    override fun onTick(time: Long) {
        onClockTick(time)
    }

    override fun onDetach() {
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the longitude key triggers a refetch; saveLocation always writes it together with
        // the latitude and the name.
        when (key) {
            PREF_USE_METRIC_UNITS -> {
                reloadCache()
            }
            PREF_WEATHER_LOCATION_LONG -> {
                clearCache()
                clearWeatherTile()
            }
        }
    }

    companion object {
        private const val PREF_WEATHER_LOCATION_NAME = "dralalio.launcher.key.WEATHER_LOCATION_NAME"
        private const val PREF_WEATHER_LOCATION_LAT = "dralalio.launcher.key.WEATHER_LOCATION_LAT"
        private const val PREF_WEATHER_LOCATION_LONG = "dralalio.launcher.key.WEATHER_LOCATION_LONG"
        private const val PREF_USE_METRIC_UNITS = "dralalio.launcher.key.USE_METRIC_UNITS"

        /**
         * Intervals in milliseconds, for example 15 × 60 × 1000 = 900,000.
         */
        private const val FIFTEEN_MINUTES = 900000L
        private const val TWO_HOURS = 7200000L
        private const val TWELVE_HOURS = 43200000L

        fun iconResourceFor(icon: String): Int {
            return when (icon) {
                // the night variant is shown with the clear-day icon
                "partly-cloudy-night" -> drawableRes("clear-day")

                else -> drawableRes(icon)
            }
        }

        /**
         * An unknown name is reported and yields -1.
         */
        fun drawableRes(icon: String): Int {
            return when (icon) {
                "clear-day" -> R.drawable.ic_outline_weather_clear
                "partly-cloudy-day" -> R.drawable.ic_outline_weather_partly_cloudy
                "partly-cloudy-night" -> R.drawable.ic_outline_weather_partly_cloudy_night
                "cloudy" -> R.drawable.ic_outline_weather_cloudy
                "rain" -> R.drawable.ic_outline_weather_rain
                "sleet" -> R.drawable.ic_outline_weather_sleet
                "snow" -> R.drawable.ic_outline_weather_snow
                "wind" -> R.drawable.ic_outline_weather_windy
                "fog" -> R.drawable.ic_outline_weather_fog
                "clear-night" -> R.drawable.ic_outline_weather_clear_night
                else -> {
                    ErrorReporter.report(SwitchCaseException(icon))
                    -1
                }
            }
        }

        fun formatTemperature(temperature: Float): String {
            // roundToInt rounds halves upward, so 21.5f gives "22°".
            return "${temperature.roundToInt()}°"
        }

        fun precipitationChance(precipitationChance: Float): String? {
            // Rounds to the nearest ten percent and hides anything below 25. For example, 0.34 → 3
            // → "30%", 0.25 → 3 → "30%", and 0.14 → 1 → 10, which returns null.
            val percent = (precipitationChance * 10).roundToInt() * 10

            return if (percent < 25) {
                null
            } else {
                "$percent%"
            }
        }

        fun usesMetricUnits(prefs: SharedPreferences): Boolean {
            // When the key is unset, the default locale's country picks the default.
            return prefs.getBoolean(PREF_USE_METRIC_UNITS, isMetricCountry())
        }

        private fun isMetricCountry(): Boolean {
            // False only for the three listed country codes.
            return Locale.getDefault().country !in arrayOf(
                    "US", // United States of America
                    "LR", // Liberia
                    "MM" // Myanmar
            )
        }

        fun locationName(mainViewModel: MainViewModel): String {
            // Falls back to the "none" summary string when no name is stored, including after
            // clearLocation writes null.
            return mainViewModel.prefs
                    .getString(PREF_WEATHER_LOCATION_NAME, null)
                    ?: mainViewModel.context.getString(R.string.pref_weather_location_summary_none)
        }

        // The location card (info 12) asks for a location while weather is on and none is saved.
        fun isWeatherEnabled(mainViewModel: MainViewModel): Boolean =
                mainViewModel.settings.getWeather().isEnabled() && isLocationMissing(mainViewModel)

        /**
         * Returns false when no weather widget exists, so location prompts appear only while a
         * provider is present.
         */
        fun isLocationMissing(mainViewModel: MainViewModel): Boolean {
            val weatherProvider = mainViewModel.widgetRouter.weatherWidget
            if (weatherProvider != null) {
                return !weatherProvider.hasSavedLocation()
            }
            return false
        }

    }

    /**
     * Equality is by content, so an unchanged preview compares equal to the one it replaces.
     */
    class WeatherPreview(
            val displayTemperature: CharSequence,
            private val iconRes: Int?,
            private val isFromLegacyProvider: Boolean
    ) {
        /**
         * Both null and 0 mean no icon. Non-legacy icons are wrapped in a themed blur shadow at
         * 70% alpha.
         */
        fun iconDrawable(viewContext: Context): Drawable? {
            val iconRes = iconRes
            if (iconRes != null && iconRes != 0) {
                val drawable = viewContext.getDrawable(iconRes)

                if (isFromLegacyProvider) {
                    return drawable
                } else {
                    val shadowDrawable = BlurShadowDrawable(drawable)
                    shadowDrawable.applyThemeShadow(viewContext)
                    shadowDrawable.scaleAlpha(0.7f)
                    return shadowDrawable
                }
            }

            return null
        }

        override fun equals(other: Any?): Boolean {
            return if (this === other) {
                true
            } else if (other is WeatherPreview) {
                displayTemperature == other.displayTemperature
                        && iconRes == other.iconRes
                        && isFromLegacyProvider == other.isFromLegacyProvider
            } else {
                false
            }
        }

        /**
         * Combines the same three fields that equals compares, keeping the two consistent.
         */
        override fun hashCode(): Int {
            var result = displayTemperature.hashCode()
            result = 31 * result + (iconRes?.hashCode() ?: 0)
            result = 31 * result + (if (isFromLegacyProvider) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "WeatherPreview(displayTemperature=$displayTemperature," +
                    " iconRes=$iconRes, isFromLegacyProvider=$isFromLegacyProvider)"
        }

    }
    /**
     * Floats, matching how the coordinates are stored in the preferences.
     */
    private class Coordinates(val latitude: Float, val longitude: Float)
}
