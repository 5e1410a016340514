/*
 * Hands out Long ids from separate fixed ranges. Pages start at 0x40000, indexes at 0x40080,
 * section types at 0x40100, section sub-indexes at 0x40180 and widgets at 0x40200. Dynamic ids
 * count up from 0x40286, and packed item ids combine index and column. Both counters are atomic,
 * so concurrent callers never get the same counter value.
 */
package dralalio.launcher.util

import dralalio.launcher.scrollbar.ScrollSection
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicLong
import unnamed.ItemInfo

object IdGenerator {
    private val dynamicIdCounter = AtomicLong(0x40286)
    private val sequenceCounter = AtomicLong()

    fun nextId(): Long {
        return sequenceCounter.getAndIncrement()
    }

    fun nextDynamicId(): Long {
        return dynamicIdCounter.getAndIncrement()
    }

    fun idForIndex(index: Int): Long {
        return index + 0x40080L
    }

    fun idForItem(itemInfo: ItemInfo): Long {
        return idForPackedItem(itemInfo) or 0x10000L
    }

    fun idForPackedItem(itemInfo: ItemInfo): Long {
        val id = itemInfo.infoId
        // Example: index 5, column 2 gives 5 + 8192 = 8197; idForItem then sets bit 0x10000,
        // giving 73733.
        return (id.index + (id.column shl 12)).toLong()
    }

    fun idForPageIndex(index: Int): Long {
        return index + 0x40000L
    }

    fun idForSection(section: ScrollSection): Long {
        val type = section.getType()
        if (type == 3) {
            val subIndex = section.getSubIndex()
            // A sub-index outside 0..127 gets a fresh dynamic id, so that section's id differs on
            // every call.
            if (subIndex in 0..127) {
                return subIndex + 0x40180L
            }
            return nextDynamicId()
        }
        return type + 0x40100L
    }

    fun idForWidget(item: Int): Long {
        return item + 0x40200L
    }

    fun generateIds(amount: Int): ArrayList<Long> {
        val ids = ArrayList<Long>(amount)
        for (i in 0 until amount) {
            ids.add(nextDynamicId())
        }
        return ids
    }
}
