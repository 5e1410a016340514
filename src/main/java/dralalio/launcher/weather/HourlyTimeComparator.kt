/*
 * Orders hourly weather points by ascending timeMillis; any other element type throws
 * ClassCastException.
 */
package dralalio.launcher.weather

import java.util.Comparator

internal class HourlyTimeComparator<T> : Comparator<T> {
    override fun compare(p1: T, p2: T) = compareValues((p1 as HourlyWeatherDataPoint).timeMillis, (p2 as HourlyWeatherDataPoint).timeMillis)
}
