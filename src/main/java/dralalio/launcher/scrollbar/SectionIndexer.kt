/*
 * Builds the flat list that the scrolling list shows, together with the sections the scrollbar
 * indexes. Items must go through addHsi in display order. When an item's section differs from the
 * previous one and its type is neither 0 nor 2, a SectionHeader is inserted before the item and an
 * IndexSection recording the position is stored. addSection stores sections with no position.
 * getVisibleSections hides every section until there are enough items and sections.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.core.MainViewModel
import kotlin.math.max
import unnamed.IconItem
import unnamed.ErrorReporter
import unnamed.SectionHeader

class SectionIndexer(
    private val mainViewModel: MainViewModel,
    private val hsiList: MutableList<IconItem>
) {
    /**
     * Capacity is i + max(30, i), e.g. 10 gives 40 and 50 gives 100.
     */
    constructor(mainViewModel: MainViewModel, i: Int) :
            this(mainViewModel, ArrayList(i + max(INITIAL_INDEX_BUF_SIZE, i)))

    /**
     * Holds positioned sections from addHsi and unpositioned ones from addSection; equality uses
     * only the section, so the contains check covers both kinds.
     */
    private val indexSections = ArrayList<IndexSection>(INITIAL_INDEX_BUF_SIZE)
    private var currentSection: ScrollSection? = null

    fun getHsiList(): List<IconItem> {
        return hsiList
    }

    fun addSection(section: ScrollSection) {
        indexSections.add(IndexSection(section, INDEX_UNINITIALIZED))
    }

    fun addHsi(hsi: IconItem) {
        val s = hsi.section
        // Compared with ScrollSection.equals, so adjacent items whose sections differ only in
        // label share one header.
        if (currentSection == null || currentSection != s) {
            currentSection = s
            if(s.getType() != 2 && s.getType() != 0) {
                // The header takes position size and the item size + 1, so the index points at the
                // first item; e.g. 4 items already give header 4, index 5.
                IndexSection(s, hsiList.size + 1).let {
                    if (indexSections.contains(it)) {
                        // currentSection already holds s here, so lastSection in the message shows
                        // the repeated section.
                        ErrorReporter.report(
                            IllegalStateException(
                                "Section $s already added. " +
                                        "hsi: $hsi, lastSection: $currentSection, " +
                                        "lastHSI: ${hsiList.lastOrNull()} " +
                                        "SectionsSize: ${indexSections.size}, " +
                                        "hsiListSize: ${hsiList.size}"
                            )
                        )
                        // Returning here also drops the item itself, since it skips the add at the
                        // end.
                        return
                    }
                    indexSections.add(it)
                    hsiList.add(
                        SectionHeader(mainViewModel, s)
                    )
                }
            }
        }
        hsiList.add(hsi)
    }

    fun getIndexSections() = indexSections

    fun getVisibleSections(): List<IndexSection> {
        // Headers count toward the item total and addSection entries toward the section total.
        return if (hsiList.size >= MIN_ITEMS_FOR_SCROLLBAR
            && indexSections.size >= MIN_SECTIONS_FOR_SCROLLBAR
        ) {
            indexSections
        } else emptyList()
    }

    /**
     * Equality and hash use only the section, so two entries with different indices are equal.
     */
    class IndexSection(private val section: ScrollSection, private val index: Int) {
        fun getIndex(): Int {
            return index
        }

        fun getSection() = section

        /**
         * True only for entries from addSection, which carry INDEX_UNINITIALIZED.
         */
        fun isHeader() = index == INDEX_UNINITIALIZED
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IndexSection) return false

            if (section != other.section) return false

            return true
        }

        override fun hashCode(): Int {
            return section.hashCode()
        }

        override fun toString() = "IndexSection(section=$section)"
    }

    companion object {
        private const val INITIAL_INDEX_BUF_SIZE = 30
        private const val INDEX_UNINITIALIZED = -1
        private const val MIN_ITEMS_FOR_SCROLLBAR = 6
        private const val MIN_SECTIONS_FOR_SCROLLBAR = 3
    }
}
