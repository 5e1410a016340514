/*
 * Drives SettingsActivity, ColorAndWallpaperManager, WebViewActivity and the analytics dialog
 * under Robolectric, then checks each effect in the view model's preferences or in the activity's
 * state. Each test clears the static view model in LauncherApplication before and after, then gets
 * one through LauncherApplication[context]. Switches in the settings list are found by their
 * preference key used as the view tag, and are clicked. The test then reads the same key back from
 * mainViewModel.prefs, so a key changed on either side fails here.
 */
package dralalio.launcher.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.WebViewActivity
import dralalio.launcher.util.DialogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import unnamed.ColorAndWallpaperManager

/** Settings, theme, web pages and the analytics consent. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Clearing the field before the test as well means no view model left by an earlier test is
     * still set when this one starts.
     */
    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    @Test
    fun switchingAPreferenceWritesTheKeyTheLauncherReads() {
        val mainViewModel = LauncherApplication[context]
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.settings_list)
        val smartSort = list.findViewWithTag<SwitchCompat>("dralalio.launcher.key.SMART_SORT")
        // Smart sort starts checked, matching the default of true; one click must store false.
        assertTrue(smartSort.isChecked)
        smartSort.performClick()
        assertFalse(mainViewModel.prefs.getBoolean("dralalio.launcher.key.SMART_SORT", true))

        // The dots switch turns the launcher's notification dots off.
        assertTrue(mainViewModel.notificationManager.areDotsEnabled())
        // Dots start enabled; the click must turn them off as the notification manager reports
        // them.
        list.findViewWithTag<SwitchCompat>("dralalio.launcher.key.NOTIFICATION_DOTS").performClick()
        assertFalse(mainViewModel.notificationManager.areDotsEnabled())

        // Pro-only: without Pro the switch stays off and the purchase screen opens.
        val statusBar = list.findViewWithTag<SwitchCompat>("dralalio.launcher.key.HIDE_STATUS_BAR")
        // Without Pro the click is refused: the switch stays unchecked, the key stays false, and
        // the next started activity is PurchaseProActivity.
        statusBar.performClick()
        assertFalse(statusBar.isChecked)
        assertFalse(mainViewModel.prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        assertEquals("dralalio.launcher.purchase.ui.PurchaseProActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun darkBackgroundChoiceGivesTheDarkTheme() {
        val mainViewModel = LauncherApplication[context]
        // commit() writes synchronously, so each new ColorAndWallpaperManager reads the mode just
        // stored. The test expects mode 2 to give MODE_NIGHT_YES and mode 1 to give MODE_NIGHT_NO.
        mainViewModel.prefs.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 2).commit()
        ColorAndWallpaperManager(mainViewModel)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        mainViewModel.prefs.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 1).commit()
        ColorAndWallpaperManager(mainViewModel)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun eachWebPageOpensAndAnUnknownTypeFinishes() {
        // Types 1 to 5 each map to a title string; type 9, used below, is not among them.
        val titles = mapOf(1 to R.string.terms_privacy_policy, 2 to R.string.terms_terms_of_service,
            3 to R.string.pref_faq, 4 to R.string.pref_tips, 5 to R.string.pref_licenses)
        for ((type, title) in titles) {
            val intent = Intent(context, WebViewActivity::class.java).putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", type)
            val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            // Each known type must set that title and leave the activity running.
            assertEquals(context.getString(title), activity.title)
            assertFalse(activity.isFinishing)
        }
        val unknown = Intent(context, WebViewActivity::class.java).putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 9)
        // create() alone is enough, since the activity is expected to be finishing by the end of
        // it for the unknown type.
        assertTrue(Robolectric.buildActivity(WebViewActivity::class.java, unknown).create().get().isFinishing)
    }

    @Test
    fun theAnalyticsConsentAnswerIsKept() {
        val mainViewModel = LauncherApplication[context]
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The dialog is shown with false as its last argument and, after the looper runs, is taken
        // as the latest MaterialDialog.
        DialogUtil.showAnalyticsDialog(mainViewModel.analytics, activity, false)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Clicking the positive button must store ANALYTICS as true; the read uses false as its
        // default, so only a written value passes.
        dialog.findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        assertTrue(mainViewModel.prefs.getBoolean("dralalio.launcher.key.ANALYTICS", false))
    }
}
