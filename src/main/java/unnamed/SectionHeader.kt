package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator
import unnamed.TileAdapter.TileViewHolder

/**
 * The header row (view type 8) that opens a scrollbar section in a list.
 */
class SectionHeader(mainViewModel: MainViewModel, override val section: ScrollSection) :
    IconItem(mainViewModel, 8, IdGenerator.idForSection(section)) {

    override fun bindViewHolder(viewHolder: TileViewHolder) {
        // headerTextView is nullable; for a holder without one nothing is bound.
        viewHolder.headerTextView?.text = section.getLabel()
    }

    /**
     * Headers with equal sections count as the same content, so no rebind is needed.
     */
    override fun isContentSame(other: IconItem): Boolean =
        other is SectionHeader && other.section == section
}
