/*
 * Keeps a set of numbered InfoItem cards on the home screen presenter in sync with app state.
 * shouldShow decides whether a type belongs in hsiInfos, and isActive whether a listed item is
 * displayed through setItem. refreshIfDue rebuilds the list at most once per interval and
 * otherwise only re-checks items already listed. updateItem re-evaluates a single type on demand.
 * hsiInfos is the shared state all of these read and change, and each item's shown flag is kept
 * equal to what was last sent to setItem.
 */
package dralalio.launcher.util

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2.isDefaultHomeApp
import dralalio.launcher.weather.WeatherProvider
import unnamed.DesktopPresenter
import unnamed.InfoItem
import unnamed.Ranked

class HomeHsiManager(
    private val mainViewModel: MainViewModel, private val homeScreen: DesktopPresenter
) {
    private val context = mainViewModel.context
    /**
     * Six hours in milliseconds, 21,600,000, which fits in Int.
     */
    private val refreshIntervalMs = 6 * 60 * 60 * 1000
    private var hsiInfos: ArrayList<InfoItem> = ArrayList(0)
    /**
     * Zero makes the first refreshIfDue do a full reload.
     */
    private var lastUpdateTime: Long = 0L

    fun refreshIfDue() {
        val now = System.currentTimeMillis()
        // Example: last update at 1,000 ms gives a due reload after 21,601,000 ms; earlier calls
        // only re-check existing items.
        if (now > (lastUpdateTime + refreshIntervalMs)) {
            lastUpdateTime = now
            reloadHomeItems()
        } else if (hsiInfos.isNotEmpty()) {
            refreshExisting()
        }
    }

    fun updateForInfo(info: InfoItem) {
        updateItem(info.infoType)
    }

    private fun reloadHomeItems() {
        // types that are checked on every full reload
        val homeItemTypes = mutableListOf(0, 1, 2, 4, 6, 9, 10, 11, 14, 15)
        // Walks backwards so removeAt does not shift entries not yet visited.
        for (i in (homeItemTypes.size - 1) downTo 0) {
            if (!shouldShow(homeItemTypes[i])) {
                homeItemTypes.removeAt(i)
            }
        }
        // On the first load every eligible type is added. Later loads add only types not already
        // listed, so existing items keep their shown state.
        if (hsiInfos.isEmpty()) {
            hsiInfos = ArrayList(homeItemTypes.size)
            homeItemTypes.forEach {
                val info = InfoItem(mainViewModel, this, it)
                val isActive = isActive(it)
                info.setShown(isActive)
                if (isActive) {
                    homeScreen.setItem(info, true)
                }
                hsiInfos.add(info)
            }
        } else {
            for (i in homeItemTypes) {
                val info = InfoItem(mainViewModel, this, i)
                // Relies on InfoItem equality, which must match by type for this to avoid
                // duplicates.
                if (!hsiInfos.contains(info)) {
                    val isActive = isActive(i)
                    info.setShown(isActive)
                    if (isActive) {
                        homeScreen.setItem(info, true)
                    }
                    hsiInfos.add(info)
                }
            }
        }
    }

    /**
     * An unknown type throws SwitchCaseException, and type 15 is never shown.
     */
    private fun shouldShow(type: Int) = when (type) {
        0 -> !isDefaultHomeApp(context)
        1 -> mainViewModel.notificationManager.let {
            it.areDotsEnabled() && !it.hasNotificationAccess()
        }
        2 -> mainViewModel.notificationManager.let {
            it.areDotsEnabled() && !it.isBadgingEnabled
        }
        3 -> mainViewModel.notificationManager.let {
            it.isCheckPending() && !it.needsAccessPrompt()
        }
        4 -> mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true) && !mainViewModel.feedManager.mostUsedFeedData.itemList()
            .isEmpty()
        6 -> DownloadLinker.isUpdateBlocked(mainViewModel.remoteConfig)
        // A missing key defaults to 168, so type 9 appears only when a stored code below 138
        // exists, for example 137.
        9 -> mainViewModel.prefs.getInt(
            "dralalio.launcher.key.CHANGELOG_VERSION_CODE", 168
        ) < 138
        10 -> mainViewModel.purchaseManager.isShowWarning
        11 -> mainViewModel.purchaseManager.isVerificationComplete
        12 -> WeatherProvider.isWeatherEnabled(mainViewModel)
        13 -> mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
        14 -> mainViewModel.prefs.getInt(
            "dralalio.launcher.key.CHANGELOG_VERSION_CODE", 168
        ) < 157
        15 -> false
        16 -> mainViewModel.settings.isNewYearTheme() && mainViewModel.prefs.getBoolean(
            "dralalio.launcher.key.NEW_YEAR_SPECIAL", false
        )
        else -> throw SwitchCaseException(type)
    }

    private fun refreshExisting() {
        for (index in (hsiInfos.size - 1) downTo 0) {
            val info = hsiInfos[index]
            val shouldShow = shouldShow(info.infoType)
            val isActive = isActive(info.infoType)
            if (shouldShow) {
                // setItem is called only when the active state changed, avoiding repeated updates
                // to the presenter.
                if (isActive != info.isShown()) {
                    info.setShown(isActive)
                    homeScreen.setItem(info, isActive)
                }
            } else {
                // Hidden before removal, so the presenter does not keep a card that is no longer
                // tracked.
                if (info.isShown()) {
                    homeScreen.setItem(info, false)
                }
                hsiInfos.removeAt(index)
            }
        }
        // Releases the list's spare capacity once it is empty.
        if (hsiInfos.isEmpty()) {
            hsiInfos.trimToSize()
        }
    }

    /**
     * Types other than 0, 2 and 4 count as active whenever they are listed.
     */
    private fun isActive(type: Int) = when (type) {
        0 -> canRequestDefaultHomeApp(context)
        2 -> mainViewModel.notificationManager.hasNotificationAccess()
        // Type 4 is active when any home item is Ranked with rank 11.
        4 -> homeScreen.mutableItems.any {
            (it as? Ranked)?.rank() == 11
        }
        else -> true
    }

    fun updateItem(type: Int) {
        val itemShouldShow = shouldShow(type)
        // With an empty list and a type not to be shown there is nothing to remove, so the
        // isActive check is skipped.
        if (!itemShouldShow && hsiInfos.isEmpty()) {
            return
        }
        val itemIsActive = isActive(type)
        val index = hsiInfos.indexOfFirst { it.infoType == type }
        if (index != -1) {
            val info = hsiInfos[index]
            if (itemShouldShow) {
                if (info.isShown() != itemIsActive) {
                    info.setShown(itemIsActive)
                    homeScreen.setItem(hsiInfos[index], itemIsActive)
                }
            } else {
                // Removed from the list first, then hidden if it was visible.
                hsiInfos.removeAt(index)
                if (info.isShown()) {
                    homeScreen.setItem(info, false)
                }
            }
        } else if (itemShouldShow) {
            // A missing type that should show is added even if inactive, so a later check can
            // display it.
            val info = InfoItem(mainViewModel, this, type)
            info.setShown(itemIsActive)
            hsiInfos.add(info)
            if (itemIsActive) {
                homeScreen.setItem(info, true)
            }
        }
    }


}
