/*
 * Keeps one shared Calendar and a formatted time string current for every clock registered as a
 * TimeWatcher. Time broadcasts and changes to the 12/24-hour setting lead to refresh. While the
 * display is visible, refresh sets the calendar to now, rebuilds timeText and calls each watcher's
 * onTick in the order the watchers were added. Launcher lifecycle calls drive registration: onWake
 * registers the receiver, then the settings observer, and shows the display; onPause removes the
 * observer, onStop removes the receiver and hides the display, and onDestroy removes the receiver.
 */
package dralalio.launcher.imported

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2
import unnamed.LauncherController
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * A dedicated class responsible for maintaining and sharing current time between all
 * clocks within the application.
 */
class ClockDisplay(private val mainViewModel: MainViewModel) : MainViewModel.Disposable, LauncherController.LifecycleListener {
    private val context get() = mainViewModel.context

    private val timeWatchers = ArrayList<TimeWatcher>()

    /**
     * Bound to the constructing thread's looper, so the receiver, the observer, refresh and every
     * watcher all run on that thread.
     */
    private val handler = Handler()
    private val contentObserver = TimeChangeObserver(handler)
    /**
     * Prevents double registration of the receiver, and also gates registerObserver, which does
     * nothing while this is false.
     */
    private var receiverRegistered = false

    private lateinit var time: Calendar
    /**
     * Time pattern with any AM/PM marker and spaces removed; formatTime appends the marker itself.
     */
    private lateinit var timeFormat: String
    private lateinit var dateFormat: CharSequence

    lateinit var timeText: CharSequence
        private set

    private var is24Hour = false

    private var showAmPm = false
    /**
     * Starts false, so ticks are ignored until setVisible(true) or onWake.
     */
    private var visible = false

    // Fixed hour shown in place of the current time while set
    private var hourOverride: Int? = null

