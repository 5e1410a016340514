/*
 * Starts activities in the Google search app, either by explicit component, by its text-assist
 * action or by the voice-command action, all with FLAG_ACTIVITY_NEW_TASK so a non-activity context
 * works. In each launcher, a missing activity or an IllegalArgumentException shows the not-found
 * message, and any other exception is shown as an error, so no failure reaches the caller.
 */
package dralalio.launcher.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import unnamed.ErrorReporter;

public class SearchLauncher {
    public static void launchGoogleQuickSearch(Context context) {
        // RESET_TASK_IF_NEEDED lets the system reset an existing search task when bringing it
        // forward.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.google.android.googlequicksearchbox",
                        "com.google.android.googlequicksearchbox.SearchActivity"));

        try {
            ContextCompat.startActivity(context, intent, null);
        } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
            ErrorReporter.showActivityNotFound(context);
        } catch (Exception e) {
            ErrorReporter.showError(context, e);
        }
    }

    @SuppressLint("WrongConstant")
    public static void launchAssistant(Context context) {
        // CLEAR_TASK together with NEW_TASK discards any existing task of the assistant before
        // starting it; the options from getSlideInOptions are passed along with the intent.
        Intent intent = new Intent("com.google.android.googlequicksearchbox.TEXT_ASSIST")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .setPackage("com.google.android.googlequicksearchbox");

        try {
            context.startActivity(intent, LauncherUtils2.getSlideInOptions(context));
        } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
            ErrorReporter.showActivityNotFound(context);
        } catch (Exception e) {
            ErrorReporter.showError(context, e);
        }
    }

    public static void launchVoiceCommand(Context context) {
        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .setPackage("com.google.android.googlequicksearchbox");

        try {
            ContextCompat.startActivity(context, intent, null);
        } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
            ErrorReporter.showActivityNotFound(context);
        } catch (Exception e) {
            ErrorReporter.showError(context, e);
        }
    }
}
