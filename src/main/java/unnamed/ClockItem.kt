/*
 * A single clock tile for the home list that shows the time and date text from the shared time
 * manager and a weather button. Taps on the clock or date open the alarm list or the calendar. A
 * tap on the weather button opens a forecast dialog. A long press on screen 0 switches to the edit
 * screen. Each bind also hands the launcher's height helper a side padding measured from the first
 * visible text line.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.imported.ClockDisplay
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.weather.WeatherDialogModel
import unnamed.TileAdapter.TileViewHolder

class ClockItem(
        mainViewModel: MainViewModel,
        position: Int
) : BaseItem(mainViewModel, 2, 262784L, position), Ranked {

    /**
     * Read once at construction; each bind then copies its current time and date text into the
     * views.
     */
    private val timeManager: ClockDisplay = mainViewModel.timeManager

    override fun hashCode(): Int {
        return stableId.hashCode()
    }

    override fun toString(): String {
        return "Clock"
    }

    /**
     * Every ClockItem equals every other, so lists treat the clock as a single item whatever its
     * position; hashCode is the fixed id, so equal clocks hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is ClockItem
    }

    override fun onItemClick(holder: TileViewHolder, v: View) {
        super.onItemClick(holder, v)
        if (weight() == 6) return

        // Only three view ids lead anywhere: the weather branch handles its own outcome and
        // returns, and any other id returns without starting an activity.
        val intent : Intent = when (v.id) {
            R.id.clock -> Intent(AlarmClock.ACTION_SHOW_ALARMS)
            R.id.date -> {
                Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build())
            }
            R.id.weather_button -> {
                // With weather turned off the tap does nothing; with it on but no weather widget
                // available, a load-failed message is shown instead of the dialog.
                if (mainViewModel.settings.getWeather().isEnabled()) {
                    val weather = mainViewModel.widgetRouter.weatherWidget
                    if (weather != null) {
                        mainViewModel.dialogPresenter.dispatch(WeatherDialogModel(mainViewModel, weather, v))
                        mainViewModel.analytics.logEvent("opened_weather_forecast")
                    } else {
                        ErrorReporter.showLoadFailed(context)
                    }
                }
                return
            }
            else -> return
        }
        try {
            // NEW_TASK together with CLEAR_TASK starts the target in a fresh task, and
            // TASK_ON_HOME puts that task above home, so Back returns to the launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
            ContextCompat.startActivity(context, intent, LauncherUtils2.getScaleUpOptions(v))
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        } catch (e: SecurityException) {
            ErrorReporter.showActivityNotFound(context)
            ErrorReporter.report(e)
        }
    }

    override fun onLongClick(holder: TileViewHolder, v: View): Boolean {
        // Consumes the long press only on screen id 0; elsewhere it returns false so the press is
        // left for other handlers.
        return if (mainViewModel.screenManager.currentScreenId == 0) {
            mainViewModel.screenManager.switchToEditScreen()
            true
        } else {
            false
        }
    }

    override fun bindViewHolder(holder: TileViewHolder) {
        super.bindViewHolder(holder)
        // Assumes the adapter built a ClockViewHolder for this item; any other holder type throws
        // ClassCastException here.
        val h = holder as ClockViewHolder
        h.clockView.text = timeManager.timeText
        h.dateView.text = timeManager.dateText
        h.updateWeather()

        // Distance from the top of the first visible text line to the bottom of the item
        val y = when {
            // For example, an item bottom of 400 and a clock top of 120 give 280; with neither
            // text visible the padding is 0.
            h.clockView.visibility == View.VISIBLE -> holder.itemView.bottom - h.clockView.top
            h.dateView.visibility == View.VISIBLE -> holder.itemView.bottom - h.dateView.top
            else -> 0
        }
        mainViewModel.heightUtil.setSidePadding(y)
    }

    override fun rank(): Int {
        // Rank is 3 when the home screen swaps the clock with the widget, otherwise 1.
        return if (mainViewModel.screenManager.homeScreen.swapClockWithWidget) 3 else 1
    }

    override fun weight() = 0
}
