package unnamed

import android.content.SharedPreferences

/**
 * The last queries typed on the search page, newest first, kept in the preferences.
 */
class SearchHistory(private val prefs: SharedPreferences) {

    /**
     * Read afresh on each access; a missing key gives an empty list and blank lines are dropped.
     */
    val queries: List<String>
        get() = prefs.getString(KEY, "")!!.split('\n').filter { it.isNotEmpty() }

    fun save(query: String) {
        // A repeated query moves to the front instead of appearing twice. A query containing a
        // newline would come back as several entries.
        val list = listOf(query) + queries.filter { it != query }
        // Keeps the newest 20 and drops the rest.
        prefs.edit().putString(KEY, list.take(MAX_SIZE).joinToString("\n")).apply()
    }

    companion object {
        private const val KEY = "dralalio.launcher.key.SEARCH_HISTORY"
        private const val MAX_SIZE = 20
    }
}