    private val timeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_TIMEZONE_CHANGED -> {
                    // The calendar switches to the zone named in the broadcast extra. Every
                    // action, including the per-minute tick, then reaches refresh.
                    setTimeZone(intent.getStringExtra("time-zone"))
                }
            }
            refresh()
        }
    }

    /**
     * Order matters: register sets receiverRegistered, which registerObserver checks at the end,
     * and the formats must exist before the first formatTime.
     */
    init {
        setTimeZone(null)

        updateFormats()
        register()

        timeText = formatTime()

        mainViewModel.addDisposable(this)
        mainViewModel.launcherController.addListener(this)
        registerObserver()
    }

    /**
     * Set specific time zone for the clock display.
     */
    private fun setTimeZone(id: String?) {
        time = if (id != null) Calendar.getInstance(TimeZone.getTimeZone(id)) else Calendar.getInstance()
    }

    val is24HourFormat get() = is24Hour

    /**
     * Writes current time into a formatted text, that's immediately displayable to the user,
     * so [timeText] and related fields can be updated.
     */
    private fun formatTime(): CharSequence {
        // While an override is set, a new calendar in the default zone is fixed to that hour at
        // minute zero, so 10 gives 10:00 plus a marker in 12-hour mode. Otherwise the shared
        // calendar is used.
        val calendar = hourOverride?.let {
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, it)
                set(Calendar.MINUTE, 0)
            }
        } ?: time
        var text: CharSequence = DateFormat.format(timeFormat, calendar)
        if (showAmPm) {
            val amPmFormat = DateFormat.format("a", calendar)
            val builder = SpannableStringBuilder().append(text)
            text = builder
            // If the span append throws UnsupportedOperationException, the time is returned
            // without the marker.
            try {
                builder.append(" " + amPmFormat,
                        TextAppearanceSpan(context, R.style.clockTextAmPm), 0)
            } catch (e: UnsupportedOperationException) {
            }
        }
        return text
    }

    private fun registerObserver() {
        // Registers nothing unless the receiver is already registered, so register must come
        // first.
        if (receiverRegistered) {
            val resolver = context.contentResolver
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24),
                    true, contentObserver)
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_TICK)
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        context.registerReceiver(timeReceiver, filter, null, handler)
    }

    private fun unregisterObserver() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    private fun unregisterReceiver() {
        context.unregisterReceiver(timeReceiver)
    }

    /**
     * While visible, sets the time to now, reformats [timeText] and notifies all time watchers.
     */
    private fun refresh() {
        if (visible) {
            time.timeInMillis = System.currentTimeMillis()
            timeText = formatTime()
            for (timeWatcher in timeWatchers) {
                timeWatcher.onTick()
            }
        }
    }

    override fun onPause() {
        unregisterObserver()
    }

    override fun onWake(time: Long) {
        // register has to run before registerObserver for the observer to be added. updateFormats
        // picks up a 12/24-hour change made while paused, and setVisible(true) refreshes only if
        // the display was hidden.
        register()
        registerObserver()
        updateFormats()
        setVisible(true)
    }

    fun addTimeWatcher(timeWatcher: TimeWatcher) {
        if (!timeWatchers.contains(timeWatcher)) {
            timeWatchers.add(timeWatcher)
        }
    }

    fun setVisible(visible: Boolean) {
        // Only a change from hidden to visible refreshes at once; hiding just stops later
        // refreshes.
        if (this.visible != visible) {
            this.visible = visible
            if (visible) {
                refresh()
            }
        }
    }

    override fun onStop() {
        unregister()
        setVisible(false)
    }

    val dateText: CharSequence get() = DateFormat.format(dateFormat, time)

    fun updateFormats() {
        val preferences = mainViewModel.prefs
        val locale = Locale.getDefault()
        preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)

        is24Hour = DateFormat.is24HourFormat(context)
        // The AM/PM marker is possible only in 12-hour mode, and a preference can turn it off; it
        // defaults to on.
        showAmPm = !is24Hour && preferences.getBoolean("dralalio.launcher.key.SHOW_AM_PM", true)

        // A 12-hour locale may give a pattern such as "h:mm a". Removing "a" and spaces leaves
        // "h:mm", and formatTime then adds " PM" or " AM" as a styled span.
        val rawFormat = DateFormat.getBestDateTimePattern(locale, if (is24Hour) "H:mm" else "hh:mm")
        timeFormat = rawFormat.replace("a", "").replace(" ", "")
        dateFormat = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    fun register() {
        if (!receiverRegistered) {
            receiverRegistered = true
            registerReceiver()
            // Rebuilds the calendar in the current default zone, since zone-change broadcasts are
            // not received while unregistered.
            setTimeZone(null)
        }
    }

    interface TimeWatcher {
        fun onTick()
    }

    private inner class TimeChangeObserver(handler: Handler) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            updateFormats()
            refresh()
        }

        override fun onChange(selfChange: Boolean, uri: Uri) {
            updateFormats()
            refresh()
        }
    }

    // Toggles a fixed hour, picked by the SDK level, in place of the current time
    fun updateHourOverride() {
        // A second call clears the override. Otherwise the hour comes from the first SDK flag that
        // is set, falling back to 5.
        hourOverride = if (hourOverride != null) null else {
            when {
                LauncherUtils2.sdkAtLeast29 -> 10
                LauncherUtils2.sdkAtLeast28 -> 9
                LauncherUtils2.sdkAtLeast26 || LauncherUtils2.sdkAtLeast27 -> 8
                LauncherUtils2.sdkAtLeast24 || LauncherUtils2.sdkAtLeast25 -> 7
                LauncherUtils2.sdkAtLeast23 -> 6
                else -> 5
            }
        }
        refresh()
    }

    override fun onDestroy() = unregister()

    fun unregister(): Unit {
        // Does nothing once unregistered; the settings observer is left untouched.
        if (receiverRegistered) {
            unregisterReceiver()
            receiverRegistered = false
        }
    }
}
