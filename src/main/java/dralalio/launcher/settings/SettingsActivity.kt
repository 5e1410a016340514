/*
 * Builds the settings list at creation and sends every switch change through one listener. That
 * listener gates Pro-only keys first, passes the notification dots to their manager, and otherwise
 * writes the key and hands it to applyToHome. The font entry has two paths, a picked file returned
 * through onActivityResult and a long-press reset, and both end in fontChanged.
 */
package dralalio.launcher.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.LauncherUtils

/**
 * The settings screen (launcher event 2): one switch per launcher preference, written under the
 * key the launcher reads with the launcher's default, and the background and text colour choices.
 * Pro-only switches open the purchase screen for users without Pro.
 */
class SettingsActivity : AppCompatActivity() {
    private lateinit var mainViewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        mainViewModel = LauncherApplication[this]
        // The theme is set before super.onCreate and setContentView so the inflated settings
        // layout already takes the wallpaper's settings theme.
        setTheme(mainViewModel.wallpaper.settingsTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val list = findViewById<LinearLayout>(R.id.settings_list)
        // Switches are added in SWITCHES order, each flagged Pro-only when its key is in PRO_ONLY.
        for ((key, title, default) in SWITCHES) addSwitch(list, key, title, default, key in PRO_ONLY)
        // A view keeps a single checked-change listener, so this one replaces the one addSwitch
        // set and the sesame key is not written here. When handlePreference returns false, the
        // switch flips back to its previous state.
        addSwitch(list, KEY_SESAME, R.string.pref_sesame_integration, false, false).setOnCheckedChangeListener { button, checked ->
            if (!mainViewModel.shortcutManager.handlePreference(checked, button)) button.isChecked = !checked
        }
        findViewById<View>(R.id.pref_background_color_mode).setOnClickListener { mainViewModel.wallpaper.showBackgroundThemeDialog(this) }
        findViewById<View>(R.id.pref_text_color_mode).setOnClickListener { mainViewModel.wallpaper.showTextThemeDialog(this) }
        val font = findViewById<TextView>(R.id.pref_custom_font)
        font.text = getString(R.string.pref_custom_font, mainViewModel.fontManager.getFontName())
        // The picker's answer comes back to onActivityResult under REQUEST_FONT.
        font.setOnClickListener { startActivityForResult(mainViewModel.fontManager.createPickerIntent(), REQUEST_FONT) }
        // Returning true consumes the long press, so no click and no picker follows the reset.
        font.setOnLongClickListener {
            mainViewModel.fontManager.resetFont()
            fontChanged()
            true
        }
    }

    /** The launcher's texts take the font when built: the home screen is rebuilt (event 27), and this screen. */
    private fun fontChanged() {
        mainViewModel.homeState.postEvent(27)
        recreate()
    }

