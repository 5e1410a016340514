/*
 * Reads one boolean preference once at construction, defaulting to true if unset.
 */
package dralalio.launcher.util

import android.content.SharedPreferences

class GroupSimilarLettersPreference(sharedPreferences: SharedPreferences) {

    val groupSimilarLetters = sharedPreferences.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)

}
