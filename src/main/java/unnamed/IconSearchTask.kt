package unnamed

import android.os.AsyncTask
import dralalio.launcher.core.MainViewModel

/**
 * Searches the icons of the given categories by resource name, off the main thread, and reports
 * the tiles to the page. The whole pack is searched at once, so no page token is handed back.
 */
class IconSearchTask : AsyncTask<IconSearchTask.Params, Void, IconSearchTask.Result>() {
    class Params(val mainViewModel: MainViewModel, val page: IconSearchPage, val sources: List<IconCategory>,
                 val results: List<CustomIconItem>, val pageToken: String?, val query: String, val loader: LabelProvider)

    class Result(val page: IconSearchPage, @JvmField val pageToken: String?, @JvmField val icons: List<CustomIconItem>)

    override fun doInBackground(vararg params: Params): Result {
        val p = params[0]
        /**
         * The query and the names pass through the same normalize, so matching follows its rules.
         */
        val query = p.loader.normalize(p.query)
        /**
         * Icons listed in several categories are searched only once, by resource id. An empty
         * query matches nothing.
         */
        val icons = p.sources.flatMap { it.iconEntries() }.distinctBy { it.resId }
            .filter { query.isNotEmpty() && p.loader.normalize(it.name).contains(query) }
            .map { CustomIconItem(p.mainViewModel, p.page, it) }
        return Result(p.page, null, icons)
    }

    override fun onPostExecute(result: Result) {
        result.page.onSearchResult(result)
    }
}
