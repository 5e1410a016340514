/*
 * Passes notification-listener events and media session changes to a single NotificationCallback
 * held in the companion object. Each notification event is posted as a task to a Handler on the
 * thread that created the service. Each task checks isConnected when it runs, so events that
 * arrive after a disconnect are dropped. The companion also keeps the latest service, exposed
 * through instance only while connected. attachListener sends the current media sessions to a
 * newly attached callback.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification

class NotificationListener : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener {
    interface NotificationCallback {
        fun onConnected()

        fun onRankingUpdate(rankingMap: RankingMap?)

        fun onNotificationEvent(sbn: StatusBarNotification, posted: Boolean, rankingMap: RankingMap?)

        fun onSessionsChanged(controllers: List<MediaController>)

        fun onAttached()
    }

    /**
     * Both are set in onCreate; attachListener reads them through the stored service to query
     * sessions.
     */
    private var sessionManager: MediaSessionManager? = null
    private var componentName: ComponentName? = null

    private val handler = Handler()

    init {
        // The most recently constructed service is what instance and attachListener use.
        service = this
    }

    /**
     * Looks this notification up in the service's current ranking map and fills outRanking.
     * Returns false when the map is null or has no entry for the notification's key.
     */
    fun fillRanking(statusBarNotification: StatusBarNotification, outRanking: Ranking): Boolean = getRanking(statusBarNotification, currentRanking, outRanking)

    override fun onActiveSessionsChanged(controllers: List<MediaController>?) {
        // A null list from the system becomes an empty one, so callbacks never receive null.
        listener?.onSessionsChanged(controllers ?: emptyList())
    }

    override fun onCreate() {
        super.onCreate()
        componentName = ComponentName(packageName, NotificationListener::class.java.name)
        sessionManager = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        try {
            sessionManager?.let {
                // getActiveSessions takes the component of a notification listener, so this
                // service's own name is passed. The current sessions are delivered at once; if
                // this throws, the service keeps running without session updates.
                it.addOnActiveSessionsChangedListener(this, componentName)
                listener?.onSessionsChanged(it.getActiveSessions(componentName))
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sessionManager?.removeOnActiveSessionsChangedListener(this)
        service = null
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Set before posting, so the connected task passes its isConnected check.
        isConnected = true
        if (listener == null) {
            return
        }
        handler.post(ListenerConnectedTask)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        isConnected = false
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationPosted(sbn, rankingMap)
        // Nothing is queued while no callback is attached or the notification is null.
        if (listener != null && sbn != null) handler.post(NotificationPostedTask(sbn, rankingMap))
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        super.onNotificationRankingUpdate(rankingMap)
        if (listener != null && rankingMap != null) handler.post(RankingUpdateTask(rankingMap))
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationRemoved(sbn, rankingMap)
        if (listener != null && sbn != null) handler.post(NotificationRemovedTask(sbn, rankingMap))
    }

    private class RankingUpdateTask(private val map: RankingMap) : Runnable {

        override fun run() {
            // Checked when the task runs, not when it is posted, since the connection may drop
            // while the task waits.
            if (isConnected) {
                listener?.onRankingUpdate(map)
            }
        }
    }

    private class NotificationPostedTask(private val notification: StatusBarNotification, private val map: RankingMap?) : Runnable {

        override fun run() {
            if (isConnected) {
                listener?.onNotificationEvent(notification, true, map)
            }
        }
    }

    private class NotificationRemovedTask(private val notification: StatusBarNotification, private val map: RankingMap?) : Runnable {

        override fun run() {
            if (isConnected) {
                listener?.onNotificationEvent(notification, false, map)
            }
        }
    }

    private object ListenerConnectedTask : Runnable {

        override fun run() {
            if (isConnected) {
                listener?.onConnected()
            }
        }
    }

    companion object {
        private var service: NotificationListener? = null

        private var listener: NotificationCallback? = null

        var isConnected: Boolean = false
            private set

        /**
         * Null while disconnected, even if a service object exists.
         */
        val instance: NotificationListener?
            get() = if (isConnected) service else null

        fun getRanking(statusBarNotification: StatusBarNotification, rankingMap: RankingMap?, outRanking: Ranking): Boolean {
            return rankingMap != null && rankingMap.getRanking(statusBarNotification.key, outRanking)
        }

        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        fun attachListener(listener: NotificationCallback) {
            // The callback is stored first and told it is attached. If a service exists, the
            // callback then gets the current media sessions; an exception or a missing session
            // manager gives an empty list.
            this.listener = listener
            listener.onAttached()

            service?.let {
                listener.onSessionsChanged(try {
                    it.sessionManager?.getActiveSessions(it.componentName) ?: emptyList()
                } catch (e: Exception) {
                    emptyList()
                })
            }
        }

        fun clearListener() {
            this.listener = null
        }
    }
}
