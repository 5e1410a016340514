/*
 * Turns an array of message Bundles into MessageCompat values holding text, a timestamp and an
 * optional androidx Person as sender. fromBundles keeps only the Bundle entries that fromBundle
 * can read, in their original order.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.Person
import dralalio.launcher.util.LauncherUtils2
import java.util.ArrayList

class MessageCompat internal constructor(
        val text: CharSequence,
        private val timestamp: Long,
        val sender: Person?
) {

    val senderKey: CharSequence?
        get() = sender?.let { it.key ?: it.name }

    override fun toString(): String {
        return "MessageCompat(text=$text, timestamp=$timestamp, sender=$sender)"
    }

    companion object {
        private fun fromBundle(bundle: Bundle): MessageCompat? {
            return try {
                // Both text and time are required; a Bundle missing either one yields null and is
                // skipped.
                if (!bundle.containsKey("text") || !bundle.containsKey("time")) {
                    return null
                }

                var sender: Person? = null
                // From API 28 a platform Person is read from "sender_person". Below that, only a
                // sender name is read, and it is wrapped in a Person that has just a name.
                if (LauncherUtils2.sdkAtLeast28) {
                    bundle.getParcelable<android.app.Person>("sender_person")?.let {
                        sender = Person.fromAndroidPerson(it)
                    }
                } else {
                    sender = bundle.getCharSequence("sender")?.let {
                        Person.Builder()
                                .apply {
                                    setName(it)
                                }
                                .build()
                    }
                }

                val text: CharSequence = bundle.getCharSequence("text")!!
                val time: Long = bundle.getLong("time")
                MessageCompat(text, time, sender)
            } catch (e: ClassCastException) {
                null
            }
        }

        internal fun fromBundles(bundles: Array<Parcelable>): List<MessageCompat> {
            val messages = ArrayList<MessageCompat>(bundles.size)
            for (i in bundles.indices) {
                val parcelable = bundles[i]
                if (parcelable is Bundle) {
                    fromBundle(parcelable)?.let { messages.add(it) }
                }
            }
            return messages
        }
    }
}
