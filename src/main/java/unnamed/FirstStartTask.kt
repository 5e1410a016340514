/*
 * Rebuilds the app database in the background on first start. Each launcher activity becomes a
 * saved entry, then stats, shortcuts, widgets, pages and apps are wiped, the new entries inserted
 * and the save store reloaded. The resulting item list reaches the setup helper on the main
 * thread. start records the database update time before launching, and progress fractions flow
 * through onProgressUpdate into the helper's progress value, read from a field that doInBackground
 * sets first.
 */
package unnamed

import android.os.AsyncTask
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.util.SystemStateStore

class FirstStartTask : AsyncTask<FirstStartTask.TaskParams, Float, FirstStartTask.TaskResult>() {

    companion object {
        fun start(mainViewModel: MainViewModel, firstStartManager: SetupHelper) {
            mainViewModel.launcherState.updateLastUpdatedDbTime()

            val systemState = SystemStateStore(mainViewModel)
            FirstStartTask().execute(TaskParams(mainViewModel, firstStartManager, systemState))
        }
    }

    override fun doInBackground(vararg params: TaskParams): TaskResult? {
        val taskParams = params[0]
        val mainViewModel = taskParams.mainViewModel
        val database = mainViewModel.database

        val appDao = database.appDao
        val infos = ContentProviderUtil.getComponentKeys(mainViewModel)
        val activities = mainViewModel.launcherApps.getActivities()
        val savedItems = ArrayList<SavedItemInfo>(activities.size)

        // Rank advances only when an entity is created, so ranks stay consecutive from 1:
        // activities A, B (no entity), C get ranks 1 and 2.
        var favoriteRank = 1
        val totalCount = activities.size
        var itemsHandled = 0

        val appEntityFactory = AppEntityFactory(mainViewModel, infos)

        // Must be set before the first publishProgress, because onProgressUpdate reads this
        // lateinit field.
        firstStartManager = taskParams.firstStartManager
        for (item in activities) {

            // Checked once per activity; a null result means onPostExecute never runs, so no
            // partial list is applied.
            if (isCancelled) {
                ErrorReporter.report(RuntimeException("OnFirstStartTaskCanceled"))
                return null
            }

            @Suppress("LABEL_NAME_CLASH")
            ErrorReporter.guard { try {
                // A failure here is reported and the loop moves on to the next activity.
                val entity = appEntityFactory.createEntity(item, favoriteRank)
                if (entity != null) {
                    savedItems.add(entity)
                    favoriteRank++
                }
            } catch (ex: Exception) {
                ErrorReporter.report(ex)
            } }

            // Counts every activity, created or not, so the fraction ends at 1.0; the 3rd of 4
            // publishes 0.75. With no activities the loop never divides.
            publishProgress((++itemsHandled).toFloat() / totalCount)

        }

        // Each clear sits in its own try, so one failing table does not stop the rest.
        ErrorReporter.guard { try {
            database.statsDao.clear()
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
        } }
        ErrorReporter.guard { try {
            database.shortcutDao.deleteAll()
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
        } }
        ErrorReporter.guard { try {
            database.widgetDao.clear()
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
        } }
        // These three share one try: if pageDao.deleteAll throws, apps are neither deleted nor
        // reinserted.
        ErrorReporter.guard { try {
            database.pageDao.deleteAll()
            appDao.deleteAll()
            appDao.insertAll(savedItems)
        } catch (ex: Exception) {
            ErrorReporter.report(ex)
        } }

        // Runs even when the writes above failed; the cache is cleared before getItems builds the
        // result list.
        mainViewModel.saveStore.load(mainViewModel)
        mainViewModel.saveStore.clearCache()

        return TaskResult(mainViewModel, firstStartManager,
            mainViewModel.saveStore.getItems(mainViewModel), taskParams.systemState)
    }

    override fun onCancelled(output: TaskResult?) {
        super.onCancelled(output)
        // AsyncTask's onCancelled(result) calls the no-argument onCancelled, so one cancellation
        // files both reports.
        ErrorReporter.report(RuntimeException("FirstStartTask canceled"))
    }

    override fun onProgressUpdate(vararg values: Float?) {
        super.onProgressUpdate(*values)

        // Only the first value is used; an empty call leaves progress unchanged.
        if (values.isNotEmpty()) {
            firstStartManager.progress.value =
                values[0]
        }
    }

    /**
     * Runs on the main thread only when the task was not cancelled.
     */
    override fun onPostExecute(output: TaskResult) {
        super.onPostExecute(output)

        output.firstStartManager.applyResult(output)
    }

    override fun onCancelled() {
        super.onCancelled()
        ErrorReporter.report(RuntimeException("OnFirstStartTaskCanceled"))
    }

    private lateinit var firstStartManager: SetupHelper

    /**
     * mainViewModel is a plain constructor parameter and is not stored.
     */
    class TaskResult(mainViewModel: MainViewModel, val firstStartManager: SetupHelper,
                     val appList: List<ItemInfo>, val systemState: SystemStateStore)
    class TaskParams(val mainViewModel: MainViewModel, val firstStartManager: SetupHelper,
                     val systemState: SystemStateStore)
}
