/*
 * Robolectric tests that carry one chat message through the launcher's notification path. A
 * NotificationListener is built as a service and receives a StatusBarNotification with its
 * RankingMap, and the view model's notificationManager records it. The tests then read the badge,
 * wrap an app tile into a preview, build the expanded item list and bind each into a holder from
 * TileAdapter.createViewHolder. The main looper is idled after every post or removal so that work
 * queued there runs before the assertions. The companion's message and rankings are shared with
 * NotificationTilesTest, and the media test binds MediaNotificationHsi to a MediaSession
 * controller configured through shadows.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.chip.Chip
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.AppKey
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import unnamed.AppEntity
import unnamed.BaseListItem
import unnamed.MediaNotificationHsi
import unnamed.MediaViewHolder
import unnamed.SavedItemInfo
import unnamed.ShortcutAppHsi
import unnamed.TileAdapter
import unnamed.TileListener

/** Notifications: the listener, the dots and previews, the expanded list, replies, media. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * The same application receives the broadcasts from the companion's PendingIntents, so
     * shadowOf(context).broadcastIntents shows what chips and replies sent.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Attaches nothing, so any click handling the tests rely on, such as the Mark read chip's
     * broadcast, does not come from this listener.
     */
    private val noClicks = object : TileListener {
        override fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View) {}
        override fun attachLongClick(holder: TileAdapter.TileViewHolder, view: View) {}
    }

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Clearing the static before each test means LauncherApplication[context] does not hand out
     * the view model left from the previous test.
     */
    @Before
    fun reset() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /**
     * Gives up to 500 rounds; each advances the main looper 50 ms and runs what is due, then
     * sleeps 10 ms of real time so background threads can progress. That is at most 25 s of looper
     * time and about 5 s of real sleep before failing.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun postedMessageShowsDotPreviewExpandedTextActionsAndReplyAndRemovalClearsIt() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val dots = mainViewModel.notificationManager
        // No system binds the service here, so onListenerConnected is called by hand after
        // Robolectric creates it.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        val sbn = message()
        val map = rankings(sbn)
        listener.onNotificationPosted(sbn, map)
        // Posting hands work to the main looper; without idling it, getBadgeInfo below could still
        // see nothing.
        shadowOf(Looper.getMainLooper()).idle()

        // the dot and the preview on the app's tile
        val appKey = AppKey(sbn)
        // The key comes from the same sbn, so it names the app the notification was posted for.
        val badge = dots.getBadgeInfo(appKey)
        assertNotNull(badge)
        // The tile points at the package chat, activity "$chat.Main", the current user's serial
        // and the label "Chat". The label is what the preview's appNameText must show below.
        val app = ShortcutAppHsi(mainViewModel, AppEntity(SavedItemInfo(7, chat, "$chat.Main",
            mainViewModel.userManager.currentSerial, 0, 1, 0, 0, 0, 0, 0, "Chat", "chat")))
        // With a notification present for the app, the plain list item comes back wrapped as a
        // NotificationPreviewItem, which the next line asserts.
        val tile = dots.wrapNotification(BaseListItem(mainViewModel, 0, 8, 0, app))
        assertTrue(tile is NotificationPreviewItem)
        // The parent is themed with AppTheme so theme attributes in the inflated layout resolve;
        // the cast fails if the view type maps to another holder.
        val preview = TileAdapter.createViewHolder(mainViewModel, noClicks, FrameLayout(ContextThemeWrapper(context, R.style.AppTheme)), tile.getViewType())
            as TileAdapter.PreviewNotificationViewHolder
        tile.bindViewHolder(preview)
        assertEquals("Chat", preview.appNameText.text.toString())
        assertEquals("Anna", preview.headerTextView.text.toString())
        // Only a prefix is checked, so the preview may add more after the message text.
        assertTrue(preview.contentText.text.toString().startsWith("See you at 5"))
        // when was set 5 min 1 s (301 000 ms) before now, which reads as "5m".
        assertEquals("5m", preview.timeText.text.toString())

        // the expanded list: title, text and relative time, the actions and the inline reply
        val item = dots.buildItems(appKey).single()
        val expanded = TileAdapter.createViewHolder(mainViewModel, noClicks, FrameLayout(ContextThemeWrapper(context, R.style.AppTheme)), item.getViewType())
            as TileAdapter.ExpandedNotificationViewHolder
        item.bindViewHolder(expanded)
        val notification = item.notification
        assertEquals("Anna", expanded.appNameText.text.toString())
        // Read from the notification model rather than a view.
        assertEquals("See you at 5", notification.getText())
        assertEquals("5m", expanded.timeText.text.toString())
        // The chips are read in group order, which follows the addAction order in message():
        // Reply, then Mark read.
        val chips = (0 until expanded.chipGroup.childCount).map { expanded.chipGroup.getChildAt(it) as Chip }
        assertEquals(listOf("Reply", "Mark read"), chips.map { it.text.toString() })
        // Index 1 is Mark read; its click sends the mark_read PendingIntent, which Robolectric
        // records as a broadcast.
        chips[1].performClick()
        assertTrue(shadowOf(context).broadcastIntents.any { it.action == "mark_read" })

        // inlineReply exists because the Reply action carries a RemoteInput under "key_text"; the
        // next lines read the text back from the reply broadcast under that key.
        notification.inlineReply!!.sendReply(mainViewModel, "On my way")
        // last matching intent, so an earlier reply broadcast in the same run is not the one
        // checked.
        val sent = shadowOf(context).broadcastIntents.last { it.action == "reply" }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("key_text").toString())
        assertTrue(mainViewModel.replyHistory.contains("On my way"))

        // removing the notification clears the dot
        listener.onNotificationRemoved(sbn, map)
        shadowOf(Looper.getMainLooper()).idle()
        // The removal must drop the badge entirely, not just empty it.
        assertNull(dots.getBadgeInfo(appKey))
    }

    @Test
    fun notificationsAreIgnoredWhileDotsAreOff() {
        val mainViewModel = LauncherApplication[context]
        // The event is fed to notificationManager directly with the posted flag true, bypassing
        // the listener, so no wait for loading is needed.
        mainViewModel.notificationManager.setDotsEnabled(false)
        val sbn = message()
        mainViewModel.notificationManager.onNotificationEvent(sbn, true, rankings(sbn))
        // A null badge shows the event was dropped while dots were off.
        assertNull(mainViewModel.notificationManager.getBadgeInfo(AppKey(sbn)))
    }

    @Test
    fun playingMediaSessionShowsItsTitleAndAnswersPlayPause() {
        val mainViewModel = LauncherApplication[context]
        // A bare session's controller; its metadata and playback state are set through shadows,
        // with no player behind them.
        val controller = MediaSession(context, "player").controller
        shadowOf(controller).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build())
        // STATE_PLAYING at position 0 and speed 1, so the play button acts as pause.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        val media = MediaNotificationHsi(mainViewModel, controller)
        val holder = TileAdapter.createViewHolder(mainViewModel, noClicks, FrameLayout(ContextThemeWrapper(context, R.style.AppTheme)), media.getViewType()) as MediaViewHolder
        media.bindViewHolder(holder)
        assertEquals("Song", holder.headerTextView.text.toString())
        // The click on playButton reaches the controller's transport controls, and the shadow
        // reports ACTION_PAUSE as the last action.
        media.onItemClick(holder, holder.playButton)
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(controller.transportControls).lastPerformedAction)
    }

    @Test
    fun untitledSmartActionGetsNoChip() {
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        val sbn = message()
        // The ranking carries one smart action with a null icon, title and intent.
        listener.onNotificationPosted(sbn, rankings(sbn, arrayListOf(Notification.Action.Builder(null as Icon?, null, null).build())))
        shadowOf(Looper.getMainLooper()).idle()
        val item = mainViewModel.notificationManager.buildItems(AppKey(sbn)).single()
        val expanded = TileAdapter.createViewHolder(mainViewModel, noClicks, FrameLayout(ContextThemeWrapper(context, R.style.AppTheme)), item.getViewType())
            as TileAdapter.ExpandedNotificationViewHolder
        item.bindViewHolder(expanded)
        val chips = (0 until expanded.chipGroup.childCount).map { (expanded.chipGroup.getChildAt(it) as Chip).text.toString() }
        // The list is the same as with no smart action, so the untitled one added no chip.
        assertEquals(listOf("Reply", "Mark read"), chips)
    }

    /** A chat message with a reply action, and the ranking the listener is handed with it; NotificationTilesTest posts them too. */
    companion object {
        /**
         * A getter, so each call reads the current test's application instead of one captured when
         * the companion was first loaded.
         */
        private val context get() = RuntimeEnvironment.getApplication()
        private const val chat = "com.example.chat"
        /**
         * One minute in milliseconds.
         */
        private const val minute = 60_000L

        /**
         * action.hashCode() gives each action its own request code, so reply, open and mark_read
         * do not share a PendingIntent. FLAG_MUTABLE lets RemoteInput results be filled into the
         * reply intent when it is sent.
         */
        private fun broadcast(action: String) =
            PendingIntent.getBroadcast(context, action.hashCode(), Intent(action), PendingIntent.FLAG_MUTABLE)

        fun message(): StatusBarNotification {
            val channel = NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT)
            val icon = Icon.createWithResource(context, android.R.drawable.ic_dialog_info)
            val reply = Notification.Action.Builder(icon, "Reply", broadcast("reply"))
                .addRemoteInput(RemoteInput.Builder("key_text").setLabel("Reply").build()).build()
            // The content intent and both actions use distinct broadcast actions. Reply is added
            // before Mark read, and the chip assertions depend on that order.
            val notification = Notification.Builder(context, channel.id)
                .setSmallIcon(icon)
                .setContentTitle("Anna")
                .setContentText("See you at 5")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis() - 5 * minute - 1000)
                .setContentIntent(broadcast("open"))
                .addAction(reply)
                .addAction(Notification.Action.Builder(icon, "Mark read", broadcast("mark_read")).build())
                .build()
            // Both package names are chat, with id 1, no tag, this process's uid and user, and a
            // post time of now.
            return StatusBarNotification(chat, chat, 1, null, Process.myUid(), 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
        }

        /**
         * A single Ranking populated for sbn.key, so the map's lookup by the notification's key
         * finds it. smartActions passes straight through and is null by default; the channel
         * matches the notification's "messages" id.
         */
        fun rankings(sbn: StatusBarNotification, smartActions: ArrayList<Notification.Action>? = null) = RankingMap(arrayOf(Ranking().apply {
            populate(sbn.key, 0, true, 0, 0, NotificationManager.IMPORTANCE_DEFAULT, null, null,
                NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT), null, null,
                true, 0, false, 0L, false, smartActions, null, false, false, false, null, 0, false, 0, false)
        }))
    }
}
