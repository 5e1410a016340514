/*
 * Immutable record pairing a date and flags with a PageKey, printed as OcEntity.
 */
package unnamed

import dralalio.launcher.savesystem.sql.PageKey

class OcEntityRecord(val date: Long,
                     val infoID: PageKey,
                     val flags: Long) {
    override fun toString(): String {
        return "OcEntity(date=$date, infoID=$infoID, flags=$flags)"
    }
}
