/*
 * Binds the clock tile: it wires click and long-click handling on the clock, date and weather
 * views and shows or hides the clock and date from preferences once at construction. updateWeather
 * compares the current weather and battery state with the last one it drew and only redraws the
 * parts that changed, remembering the new state afterwards. It is called once from init and can be
 * called again to refresh.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2

class ClockViewHolder(
    itemView: View,
    adapterClickListener: TileListener,
    mainViewModel: MainViewModel
) : TileAdapter.TileViewHolder(itemView, adapterClickListener, mainViewModel) {

    val clockView: TextView = itemView.findViewById(R.id.clock) as TextView
    val dateView: TextView = itemView.findViewById(R.id.date) as TextView

    private val weatherIcon: ImageView =
        itemView.findViewById(R.id.weather_icon) as ImageView
    private val weatherTemperature: TextView =
        itemView.findViewById(R.id.weather_temperature) as TextView
    private val batteryText: TextView = itemView.findViewById(R.id.battery_text) as TextView
    private val weatherButton: View = itemView.findViewById(R.id.weather_button)
    /**
     * Null until the first updateWeather, so the first call treats both old weather and old
     * battery as null.
     */
    private var lastWeatherState: ClockState? = null

    override fun isReorderable(): Boolean = true

    /**
     * Read once when the holder is built; a later preference change does not affect an existing
     * holder.
     */
    private val showClock: Boolean = mainViewModel.prefs
        .getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)

    init {
        // Set up click listeners
        adapterClickListener.attachClickListener(this, clockView)
        adapterClickListener.attachClickListener(this, dateView)
        adapterClickListener.attachClickListener(this, weatherButton)

        // Set up long click listeners
        adapterClickListener.attachLongClick(this, clockView)
        adapterClickListener.attachLongClick(this, dateView)
        adapterClickListener.attachLongClick(this, weatherButton)

        LauncherUtils2.setVisibleOrGone(clockView, showClock)
        val showCalendar = mainViewModel.prefs.getBoolean(
            "dralalio.launcher.key.SHOW_CALENDAR", true
        )
        LauncherUtils2.setVisibleOrGone(dateView, showCalendar)

        updateWeather()

        // The touch listener returns false, so it does not block the click listeners attached
        // above.
        itemView.setOnTouchListener(ClockTouchListener(mainViewModel))
    }

    fun updateWeather() {
        val newWeatherState = WeatherStateProvider.currentState(launcher)
        // An equal state skips all view work; the state is compared with ==, so equality comes
        // from ClockState.
        if (lastWeatherState == newWeatherState) return

        val oldWeather = lastWeatherState?.weather
        val newWeather = newWeatherState.weather
        val oldBattery = lastWeatherState?.battery
        val newBattery = newWeatherState.battery
        // If both old and new weather are null, as on a first call without weather, this block is
        // skipped and the weather views keep the visibility they were inflated with.
        if (oldWeather != newWeather) {
            val text = newWeather?.text
            if (!text.isNullOrEmpty()) {
                weatherTemperature.visibility = View.VISIBLE
                weatherTemperature.text = text
            } else {
                weatherTemperature.visibility = View.GONE
            }

            // Both the button and the icon are shown whenever weather exists, even when its text
            // is empty and the temperature is hidden.
            weatherButton.visibility = newWeather?.let { View.VISIBLE } ?: View.GONE
            weatherIcon.visibility = newWeather?.let { View.VISIBLE } ?: View.GONE
            // findViewById on weatherIcon with its own id returns weatherIcon itself, here typed
            // as AppCompatImageView; a null weather sets a null drawable, clearing the icon.
            val imageView = weatherIcon.findViewById<AppCompatImageView>(R.id.weather_icon)
            imageView.setImageDrawable(newWeather?.getIcon(itemView.context))
        }

        // Battery is diffed separately so a battery change alone does not redraw the weather
        // views.
        if (oldBattery != newBattery) {
            val batteryLevel = newBattery?.text
            if (!batteryLevel.isNullOrEmpty()) {
                batteryText.visibility = View.VISIBLE
                batteryText.text = batteryLevel
            } else {
                batteryText.visibility = View.GONE
            }
        }

        // Stored only after both parts are applied, so the next call diffs against what is now
        // shown.
        lastWeatherState = newWeatherState
    }

    override fun toString(): String {
        return "ClockViewHolder{${super.toString()}}"
    }

}
