package unnamed

import dralalio.launcher.core.MainViewModel
import java.text.Normalizer
import java.util.Locale

/**
 * Turns labels into the form they are searched and sorted by: trimmed and lower case, and with
 * accents dropped while "group similar letters" is on, so "Émile" sorts under e.
 */
class LabelProvider(mainViewModel: MainViewModel) {
    /**
     * Read once at construction; a changed preference takes effect only in a new provider.
     */
    private val groupSimilarLetters = mainViewModel.prefsStore.groupSimilarLetters

    fun normalize(label: CharSequence): String {
        val lower = label.toString().trim().lowercase(Locale.getDefault())
        // NFD splits é into e plus a combining mark (\p{Mn}), and the regex removes the mark.
        return if (groupSimilarLetters) Normalizer.normalize(lower, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "") else lower
    }
}
