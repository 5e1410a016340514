/*
 * Sends a typed reply through a notification's reply action. The text is stored under the
 * RemoteInput's result key and added to a fresh intent with the action's remote inputs. The intent
 * is then delivered through the PendingIntent, and the text is recorded in the view model's reply
 * history.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.MainViewModel
import unnamed.ErrorReporter

class NotificationReply(private val launcherNotification: LauncherNotification,
                        val notificationAction: NotificationAction,
                        val replyAction: Notification.Action,
                        private val actionIntent: PendingIntent,
                        private val remoteInput: RemoteInput,
                        val replyChoices: List<CharSequence>
) {
    val notification: LauncherNotification
        get() = launcherNotification


    fun sendReply(mainViewModel: MainViewModel, replyText: CharSequence) {
        val intent = Intent().addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        val content = Bundle()
        content.putString(remoteInput.resultKey, replyText.toString())
        RemoteInput.addResultsToIntent(replyAction.remoteInputs, intent, content)
        try {
            actionIntent.send(mainViewModel.context, 0, intent)
        } catch (e: PendingIntent.CanceledException) {
            ErrorReporter.showUnknownError(mainViewModel.context)
        }
        mainViewModel.replyHistory.add(replyText.toString())
    }
}
