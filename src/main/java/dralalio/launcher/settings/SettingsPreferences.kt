/*
 * Registers itself as a preference listener at construction and reloads its three booleans on
 * every change, whatever the key. The weather and search holders handed out by the getters are the
 * same objects updated in place, so callers keeping them see later changes. After
 * unregisterPrefListener, the values stay as last loaded.
 */
package dralalio.launcher.settings

import android.content.SharedPreferences
import dralalio.launcher.core.MainViewModel
import java.util.Calendar

/**
 * The launcher's settings as the rest of the app reads them, kept current by a preference
 * listener until [unregisterPrefListener].
 */
class SettingsPreferences(private val mainViewModel: MainViewModel) : SharedPreferences.OnSharedPreferenceChangeListener {
    private val prefs = mainViewModel.prefs
    private val weather = WeatherSettings()
    private val search = SearchSettings()

    var isMusicNoteEnabled = false
        private set

    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
        loadSettings()
    }

    fun loadSettings() {
        // These defaults agree with those SettingsActivity shows for the same keys.
        isMusicNoteEnabled = prefs.getBoolean(KEY_MUSIC_NOTE, true)
        weather.enabled = prefs.getBoolean(KEY_WEATHER_ENABLED, false)
        search.suggestions = prefs.getBoolean(KEY_SEARCH_SUGGESTIONS, true)
    }

    /**
     * Any key, or none, reloads all three values.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) = loadSettings()

    /** Applies what the settings decide outside this object: the black dark theme. */
    fun applySettings() = mainViewModel.wallpaper.loadUseBlackTheme()

    /** The new-year look is shown from December 24 to January 6. */
    fun isNewYearTheme(): Boolean {
        // Uses the device's default time zone: December 24 and January 6 give true, December 23
        // and January 7 false.
        val today = Calendar.getInstance()
        val day = today.get(Calendar.DAY_OF_MONTH)
        return when (today.get(Calendar.MONTH)) {
            Calendar.DECEMBER -> day >= 24
            Calendar.JANUARY -> day <= 6
            else -> false
        }
    }

    fun unregisterPrefListener() = prefs.unregisterOnSharedPreferenceChangeListener(this)

    fun getWeather() = weather

    fun searchSettings() = search

    /**
     * The setters are internal, so only this module changes the values.
     */
    class WeatherSettings {
        internal var enabled = false
        fun isEnabled() = enabled
    }

    class SearchSettings {
        internal var suggestions = true
        fun includeSuggestions() = suggestions
    }

    companion object {
        const val KEY_MUSIC_NOTE = "dralalio.launcher.key.MUSIC_NOTE"
        const val KEY_WEATHER_ENABLED = "dralalio.launcher.key.WEATHER_ENABLED"
        const val KEY_SEARCH_SUGGESTIONS = "dralalio.launcher.key.SEARCH_SUGGESTIONS"
    }
}
