/*
 * Shared launcher helpers: starting activities, URLs, choosers and pending intents with launch
 * animations, tinting views, checking device and package state, rendering widget previews, and
 * retrying suspend work with exponential backoff. Most methods are independent and stateless;
 * launch options and screen bounds come from LauncherUtils2 and failures go to ErrorReporter. The
 * home-settings path tries the system home settings screen on EMUI devices and otherwise falls
 * back to resetDefaultHome. The two retry helpers double their delay after each failed attempt up
 * to a cap, and the final attempt is handled apart from the loop.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Looper
import android.os.Parcelable
import android.os.TransactionTooLargeException
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews

import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat

import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.savesystem.EntityException
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.ui.HomeActivity

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay

import unnamed.ErrorReporter

/**
 * Stateless singleton; its only fields are the dispatcher, the manufacturer check and nothing that
 * changes after initialization.
 */
object LauncherUtils {

    /**
     * Coroutine dispatcher that runs work on the shared AsyncTask thread pool instead of a
     * dispatcher owned by kotlinx.coroutines.
     */
    val dispatcher: CoroutineDispatcher = AsyncTask.THREAD_POOL_EXECUTOR.asCoroutineDispatcher()

    @JvmStatic
    fun complementIfNegative(value: Int): Int {
        var tmp = value
        if (tmp < 0) {
            tmp += 1
            tmp = -tmp
        }
        return tmp
    }

