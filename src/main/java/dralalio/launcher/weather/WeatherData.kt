/*
 * Holds a decoded forecast made of a current point plus hourly and daily collections. It answers
 * "what is the weather at time now" by placing now between time-sorted points and blending the two
 * around it. The merged sorted list is built once at construction from the same point objects as
 * currently and hourly. Because of that, the in-place Fahrenheit conversion done by
 * updateCreatedTimestamp also shows in later lookups. Callers should run updateCreatedTimestamp
 * once after decoding and before getPointAt or getFormattedAt.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.Interpolator
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class WeatherData(private val currently: HourlyWeatherDataPoint, val hourly: WeatherDataPointCollection<out HourlyWeatherDataPoint> = WeatherDataPointCollection(data = emptyList()), val daily: WeatherDataPointCollection<out DailyWeatherDataPoint> = WeatherDataPointCollection(data = emptyList()), @Transient var createdTimestamp: Long = 0) {
    /**
     * Holds references to the same point objects as currently and hourly.data, not copies, so
     * later temperature changes show up here too.
     */
    private val currentAndHourlyWeather: ArrayList<HourlyWeatherDataPoint> = ArrayList<HourlyWeatherDataPoint>(hourly.data.size + 1).apply {
        add(currently)
        addAll(hourly.data)
        if (size > 1) {
            sortWith(HourlyTimeComparator())
        }
    }

    private fun celsiusToFahrenheit(celsius: Float) = (celsius * 1.8f) + 32

    private fun interpolate(outOfRangeBefore: HourlyWeatherDataPoint?, outOfRangeAfter: HourlyWeatherDataPoint, now: Long): HourlyWeatherDataPoint? {
        // A null earlier point means now lies before the first point or after the last, so the
        // neighbouring point is returned unchanged.
        if (outOfRangeBefore == null) return outOfRangeAfter
        val t1 = outOfRangeBefore.timeMillis
        val t2 = outOfRangeAfter.timeMillis
        if (t1 == t2) return outOfRangeAfter
        require(t1 < t2) { "$t1 > $t2" }
        // getPointAt only sets the earlier point when now is at or past its time, and picks the
        // later one because now is before it, so these checks hold for its calls.
        require(t1 <= now && t2 >= now) { "now ($now) not in between $t1 and $t2" }

        val progress = Interpolator.inverseLerp(t1, t2, now)

        val temperature = Interpolator.lerp(outOfRangeBefore.temperature, outOfRangeAfter.temperature, progress)
        // The icon cannot be blended, so it comes from whichever point is nearer in time: progress
        // 0.3 takes the earlier icon, 0.5 or more the later one.
        val icon = if (progress < 0.5F) {
            outOfRangeBefore.icon
        } else {
            outOfRangeAfter.icon
        }
        val humidity = Interpolator.lerp(outOfRangeBefore.humidity, outOfRangeAfter.humidity, progress)
        val precipitation = Interpolator.lerp(outOfRangeBefore.precipProbability, outOfRangeAfter.precipProbability, progress)

        // time is given in seconds, hence now divided by 1000.
        return HourlyWeatherDataPoint(time = now / 1000, icon = icon, temperature = temperature, humidity = humidity, precipProbability = precipitation)
    }

    private fun toFormatted(point: HourlyWeatherDataPoint): WeatherProvider.WeatherPreview {
        val temperature = WeatherProvider.formatTemperature(point.temperature)
        return WeatherProvider.WeatherPreview(displayTemperature = temperature, iconRes = point.icon?.run { WeatherProvider.iconResourceFor(this) }, isFromLegacyProvider = false)
    }

    /**
     * This converts the stored values in place, so each call converts again: 20 becomes 68, and a
     * second call turns that into 154.4.
     */
    private fun applyFahrenheit() {
        currently.temperature = celsiusToFahrenheit(currently.temperature)
        hourly.data.forEach {
            it.temperature = celsiusToFahrenheit(it.temperature)
        }
        daily.data.forEach {
            it.temperatureHigh = celsiusToFahrenheit(it.temperatureHigh)
            it.temperatureLow = celsiusToFahrenheit(it.temperatureLow)
        }
    }

    fun getPointAt(now: Long): HourlyWeatherDataPoint? {
        // With currently at 08:00, any now after 20:00 gives null.
        if (now > currently.timeMillis + (12 * 3600 * 1000)) return null // too far in the future
        // This allows at most one hour past the last sorted point.
        if (currentAndHourlyWeather.isEmpty() || now > currentAndHourlyWeather.last().timeMillis + 3600 * 1000) return null // hit the future event horizon

        var last: HourlyWeatherDataPoint? = null
        // Because the list is sorted, the first point later than now pairs with the latest point
        // at or before it. A now earlier than every point leaves last null and returns the first
        // point.
        for (hourly in currentAndHourlyWeather) {
            if (now < (hourly.timeMillis)) {
                return interpolate(last, hourly, now)
            } else {
                last = hourly
            }
        }
        // The loop ends here only when now is at or after the last point, within the one-hour
        // window, and then the last point is returned as is.
        return interpolate(null, currentAndHourlyWeather.last(), now)
    }

    fun updateCreatedTimestamp(isCelsius: Boolean, timestamp: Long) {
        // Only Fahrenheit needs work, because the values are taken to be Celsius as decoded. This
        // must run only once per instance.
        if (!isCelsius) applyFahrenheit()
        createdTimestamp = timestamp
    }

    fun getFormattedAt(now: Long): WeatherProvider.WeatherPreview? {
        val weather = getPointAt(now)
        if (weather != null) return toFormatted(weather)
        return null
    }

}
