/*
 * Collects messages under one key and builds an icon for the sender, which is taken from the first
 * message.
 */
package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.Person
import dralalio.launcher.R
import dralalio.launcher.sesame.LetterIconDrawable
import androidx.core.content.ContextCompat
import java.util.ArrayList

class MessageGroup(private val key: CharSequence?, firstMessage: MessageCompat) {
    val sender: Person? = firstMessage.sender

    /**
     * Never empty: it starts with the first message, and addMessage appends in call order.
     */
    val messages = ArrayList<MessageCompat>(6).also { it.add(firstMessage) }

    fun createIcon(context: Context, maxSize: Int): Drawable? {
        // Prefers the sender's own icon. If that is missing or fails to load, a letter icon is
        // built from the name's first character at maxSize. Returns null when there is no sender
        // or no name.
        sender?.let {
            val senderIcon = sender.icon
            if (senderIcon != null) {
                val drawable = senderIcon.loadDrawable(context)
                if (drawable != null) {
                    return drawable
                }
            }

            val senderName = sender.name
            if (!senderName.isNullOrEmpty()) {
                return LetterIconDrawable(context, senderName.first(), ContextCompat.getColor(context, R.color.on_background_dark), maxSize)
            }
        }
        return null
    }

    fun addMessage(messageCompat: MessageCompat) {
        messages.add(messageCompat)
    }

    override fun toString(): String {
        return "MessageGroup(key=$key, sender=$sender, messages=$messages)"
    }

    companion object {
    }
}
