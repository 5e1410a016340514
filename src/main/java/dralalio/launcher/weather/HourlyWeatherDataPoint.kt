package dralalio.launcher.weather

import kotlinx.serialization.Serializable

/**
 * One hour of the forecast as the weather server sends it: time in seconds, temperature in °C
 * (converted in place when the user reads Fahrenheit), humidity and chance of rain from 0 to 1.
 */
@Serializable
class HourlyWeatherDataPoint(
    val time: Long,
    val icon: String? = null,
    var temperature: Float,
    val humidity: Float = 0f,
    val precipProbability: Float = 0f
) {
    val timeMillis: Long
        get() = time * 1000
}
