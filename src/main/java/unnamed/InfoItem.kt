/*
 * An informational card whose title, icon, id, optional button label and click behaviour are all
 * chosen from the integer infoType. The constructor resolves the title and icon through companion
 * lookups before the instance exists, and the init block picks the button label. Binding shows the
 * label only when one exists. A click first runs the superclass handling, then acts by type: it
 * posts a home-state event, opens a screen, settings or a link, or clears a preference and asks
 * hsiManager to re-evaluate this card. Equality depends only on infoType, and the Ranked values
 * come from the span count and the type.
 */
package unnamed

import android.content.Context
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ActivityResultDispatcher
import dralalio.launcher.util.DownloadLinker
import dralalio.launcher.util.HomeHsiManager
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.LauncherUtils2.getStringResource
import dralalio.launcher.util.LauncherUtils2.setVisibleOrGone

/**
 * Instructional items that show information to the user. Can be anything: tutorials, suggestions
 * for actions, "what's new" messages, etc.
 */
class InfoItem(
        mainViewModel: MainViewModel,
        private val hsiManager: HomeHsiManager?,
        val infoType: Int
) : ListItem(
        mainViewModel,
        3,
        IdGenerator.idForIndex(infoType),
        titleFor(mainViewModel.context, infoType),
        mainViewModel.context.getDrawable(iconResource(infoType))
), Ranked {
    var isSelected: Boolean = false
    /** Whether HomeHsiManager has the card on the home screen. */
    private var shown = false
    fun isShown() = shown
    fun setShown(shown: Boolean) {
        this.shown = shown
    }
    /**
     * This is fixed at construction because infoType is a val, and infoType is already set by the
     * time this initializer runs.
     */
    private val spanCount: Int = computeSpanCount()
    /**
     * A null value means the card has no action button; the init block below sets it once.
     */
    private val buttonText: CharSequence?
    init {
        val buttonTextResId = buttonTextResId(infoType)
        // A resource id of 0 is the "no button" marker from buttonTextResId; every type from 0 to
        // 16 maps to a real string, so only out-of-range types reach it.
        buttonText = if (buttonTextResId != 0) {
            context.resources.getString(buttonTextResId)
        } else {
            null
        }
    }

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        super.bindViewHolder(viewHolder)
        // The cast throws ClassCastException if the holder is not an InfoViewHolder, so this item
        // needs the adapter to create that holder type.
        val infoViewHolder = viewHolder as TileAdapter.InfoViewHolder
        val showActionText = buttonText != null
        setVisibleOrGone(infoViewHolder.actionText, showActionText)
        if (showActionText) infoViewHolder.actionText.text = buttonText
    }

    /**
     * Several types share one label: 14 and 16 both use the "more" string, while 0, 4, 5 and 9 to
     * 13 use the platform OK string.
     */
    private fun buttonTextResId(infoType: Int): Int = when (infoType) {
        1 -> R.string.notification_access_positive
        7 -> R.string.weather_location_access_positive
        2 -> R.string.notification_dots_enable_button_info
        3 -> R.string.dialog_notifications_broken_info_button
        15 -> R.string.pref_weather_warning_summary
        14, 16 -> R.string.button_more
        6 -> R.string.update_prompt_positive
        8 -> R.string.tutorial_long_press_positive
        0, 4, 5, 9, 10, 11, 12, 13 -> android.R.string.ok
        else -> 0
    }

    /**
     * For example, type 4 gives 10 and every other type gives 5.
     */
    private fun computeSpanCount(): Int = if (infoType == 4) 10 else 5

    /**
     * rank() returns the span count, so type 4 ranks 10 and the rest rank 5, while weight()
     * returns the raw type number.
     */
    override fun rank(): Int = spanCount

    override fun weight(): Int = infoType

    /**
     * Two items of the same type are equal even if they hold different view models or managers.
     */
    override fun equals(other: Any?): Boolean = other is InfoItem && other.infoType == infoType

    override fun hashCode(): Int = 31 * super.hashCode() + infoType

    override fun toString(): String = "InfoHSI{infoType=$infoType}"

    /**
     * Types 0 to 16 each have a branch, so an unknown type throws SwitchCaseException only after
     * the superclass click handling has already run.
     */
    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
        super.onItemClick(viewHolder, v)
        when (infoType) {
            1 -> {
                mainViewModel.notificationManager.requestAccess()
            }
            3 -> {
                mainViewModel.homeState.postEvent(36)
            }
            7 -> {
                // This is a three-step check. Without location permission it posts event 18. With
                // permission but GPS off, it opens location settings. Only when both hold does it
                // refresh the card.
                if (!ActivityResultDispatcher.hasLocationPermission(context)) {
                    mainViewModel.homeState.postEvent(18)
                } else if (!ActivityResultDispatcher.isGpsEnabled(context)) {
                    ActivityResultDispatcher.openLocationSettings(context)
                } else {
                    hsiManager?.updateForInfo(this)
                }
            }
            13 -> {
                // SharedPreferences.apply() updates the in-memory values at once, so updateForInfo
                // right after it already sees the flag as false. The safe call skips the refresh
                // when no manager was given.
                mainViewModel.prefs.edit()
                        .putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false)
                        .apply()
                hsiManager?.updateForInfo(this)
            }
            4 -> {
                mainViewModel.prefs.edit()
                        .putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", false)
                        .apply()
                hsiManager?.updateForInfo(this)
            }
            5 -> {
                screenManager.switchToScreen(9)
            }
            2 -> {
                mainViewModel.homeState.postEvent(26)
            }
            8 -> {
                mainViewModel.homeState.postEvent(38)
            }
            15 -> {
                // Type 15 opens the link from the clicked view, then turns the weather preference
                // off before refreshing the card.
                LauncherUtils.openUrlFromView(context,"https://tracker.example/issues/1016",v)
                mainViewModel.prefs.edit()
                        .putBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
                        .apply()
                hsiManager?.updateForInfo(this)
            }
            16 -> {
                // Type 16 dispatches a DebugAction dialog through the presenter and then clears
                // its flag, so later refreshes can drop the card.
                mainViewModel.dialogPresenter.dispatch(DebugAction(mainViewModel))
                mainViewModel.prefs.edit()
                        .putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false)
                        .apply()
                hsiManager?.updateForInfo(this)
            }
            10, 11 -> {
                mainViewModel.homeState.postEvent(34)
            }
            6 -> {
                DownloadLinker.openExternalDownload(mainViewModel, v)
            }
            9 -> {
                mainViewModel.homeState.postEvent(39)
            }
            14 -> {
                val url = "https://blog.example/posts/shortcuts"
                LauncherUtils.openUrlFromView(context, url, v)
                // This stores a fixed changelog version code before refreshing the card.
                mainViewModel.prefs.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 157).apply()
                hsiManager?.updateForInfo(this)
            }
            12 -> {
                mainViewModel.homeState.postEvent(43)
            }
            0 -> {
                LauncherUtils.openHomeSettings(mainViewModel)
                // After opening home settings, the launcher goes back to its home screen (0).
                mainViewModel.screenManager.switchToHomeScreen()
            }
            else -> throw SwitchCaseException(infoType)
        }
    }

    companion object {
        /**
         * This lives in the companion because the constructor calls it while building the
         * superclass arguments. An unknown type therefore throws during construction. Types 1 and
         * 3 share the message icon, and 7 and 12 share the location icon.
         */
        private fun iconResource(infoType: Int): Int = when (infoType) {
            0 -> R.drawable.ic_outline_home_24dp
            14 -> R.drawable.ic_baseline_link_24px
            1 -> R.drawable.ic_outline_message_24px
            7, 12 -> R.drawable.ic_outline_location_on_24px
            3 -> R.drawable.ic_outline_message_24px
            5 -> R.drawable.ic_round_star_border_24px
            4 -> R.drawable.ic_outline_clock_24dp
            2 -> R.drawable.ic_outline_switch_on_24dp
            8 -> R.drawable.ic_outline_touch_app_24px
            6 -> R.drawable.ic_outline_get_app_24px
            9 -> R.drawable.ic_outline_fiber_new_24px
            11 -> R.drawable.ic_outline_niagara
            10 -> R.drawable.ic_error_outline_24px
            13 -> R.drawable.ic_outline_music_note_24px
            16 -> R.drawable.ic_fireworks_24dp
            15 -> R.drawable.ic_info_outline_white_24dp
            else -> throw SwitchCaseException(infoType)
        }

        private fun titleFor(context: Context, infoType: Int): CharSequence {
            val titleRes = when (infoType) {
                // Types 0 and 6 return directly from the when branch with the untranslated app
                // name formatted into the template, so they skip the lookup at the end.
                0 -> {
                    return String.format(context.resources.getString(R.string.whichHomeApplicationNamed), getStringResource(context, R.string.app_name_untranslated))
                }
                5 -> R.string.tutorial_no_favorites
                4 -> R.string.tutorial_recently_used
                1 -> R.string.title_missing_notification_access
                7 -> R.string.weather_location_access
                8 -> R.string.tutorial_long_press_text
                9 -> R.string.changelog_widgets_summary
                6 -> return String.format(context.resources.getString(R.string.update_prompt_title), getStringResource(context, R.string.app_name_untranslated))
                2 -> R.string.notification_dots_enable_title_long
                3 -> R.string.dialog_notifications_broken_title
                10 -> R.string.purchase_failed
                11 -> R.string.purchase_verification_complete
                13 -> R.string.tutorial_music
                14 -> R.string.changelog_shortcuts
                15 -> R.string.pref_weather_warning
                16 -> R.string.dialog_usage_title
                12 -> R.string.weather_enter_location
                else -> throw SwitchCaseException(infoType)
            }
            return context.resources.getString(titleRes)
        }
    }
}
