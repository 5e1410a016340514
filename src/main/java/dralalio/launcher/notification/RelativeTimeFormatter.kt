/*
 * Builds a short text for the distance between now and a fixed reference time, in minutes, hours,
 * days or years, and caches it. relativeText reformats only after the clock passes nextUpdateTime.
 * Each branch sets that field to the moment the displayed count would next change. isStale tells
 * callers whether a given time lies past that point.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.Time
import dralalio.launcher.R
import java.util.TimeZone
import kotlin.math.abs

class RelativeTimeFormatter
internal constructor(private val context: Context, private val referenceTime: Long) {
    private var text = ""
    // Zero makes the first read of relativeText always format.
    private var nextUpdateTime = 0L

    private fun getDayDifference(timeZone: TimeZone, reference: Long, date: Long): Int {
        // Counts calendar days in the given zone: each instant is shifted by that zone's offset in
        // seconds before its Julian day is taken. Two times on either side of midnight therefore
        // differ by one.
        return Time.getJulianDay(date, (timeZone.getOffset(date) / 1000).toLong()) - Time.getJulianDay(reference, (timeZone.getOffset(reference) / 1000).toLong())
    }

    private fun formatRelative(context: Context, time: Long): String {
        val duration = abs(time - referenceTime)
        // relativeText passes the current time, so past is true when the reference is at or before
        // now, and the past plural forms are chosen.
        val past = time >= referenceTime

        if (duration < 60 * 1000) {
            // Under a minute the text is the "now" string. For example, 20 s away schedules the
            // next update 40 s later.
            nextUpdateTime = time + ((1 - duration / (60 * 1000.0)) * (60 * 1000.0)).toInt()
            return context.resources.getString(R.string.now_string_shortest)
        }

        return if (duration < 60 * 60 * 1000) {
            val minutes = (duration / (60 * 1000)).toInt()
            val format = if (past) R.plurals.duration_minutes_shortest else R.plurals.duration_minutes_shortest_future
            // For example, 90 s gives minutes = 1 with a fraction of 0.5, so the next update comes
            // 30 s later, when the count becomes 2.
            nextUpdateTime = time + ((1 - (duration / (60 * 1000.0) - minutes)) * (60 * 1000.0)).toInt()
            String.format(context.resources.getQuantityString(format, minutes), minutes)
        } else if (duration < 24 * 60 * 60 * 1000) {
            val hours = (duration / (60 * 60 * 1000)).toInt()
            nextUpdateTime = time + ((1 - (duration / (60 * 60 * 1000.0) - hours)) * (60 * 60 * 1000.0)).toInt()
            val format = if (past) R.plurals.duration_hours_shortest else R.plurals.duration_hours_shortest_future
            String.format(context.resources.getQuantityString(format, hours), hours)
        } else if (duration < 364 * 24 * 60 * 60 * 1000L) {
            val timeZone = TimeZone.getDefault()
            // Counts calendar days in the default zone, at least 1. The next update is still timed
            // by whole elapsed 24-hour spans.
            val days = Math.max(abs(getDayDifference(timeZone, referenceTime, time)), 1)
            nextUpdateTime = time + ((1 - (duration / (24 * 60 * 60 * 1000.0) - duration / (24 * 60 * 60 * 1000L))) * (24 * 60 * 60 * 1000.0)).toInt()
            val format = if (past) R.plurals.duration_days_shortest else R.plurals.duration_days_shortest_future
            String.format(context.resources.getQuantityString(format, days), days)
        } else {
            // Years are counted in 364-day units.
            val years = (duration / (364 * 24 * 60 * 60 * 1000L)).toInt()
            nextUpdateTime = time + ((1 - (duration / (364 * 24 * 60 * 60 * 1000.0) - years)) * (364 * 24 * 60 * 60 * 1000.0)).toInt()
            val format = if (past) R.plurals.duration_years_shortest else R.plurals.duration_years_shortest_future
            String.format(context.resources.getQuantityString(format, years), years)
        }
    }

    val relativeText: String
        get() {
            val now = System.currentTimeMillis()
            if (now > nextUpdateTime) {
                text = formatRelative(context, now)
            }
            return text
        }

    fun isStale(time: Long): Boolean = time > nextUpdateTime
}
