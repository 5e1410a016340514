package unnamed

import dralalio.launcher.savesystem.sql.PageKey

/**
 * Storage for OcEntityRecord entries, queried by id range and removed by index range.
 */
interface SaveInfoRepository {

    fun save(record: OcEntityRecord)

    fun query(fromId: Long, toId: Long): Array<OcEntityRecord?>?

    fun count(): Long

    fun removeRange(startIndex: Int, endIndex: Int)

    fun clear()

    /**
     * Calls [removeRange] with the index and column of each key.
     */
    fun removeInfos(infoIDList: List<PageKey>) {
        // Each key's index and column are passed as the start and end of the range, in list order.
        for (info in infoIDList) removeRange(info.index, info.column)
    }
}
