/*
 * Shows a popup forecast over the home activity. The constructor inflates the dialog layout into
 * the activity's root view and keeps the inner dialog invisible. It then fills an hourly and a
 * daily recycler view from the lists held by WeatherDialogModel. After the first layout pass,
 * onGlobalLayout adjusts the end margin and posts a circular reveal that opens from the centre of
 * the origin rectangle recorded by the model. A tap on the root layout requests dismissal, and
 * dismiss plays the reveal closed before removing the inflated layout from the root view.
 */
package dralalio.launcher.weather

import android.animation.Animator
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationUtil
import dralalio.launcher.util.LayoutDimensions

import java.util.Locale

import unnamed.ColorAndWallpaperManager
import unnamed.Screen

class WeatherDialog(
    mainViewModel: MainViewModel,
    homeActivity: HomeActivity,
    private val weatherDialogModel: WeatherDialogModel
) : Screen(mainViewModel, homeActivity, weatherDialogModel), ViewTreeObserver.OnGlobalLayoutListener,
    LayoutDimensions.DimensionsListener {

    /**
     * The activity's root view is passed only for layout params; attachToRoot is false, so the
     * init block adds this view itself and dismiss removes it.
     */
    private val rootView: ViewGroup =
        homeActivity.layoutInflater.inflate(R.layout.dialog_weather, homeActivity.rootView, false) as ViewGroup
    private val dialogView = rootView.findViewById<ViewGroup>(R.id.dialog)
    private val hourlyRecyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view_hourly)
    private val dailyRecyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_view_daily)
    private val titleTextView = dialogView.findViewById<TextView>(R.id.title_text_view)
    private val advancedButton = dialogView.findViewById<TextView>(R.id.advanced_button)
    /**
     * Theme used for the tile strings, spans and drawables, picked light or dark from the current
     * night mode.
     */
    private val themedContext = ContextThemeWrapper(
        homeActivity,
        if (!ColorAndWallpaperManager.isNightMode(homeActivity)) R.style.weatherLight else R.style.weatherDark
    )
    /**
     * Captured once at construction; both tile builders derive their date patterns from it.
     */
    private val locale = Locale.getDefault()
    private val hourlyAdapter = WeatherAdapter(R.layout.weather_tile_hourly)
    private val dailyAdapter = WeatherAdapter(R.layout.weather_tile_daily)

    init {
        homeActivity.rootView.addView(rootView)
        // Stays invisible until the reveal starts, because createRevealAnimator moves the dialog
        // into place first and it would otherwise appear briefly at its unpositioned spot.
        dialogView.visibility = View.INVISIBLE
        // The dialog's height is only known after layout, and createRevealAnimator clamps the
        // position with it, so opening waits for onGlobalLayout.
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)
        rootView.setOnClickListener { requestDismiss() }
        hourlyRecyclerView.adapter = hourlyAdapter
        dailyRecyclerView.adapter = dailyAdapter
        // A null or empty stored name hides the title completely instead of leaving an empty line.
        val locationName = mainViewModel.prefs.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
        if (locationName.isNullOrEmpty()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = locationName
        }
        advancedButton.setOnClickListener {
            weatherDialogModel.weatherProvider.openForecast(it)
        }
        // Tiles are built from whatever lists the model selected when it was created.
        bindWeatherData()
    }

    /**
     * Moves the dialog and builds a reveal centred on the origin rectangle. The origin's top is
     * converted to root-view coordinates and clamped by heightUtil against the dialog height. The
     * origin centre is then made relative to the moved dialog. Example: origin top 900 with the
     * root at screen y 100 gives 800 before clamping. An origin centre at screen (540, 950) with
     * the dialog at screen (32, 700) gives a reveal centre of (508, 250). hide picks closing
     * rather than opening.
     */
    private fun createRevealAnimator(hide: Boolean): Animator {
        val clickedRect = weatherDialogModel.originRect
        val rootLocation = IntArray(2)
        rootView.getLocationOnScreen(rootLocation)
        val dimensions = mainViewModel.heightUtil
        val y = dimensions.clampPopupPosition(clickedRect.top - rootLocation[1], dialogView.height)
        // This must happen before dialogLocation is read, because the reveal centre is measured
        // from the dialog's new position.
        dialogView.y = y.toFloat()
        val dialogLocation = IntArray(2)
        dialogView.getLocationOnScreen(dialogLocation)
        return AnimationUtil.createCircularReveal(
            dialogView,
            clickedRect.centerX() - dialogLocation[0], clickedRect.centerY() - dialogLocation[1], hide
        )
    }

    /**
     * Maps [DailyWeatherDataPoint] to [WeatherAdapter.WeatherItem]
     */
    private fun buildDailyTiles(list: List<DailyWeatherDataPoint>): Array<WeatherAdapter.WeatherItem> {
        // The "EEEE" skeleton gives the full weekday name in the captured locale.
        val dayFormatPattern = DateFormat.getBestDateTimePattern(locale, "EEEE")
        return Array(list.size) { i ->
            val forecast = list[i]
            // The high part gets the weatherTemperatureHigh appearance and the low part stays
            // plain, giving "high / low" with only the first value restyled.
            val tempSpan = SpannableStringBuilder().apply {
                append(
                    WeatherProvider.formatTemperature(forecast.temperatureHigh),
                    TextAppearanceSpan(themedContext, R.style.weatherTemperatureHigh), 0
                )
                append(" / ")
                append(WeatherProvider.formatTemperature(forecast.temperatureLow))
            }
            // Calling index 0 today relies on WeatherDialogModel.selectDailyPoints, which returns
            // an empty list unless its first point starts before the next midnight.
            val time = forecast.timeMillis
            // Today / <day name>
            val day = if (i == 0) themedContext.getString(R.string.weather_dialog_today)
            else DateFormat.format(dayFormatPattern, time)

            WeatherAdapter.WeatherItem(
                timestamp = time, temperature = tempSpan,
                date = day, icon = forecast.icon?.let { themedContext.getDrawable(WeatherProvider.iconResourceFor(it)) }
            )
        }
    }


    /**
     * Maps [HourlyWeatherDataPoint] to [WeatherAdapter.WeatherItem]
     */
    private fun buildHourlyTiles(list: List<HourlyWeatherDataPoint>): Array<WeatherAdapter.WeatherItem> {
        // The "H" or "hh" skeleton follows the user's 24-hour setting, and getBestDateTimePattern
        // lets the locale add what it needs, such as an AM/PM marker.
        val hourFormatPattern: String =
            DateFormat.getBestDateTimePattern(locale, if (DateFormat.is24HourFormat(themedContext)) "H" else "hh")
        return Array(list.size) { i ->
            val forecast = list[i]
            val temperature = SpannableStringBuilder().apply {
                append(WeatherProvider.formatTemperature(forecast.temperature))
                // The precipitation text follows after a space only when precipitationChance
                // returns something, and it is drawn in the default font family.
                WeatherProvider.precipitationChance(forecast.precipProbability)?.let {
                    append(' ')
                    append(it, TextAppearanceSpan(themedContext, R.style.defaultFontFamily), 0)
                }
            }
            // Index 0 is labelled now because selectHourlyPoints builds its list around the point
            // for the current time.
            val time = forecast.timeMillis
            // Now / <hour>
            val hour = if (i == 0) themedContext.getString(R.string.weather_dialog_now)
            else DateFormat.format(hourFormatPattern, time)

            WeatherAdapter.WeatherItem(
                timestamp = time, temperature = temperature, date = hour,
                icon = forecast.icon?.let { themedContext.getDrawable(WeatherProvider.drawableRes(it)) }
            )
        }
    }

    /**
     * If both lists are empty, the error view replaces the content. Otherwise an empty daily list
     * is hidden, while the hourly recycler stays visible even with no tiles.
     */
    private fun bindWeatherData() {
        val hourlyPoints = weatherDialogModel.hourlyPoints
        val dailyPoints = weatherDialogModel.dailyPoints
        if (hourlyPoints.isEmpty() && dailyPoints.isEmpty()) {
            showErrorView()
            return
        }
        dailyRecyclerView.visibility = if (dailyPoints.isNotEmpty()) View.VISIBLE else View.GONE
        hourlyAdapter.setItems(buildHourlyTiles(hourlyPoints))
        dailyAdapter.setItems(buildDailyTiles(dailyPoints))
    }

    private fun showErrorView() {
        // Looked up only here because only the error path shows it.
        rootView.findViewById<View>(R.id.error_view).visibility = View.VISIBLE
        advancedButton.visibility = View.GONE
        hourlyRecyclerView.visibility = View.GONE
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
    }

    /**
     * Closing runs for 250 ms against 300 ms for opening.
     */
    override fun dismiss() {
        // The same animator is used for closing; only the hide flag passed here decides the
        // direction.
        val closeAnim = createRevealAnimator(true)
        closeAnim.duration = 250
        closeAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Removal waits for the end of the animation so the dialog stays on screen while
                // it shrinks.
                homeActivity.rootView.removeView(rootView)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        closeAnim.start()
    }

    override fun onDismissed() {
    }

    override fun onGlobalLayout() {
        // Unregistered first so that later layout passes do not reposition the dialog or start the
        // reveal again.
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Fix margin
        val scrollManager = mainViewModel.scrollManager
        if (scrollManager.isScrollbarVisible) {
            val layoutParams = dialogView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginEnd = dialogView.resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
            dialogView.layoutParams = layoutParams
        }
        val popAnim = createRevealAnimator(false)
        popAnim.duration = 300
        popAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                // The dialog becomes visible at the first frame of the reveal, matching the
                // INVISIBLE set in init.
                dialogView.visibility = View.VISIBLE
            }
        })

        // Posting to the handler of the current (main) thread starts the animator after this
        // layout callback returns, once the margin change and new y are in place.
        Handler().post(StartAnimatorRunnable(popAnim))
    }

    /**
     * Wraps an animator so it can be started from a posted message.
     */
    private class StartAnimatorRunnable(private val animator: Animator) :
        Runnable {
        override fun run() {
            animator.start()
        }
    }
}
