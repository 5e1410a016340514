/*
 * Shows short toasts for common failures and sends exceptions to Crashlytics after writing them to
 * the log. Most show methods just resolve a string resource through showToast. showErrorAndLog
 * pairs the generic error toast with report. JvmStatic lets Java callers use these members as
 * static methods.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtils2
import com.crashlytics.android.Crashlytics

object ErrorReporter {

    @JvmStatic
    fun showActivityNotAvailable(context: Context) {
        showToast(context, R.string.activity_not_available)
    }

    @JvmStatic
    fun showToast(context: Context, msgId: Int) {
        Toast.makeText(context, context.getString(msgId), Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showError(context: Context, throwable: Throwable) {
        // Passes no message, so the report carries only the wrapped throwable.
        showErrorAndLog(context, throwable)
    }

    @JvmStatic
    fun showErrorAndLog(context: Context, throwable: Throwable, message: String? = null) {
        showToast(context, R.string.error_unknown)
        report(throwable, message)
    }

    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, message: String? = null) {
        // Logs locally first, so the details are recorded even when the Crashlytics call fails.
        logExceptionMessage(throwable, message)
        try {
            // Wraps the throwable in a RuntimeException and uses message as its text when one is
            // given.
            if (message == null) {
                Crashlytics.logException(RuntimeException(throwable))
            } else {
                Crashlytics.logException(RuntimeException(message, throwable))
            }
        } catch (e: Exception) {
            // Only Exception subclasses from the crash reporter are caught here, so those do not
            // reach the caller.
            Log.error("logging exception failed: ${e.message}")
        }
    }

    fun logExceptionMessage(throwable: Throwable, message: String?){
        // One log entry holds the message, which may print as null, then the throwable's toString,
        // then each stack frame on its own line.
        Log.error("logException: " +
                "message: $message " +
                "cause: $throwable" +
                "\nstackTrace: ${throwable.stackTrace.joinToString("\n")}")
    }

    @JvmStatic
    fun showActivityNotFound(context: Context) {
        showToast(context, R.string.activity_not_found)
    }

    @JvmStatic
    fun showFeatureNotAdded(context: Context) {
        showToast(context, R.string.error_feature_not_yet_added)
    }

    @JvmStatic
    fun showShortcutNotDefault(context: Context) {
        // If this app is already the default home app, a short generic toast appears; otherwise a
        // long toast shows a message formatted with the app's name.
        if(LauncherUtils2.isDefaultHomeApp(context)){
            showToast(context, R.string.error_shortcut_not_available)
        }else{
            Toast.makeText(context, context.getString(R.string.error_shortcut_not_default, context.getString(R.string.app_name_untranslated)), Toast.LENGTH_LONG).show()
        }
    }

    @JvmStatic
    fun showUnknownError(context: Context){
        showToast(context, R.string.error_unknown)
    }

    @JvmStatic
    fun showLocationUnavailable(context: Context) {
        showToast(context, R.string.error_location_unavailable)
    }

    @JvmStatic
    fun showLoadFailed(context: Context) {
        showToast(context, R.string.error_load_failed)
    }

    @JvmStatic
    fun showLoading(context: Context) {
        showToast(context, R.string.loading)
    }

    @JvmStatic
    fun showNoWidgetsMessage(context: Context) {
        showToast(context, R.string.error_no_widgets)
    }

    @JvmStatic
    fun showUninstallError(context: Context) {
        showToast(context, R.string.error_uninstall)
    }

    /**
     * Runs the block; anything it throws is reported instead of reaching the caller.
     */
    @JvmStatic
    fun guard(block: () -> Unit) {
        // Only Exception subclasses are caught and reported; Errors still propagate to the caller.
        try {
            block()
        } catch (e: Exception) {
            report(e)
        }
    }
}
