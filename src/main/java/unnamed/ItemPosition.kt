/*
 * Holds an item's grid cell, its page index and its PageKey id.
 */
package unnamed

import dralalio.launcher.savesystem.sql.PageKey

class ItemPosition(
    val cellX: Int,
    val cellY: Int,
    val infoID: PageKey,
    val pageIndex: Int,
)