    /** A font picked in the system picker replaces the text font; the texts show it once rebuilt. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Another request, a cancelled pick or a result without a uri leaves the font as it is.
        if (requestCode != REQUEST_FONT || resultCode != RESULT_OK || uri == null) return
        if (mainViewModel.fontManager.importFont(uri)) fontChanged()
        else Toast.makeText(this, R.string.font_import_failed, Toast.LENGTH_SHORT).show()
    }

    private fun addSwitch(list: LinearLayout, key: String, title: Int, default: Boolean, proOnly: Boolean): SwitchCompat {
        // Inflated without attaching; the switch joins the list only after its state and listener
        // are set.
        val switch = layoutInflater.inflate(R.layout.settings_switch, list, false) as SwitchCompat
        switch.setText(title)
        switch.tag = key
        // The stored value is set before the listener is attached, so showing it writes nothing.
        // For example, SMART_SORT shows on when its key was never written, since its default is
        // true.
        switch.isChecked = mainViewModel.prefs.getBoolean(key, default)
        switch.setOnCheckedChangeListener { button, checked ->
            if (proOnly && !mainViewModel.purchaseManager.entitlements.isPro()) {
                button.isChecked = !checked
                PurchaseProActivity.start(mainViewModel, this)
            } else if (key == KEY_DOTS) {
                // The dots manager writes the key and redraws the dots at once; the hint cards follow.
                mainViewModel.notificationManager.setDotsEnabled(checked)
                for (card in 1..3) mainViewModel.screenManager.homeScreen.refresher.updateItem(card)
            } else {
                // apply writes in the background; applyToHome runs right after with the value in
                // hand.
                mainViewModel.prefs.edit().putBoolean(key, checked).apply()
                applyToHome(key, checked)
            }
        }
        list.addView(switch)
        return switch
    }

    /** The home screen reads these keys when built: after a change it runs its own refresh for the key. */
    private fun applyToHome(key: String, checked: Boolean) {
        // Keys without a branch here get no refresh; only their stored value changes.
        val home = mainViewModel.screenManager.homeScreen
        when (key) {
            "dralalio.launcher.key.HIDE_DESKTOP_LABELS" -> home.updateHideLabels(true)
            "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET" -> home.toggleClockSwap()
            "dralalio.launcher.key.SHOW_CALENDAR" -> mainViewModel.homeState.postEvent(27)
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME" -> {
                // applySettings reloads the black-theme choice in the wallpaper before the home
                // screen is rebuilt with it.
                mainViewModel.settings.applySettings()
                mainViewModel.homeState.postEvent(27)
            }
            // Read only at start: written to disk and the launcher restarts, as the bundlecharacters command does.
            "dralalio.launcher.key.GROUP_SIMILAR_LETTERS" -> {
                // commit, unlike the apply in addSwitch, finishes writing before it returns, so
                // the value is on disk when the process restarts.
                mainViewModel.prefs.edit().putBoolean(key, checked).commit()
                LauncherUtils.restartApp(this)
            }
        }
    }

    companion object {
        private const val REQUEST_FONT = 5410
        /**
         * This key is written by the notification manager, not by the generic path in addSwitch.
         */
        private const val KEY_DOTS = "dralalio.launcher.key.NOTIFICATION_DOTS"
        const val KEY_SESAME = "dralalio.launcher.key.SESAME_INTEGRATION"
        /**
         * Only the status-bar switch needs Pro.
         */
        private val PRO_ONLY = setOf("dralalio.launcher.key.HIDE_STATUS_BAR")
        /**
         * Each entry holds a key, a title and the default the launcher reads, in on-screen order.
         * The three SettingsPreferences keys use the same defaults as its loadSettings: music note
         * true, weather false, suggestions true.
         */
        private val SWITCHES = listOf(
            Triple("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", R.string.pref_group_similar_letters, true),
            Triple(KEY_DOTS, R.string.pref_notification_dots, true),
            Triple("dralalio.launcher.key.SHOW_CLOCK", R.string.pref_show_clock, true),
            Triple("dralalio.launcher.key.SHOW_CALENDAR", R.string.pref_show_calendar, true),
            Triple("dralalio.launcher.key.SHOW_AM_PM", R.string.pref_show_am_pm, true),
            Triple(SettingsPreferences.KEY_WEATHER_ENABLED, R.string.pref_weather_enabled, false),
            Triple("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", R.string.pref_swap_clock_with_widget, false),
            Triple("dralalio.launcher.key.GOOGLE_BUTTON", R.string.pref_google_button, false),
            Triple("dralalio.launcher.key.HIDE_DESKTOP_LABELS", R.string.pref_hide_desktop_labels, false),
            Triple("dralalio.launcher.key.SMART_SORT", R.string.pref_smart_sort, true),
            Triple("dralalio.launcher.key.USE_ROUND_ICONS", R.string.pref_use_round_icons, false),
            Triple("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", R.string.pref_use_black_as_dark_theme, false),
            Triple(SettingsPreferences.KEY_MUSIC_NOTE, R.string.pref_music_note, true),
            Triple(SettingsPreferences.KEY_SEARCH_SUGGESTIONS, R.string.pref_search_suggestions, true),
            Triple("dralalio.launcher.key.ANALYTICS", R.string.pref_analytics, false),
            Triple("dralalio.launcher.key.HIDE_STATUS_BAR", R.string.pref_hide_status_bar, false),
        )
    }
}
