/*
 * Checks RelativeTimeFormatter's relativeText for three times measured from
 * System.currentTimeMillis(): 10 s ago, 5 min 1 s ago and 2 h 1 min ahead.
 */
package dralalio.launcher.notification

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelativeTimeFormatterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val minute = 60 * 1000L

    @Test
    fun pastAndFutureTimesReadAsShortDurations() {
        val now = System.currentTimeMillis()
        assertEquals("now", RelativeTimeFormatter(context, now - 10 * 1000).relativeText)
        assertEquals("5m", RelativeTimeFormatter(context, now - 5 * minute - 1000).relativeText)
        // The extra minute keeps the gap above two hours even after the few milliseconds spent
        // before formatting.
        assertEquals("in 2h", RelativeTimeFormatter(context, now + 2 * 60 * minute + minute).relativeText)
    }
}
