package dralalio.launcher.weather

import kotlinx.serialization.Serializable

/**
 * One day of the forecast: time of its start in seconds, highest and lowest temperature in °C.
 */
@Serializable
class DailyWeatherDataPoint(
    val time: Long,
    val icon: String? = null,
    var temperatureHigh: Float,
    var temperatureLow: Float
) {
    val timeMillis: Long
        get() = time * 1000
}
