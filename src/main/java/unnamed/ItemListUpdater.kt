package unnamed

import dralalio.launcher.savesystem.sql.PageKey

/**
 * Data access for the Feed table: the ordered item keys of each feed page.
 */
interface ItemListUpdater {
    /** The keys of one feed page in item_index order. */
    fun getPageKeys(feedId: Int, page: Int): List<PageKey>

    /** Replaces the rows of one feed page with the keys, indexed by their position. */
    fun setPageKeys(feedId: Int, page: Int, keys: List<PageKey>)

    /** Removes every row of the given feeds on that page. */
    fun removeItems(feedIds: List<Int>, page: Int)

    /**
     * Removes every row of every feed and page.
     */
    fun deleteAll()
}
