/*
 * Gives each launcher screen its item list, toolbar and scrollbar data, a resumed flag and
 * feed-observer registration, while the companion maps a type number to a concrete screen. Screens
 * compare equal by screenType alone. onEnter binds the toolbar, registers the observer, refreshes
 * the screen items and attaches to the scroll manager, and unregisterListener undoes the
 * registration. resume and pause only toggle isResumed.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.SectionIndexer.IndexSection
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.TintedDrawable
import java.util.Objects

/** Base of the launcher's screens: holds the items a screen shows; [create] builds the screen of a type. */
abstract class ScreenBase protected constructor(
    protected val mainViewModelRef: MainViewModel,
    val screenType: Int,
    integers: Array<Int>?
) : AbstractItemChangeListener(integers) {

    companion object {

        @SuppressLint("SwitchIntDef")
        fun create(mainViewModel: MainViewModel, desiredScreenType: Int): ScreenBase {

            // Any other screen type throws; 11, 12, 14, 15 and 17 are built by their callers. 13, the
            // "infotest" command's page, is an all apps screen of its own.
            return when (desiredScreenType) {
                -1 -> DefaultScreen(mainViewModel)

                0 -> DesktopPresenter(mainViewModel)

                1 -> AllAppsScreen(mainViewModel)

                5 -> SearchScreen(mainViewModel)

                6 -> HomeItemsSection(mainViewModel)

                9 -> AddFavoritesMode(mainViewModel, false)

                10 -> AddToBlacklistScreen(mainViewModel)

                13 -> AllAppsScreen(mainViewModel)

                else -> throw SwitchCaseException(desiredScreenType)
            }
        }
    }

    protected val context: Context
        get() = mainViewModelRef.context

    protected val screenManager = mainViewModelRef.screenManager

    protected var isResumed = false
        private set

    var items: List<IconItem> = ArrayList(0)
        /**
         * The setter copies into a new ArrayList, so later changes to the caller's list don't
         * reach items, and mutableItems can cast it.
         */
        protected set(value) { field = ArrayList(value) }

    /**
     * The cast holds because both the initial value and the setter store an ArrayList; writes
     * through it change items directly.
     */
    val mutableItems: MutableList<IconItem>
        get() = items as MutableList<IconItem>

    var scrollbarItems: List<IndexSection> = emptyList()
        protected set

    open val isScrollable = true

    open fun hasHeader() = false

    open val title: CharSequence? = null

    open val actionBar: ColorScheme? = null

    open val gridSpec: TintedDrawable? = null

    init {
        // A null or non-empty array registers now; an empty one leaves registration to onEnter.
        if (integers == null || integers.isNotEmpty()) {
            mainViewModelRef.feedManager.addFeedObserver(this)
        }
    }

    /**
     * Identity is the screen type. For example, two AllAppsScreen instances of type 1 are equal,
     * while the type 13 AllAppsScreen is not equal to the type 1 one; hashCode hashes the same
     * field.
     */
    override fun equals(other: Any?) = when {
        this === other -> true

        other !is ScreenBase -> false

        else -> screenType == other.screenType
    }

    override fun hashCode(): Int {
        return Objects.hash(screenType)
    }

    override fun toString(): String {
        return "ScreenType: $screenType"
    }

    protected fun itemList(): List<IconItem> {
        return items
    }

    /**
     * The toolbar is bound to self(), which subclasses may override. Registration is then
     * repeated, screen items are refreshed, and the screen is attached to the scroll manager with
     * false.
     */
    open fun onEnter() {
        mainViewModelRef.toolbarState.bindScreen(self())

        mainViewModelRef.feedManager.addFeedObserver(this)

        screenManager.setScreenItems()
        mainViewModelRef.scrollManager.attachItem(this, false)
    }

    open fun resume() {
        isResumed = true
    }

    open fun pause() {
        isResumed = false
    }

    fun isHomeOrAllApps(): Boolean {
        // Checks types 0 and 1, the DesktopPresenter and the AllAppsScreen.
        return screenType == 0 || screenType == 1
    }

    open fun onAttachedHook() = Unit

    open fun onDetachedHook() = Unit

    abstract fun load()

    fun isActive(): Boolean {
        return screenManager.isCurrentScreen(this)
    }

    open fun isInterceptingBack() = false

    protected open fun self(): ScreenBase = this

    protected open fun isRootScreen() = false

    /**
     * Replaces each BaseListItem whose package user appears in packageUsers and whose infoType is
     * 0 with the notification manager's wrapped item. isActive is read once before the loop, so
     * every row is judged against the same state.
     */
    fun onPackagesUpdated(packageUsers: List<AppKey>) {
        val isActive = isActive()
        for (i in items.indices) {
            val item = items[i]
            if (item is BaseListItem) {
                val itemInfo = item.item
                val packageUser = itemInfo.packageUser

                // contains compares AppKey values by equality, scanning the whole list for each
                // item.
                if (packageUsers.contains(packageUser) && itemInfo.infoType == 0) {
                    val wrappedNotification = mainViewModelRef.notificationManager.wrapNotification(
                        item
                    )
                    // The index stays valid because the list is changed in place. The view row is
                    // updated only while this screen is current.
                    mutableItems[i] = wrappedNotification
                    if (isActive) {
                        screenManager.updateItemAt(i)
                    }
                }
            }
        }
    }

    /**
     * Removes the registration made in init or onEnter; feed updates stop until onEnter runs
     * again.
     */
    open fun unregisterListener() {
        mainViewModelRef.feedManager.removeFeedObserver(this)
    }
}
