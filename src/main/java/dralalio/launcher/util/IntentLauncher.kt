package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import dralalio.launcher.R

/**
 * Mail and share intents, each through the system chooser.
 */
object IntentLauncher {
    fun sendMail(context: Context, subject: String? = null, text: String? = null) {
        // ACTION_SENDTO with a mailto address offers only apps that handle mail.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_mail_address)))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        LauncherUtils.startChooserActivity(context, intent)
    }

    /**
     * Shared with no subject.
     */
    fun shareText(context: Context, text: String) = share(context, text)

    /** A titled text (the order ids): the title goes as the subject. A call with three texts takes this one. */
    fun share(context: Context, title: String, text: String) = share(context, text, title, null)

    fun share(context: Context, text: String, subject: String? = null, chooserTitle: String? = null) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        // NEW_TASK lets a context that is not an activity start the chooser. A null chooser title
        // leaves the system's own.
        context.startActivity(Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
