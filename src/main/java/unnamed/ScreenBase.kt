package unnamed

import android.annotation.SuppressLint
import android.content.Context
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.IndexSection
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.TintedDrawable
import java.util.Objects

/** [ScreenSupport] 구현. */
abstract class ScreenBase protected constructor(
    protected val mainViewModel: MainViewModel,
    val screenType: Int,
    integers: Array<Int>?
) : ScreenSupport(integers) {

    companion object {

        @SuppressLint("SwitchIntDef")
        fun create(mainViewModel: MainViewModel, desiredScreenType: Int): ScreenBase {

            // Any other screen type throws; 3, 4, 7-9, 11 and 12 have no screen here.
            return when (desiredScreenType) {
                -1 -> DefaultScreen(mainViewModel)

                0 -> DesktopPresenter(mainViewModel)

                1 -> NotificationsScreen(mainViewModel)

                2 -> SearchScreen(mainViewModel)

                5 -> WidgetsScreen(mainViewModel)

                6 -> HiddenItemsScreen(mainViewModel)

                10 -> HomeItemsSection(mainViewModel)

                13 -> AllAppsScreen(mainViewModel)

                else -> throw SwitchCaseException(desiredScreenType)
            }
        }
    }

    protected val context: Context
        get() = mainViewModel.context

    protected val screenManager = mainViewModel.screenManager

    protected var isResumed = false
        private set

    var items: MutableList<IconItem> = ArrayList(0)
        protected set

    var scrollbarItems: List<IndexSection> = emptyList()
        protected set

    open val isScrollable = true

    open val hasHeader = false

    open val title: CharSequence? = null

    open val actionBar: WallpaperColors2? = null

    open val gridSpec: TintedDrawable? = null

    init {
        // A null array and a non-empty array both register this screen as a listener; only an
        // empty array skips it, and unregisterListener is then the caller's to avoid.
        if (integers == null || integers.isNotEmpty()) {
            mainViewModel.itemChangeQueue.addListener(this)
        }
    }

    /**
     * Equality and the hash use only screenType, so two instances of the same type count as equal
     * in sets and maps.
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

    open fun onEnter() {
        mainViewModel.screenState.showScreen(self(), false)

        mainViewModel.screenObservers.add(this)

        screenManager.appendHomeScreenItems(items)
    }

    fun resume() {
        isResumed = true
    }

    open fun pause() {
        isResumed = false
    }

    fun isHomeOrAllApps(): Boolean {
        // Checks types 0 and 1, which create maps to DesktopPresenter and NotificationsScreen.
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

    fun onPackagesUpdated(packageUsers: List<AppKey>) {
        val isActive = isActive()
        for (i in items.indices) {
            val item = items[i]
            if (item is NotificationItem) {
                val nbi = (item as ItemProvider).item
                val packageUser = nbi.packageUser

                // Only items with infoType 0 whose package is in the updated list are replaced.
                if (packageUsers.contains(packageUser) && nbi.infoType == 0) {
                    val wrappedNotification = mainViewModel.notificationManager.wrapNotification(
                        item
                    )
                    // The index stays valid because the list is changed in place. The view row is
                    // removed only while this screen is current.
                    items[i] = wrappedNotification
                    if (isActive) {
                        screenManager.removeItemAt(i)
                    }
                }
            }
        }
    }

    open fun unregisterListener() {
        mainViewModel.itemChangeQueue.removeListener(this)
    }
}
