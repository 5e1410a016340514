/*
 * Prepares what a weather popup shows. On construction it records the origin view's on-screen
 * rectangle and selects hourly and daily points from the provider's current weather data.
 * createScreen passes this model to a new WeatherDialog, which reads originRect for its reveal and
 * the two lists for its tiles. With no weather data, both lists stay empty, which the dialog turns
 * into its error view.
 */
package dralalio.launcher.weather

import android.graphics.Rect
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.insertBefore
import java.util.Calendar
import unnamed.ScreenProvider

class WeatherDialogModel(mainViewModel: MainViewModel,
                         val weatherProvider: WeatherProvider, originView: View) : ScreenProvider(mainViewModel) {
    var hourlyPoints: List<HourlyWeatherDataPoint> = emptyList()
        private set
    var dailyPoints: List<DailyWeatherDataPoint> = emptyList()
        private set
    /**
     * Holds the time both selectors use as now, so the hourly and daily lists agree. It stays 0
     * when there is no data.
     */
    private var lastUpdated: Long = 0

    val originRect: Rect

    init {
        val originLocation = IntArray(2)
        // Measured once, so the reveal opens from where the view was when this model was created.
        originView.getLocationOnScreen(originLocation)
        originRect = Rect(originLocation[0], originLocation[1],
            originLocation[0] + originView.width, originLocation[1] + originView.height)
        reloadWeather()
    }

    override fun isExpandable(): Boolean {
        return false
    }

    override fun createScreen(homeActivity: HomeActivity): WeatherDialog {
        return WeatherDialog(getMainViewModel(), homeActivity, this)
    }

    /**
     * Keeps up to three daily points from local midnight today, but only if the first one starts
     * before the next midnight. For example, at 15:00 a first point dated tomorrow empties the
     * list, so the dialog never labels tomorrow as today.
     */
    private fun selectDailyPoints(data: WeatherData, now: Long): List<DailyWeatherDataPoint> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        calendar[Calendar.HOUR_OF_DAY] = 0
        // Start of today
        val from = calendar.timeInMillis
        // Adding one day gives the next midnight, the end of today, also on a day-light-saving
        // change day.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val to = calendar.timeInMillis
        return data.daily.data.filter { it.timeMillis >= from }.take(3).run {
            // The first point has to fall on today
            if (firstOrNull()?.timeMillis?.compareTo(to) ?: 0 < 0) {
                this
            } else {
                emptyList()
            }
        }
    }

    /**
     * Takes up to 12 hourly points strictly after the current one and combines them with the
     * current point through insertBefore. No current point means no hourly tiles.
     */
    private fun selectHourlyPoints(data: WeatherData, now: Long): List<HourlyWeatherDataPoint> {
        val current = data.getPointAt(now) ?: return emptyList()
        return data.hourly.data.filter { it.timeMillis > current.timeMillis }
            .take(12).insertBefore(current)
    }

    private fun reloadWeather() {
        // Read once here; later changes to the provider's data do not reach this model.
        var weatherData: WeatherData? = weatherProvider.weatherData
        if (weatherData == null) {
            hourlyPoints = emptyList()
            dailyPoints = emptyList()
        } else {
            lastUpdated = System.currentTimeMillis()
            hourlyPoints = selectHourlyPoints(weatherData, lastUpdated)
            dailyPoints = selectDailyPoints(weatherData, lastUpdated)
        }
    }
}