    @JvmStatic
    fun getVersionCode(packageManager: PackageManager, packageName: String): Long {
        // An uninstalled package reports version code 0 rather than throwing.
        return try {
            PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    /**
     * On EMUI the system home settings screen is tried first; if it cannot be started, the error
     * is reported and the same fallback used on other devices runs.
     */
    @JvmStatic
    fun openHomeSettings(mainViewModel: MainViewModel) {
        val context = mainViewModel.context
        if (isEmui()) {
            try {
                context.startActivity(
                        Intent(Settings.ACTION_HOME_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                ErrorReporter.report(e)
                resetDefaultHome(context)
            }
        } else {
            resetDefaultHome(context)
        }
    }

    @JvmStatic
    fun setViewTint(color: Int, view: View) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    /**
     * API 22 and above tints the background through its tint list; older versions apply a MULTIPLY
     * color filter to the current background drawable, which must be non-null.
     */
    @JvmStatic
    fun setViewBackgroundTint(color: Int, view: View) {
        if (LauncherUtils2.sdkAtLeast22) {
            view.backgroundTintList = ColorStateList.valueOf(color)
        } else {
            view.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    /**
     * The chooser wraps the intent with a null title, and a missing chooser activity shows a
     * generic error instead of crashing.
     */
    fun startChooserActivity(
        context: Context,
        intent: Intent,
        bundleIn: Bundle? = LauncherUtils2.getSlideInOptions(context),
        defaultFlags: Boolean = true
    ) {
        try {
            val share = Intent.createChooser(intent, null)
            share.applyDefaultFlags(defaultFlags)
            context.startActivity(share, bundleIn)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
        }
    }

    /**
     * sourceBounds tells the opened activity where the launch started; by default the slide-in
     * animation options are used.
     */
    fun openUrl(
        context: Context,
        url: String,
        sourceBounds: Rect? = null,
        bundleIn: Bundle? = LauncherUtils2.getSlideInOptions(context)
    ) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.sourceBounds = sourceBounds
            intent.applyDefaultFlags()
            context.startActivity(intent, bundleIn)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        }
    }

    /**
     * Uses the view's screen bounds and a scale-up animation from that view; both helpers receive
     * a nullable view.
     */
    fun openUrlFromView(context: Context, url: String, view: View?) =
            openUrl(
                    context, url,
                    LauncherUtils2.getScreenBounds(view),
                    LauncherUtils2.getScaleUpOptions(view)
            )

    private fun isCurrentLooper(looper: Looper): Boolean {
        return Looper.myLooper() == looper
    }

    /**
     * The cast throws ClassCastException unless the view's background is a GradientDrawable.
     */
    fun setBackgroundStroke(view: View, strokeWidth: Int, color: Int) =
            (view.background as GradientDrawable).setStroke(strokeWidth, color)

    /**
     * Sets or clears the light status bar flag while keeping the other system UI flags.
     */
    fun setLightStatusBar(lightStatusBar: Boolean, activity: Activity) {
        activity.window.decorView.run {
            var flags = systemUiVisibility
            flags = if (lightStatusBar) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            // From API 26 the light navigation bar flag follows the same boolean, so both bars
            // switch together.
            systemUiVisibility = if (LauncherUtils2.sdkAtLeast26) {
                flags = if (lightStatusBar) {
                    flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
                flags
            } else {
                flags
            }
        }
    }

    /**
     * Returns false for a null or cancelled PendingIntent and true once it has been sent; from API
     * 23 the fill-in data and scale-up options from the view are passed, while older versions send
     * it plainly and ignore data and view.
     */
    fun sendPendingIntent(
        context: Context,
        pendingIntent: PendingIntent?,
        data: Intent?,
        view: View?
    ): Boolean {
        if (pendingIntent == null) return false
        if (LauncherUtils2.sdkAtLeast23) {
            try {
                pendingIntent.send(
                        context, 0, data, null, null, null,
                        LauncherUtils2.getScaleUpOptions(view)
                )
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        } else {
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                return false
            }
        }
        return true
    }

    /**
     * Behaves like sendPendingIntent with the parameters in a different order and data defaulting
     * to null.
     */
    fun sendPendingIntentFromView(
        context: Context,
        view: View?,
        pendingIntent: PendingIntent?,
        data: Intent? = null
    ): Boolean {
        if (pendingIntent == null) return false
        return try {
            if (LauncherUtils2.sdkAtLeast23) {
                pendingIntent.send(
                        context, 0, data, null, null, null,
                        LauncherUtils2.getScaleUpOptions(view)
                )
            } else {
                pendingIntent.send()
            }
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    /**
     * Scans every installed application, so the cost grows with the number of installed packages.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val pm = context.packageManager
        for (info in pm.getInstalledApplications(0)) {
            if (info.packageName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * An absent extra also counts as a match; only a present extra of another class returns false.
     */
    @Suppress("SameParameterValue")
    fun isExtraOfType(intent: Intent, key: String, type: Class<*>): Boolean {
        val extra = intent.getParcelableExtra<Parcelable>(key)
        return extra == null || type.isInstance(extra)
    }

    /**
     * Only the direct cause is checked, so a binder failure wrapped more than one level deep is
     * not recognised.
     */
    fun isBinderFailure(e: Exception): Boolean {
        return e.cause is TransactionTooLargeException || e.cause is DeadObjectException
    }

    /**
     * The check runs only in debuggable builds and throws IllegalStateException when the caller is
     * off the main looper; release builds skip it.
     */
    fun checkMainThread() {
        if (LauncherApplication.isDebuggable) {
            check(isCurrentLooper(Looper.getMainLooper()))
        }
    }

    fun checkNotMainThread() {
        if (LauncherApplication.isDebuggable) {
            check(!isCurrentLooper(Looper.getMainLooper()))
        }
    }

    /**
     * Opens the notification shade through reflection on StatusBarManager; any failure only prints
     * the stack trace.
     */
    @SuppressLint("PrivateApi", "WrongConstant")
    fun expandStatusBar(context: Context) {
        try {
            val statusBarManager = Class.forName("android.app.StatusBarManager")
            val method = statusBarManager.getMethod("expandNotificationsPanel")
            method.invoke(context.getSystemService("statusbar"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only for a plain launch intent: ACTION_MAIN, an explicit component, exactly one
     * category that is CATEGORY_LAUNCHER, no data, and no extras (a null bundle also counts as
     * empty).
     */
    fun isLauncherIntent(intent: Intent?): Boolean {
        return intent != null
                && Intent.ACTION_MAIN == intent.action
                && intent.component != null
                && (intent.categories?.let {
            // A null category set makes the whole check false.
            it.size == 1 && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        } ?: false)
                && TextUtils.isEmpty(intent.dataString)
                && intent.extras?.keySet()?.isEmpty() ?: true
    }

    /**
     * Schedules HomeActivity to start 100 ms from now and then ends the process; without an
     * AlarmManager the process is kept and an error is shown.
     */
    fun restartApp(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so only the latest restart is scheduled.
            alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 100] = PendingIntent.getActivity(
                    context, 15476, Intent(context, HomeActivity::class.java),
                    PendingIntent.FLAG_CANCEL_CURRENT
            )
            System.exit(0)
        } else ErrorReporter.showUnknownError(context)
    }

    /**
     * Disabling then re-enabling the listener component makes the system drop and rebind it; on
     * API 24 and above a rebind is also requested explicitly.
     */
    fun rebindNotificationListener(context: Context) {
        try {
            val pm = context.packageManager
            val componentName = NotificationListener.getComponentName(context)
            pm.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            )
            if (LauncherUtils2.sdkAtLeast24) {
                NotificationListenerService.requestRebind(componentName)
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Always false on non-Huawei devices; otherwise the result depends on what the EMUI version
     * property lookup returns.
     */
    fun isEmui(): Boolean {
        if (!isHuaweiDevice) return false
        val emuiVersion = getSystemProperty("ro.build.version.emui")
        if (emuiVersion == null || !emuiVersion.isEmpty()) return true
        return false
    }

    /**
     * Returns the property value, an empty string when it is unset or empty, and null only when
     * the reflective call throws.
     */
    private fun getSystemProperty(propName: String): String? {
        var line: String? = null
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getDeclaredMethod("get", String::class.java)
            val value = get.invoke(null, propName) as String?
            line = if (value == null || value.isEmpty()) "" else value
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        return line
    }

    val isHuaweiDevice = Build.MANUFACTURER.contains("huawei", ignoreCase = true)

    /**
     * FakeActivity is enabled before the HOME intent is sent and returned to its default state
     * afterwards, so the set of home activities changes across that launch.
     */
    private fun resetDefaultHome(context: Context) {
        try {
            val pm = context.packageManager
            val fakeActivity = ComponentName(context, FakeActivity::class.java)
            pm.setComponentEnabledSetting(
                    fakeActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            )
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
            context.startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Restoring the default state comes after startActivity; if the launch throws, this
            // step is skipped and the component stays enabled.
            pm.setComponentEnabledSetting(
                    fakeActivity,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            )
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(context)
        } catch (e: Exception) {
            ErrorReporter.showUnknownError(context)
            ErrorReporter.report(e)
        }
    }

    /**
     * Returns at once on devices without a vibrator; otherwise picks a predefined click on API
     * 29+, a waveform on 26+, and a 30 ms pulse below that.
     */
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (!vibrator.hasVibrator()) return
        if (LauncherUtils2.sdkAtLeast29) {
            val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            vibrator.vibrate(effect)
        } else if (LauncherUtils2.sdkAtLeast26) {
            // Alternating off/on timings in milliseconds (0 off, 10 on, 20 off, 30 on), played
            // once because the repeat index is -1.
            val pattern = longArrayOf(0, 10, 20, 30)
            val effect = VibrationEffect.createWaveform(pattern, -1)
            vibrator.vibrate(effect)
        } else {
            vibrator.vibrate(30)
        }
    }

    fun createViewIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Returns null when the extra is missing or is not a PinItemRequest.
     */
    fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? =
            intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest

    /**
     * Renders the RemoteViews at the widget's minimum size, scales it down to desiredWidth when
     * that is smaller, and returns null if inflating or laying out the views throws.
     */
    fun renderWidgetPreview(
        activity: Activity,
        views: RemoteViews,
        providerInfo: AppWidgetProviderInfo,
        desiredWidth: Int
    ): Bitmap? {
        // The minimum size in dp is converted to pixels, e.g. minWidth 100 at density 2.0 gives
        // 200 px.
        val scaledMinSize = getScaledMinSize(providerInfo)
        var width = scaledMinSize.x
        var height = scaledMinSize.y
        val hostView: View
        try {
            hostView = views.apply(activity, FrameLayout(activity))
            hostView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            width = hostView.measuredWidth
            height = hostView.measuredHeight
            hostView.layout(0, 0, width, height)
        } catch (e: Exception) {
            return null
        }

        var scale = 1f
        // Only downscaling happens: desiredWidth must lie in 1..width-1. With width 200, height
        // 160 and desiredWidth 150, scale is 0.75 and the bitmap is 150 by 120; a desiredWidth of
        // 0 or at least 200 keeps the measured size.
        if (1 <= desiredWidth && width - 1 >= desiredWidth) {
            scale = desiredWidth / width.toFloat()
            width = desiredWidth
            height = (height * scale).toInt()
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The canvas is scaled so the view, laid out at full size, is drawn into the smaller
        // bitmap.
        canvas.scale(scale, scale)
        hostView.draw(canvas)
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null)
        return bitmap
    }

    /**
     * Fractions are truncated, e.g. 45 dp at density 2.75 gives 123 px.
     */
    fun getScaledMinSize(providerInfo: AppWidgetProviderInfo): Point {
        val density = LayoutDimensions.density
        return Point(
                (providerInfo.minWidth * density).toInt(),
                (providerInfo.minHeight * density).toInt()
        )
    }

    /**
     * Returns null when the request has no extras or its preview extra is not a RemoteViews.
     */
    fun getWidgetPreview(request: LauncherApps.PinItemRequest): RemoteViews? =
            request.extras?.get(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW) as? RemoteViews

    /**
     * -1 is rejected with an EntityException; every other value, including other negatives, is
     * returned unchanged.
     */
    fun checkSerialNumber(serial: Long): Long {
        if (serial == -1L) throw EntityException("serial number invalid")
        return serial
    }

    /**
     * Retries a [block] operation with exponential backoff in case of failure.
     *
     * @param times The maximum number of retry attempts. Defaults to [Int.MAX_VALUE].
     * @param initialDelay The initial delay in milliseconds before the first retry. Defaults to 100ms.
     * @param maxDelay The maximum delay in milliseconds allowed between retries. Defaults to 64,000ms.
     * @param shouldRetry A function to determine if a retry should be attempted based on the exception.
     * @param block The suspending operation to be executed.
     * @return The result of the [block] operation if successful.
     * @throws Exception The final exception thrown by the [block] if all retries fail.
     */
    @Suppress("SameParameterValue")
    suspend fun <T> retryExponentialBackoff(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 100, // 0.1 second
        maxDelay: Long = 64_000, // 64 seconds
        shouldRetry: (Exception) -> Boolean,
        block: suspend (attempt: Int) -> T
    ): T? {
        var currentDelay = initialDelay
        // Attempts 0 to times-2 run here, each followed on a retryable failure by a delay that
        // doubles up to maxDelay: 100, 200, 400 ms and so on, reaching the 64000 ms cap after ten
        // doublings. If times is 1 or less the loop does nothing and only the final call runs.
        repeat(times - 1) { attempt ->
            try {
                return block(attempt)
            } catch (e: Exception) {
                if (!shouldRetry(e)) throw e
                delay(currentDelay)
                currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }
        // The last attempt gets attempt index times-1 and no delay after it; a retryable
        // BRException there yields null, while other exceptions propagate.
        return try {
            block(times - 1)
        } catch (e: BRException) {
            if (shouldRetry(e)) null else throw e
        }
    }

    // Retries [block] with exponential backoff while it fails with a BRException;
    // a failure of the last attempt is ignored.
    suspend fun <T> retryBillingOperation(
        times: Int = Int.MAX_VALUE,
        initialDelay: Long = 100,
        maxDelay: Long = 64_000,
        block: suspend (attempt: Int) -> T
    ) {
        var currentDelay = initialDelay
        // Only BRException triggers a retry; any other exception ends the loop and propagates to
        // the caller.
        repeat(times - 1) { attempt ->
            try {
                block(attempt)
                return
            } catch (e: BRException) {
                delay(currentDelay)
                currentDelay = (currentDelay * 2.0).toLong().coerceAtMost(maxDelay)
            }
        }
        // With times of 1 or less this is the only attempt, made with index times-1.
        try {
            block(times - 1)
        } catch (e: BRException) {
        }
    }

    /**
     * LazyThreadSafetyMode.NONE adds no synchronization, so the value should be initialized and
     * read from a single thread.
     */
    fun <T> createLazy(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)
}
