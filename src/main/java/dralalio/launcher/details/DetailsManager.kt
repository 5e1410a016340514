package dralalio.launcher.details

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.RenameItemInfoActivity
import unnamed.ItemInfo

/**
 * Opens the details sheet of an item (a long press on its tile) and keeps the item while a page
 * of the sheet (rename, icon) is open.
 */
class DetailsManager {
    /**
     * setMainViewModel must run before show or Navigator.show, or this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainViewModel: MainViewModel
    private var sheet: BottomSheetDialog? = null

    /** The item whose sheet is open, or whose rename page is starting. */
    var pending: LaunchState? = null
        private set

    fun setMainViewModel(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
    }

    /** Shows the sheet of [item] over the activity of [view], noting the current screen id. */
    fun show(view: View, item: DetailsItem): Boolean {
        val activity = view.context as? Activity ?: return false
        val state = LaunchState(item, mainViewModel.screenManager.currentScreenId, Navigator(activity))
        // Closes any sheet still open and drops its item before the new one becomes pending.
        finishTransition(false)
        pending = state
        val list = activity.layoutInflater.inflate(R.layout.details_sheet, null) as RecyclerView
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = DetailsAdapter(mainViewModel, state)
        sheet = BottomSheetDialog(activity).apply {
            setContentView(list)
            // An older sheet dismissed late must not clear the reference to a newer one.
            // Dismissing leaves pending as it is.
            setOnDismissListener { if (sheet === this) sheet = null }
            show()
        }
        return true
    }

    /** Closes the sheet; with keepPending the item stays for the page that was opened from it. */
    fun finishTransition(keepPending: Boolean) {
        sheet?.dismiss()
        sheet = null
        if (!keepPending) pending = null
    }

    class LaunchState(val item: DetailsItem, val screenId: Int, val navigator: Navigator)

    /** Opens the pages of the sheet: 23 rename, 24 custom icon. */
    inner class Navigator(private val activity: Activity) {
        fun show(page: Int) {
            // Nothing opens unless the pending item is an ItemInfo. Unknown page numbers are
            // ignored.
            val item = pending?.item as? ItemInfo ?: return
            when (page) {
                // The sheet and pending stay as they are, so the rename page can read the item
                // from pending.
                23 -> activity.startActivity(Intent(activity, RenameItemInfoActivity::class.java))
                24 -> {
                    // The sheet closes but pending keeps the item while the icon picker is open.
                    finishTransition(true)
                    mainViewModel.iconPackManager.showIconPicker(activity, item)
                }
            }
        }
    }
}
