package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.SwitchCaseException

class DescriptionAction(mainViewModel: MainViewModel, descriptionId: Int) : IconItem(mainViewModel,
    14, IdGenerator.idForWidget(descriptionId)) {

    /**
     * Only ids 1 to 4 are accepted; any other id throws SwitchCaseException while the object is
     * being built.
     */
    private val description = when (descriptionId) {
        3 -> {
            context.getString(R.string.category_suggestions_description_edit)
        }
        2 -> {
            context.getString(R.string.category_favorites_description_edit)
        }
        // Id 1 combines two strings with a plural recommendation count; 8 is used both to select
        // the plural form and as the number shown.
        1 -> {
            context.getString(
                R.string.add_favorites_text,
                context.getString(R.string.add_to_favorites_explanation),
                context.resources.getQuantityString(
                    R.plurals.add_favorites_recommendation_count,
                    8,
                    8)
            )
        }
        4 -> {
            context.getString(R.string.app_options_music_summary)
        }
        else -> throw SwitchCaseException(descriptionId)
    }

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        viewHolder.headerTextView.text = description
    }

}
