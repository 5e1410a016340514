/*
 * For each package/user pair, looks up matching ids in the app, shortcut and widget tables. The
 * ids become page keys with kind codes 0, 2 and 1. App and shortcut rows are deleted, and page
 * entries are removed for the app keys, while widget ids are only collected. All keys are then
 * removed from stats and queued for removal in an ItemChangeQueue, which onPostExecute commits on
 * the main thread.
 */
package unnamed

import android.os.AsyncTask
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.util.PackageUserKey

/**
 * Collects the stored ids of the given package/user pairs and hands their keys to an [ItemChangeQueue].
 */
internal class IdLoadingTask : AsyncTask<IdLoadingTask.LoadParams, Void?, IdLoadingTask.LoadOutput>() {

    /**
     * Only params[0] is read; its package list drives one pass of the three lookups per pair.
     */
    override fun doInBackground(vararg params: LoadParams): LoadOutput {
        val mainViewModel = params[0].mainViewModel
        val appDatabase = mainViewModel.database
        val packedPageKeys = ArrayList<PageKey>()
        val infoQueue = ItemChangeQueue(mainViewModel)
        for (packageUserKey in params[0].packageUserList) {
            val packageName = packageUserKey.packageName
            val user = packageUserKey.userId
            // Each table has its own try, so a failure is reported and the next table and package
            // still run.
            try {
                val itemDao = appDatabase.appDao
                var ids: IntArray? = itemDao.findIdsByPackage(packageName, user)
                // An empty result is treated like null, so neither deletes nor adds keys.
                if (ids != null && ids.isEmpty()) {
                    ids = null
                }
                if (ids != null) {
                    val cacheKeys = ArrayList<PageKey>(ids.size)
                    for (i in ids) {
                        cacheKeys.add(PageKey(i, 0))
                    }
                    packedPageKeys.addAll(cacheKeys)
                    itemDao.deleteByIds(ids.toList())
                    // Page entries go by the packed form of the same kind-0 keys.
                    appDatabase.pageDao.removeItems(cacheKeys.map { it.toPacked() }, 1)
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            try {
                val pathDao = appDatabase.shortcutDao
                var ids: IntArray? = pathDao.findIdsByName(packageName, user)
                if (ids != null && ids.isEmpty()) {
                    ids = null
                }
                if (ids != null) {
                    for (i in ids) {
                        packedPageKeys.add(PageKey(i, 2))
                    }
                    pathDao.deleteIds(ids)
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
            try {
                val mapDao = appDatabase.widgetDao
                var ids: IntArray? = mapDao.findIdsByPackage(packageName, user)
                if (ids != null && ids.isEmpty()) {
                    ids = null
                }
                if (ids != null) {
                    for (i in ids) {
                        packedPageKeys.add(PageKey(i, 1))
                    }
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }
        // One stats call after the loop covers the keys of all three kinds; if it fails, the
        // change queue is still filled and returned.
        try {
            appDatabase.statsDao.removeInfos(packedPageKeys)
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        infoQueue.removeItems(packedPageKeys)
        return LoadOutput(infoQueue)
    }

    override fun onPostExecute(output: LoadOutput) {
        super.onPostExecute(output)
        // Commits on the main thread, after all database work has finished.
        output.changeQueue.commit()
    }

    class LoadParams constructor(val mainViewModel: MainViewModel, val packageUserList: List<PackageUserKey>)
    class LoadOutput constructor(val changeQueue: ItemChangeQueue)
}
