package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.BatteryManager
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.weather.WeatherProvider

/**
 * What the clock row shows beside the time: the weather preview and the battery level; null
 * parts are hidden.
 */
data class ClockState(val weather: Weather?, val battery: Battery?) {

    data class Weather(val text: CharSequence, private val preview: WeatherProvider.WeatherPreview) {
        fun getIcon(context: Context): Drawable? = preview.iconDrawable(context)
    }

    data class Battery(val text: String)
}

object WeatherStateProvider {

    fun currentState(mainViewModel: MainViewModel): ClockState {
        // With weather off, or no weather widget yet, the weather part is null and hidden.
        val preview = if (mainViewModel.settings.getWeather().isEnabled())
            mainViewModel.widgetRouter.weatherWidget?.preview else null
        return ClockState(preview?.let { ClockState.Weather(it.displayTemperature, it) }, battery(mainViewModel.context))
    }

    private fun battery(context: Context): ClockState.Battery? {
        // The battery state is a sticky broadcast: registering without a receiver reads the last one.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing extra reads as -1, and a zero scale would divide by zero.
        if (level < 0 || scale <= 0) return null
        // Integer percent, rounded down: level 37 of scale 50 gives 74%, and level 1 of 3 gives
        // 33%.
        return ClockState.Battery("${level * 100 / scale}%")
    }
}
