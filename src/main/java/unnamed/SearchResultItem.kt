package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.IdGenerator

/**
 * One row of the search page (view type 22) for a matched item; topHit is 1 for the first
 * result, 2 for a pinned match and 0 otherwise. Each row has an id of its own.
 */
class SearchResultItem(mainViewModel: MainViewModel, itemInfo: ItemInfo, val topHit: Int) :
        ItemInfoHsi(mainViewModel, 22, itemInfo, IdGenerator.nextDynamicId())
