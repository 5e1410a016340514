/*
 * Wraps one posted StatusBarNotification and turns it into the text, icons and action chips that
 * the launcher's notification tiles show. The constructor reads the flags and ranking data and
 * fixes a type: 0 for unsupported, 1 for silent, 2 for normal and 3 for message. Content is then
 * built in two stages. initCollapsed builds the preview title and text. initExpanded builds the
 * actions, the inline reply, the expanded spannable text and the images, and it expects the
 * collapsed stage to be done first. The bind methods copy that state into TileAdapter view
 * holders, and refresh drops both stages so the next init rebuilds them. Clicks go to pending
 * intents or to the view model's subActionManager, and cancel goes through
 * NotificationListener.instance.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.util.TimingLogger
import android.view.View
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.imported.ColorTint
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.addChildrenToGroupIfNotPresent
import dralalio.launcher.util.getColorFromAttr
import dralalio.launcher.util.getDimension
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.ArrayList
import java.util.Collections
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import unnamed.ColorAndWallpaperManager
import unnamed.ErrorReporter
import unnamed.ItemInfo
import androidx.core.text.PrecomputedTextCompat
import unnamed.TileAdapter

class LauncherNotification @JvmOverloads constructor(
    private val statusBarNotification: StatusBarNotification,
    private val mainViewModel: MainViewModel,
    tempRanking: NotificationListenerService.Ranking,
    var lastSeenTime: Long = 0
) {
    /**
     * The context taken from the view model, used to load resources, the package manager and
     * pending intents. Theme checks use the view's own context instead.
     */
    private val context: Context
    val appKey: AppKey
    /**
     * All content is read from this Notification and its extras bundle. Nothing is copied out
     * until one of the init stages runs.
     */
    private val notification: Notification
    private val extras: Bundle
    /**
     * Compared against "msg", "transport" and NotificationUtils.lowPriorityCategories when the
     * type and media status are decided.
     */
    private val category: String?
    private val template: String?
    private var subText: CharSequence? = null

    /**
     * On API 26 and above this comes from the ranking; below that it is always true. isUpToDate
     * compares it against a newer ranking.
     */
    private val canShowBadge: Boolean
    /**
     * True only when the notification has a group key and also carries FLAG_GROUP_SUMMARY. A
     * summary with no group is treated as a normal notification.
     */
    private val groupSummary: Boolean

    /**
     * Loaded in initExpanded on API 23 and above, then replaced by a copy tinted with textColor
     * each time updateColors runs.
     */
    private var smallIcon: Drawable? = null
    /**
     * buildMessagingText may already have set this from a message group's icon before initExpanded
     * loads the app's large icon. The null check there keeps the message icon.
     */
    private var largeIcon: Drawable? = null
    /**
     * Set only for BigPictureStyle notifications, from the EXTRA_PICTURE bitmap.
     */
    private var pictureIcon: Drawable? = null
    /**
     * False when FLAG_ONGOING_EVENT is set. Such a notification can then be cancelled only by a
     * user dismissal, and it is never reordered.
     */
    private val dismissible: Boolean

    // 0: unsupported template, 1: silent, 2: normal, 3: message
    var type: Int = 0
        private set
    /**
     * On API 26 and above this is the ranking importance; below that it is the notification
     * priority. It is assigned only when resolveType gets past its template and badge checks;
     * otherwise it stays 0.
     */
    var importance: Int = 0
        private set
    /**
     * Computed at the end of initExpanded from the notification colour. It serves as the chip
     * background in light mode.
     */
    private var accentColor: ColorStateList? = null
    /**
     * Starts as null, so the first refreshTheme always runs updateColors, whatever the night mode.
     */
    private var darkTheme: Boolean? = null

    /**
     * Stays empty when the template gives no collapsed text. bindCollapsedView then hides the
     * content line.
     */
    private var textCollapsed: String = ""
    private var title: CharSequence? = null
    /**
     * Starts as the collapsed title. initExpanded may replace it with EXTRA_TITLE_BIG, and
     * buildMessagingText may replace it with a sender name.
     */
    private var bigTitle: CharSequence? = null
    private var appName: String? = null
    /**
     * Assigned only by buildExpandedText. Reading it through getText or bindExpandedContent before
     * initExpanded throws UninitializedPropertyAccessException.
     */
    private lateinit var textExpanded: SpannableStringBuilder
    /**
     * Both lists come from the ranking on API 29 and above and are empty below that, so neither is
     * ever null.
     */
    private val smartReplies: List<CharSequence>
    private val smartActions: List<Notification.Action>
    private var legacyMessage: Boolean = false

    /**
     * collapsedInitialized is a plain flag. The expanded flag is atomic so that getAndSet lets
     * only one caller build the expanded content.
     */
    private var collapsedInitialized: Boolean = false
    private val expandedLoaded: AtomicBoolean = AtomicBoolean()

    /**
     * Created only when the notification asks to show its time and that time is non-zero. Without
     * it, no time text is ever shown.
     */
    private var timeStamp: RelativeTimeFormatter? = null

    /**
     * Replaced by initExpanded with the built list. When an inline reply exists, its action is
     * moved to index 0.
     */
    private var actions: ArrayList<NotificationAction> = ArrayList(0)
    var inlineReply: NotificationReply? = null
        private set

    private var wasUpdatedField = false
    /**
     * Set only after cancelNotification returns without throwing.
     */
    private var removed = false
    private var groupMembers: List<GroupMember> = emptyList()

    /**
     * textColor and chipBackground are written by updateColors, so they hold their defaults until
     * a theme refresh has run.
     */
    var textColor = 0
        private set
    private var chipBackground: ColorStateList? = null

    /**
     * True only below API 29 for the "msg" category. On newer systems this is always false.
     */
    private fun isMessage(): Boolean {
        return !LauncherUtils2.sdkAtLeast29 && category == "msg"
    }

    fun isDismissible(): Boolean {
        return dismissible
    }

    /**
     * The public getter with a private setter means markUpdated is the only way to set this from
     * outside. Nothing in this class sets it back to false.
     */
    var wasUpdated: Boolean
        get() = wasUpdatedField
        private set(value) {
            wasUpdatedField = value
        }

    fun markUpdated() {
        wasUpdated = true
    }

    /**
     * Checked after a successful content click to decide whether to cancel the notification.
     */
    private fun isAutoCancel(): Boolean {
        return (notification.flags and Notification.FLAG_AUTO_CANCEL) != 0
    }

    /**
     * Wraps the bitmap in a rounded drawable that uses the large corner radius. Returns null when
     * the extra is missing or holds no bitmap.
     */
    private fun loadPictureIcon(): Drawable? {
        if (extras.containsKey(Notification.EXTRA_PICTURE)) {
            val bitmap = extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)
            if (bitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(
                    context.resources, bitmap)
                drawable.cornerRadius = context.resources.getDimension(R.dimen.corner_radius_large)
                return drawable
            }
        }
        return null
    }

    fun getWhen(): Long = notification.`when`

    val sortKey: String?
        get() = notification.sortKey

    fun isGroupSummary(): Boolean {
        return groupSummary
    }

    fun isLegacyMessage(): Boolean {
        return legacyMessage
    }

    /**
     * Type 0 marks an unsupported template. Silent, normal and message types all count as
     * supported.
     */
    fun isSupported(): Boolean = type > 0

    /**
     * Silent notifications (type 1) get no badge; normal and message ones do.
     */
    fun isBadged(): Boolean = type > 1

    // A preview shows on the app tile for badged notifications; media notifications have their own tile.
    fun isPreviewable(): Boolean = isBadged() && !isMediaNotification

    // A group summary is hidden behind its children.
    fun isHidden(): Boolean = groupSummary

    /**
     * Currently the same test as isSupported.
     */
    fun isShowable(): Boolean = isSupported()

    fun isRemoved(): Boolean = removed

    // Drops the built content, so the next bind builds it again.
    fun refresh() {
        collapsedInitialized = false
        expandedLoaded.set(false)
    }

    /**
     * True once groupWith has been given a non-empty member list.
     */
    fun isGroup(): Boolean = groupMembers.isNotEmpty()

    fun groupWith(members: List<GroupMember>) {
        groupMembers = members
    }

    /**
     * An ongoing notification, or one whose inline reply is open, keeps its place.
     */
    fun isReorderable(replying: Boolean): Boolean = dismissible && !replying

    // Chips handle their own clicks; the rest of the tile opens the content.
    fun canOpenFrom(view: View): Boolean = view !is Chip && (notification.contentIntent != null || notification.fullScreenIntent != null)

    /**
     * Used only below API 24 for car-extender conversations. It writes the non-null participant
     * names in bold, joined by ", ", on one line. For example, participants ["A", null, "B"] give
     * "A, B". Every message except the last is preceded by a newline and followed by a half-height
     * newline, which forms a gap. Returns true only when participants and messages are both
     * non-empty, so the caller skips the template handling.
     */
    private fun extractCarConversation(): Boolean {
        val car = Notification.CarExtender(notification).unreadConversation
        if (car != null) {
            val participants = car.participants
            val messages = car.messages
            if (participants != null && participants.isNotEmpty() && messages != null && messages.isNotEmpty()
            ) {
                val sb = StringBuilder()
                var i = 0
                for (name in participants) {
                    if (name != null && name.isNotEmpty()) {
                        sb.append(name)
                        if (i < car.participants.size - 1) {
                            sb.append(", ")
                        }
                    }
                    i++
                }
                if (sb.isNotEmpty()) {
                    textExpanded.append(sb, boldSpan, 0).append('\n')
                }
                // The loop variable i shadows the participant counter above; from here on it
                // indexes messages.
                for (i in messages.indices) {
                    val message: String? = messages[i]
                    if (message != null && message.isNotEmpty()) {
                        if (i < messages.size - 1) {
                            textExpanded.append('\n')
                        }
                        textExpanded.append(message)
                        if (i < messages.size - 1) {
                            textExpanded.append("\n", smallTextSpan, 0)
                        }
                    }
                }
                appendSummary()
                return true
            }
        }
        return false
    }

    fun getText(): String {
        return textExpanded.toString()
    }

    /**
     * A new span is made on every access. A span object attached to a Spannable again would be
     * moved rather than added, so each range needs its own instance.
     */
    private val smallTextSpan: MetricAffectingSpan
        get() = RelativeSizeSpan(0.5f)

    private val boldSpan: MetricAffectingSpan
        get() = StyleSpan(Typeface.BOLD)

    /**
     * Always true, so the collapsed title and text depend only on their own content.
     */
    private fun isTitleVisible(): Boolean {
        return true
    }

    /**
     * resolveType reads template, canShowBadge, dismissible and category, so it has to run after
     * all of them are set.
     */
    init {
        context = mainViewModel.context
        appKey = AppKey(statusBarNotification)
        notification = statusBarNotification.notification
        extras = notification.extras
        category = notification.category
        template = extras.getString("android.template")
        canShowBadge = if (LauncherUtils2.sdkAtLeast26) tempRanking.canShowBadge() else true
        groupSummary = notification.group != null && (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
        dismissible = (notification.flags and Notification.FLAG_ONGOING_EVENT) == 0
        smartReplies = (if (LauncherUtils2.sdkAtLeast29) tempRanking.smartReplies else null) ?: emptyList()
        smartActions = (if (LauncherUtils2.sdkAtLeast29) tempRanking.smartActions else null) ?: emptyList()
        type = resolveType(tempRanking)
    }

    /**
     * True for a MediaStyle template, the "transport" category, an attached media session or the
     * custom-view flag. Such notifications are excluded from previews.
     */
    val isMediaNotification: Boolean by LauncherUtils.createLazy {
        template == "android.app.Notification\$MediaStyle" || category == "transport" ||
            extras.get("android.mediaSession") != null || extras.getBoolean("android.contains.customView", false)
    }

    /**
     * The device user of a messaging conversation. On API 28 and above it comes from
     * EXTRA_MESSAGING_PERSON; below that, it is built from the self display name. It is the
     * fallback sender for message groups that have none.
     */
    private val messageReceiver: Person? by LauncherUtils.createLazy {
        if (LauncherUtils2.sdkAtLeast28) {
            val messagingUser = extras.getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON)
            if (messagingUser != null) Person.fromAndroidPerson(messagingUser) else null
        } else {
            val name = extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME)
            if (name != null) Person.Builder().setName(name).build() else null
        }
    }

    /**
     * Returns at once until refresh clears the flag, so it is cheap to call before every bind.
     */
    fun initCollapsed() {
        if (collapsedInitialized) {
            return
        }

        appName = loadAppName()

        if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && getWhen() != 0L) {
            timeStamp = RelativeTimeFormatter(context, getWhen())
        }

        title = extras.getCharSequence(Notification.EXTRA_TITLE)
        // Dropped so the header does not repeat the app name.
        if (title == appName) {
            title = null
        }

        bigTitle = title

        // buildCollapsedText may clear title again for messaging notifications, so title has to be
        // copied into bigTitle first.
        textCollapsed = buildCollapsedText(bigTitle)

        collapsedInitialized = true
    }

    /**
     * getAndSet makes this run once per refresh, even when several callers race.
     */
    fun initExpanded() {
        if (expandedLoaded.getAndSet(true)) {
            return
        }
        if (LauncherApplication.isDebuggable && !collapsedInitialized) {
            throw RuntimeException("Collapsed content must be initialized before expanded content.")
        }

        val logger = TimingLogger("Performance", "loadExpandedContent")

        // builtActions is the same list object as actions, so the reordering below changes actions
        // directly.
        val builtActions = buildActions()
        actions = builtActions

        // findInlineReply scans actions, so it has to run after the list has been assigned.
        inlineReply = findInlineReply()

        val reply = inlineReply
        // bindActions skips index 0 while the inline reply is open, so the reply action has to sit
        // there. For example, [Mark read, Reply] becomes [Reply, Mark read].
        if (reply != null && actions.isNotEmpty()) {
            val replyAction = reply.notificationAction
            if (actions.first() !== replyAction) {
                builtActions.remove(replyAction)
                builtActions.add(0, replyAction)
            }
        }

        // The big title replaces bigTitle only when it is non-empty. If it equals the app name,
        // the big title is blanked instead.
        val bigTitleExtra = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
        if (bigTitleExtra != null && bigTitleExtra.isNotEmpty()) {
            bigTitle = if (appName == bigTitleExtra) null else bigTitleExtra
        }
        subText = extras.getCharSequence(SUB_TEXT)

        // Text has to be built before the icons, because the messaging path may set largeIcon,
        // which the icon step below then keeps.
        buildExpandedText()
        // Strips the app's size and colour styling so the text follows the tile theme. Bold and
        // relative-size spans remain.
        removeTextAppearanceSpans(textExpanded)

        logger.addSplit("expanded text")

        // Icon.loadDrawable needs API 23, so older systems get no small or large icon.
        if (LauncherUtils2.sdkAtLeast23) {
            smallIcon = notification.smallIcon?.loadDrawable(context)
            if (largeIcon == null) {
                largeIcon = notification.getLargeIcon()?.loadDrawable(context)
            }
        }
        if (template == "android.app.Notification\$BigPictureStyle") {
            pictureIcon = loadPictureIcon()
        }

        logger.addSplit("images")

        logger.addSplit("Smart actions")

        logger.dumpToLog()

        legacyMessage = isMessage()

        // ColorTint.adjust is applied to the notification colour. The result is used as the
        // light-mode chip background.
        accentColor = ColorStateList.valueOf(ColorTint.adjust(color))
    }

    /**
     * Below API 24, a car conversation takes priority over the template. MessagingStyle is handled
     * only on API 24 and above; on older systems it falls through to plain EXTRA_TEXT. BigText,
     * Inbox and BigPicture each return after appending the summary. Any other template gets just
     * EXTRA_TEXT, with no summary.
     */
    private fun buildExpandedText() {
        textExpanded = SpannableStringBuilder()

        if (!LauncherUtils2.sdkAtLeast24) {
            if (extras.containsKey("android.car.EXTENSIONS") && LauncherUtils2.sdkAtLeast23) {
                if (extractCarConversation()) return
            }
        }

        when (template) {
            "android.app.Notification\$MessagingStyle" -> {
                if (LauncherUtils2.sdkAtLeast24) {
                    buildMessagingText()
                    return
                }
            }
            "android.app.Notification\$BigTextStyle" -> {
                val bigText: CharSequence? = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    textExpanded.append(bigText)
                }
                appendSummary()

                return
            }
            "android.app.Notification\$InboxStyle" -> {
                // Non-empty lines are separated by a full newline plus a half-height newline. For
                // example, ["a", "b"] gives "a", then a gap, then "b".
                val textLines: Array<CharSequence?>? = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (textLines != null && textLines.isNotEmpty()) {
                    for (i in textLines.indices) {
                        val line = textLines[i]
                        if (!TextUtils.isEmpty(line)) {
                            textExpanded.append(line)
                            if (i < textLines.size - 1) {
                                textExpanded.append("\n")
                                    .append("\n", smallTextSpan, 0)
                            }
                        }
                    }
                }
                appendSummary()
                return
            }
            "android.app.Notification\$BigPictureStyle" -> {
                // Uses the big text when it is present and falls back to the plain text otherwise,
                // never both.
                val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    textExpanded.append(bigText)
                } else {
                    val text = extras.getCharSequence(Notification.EXTRA_TEXT)
                    if (!TextUtils.isEmpty(text)) {
                        textExpanded.append(text)
                    }
                }
                appendSummary()
                return
            }
        }
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)

        if (!TextUtils.isEmpty(text)) {
            textExpanded.append(text)
        }
    }

    private fun isMessageType(): Boolean {
        return type == 3
    }

    /**
     * Reads the ApplicationInfo that the system stores in the extras, trying the rebuild key when
     * "android.appInfo" is absent. Returns null when neither is present.
     */
    private fun loadAppName(): String? {
        val applicationInfo: ApplicationInfo? =
            if (extras.containsKey("android.appInfo")) {
                extras.getParcelable("android.appInfo")
            } else {
                extras.getParcelable("android.rebuild.applicationInfo")
            }
        if (applicationInfo != null)
            return context.packageManager.getApplicationLabel(applicationInfo)?.toString()
        return null
    }

    /**
     * Consecutive messages from the same sender are grouped together. A single group with no
     * conversation title is shown as plain lines, and the sender becomes the title when the title
     * is empty. Otherwise the last ten groups are written with bold sender names and gaps between
     * them. Returns early, leaving the text empty, when there is no message array.
     */
    private fun buildMessagingText() {
        val messages = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return

        // On API 28 and above this is the explicit group-conversation flag. Below that, the mere
        // presence of a conversation title counts.
        val hasConversationTitle =
            if (LauncherUtils2.sdkAtLeast28) extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION) else extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE)
        val messageGroups = groupMessages(MessageCompat.fromBundles(messages))
        if (messageGroups.size == 1 && !hasConversationTitle) {
            val messageGroup = messageGroups.single()
            if (LauncherUtils2.sdkAtLeast28) {
                // On API 28 and above, the single sender's icon, tinted with the notification
                // colour, becomes the large icon.
                largeIcon = messageGroup.createIcon(context, color)
            }

            val singleMessages = StringBuilder()
            if (bigTitle.isNullOrEmpty()) {
                val sender = messageGroup.sender ?: messageReceiver
                bigTitle = sender?.name
            }

            val lastIndex = messageGroup.messages.lastIndex
            messageGroup.messages.forEachIndexed { i, message ->
                singleMessages.append(message.text)
                if (i != lastIndex) {
                    singleMessages.append('\n')
                }
            }
            textExpanded.append(singleMessages)
        } else {
            val finalText = SpannableStringBuilder()
            val lastIndex = messageGroups.lastIndex
            // Caps the output at ten groups. For example, 14 groups give start 4, so groups 4 to
            // 13 are shown.
            val start = max(messageGroups.size - 10, 0)
            for (i in start until messageGroups.size) {
                val messageGroup = messageGroups[i]
                val sender = messageGroup.sender ?: messageReceiver
                // A spacer follows a group only when the group wrote some text and is not the last
                // one. This way no gap trails at the end.
                if (appendMessages(finalText, sender, messageGroup) && i != lastIndex) {
                    appendSpacer(finalText)
                }
            }
            // Both branches append the same text. Only the one without a conversation title also
            // sets the large icon, from the first group that has a sender.
            if (hasConversationTitle) {
                textExpanded.append(finalText)
            } else {
                if (LauncherUtils2.sdkAtLeast28) {
                    val messageGroup = messageGroups.firstOrNull { it.sender != null }
                    largeIcon = messageGroup?.createIcon(context, color)
                }

                textExpanded.append(finalText)
            }
        }
    }

    /**
     * For MessagingStyle on API 24 and above, the result is the last message as "Sender: text",
     * with the conversation title on a line above it. Inbox gives EXTRA_TEXT, plus the last line
     * for message types. Any other template gets text only when it is a message type; otherwise
     * the result is empty.
     */
    private fun buildCollapsedText(title: CharSequence?): String {
        val textCollapsed = StringBuilder()
        if (LauncherUtils2.sdkAtLeast24 && template == "android.app.Notification\$MessagingStyle") {
            val messages = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            if (messages != null) {
                val messageList = MessageCompat.fromBundles(messages)
                if (messageList.isNotEmpty()) {
                    val message = messageList.last()
                    val sender = message.sender?.name
                    val conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    val hasConversationTitle = !conversationTitle.isNullOrEmpty()
                    // The parameter shadows the field, hence this.title. For example, with title
                    // "Ann" and a last message from "Ann", the title is hidden and the text reads
                    // "Ann: hi".
                    if (hasConversationTitle || sender == title) {
                        this.title = null
                    }
                    if (hasConversationTitle) {
                        textCollapsed.append(conversationTitle)
                        textCollapsed.append('\n')
                    }
                    if (!sender.isNullOrEmpty()) {
                        textCollapsed.append(sender)
                        textCollapsed.append(": ")
                    }
                    textCollapsed.append(message.text)
                }
            }
        } else if (template == "android.app.Notification\$InboxStyle") {
            appendText(textCollapsed)
            if (isMessageType()) {
                val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                textLines?.lastOrNull()?.let { textCollapsed.append(it) }
            }
        } else if (isMessageType()) {
            appendText(textCollapsed)
        }
        return textCollapsed.toString()
    }

    /**
     * A full newline followed by a half-height newline gives a half-line gap between blocks.
     */
    private fun appendSpacer(builder: SpannableStringBuilder) {
        builder.append('\n').append("\n", smallTextSpan, 0)
    }

    /**
     * The trailing newline is added only after non-empty text, so a missing EXTRA_TEXT adds
     * nothing.
     */
    private fun appendText(text: StringBuilder) {
        val contentText = extras.getCharSequence(Notification.EXTRA_TEXT)
        contentText?.let { text.append(it) }
        if (contentText != null && !contentText.isEmpty())
            text.append('\n')
    }

    /**
     * Needs only initCollapsed. The app label comes from itemInfo rather than the notification's
     * own app name.
     */
    fun bindCollapsedView(itemInfo: ItemInfo, viewHolder: TileAdapter.PreviewNotificationViewHolder) {
        if (LauncherApplication.isDebuggable && !collapsedInitialized) {
            throw RuntimeException("collapsed Content wasn't initialized")
        }
        bindTimeStamp(viewHolder)

        val appNameText = viewHolder.appNameText
        appNameText.text = itemInfo.label

        val isTitleVisible = isTitleVisible()
        // title?.isEmpty() == false is false for a null title, so a null title hides the header.
        val titleShown = isTitleVisible && title?.isEmpty() == false
        val textShow = isTitleVisible && textCollapsed.isNotEmpty()
        val titleText = viewHolder.headerTextView
        if (titleShown) {
            titleText.visibility = View.VISIBLE
            titleText.text = title
        } else {
            titleText.visibility = View.GONE
        }

        val contentText = viewHolder.contentText

        if (textShow) {
            contentText.visibility = View.VISIBLE
            // Message types show up to three lines, everything else one. The setter is skipped
            // when the limit already matches.
            val maxLines = if (isMessageType()) 3 else 1
            if (contentText.maxLines != maxLines) {
                contentText.maxLines = maxLines
            }
            contentText.text = textCollapsed
        } else {
            contentText.visibility = View.GONE
        }
    }

    /**
     * The divider and the time are shown or hidden together. Both are hidden when there is no
     * timestamp or its relative text is empty.
     */
    fun bindTimeStamp(viewHolder: TileAdapter.PreviewNotificationViewHolder) {
        val time = timeText
        val hasTime = !time.isNullOrEmpty()
        viewHolder.timeDividerText.visibility = if (hasTime) View.VISIBLE else View.GONE
        val timeText = viewHolder.timeText
        if (hasTime) {
            timeText.visibility = View.VISIBLE
            timeText.text = time
        } else {
            timeText.visibility = View.GONE
        }
    }

    // The partial rebind of a preview tile: only the relative time moves on.
    fun unbind(viewHolder: TileAdapter.PreviewNotificationViewHolder) {
        bindTimeStamp(viewHolder)
    }

    /**
     * Builds both content stages itself, so it can be called on a fresh instance. The reply counts
     * as active when the sub action's reply belongs to this notification, compared by key through
     * equals.
     */
    fun bindBadge(viewHolder: TileAdapter.ExpandedNotificationViewHolder, showBadge: Boolean) {
        initCollapsed()
        initExpanded()
        bindExpandedViewHolder(viewHolder, mainViewModel.subActionManager.subAction?.notificationReply?.notification == this)
        viewHolder.iconImageView?.visibility = if (showBadge) View.VISIBLE else View.GONE
    }

    /**
     * Asked from the formatter on every bind, so the relative text follows the clock.
     */
    private val timeText: String?
        get() {
            return timeStamp?.relativeText
        }

    /**
     * The theme is refreshed first, because the header and the chips read textColor,
     * chipBackground and the tinted small icon.
     */
    fun bindExpandedViewHolder(notificationViewHolder: TileAdapter.ExpandedNotificationViewHolder, inlineReplyActive: Boolean) {
        if (LauncherApplication.isDebuggable) {
            if (!collapsedInitialized) {
                throw RuntimeException("collapsed content wasn't initialized")
            }
            if (!expandedLoaded.get()) {
                throw RuntimeException("expanded content wasn't initialized")
            }
        }
        val context = notificationViewHolder.itemView.context
        refreshTheme(context)
        bindExpandedHeader(notificationViewHolder)
        bindExpandedContent(notificationViewHolder)
        bindActions(notificationViewHolder, inlineReplyActive)
    }

    /**
     * Shows the big title when there is one and falls back to the app name; hides the view when
     * both are empty. The header divider follows the sub text.
     */
    private fun bindExpandedHeader(viewHolder: TileAdapter.ExpandedNotificationViewHolder) {
        val hasBigTitle = !bigTitle.isNullOrEmpty()
        val appNameText = viewHolder.appNameText
        if (hasBigTitle || !appName.isNullOrEmpty()) {
            appNameText.visibility = View.VISIBLE
            appNameText.text = if (hasBigTitle) bigTitle else appName
        } else {
            appNameText.visibility = View.GONE
        }

        bindTimeStamp(viewHolder)

        // the small icon is only shown when there is no large icon
        val smallIconView = viewHolder.smallImage
        if (largeIcon == null && smallIcon != null) {
            smallIconView.visibility = View.VISIBLE
            smallIconView.setImageDrawable(smallIcon)
        } else {
            smallIconView.visibility = View.GONE
        }

        val hasSubText = !subText.isNullOrEmpty()
        val subTextView = viewHolder.headerText
        if (hasSubText) {
            subTextView.visibility = View.VISIBLE
            subTextView.text = subText
        } else {
            subTextView.visibility = View.GONE
        }
        viewHolder.dividerHeader.visibility = if (hasSubText) View.VISIBLE else View.GONE
    }

    /**
     * The header text view is always hidden here, because the expanded title lives in appNameText.
     * The text layout is precomputed off the main thread and handed to the view as a future.
     */
    private fun bindExpandedContent(viewHolder: TileAdapter.ExpandedNotificationViewHolder) {
        val hasLargeIcon = largeIcon != null
        val hasPicture = pictureIcon != null
        val hasText = textExpanded.isNotEmpty()

        val largeImage = viewHolder.largeImage
        if (largeImage != null) {
            if (hasLargeIcon) {
                largeImage.visibility = View.VISIBLE
                largeImage.setImageDrawable(largeIcon)
            } else {
                largeImage.visibility = View.GONE
            }
        }

        viewHolder.headerTextView.visibility = View.GONE

        val contentText = viewHolder.contentText
        if (hasText) {
            contentText.visibility = View.VISIBLE
            contentText.setTextFuture(PrecomputedTextCompat.getTextFuture(textExpanded, contentText.textMetricsParamsCompat, null))
        } else {
            contentText.visibility = View.GONE
        }

        val bigPictureView = viewHolder.bigPicture

        if (hasPicture) {
            bigPictureView.visibility = View.VISIBLE
            bigPictureView.setImageDrawable(pictureIcon)
        } else {
            bigPictureView.visibility = View.GONE
        }
    }

    /**
     * Chips for actions come first and reply choices follow, all in one group. For example, with
     * [Reply, Open, Mute], the reply active and two choices: the offset is 1 and actionCount is 2,
     * so chips 0 and 1 show Open and Mute, and chips 2 and 3 show the choices.
     */
    private fun bindActions(notificationViewHolder: TileAdapter.ExpandedNotificationViewHolder, inlineReplyActive: Boolean) {
        // the reply action sits at index 0 and is skipped while the inline reply is active
        val offset = if (inlineReply != null && inlineReplyActive) 1 else 0
        val actionGroup = notificationViewHolder.chipGroup
        val actionCount = actions.size - offset
        val replyChoices = inlineReply?.replyChoices
        val replyCount = (replyChoices?.size ?: 0)
        val context = notificationViewHolder.itemView.context
        actionGroup.addChildrenToGroupIfNotPresent(actionCount + replyCount, ChipFactory(context))
        for (i in 0 until actionGroup.childCount) {
            if (i < actionCount) {
                val notificationAction: NotificationAction = actions[i + offset]
                val chip = actionGroup.getChildAt(i) as Chip
                chip.text = notificationAction.title
                chip.tag = notificationAction
                chip.chipIcon = notificationAction.icon
                chip.chipStrokeWidth = 0f

                chip.setTextColor(textColor)
                chip.chipBackgroundColor = chipBackground
                chip.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        handleActionClick(notificationAction, view)
                    }
                })
            } else {
                // Reply chips are outlined, have no icon and use the background colour. A tap
                // sends the chip's text through ChipClickListener.
                val replyIndex = i - actionCount
                val choiceColor = ColorStateList.valueOf(actionGroup.context.getColorFromAttr(R.attr.backgroundColor))
                val width = this.context.getDimension(R.dimen.notification_reply_chip_stroke_width)
                val reply = replyChoices!![replyIndex]
                val chip = actionGroup.getChildAt(i) as Chip
                chip.text = reply

                chip.tag = reply
                chip.chipIcon = null
                chip.chipStrokeWidth = width
                chip.setTextColor(actionGroup.context.getColorFromAttr(R.attr.onBackgroundSecondaryColor))
                chip.chipBackgroundColor = choiceColor
                chip.setOnClickListener(ChipClickListener(chip, this, reply, width, actionGroup, choiceColor))
            }
        }
    }

    /**
     * The sender name is written in bold once, before the first non-empty message, and empty
     * messages are skipped. Returns true when any message text was written, even when the name was
     * missing.
     */
    private fun appendMessages(builder: SpannableStringBuilder, sender: Person?, series: MessageGroup): Boolean {
        val lastIndex = series.messages.lastIndex
        var addedSender = false
        series.messages.forEachIndexed { i, message ->
            val messageText = message.text
            if (messageText.isNotEmpty()) {
                if (!addedSender) {
                    sender?.name?.takeIf { it.isNotEmpty() }?.let {
                        builder.append(it, boldSpan, 0)
                            .append('\n')
                    }
                    addedSender = true
                }
                builder.append(messageText)
                if (i != lastIndex) {
                    builder.append('\n')
                }
            }
        }
        return addedSender
    }

    /**
     * Runs only below API 24. When there is text already, the summary goes after a half-line gap.
     */
    private fun appendSummary() {
        if (LauncherUtils2.sdkAtLeast24) {
            return
        }

        val summary = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)
        if (!summary.isNullOrEmpty()) {
            if (textExpanded.isNotEmpty()) {
                textExpanded.append("\n")
                    .append("\n", smallTextSpan, 0)
            }
            textExpanded.append(summary)
        }
    }

    /**
     * Below API 24, wearable-extender actions come first, at most three. If none were added, up to
     * three notification actions are used. Then smart actions fill up to two more slots while the
     * total stays at or below four. For example, three app actions leave room for one smart
     * action, and none leave room for two. Actions whose model is null are dropped.
     */
    private fun buildActions(): ArrayList<NotificationAction> {
        val actions = ArrayList<NotificationAction>()
        if (!LauncherUtils2.sdkAtLeast24 && statusBarNotification.notification.extras.containsKey("android.wearable.EXTENSIONS")) {
            val wearActions = Notification.WearableExtender(statusBarNotification.notification).actions
            if (wearActions != null && wearActions.isNotEmpty()) {
                for (index in 0 until min(wearActions.size, 3)) {
                    val model = NotificationAction.fromAction(wearActions[index])
                    if (model != null) {
                        actions.add(model)
                    }
                }
            }
        }

        if (actions.isEmpty()) {
            val defaultActions = notification.actions
            if (defaultActions != null && defaultActions.isNotEmpty()) {
                for (index in 0 until min(defaultActions.size, 3)) {
                    val model = NotificationAction.fromAction(defaultActions[index])
                    if (model != null) {
                        actions.add(model)
                    }
                }
            }
        }

        val availableCount = 4 - actions.size
        val smartCount = min(availableCount, 2)
        if (smartCount > 0 && smartActions.isNotEmpty() && LauncherUtils2.sdkAtLeast29) {
            for (index in 0 until min(smartActions.size, smartCount)) {
                val model = NotificationAction.fromActionWithContext(smartActions[index], context)
                if (model != null) {
                    actions.add(model)
                }
            }
        }

        return actions
    }

    /**
     * Returns the first action that has a free-form RemoteInput and a PendingIntent. Its choices
     * are the smart replies if any exist, otherwise the RemoteInput's own choices, capped at
     * three.
     */
    private fun findInlineReply(): NotificationReply? {
        if (actions.isEmpty()) {
            return null
        }

        for (action in actions) {
            val notificationAction = action.action
            if (notificationAction != null) {
                val remoteInputs = notificationAction.remoteInputs
                if (remoteInputs != null) {
                    val remoteInput = remoteInputs.firstOrNull(RemoteInput::getAllowFreeFormInput)
                    if (remoteInput != null) {
                        val pendingIntent = notificationAction.actionIntent
                        if (pendingIntent != null) {
                            var choices: List<CharSequence> = when {
                                smartReplies.isNotEmpty() -> smartReplies
                                remoteInput.choices != null -> remoteInput.choices!!.toList()
                                else -> emptyList()
                            }
                            if (choices.size > 3) {
                                choices = choices.subList(0, 3)
                            }
                            return NotificationReply(this, action, notificationAction, pendingIntent, remoteInput, choices)
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Groups runs of the same senderKey in order, and TextUtils.equals treats two nulls as equal.
     * For example, senders A, A, B, A give three groups: A with two messages, then B, then A.
     */
    private fun groupMessages(messages: List<MessageCompat>): List<MessageGroup> {
        if (messages.size < 2) {
            return if (messages.isNotEmpty()) {
                val firstMessage = messages.first()
                Collections.singletonList(MessageGroup(firstMessage.senderKey, firstMessage))
            } else emptyList()
        }
        val list = ArrayList<MessageGroup>(6)
        var group: MessageGroup? = null
        var lastSender: CharSequence? = null
        for (message in messages) {
            val sender = message.senderKey
            if (group == null || !TextUtils.equals(sender, lastSender)) {
                group = MessageGroup(sender, message)
                list.add(group)
                lastSender = sender
            } else {
                group.addMessage(message)
            }
        }
        return list
    }

    private fun removeTextAppearanceSpans(string: SpannableStringBuilder) {
        val spans = string.getSpans(0, string.length, TextAppearanceSpan::class.java)
        for (span in spans) {
            string.removeSpan(span)
        }
    }

    /**
     * Night mode is read from the passed context, while resources come from the app context. In
     * light mode, text uses the notification colour, or a default colour when it is transparent.
     */
    private fun updateColors(context: Context) {
        val dark = ColorAndWallpaperManager.isNightMode(context)
        darkTheme = dark

        textColor = if (dark) ContextCompat.getColor(this.context, R.color.on_background_dark) else (if (color != Color.TRANSPARENT) color else ContextCompat.getColor(this.context, R.color.notification_icon_default_color))
        chipBackground = if (dark) ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.background_secondary_dark)) else accentColor

        smallIcon = LauncherUtils2.tintDrawable(smallIcon, textColor)
    }

    private fun handleActionClick(model: NotificationAction, view: View): Boolean {
        // Only the action matching the reply action opens the inline reply; every other action
        // sends its pending intent.
        val reply = inlineReply?.takeIf { model.action == it.replyAction }
        if (reply != null) {
            return mainViewModel.subActionManager.showInlineReply(reply)
        }
        return LauncherUtils.sendPendingIntentFromView(context, view, model.pendingIntent)
    }

    /**
     * Prefers the content intent and falls back to the full-screen intent. After a successful
     * send, an auto-cancel notification is cancelled as a user dismissal; after a failed send, an
     * error is shown.
     */
    fun onContentClick(view: View): Boolean {
        var success = false
        val pendingIntent = notification.contentIntent ?: notification.fullScreenIntent
        success = LauncherUtils.sendPendingIntentFromView(context, view, pendingIntent, null)
        if (success) {
            if (isAutoCancel()) {
                cancel(true)
            }
        } else {
            ErrorReporter.showActivityNotAvailable(context)
        }
        return success
    }

    /**
     * The checks run in order: an unsupported template gives 0, then a blocked badge gives 1. An
     * ongoing or minimum-importance notification gives 1. Otherwise the category decides. A null
     * template passes the first check. For example, a dismissible "msg" notification at default
     * importance gives 3.
     */
    private fun resolveType(ranking: NotificationListenerService.Ranking): Int {
        if (template != null && !NotificationUtils.supportedTemplates.contains(template)) {
            return 0
        }
        if (!canShowBadge) {
            return 1
        }
        val minimized = if (LauncherUtils2.sdkAtLeast26) {
            importance = ranking.importance
            importance <= NotificationManager.IMPORTANCE_MIN
        } else {
            importance = notification.priority
            importance == Notification.PRIORITY_MIN
        }
        if (dismissible && !minimized) {
            return when {
                category == null -> 2
                category == "msg" -> 3
                NotificationUtils.lowPriorityCategories.contains(category) -> 1
                else -> 2
            }
        }
        return 1
    }

    /**
     * Appends to the current actions without the three or four action caps used by buildActions.
     */
    fun addSmartActions(smartActions: List<NotificationAction>) {
        actions.addAll(smartActions)
        legacyMessage = false
    }

    /**
     * An ongoing notification is cancelled only for a user dismissal. Returns false when the
     * listener service is not running. On an exception, the manager is notified and the error
     * reported, but the call still returns true.
     */
    fun cancel(userDismiss: Boolean): Boolean {
        if (!dismissible) {
            if (!userDismiss) {
                return false
            }
        }
        val service = NotificationListener.instance
        if (service != null) {
            try {
                // For a notification that is not a group summary, the notification returned by
                // findSiblingNotification is cancelled first.
                if (!groupSummary) {
                    // The sibling lookup runs only when the notification has a group key. The
                    // sibling is cancelled before this notification.
                    val parent = if (groupKey == null) null else mainViewModel.notificationManager.findSiblingNotification(this)
                    if (parent != null) {
                        service.cancelNotification(parent.key)
                    }
                }
                service.cancelNotification(key)
                removed = true
            } catch (e: Exception) {
                mainViewModel.notificationManager.onNotificationEvent(statusBarNotification, false, null)
                ErrorReporter.report(e)
            }
            return true
        }
        return false
    }

    val key: String
        get() = statusBarNotification.key
    val groupKey: String?
        get() = notification.group

    /**
     * Same key and same post time, so a repost under the same key counts as different content.
     */
    fun hasSameContent(launcherNotification: LauncherNotification): Boolean = isSameAs(launcherNotification.statusBarNotification)

    fun isSameAs(other: StatusBarNotification?): Boolean {
        return other != null && statusBarNotification.postTime == other.postTime && statusBarNotification.key == other.key
    }

    fun hasSameKey(launcherNotification: LauncherNotification): Boolean {
        return matches(launcherNotification)
    }

    /**
     * Equality and hashCode both use only the key, so updated instances of one notification are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is LauncherNotification && matches(other)
    }

    override fun hashCode(): Int {
        return Objects.hash(statusBarNotification.key)
    }

    /**
     * Defers to the timestamp's staleness check. It is false when no timestamp was created.
     */
    fun isShownAt(l: Long): Boolean {
        return timeStamp?.isStale(l) ?: false
    }

    override fun toString(): String {
        return "LauncherNotification(packageUser=$appKey)"
    }

    private fun matches(other: LauncherNotification?) =
        this.statusBarNotification.key == other?.statusBarNotification?.key

    /**
     * Compares only the counts of smart actions and replies, not their contents.
     */
    fun hasSameSmartContent(other: LauncherNotification): Boolean {
        return smartActions.size == other.smartActions.size && smartReplies.size == other.smartReplies.size
    }

    fun matches(other: StatusBarNotification?): Boolean {
        return other != null && statusBarNotification.key == other.key
    }

    /**
     * Always true below API 26. A change in canShowBadge makes it stale. On API 29 and above,
     * smart action and reply counts must also match, and a null ranking list is treated as empty.
     */
    fun isUpToDate(ranking: NotificationListenerService.Ranking): Boolean {
        return if (!LauncherUtils2.sdkAtLeast26) true else
            if (ranking.canShowBadge() != canShowBadge) false else {
                if (!LauncherUtils2.sdkAtLeast29) {
                    return true
                }
                if (ranking.smartActions == null) {
                    if (smartActions.isNotEmpty()) {
                        return false
                    }
                } else if (ranking.smartActions.size != smartActions.size) {
                    return false
                }
                if (ranking.smartReplies == null) {
                    if (smartReplies.isNotEmpty()) {
                        return false
                    }
                } else if (ranking.smartReplies.size != smartReplies.size) {
                    return false
                }
                true
            }
    }

    /**
     * Recomputes the colours only when night mode differs from the last value. The first call
     * always recomputes, because darkTheme starts as null.
     */
    fun refreshTheme(localContext: Context) {
        if (darkTheme != ColorAndWallpaperManager.isNightMode(localContext)) {
            updateColors(localContext)
        }
    }

    /**
     * Attached only to reply-choice chips. Those exist only when inlineReply is set, since the
     * choice count is zero otherwise. It sends the chip's current text as a smart reply.
     */
    class ChipClickListener(private val chip: Chip, private val notification: LauncherNotification,
                            reply: CharSequence,
                            width: Float, chipGroup: ChipGroup, choiceColor: ColorStateList) : View.OnClickListener {
        override fun onClick(v: View) {
            val subActionManager = notification.mainViewModel.subActionManager
            subActionManager.sendSmartReply(notification.inlineReply!!, chip.text)
        }
    }

    /**
     * The app-set notification colour. It is Color.TRANSPARENT when the app set none, which
     * updateColors checks for.
     */
    val color: Int
        get() = notification.color

    companion object {
        /**
         * A function object that creates chips with the given context. bindActions passes it to
         * the chip group helper to make any missing chips.
         */
        class ChipFactory(private val context: Context) : () -> Chip {
            override fun invoke(): Chip {
                return Chip(context)
            }
        }

        /**
         * The extras key read into subText by initExpanded for the expanded header.
         */
        private const val SUB_TEXT = "android.subText"
    }
}
