package unnamed

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationReply
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The action popup of one launcher item: its notifications and its shortcuts, with an inline
 * reply box for a notification that accepts one. NotificationActionPanel shows it while
 * subActionVisible is true.
 */
class SubActionManager {

    /**
     * Must be set through setMainViewModel before open, since SubAction uses it as soon as it is
     * built.
     */
    private lateinit var mainViewModel: MainViewModel
    private val visible = MutableLiveData(false)
    private val clearable = MutableLiveData(false)
    private var message: PendingMessage? = null

    var subAction: SubAction? = null
        private set

    val subActionVisible: LiveData<Boolean>
        get() = visible

    /**
     * True while the open popup shows a notification the user may dismiss.
     */
    val hasClearable: LiveData<Boolean>
        get() = clearable

    /**
     * The unsent reply text, kept only for the notification it was typed for.
     */
    val pendingMessage: PendingMessage?
        get() = message?.takeIf { it.reply == subAction?.notificationReply }

    class PendingMessage(val reply: NotificationReply?, val message: String)

    inner class SubAction(val itemInfo: ItemInfo, val location: IntArray) {
        /**
         * Starts empty; init fills the notification rows at once and the shortcut rows later.
         */
        val subActionHelper = HsiAdapter(mainViewModel, this, emptyList())

        /**
         * The notification the reply box answers: the newest one that accepts a reply, until
         * showInlineReply picks another.
         */
        var notificationReply: NotificationReply? = notifications().lastOrNull { it.inlineReply != null }?.inlineReply

        /**
         * True once the user asked to reply, so the panel focuses the reply box.
         */
        var hasReply = false

        init {
            subActionHelper.setPinnedList(mainViewModel.notificationManager.buildItems(itemInfo.packageUser))
            // The shortcuts come from the database, which is read off the main thread.
            mainViewModel.launch {
                // The shortcut rows arrive after the notification rows, and each is numbered by
                // its place in the database result.
                subActionHelper.setShortcutList(withContext(LauncherUtils.dispatcher) { mainViewModel.shortcutManager.getItems(itemInfo) }
                    .mapIndexed { index, shortcut -> BaseListItem(mainViewModel, 0, SUB_ACTION_LIST, index, shortcut) })
            }
        }

        fun notifications() =
            mainViewModel.notificationManager.getBadgeInfo(itemInfo.packageUser)?.notifications.orEmpty()

        /**
         * Dismisses every notification of the item that the user may dismiss, then closes.
         */
        fun resetNotifications() {
            // Only dismissible notifications are cancelled; the rest stay, and the popup closes
            // either way.
            notifications().filter { it.isDismissible() }.forEach { it.cancel(true) }
            close()
        }
    }

    fun setMainViewModel(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
    }

    /**
     * Opens the popup of the item at the view's place on screen.
     */
    fun open(itemInfo: ItemInfo, view: View) {
        // The screen position is taken once, at open time; the popup does not follow the view
        // afterwards.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        subAction = SubAction(itemInfo, location)
        updateClearable()
        visible.value = true
    }

    fun close() {
        // Cleared before updateClearable, so the dismiss flag always drops to false on close.
        subAction = null
        updateClearable()
        visible.value = false
    }

    fun isSubActionActive(): Boolean = subAction != null

    /**
     * A notification of the item was posted or removed: the popup's list is rebuilt.
     */
    fun updateSubAction(appKey: AppKey, removed: Boolean) {
        // Changes to any other item's notifications leave the open popup untouched.
        val action = subAction?.takeIf { it.itemInfo.packageUser == appKey } ?: return
        action.subActionHelper.setPinnedList(mainViewModel.notificationManager.buildItems(appKey))
        // Only a removal can strand the reply target; once its notification is gone, the box
        // answers nothing.
        if (removed && action.notificationReply?.let { it.notification !in action.notifications() } == true) {
            action.notificationReply = null
        }
        updateClearable()
    }

    private fun updateClearable() {
        // False when no popup is open, or when none of the item's notifications can be dismissed.
        clearable.value = subAction?.notifications()?.any { it.isDismissible() } == true
    }

    fun notifyItemChanged(index: Int) {
        subAction?.subActionHelper?.notifyItemChanged(index)
    }

    /**
     * Shows the reply box for this notification; false when no popup is open.
     */
    fun showInlineReply(reply: NotificationReply): Boolean {
        val action = subAction ?: return false
        action.notificationReply = reply
        action.hasReply = true
        // Also reopens the popup if it was hidden while the same SubAction stayed set.
        visible.value = true
        return true
    }

    fun sendSmartReply(reply: NotificationReply, text: CharSequence) {
        reply.sendReply(mainViewModel, text)
    }

    fun setPendingMessage(text: String) {
        // Tied to the reply target at typing time; pendingMessage hides the text once the target
        // changes. With no popup open, the reply is null.
        message = PendingMessage(subAction?.notificationReply, text)
    }

    fun clearPendingMessage() {
        message = null
    }

    companion object {
        /**
         * The source-list id of the shortcut rows in the popup.
         */
        private const val SUB_ACTION_LIST = 30
    }
}
