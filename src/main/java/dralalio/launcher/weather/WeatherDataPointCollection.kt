/*
 * Serializable list of data points with optional private summary and icon.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

@Serializable
data class WeatherDataPointCollection<T> (private val summary: String? = null, private val icon: String? = null, val data: List<T>)
