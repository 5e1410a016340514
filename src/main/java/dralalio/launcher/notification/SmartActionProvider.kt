/*
 * Suggests up to two actions for a notification's text using the platform text classifier. It
 * finds links in the text and walks them by descending start. For each confident entity type not
 * yet used, it classifies the link's span and takes that span's first action. The notification's
 * time is the reference time for both requests.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLinks
import androidx.core.app.RemoteActionCompat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object SmartActionProvider {
    fun suggestActions(launcherNotification: LauncherNotification, context: Context): List<NotificationAction> {
        val text = launcherNotification.getText()
        if (text.isEmpty()) {
            return emptyList()
        }

        val actionsProvider = context.getSystemService(TextClassificationManager::class.java).textClassifier

        val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(launcherNotification.getWhen()), ZoneId.systemDefault())

        // Text beyond the classifier's link-generation limit is cut off, so links and their
        // offsets refer only to the kept prefix.
        val maxTextLength = actionsProvider.maxGenerateLinksTextLength

        val textForMetadata = if (text.length > maxTextLength) {
            text.subSequence(0, maxTextLength)
        } else {
            text
        }

        val reqBuilder = TextLinks.Request.Builder(textForMetadata)
        reqBuilder.setReferenceTime(time)
        val req = reqBuilder.build()

        val resp = actionsProvider.generateLinks(req)
        if (resp.links.isEmpty()) {
            return emptyList()
        }

        val notificationActions = ArrayList<NotificationAction>(2)
        val seenTypes = ArrayList<String>(2)
        for (link in resp.links.sortedWith(LinkStartComparator())) {
            if (link.entityCount == 0) {
                continue
            }

            // Only each link's first entity is considered, and links with no entities were skipped
            // just above.
            val linkType = link.getEntity(0)
            // A link counts only if its first entity scores above 0.9 and its type is new, so two
            // links of one type give at most one action.
            if (linkType != "" && link.getConfidenceScore(linkType) > 0.9 && !seenTypes.contains(linkType)) {
                // The span is classified on its own, so its range runs from 0 to its length.
                val spanReqBuilder = TextClassification.Request.Builder(textForMetadata.subSequence(link.start, link.end), 0, link.end - link.start)
                spanReqBuilder.setReferenceTime(time)
                val spanResponse = actionsProvider.classifyText(spanReqBuilder.build())

                val remoteActions = spanResponse.actions
                remoteActions.firstOrNull()?.also { action ->
                    notificationActions.add(NotificationAction.fromRemoteAction(RemoteActionCompat.createFromRemoteAction(action), context))
                    // A type is marked as seen only when an action was produced, so a later link
                    // of the same type can still supply one.
                    seenTypes.add(linkType)
                }

                if (notificationActions.size >= 2) {
                    break
                }
            }
        }

        return notificationActions
    }

    // orders links by descending start offset
    class LinkStartComparator<T> : Comparator<T> {
        override fun compare(lhs: T, rhs: T) = compareValues((rhs as TextLinks.TextLink).start, (lhs as TextLinks.TextLink).start)
    }
}
