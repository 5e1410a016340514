package unnamed

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.scrollbar.AppListAdapter

/**
 * Rows and a display state handed to the home list's adapter from outside the activity (the
 * activity observes both), and the confirmation before those rows are deleted.
 */
class AppListModel {
    @JvmField
    val items = MutableLiveData<List<IconItem>>()

    @JvmField
    val state = MutableLiveData<Int>()

    /**
     * Cancel dismisses and leaves the rows alone; only the positive button empties them and
     * invalidates the adapter.
     */
    fun showDeleteDialog(activity: Activity, adapter: AppListAdapter) {
        AlertDialog.Builder(activity)
                .setMessage(R.string.app_list_delete_message_home)
                .setPositiveButton(R.string.app_list_delete_positive_home) { _, _ ->
                    items.value = emptyList()
                    adapter.invalidateItems(false)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
