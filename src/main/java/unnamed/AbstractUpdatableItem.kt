/*
 * Base screen that asks the subclass's shouldUpdate whether its content changed and, if so,
 * reattaches itself to the scroll manager. List updates and position changes both go through
 * updateIfNeeded, which acts only for the root or active screen.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

abstract class AbstractUpdatableItem protected constructor(mainViewModel: MainViewModel, screenType: Int, sectionIds: Array<Int>) : ScreenBase(mainViewModel, screenType, sectionIds) {
    override fun onEnter() {
        // Non-root screens refresh their state before the base entry logic runs. The result is
        // discarded, so entering never reattaches to the scrollbar.
        if (!isRootScreen()) {
            shouldUpdate()
        }
        super.onEnter()
    }

    protected open fun attachToScrollbar() {
        val scrollManager = mainViewModelRef.scrollManager
        scrollManager.attachItem(this, true)
        // attachItem runs every time. Screen items and the feed observer registration happen only
        // while this screen is active.
        if (isActive()) {
            screenManager.setScreenItems()
            mainViewModelRef.feedManager.addFeedObserver(this)
        }
    }

    fun updateIfNeeded() {
        // This refreshes the root screen, or the active screen, and only when shouldUpdate reports a change.
        if (isRootScreen() || isActive()) {
            if (shouldUpdate()) {
                attachToScrollbar()
            }
        }
    }

    abstract fun shouldUpdate(): Boolean

    override fun onListsUpdated(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>) {
        updateIfNeeded()
    }

    override fun onPositionChanged(position: Int) {
        updateIfNeeded()
    }
}
