/*
 * Lets the user edit the label of the pending details item, which is either an app entry or a
 * shortcut, and saves it to the database. onCreate takes the item from the details manager, shows
 * its current label and loads its original label on a background dispatcher, calling initHeader
 * again once that label arrives. A text watcher keeps textUnchanged and the restore button in step
 * with the edit text. commitRename reads that flag, updates the matching entity off the main
 * thread and commits the resulting change queue in the view model's scope.
 */
package dralalio.launcher.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ErrorReporter
import unnamed.ItemChangeQueue
import unnamed.ItemInfo
import unnamed.LabelProvider
import unnamed.ShortcutAppHsi
import unnamed.ShortcutItemInfo

/** Allows users to edit the label for an application or a shortcut.  */
class RenameItemInfoActivity : AppCompatActivity() {

    private var inputMethodManager: InputMethodManager? = null

    private lateinit var mainViewModel: MainViewModel
    private lateinit var itemInfo: ItemInfo
    /**
     * True when the field has no graphic character or equals the original label; commitRename then
     * passes null instead of the typed text.
     */
    private var textUnchanged: Boolean = false
    /**
     * Original label: the activity label for apps, or the shortcut's originalLabel or label. It
     * stays empty until the background lookup in onCreate finishes, so earlier checks compare
     * against the empty string.
     */
    private var label: String = ""

    private fun scheduleFinish() {
        // Closes after 100 ms on the current thread's looper; used when onCreate gives up before
        // or after setting content.
        Handler().postDelayed({ finish() }, 100)
    }

    /** Save the new label and close the activity.  */
    @Suppress("LiftReturnOrAssignment")
    private fun commitRename() {
        // Compares with itemInfo.label, the label shown now, not the original label; identical
        // text writes nothing, but the activity still finishes.
        if (itemInfo.label != findViewById<AppCompatEditText>(R.id.edit_text).text.toString()) {
            // Example: the original label is "Mail" and the shown label is "Inbox"; typing "Mail"
            // gives textUnchanged true, so the factory receives null. Blank text does the same.
            val newLabel = if (textUnchanged) null else
                findViewById<AppCompatEditText>(R.id.edit_text).text.toString()
            // A local val is needed because the lateinit property cannot be smart-cast inside the
            // is checks below.
            val item = itemInfo
            mainViewModel.launch {
                // The database work runs on LauncherUtils.dispatcher; the filled queue is returned
                // so that commit runs back in the view model scope's context.
                val queue = withContext(LauncherUtils.dispatcher) {
                    val queue = ItemChangeQueue(mainViewModel)
                    if (item is ShortcutAppHsi) { // Update app label
                        val appDao = mainViewModel.database.appDao
                        val factory = AppEntityFactory(mainViewModel)
                        // If no saved entity or no activity info is found, nothing is written and
                        // the queue stays empty.
                        appDao.getSavedItem(item.infoId.index)?.let { appEntity ->
                            mainViewModel.launcherApps.findActivityInfo(item.component)?.let {
                                factory.setCustomLabel(it, appEntity, newLabel)
                                // A failed update is reported and its change is left out of the
                                // queue; the commit still runs.
                                try {
                                    appDao.update(appEntity)
                                    queue.addChange(ItemChangeQueue.AppItemChange(item, appEntity), true)
                                } catch (e: Exception) {
                                    ErrorReporter.report(e)
                                }
                            }
                        }
                    } else if (item is ShortcutItemInfo) { // Update shortcut label
                        val shortcutDao = mainViewModel.database.shortcutDao
                        try {
                            shortcutDao.findById(item.infoId.index)?.let { entity ->
                                ShortcutEntityFactory.setLabel(
                                    entity, LabelProvider(mainViewModel), newLabel
                                )
                                shortcutDao.update(entity)
                                queue.addChange(ItemChangeQueue.ShortcutItemChange(item, entity), true)
                            }
                        } catch (e: Exception) {
                            ErrorReporter.report(e)
                        }
                    } else throw SwitchCaseException(item.toString())
                    queue
                }
                queue.commit()
            }
        }

        // Finishes at once without waiting for the save coroutine.
        finish()
    }

    private fun initHeader() {
        val headerTextView = findViewById<AppCompatTextView>(R.id.header_text_view)
        headerTextView.text = getString(R.string.edit_rename_app, label)
        val editText = findViewById<AppCompatEditText>(R.id.edit_text)
        editText.hint = label
        updateRestoreButton()
    }

    /** Update the state of the restore button.  */
    private fun updateRestoreButton() {
        val editText = findViewById<AppCompatEditText>(R.id.edit_text)
        val text = editText.text
        // isGraphic is false for empty or whitespace-only text, so "  " counts as unchanged and
        // hides the restore button.
        textUnchanged = !TextUtils.isGraphic(text) ||
                text.toString() == label
        val restoreButton = findViewById<AppCompatImageView>(R.id.restore_button)
        LauncherUtils2.setVisibleOrGone(restoreButton, !textUnchanged)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lay out the content behind the status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        mainViewModel = LauncherApplication.get(this)
        val detailsManager = mainViewModel.detailsManager
        // Anything that is not an ItemInfo, including no pending entry, closes the activity after
        // a short delay.
        val item = detailsManager.pending?.let { it.item as? ItemInfo }
        if (item == null) {
            scheduleFinish()
            return
        }
        itemInfo = item

        mainViewModel.launch {
            try {
                // Any missing label or entity throws; the catch shows the error and closes the
                // activity.
                label = withContext(LauncherUtils.dispatcher) {
                    when (item) {
                        is ShortcutAppHsi -> mainViewModel.launcherApps.findActivityInfo(
                            item.component
                        )?.label?.toString() ?: throw IllegalStateException("App label null")
                        is ShortcutItemInfo -> mainViewModel.database.shortcutDao.findById(
                            item.infoId.index
                        )?.let { it.originalLabel ?: it.label }
                            ?: throw IllegalStateException("Shortcut entity null")
                        else -> throw SwitchCaseException(item.toString())
                    }
                }
                initHeader()
            } catch (e: Exception) {
                ErrorReporter.showError(this@RenameItemInfoActivity, e)
                scheduleFinish()
            }
        }

        // The theme is set before setContentView so that the layout inflates with it.
        detailsManager.finishTransition(true)
        setTheme(mainViewModel.wallpaper.detailsTheme)
        setContentView(R.layout.activity_rename_app)

        // The field starts with the current label, which may differ from the original label loaded
        // above.
        findViewById<AppCompatEditText>(R.id.edit_text).setText(item.label)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        findViewById<DismissView>(R.id.dismiss_view)
            .clickWithoutMovementListener = this::finish

        // Mark the edit text field as the active view
        if (findViewById<AppCompatEditText>(R.id.edit_text).requestFocus()) {
            // The keyboard is forced open only if focus was taken; onPause hides it again.
            inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        findViewById<AppCompatImageView>(R.id.icon_image_view).setImageDrawable(item.image)
        initHeader()
        findViewById<AppCompatEditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateRestoreButton()
            }
        })
        findViewById<AppCompatImageView>(R.id.restore_button)
            .setOnClickListener { v -> findViewById<AppCompatEditText>(R.id.edit_text).setText(label) }
        findViewById<AppCompatTextView>(R.id.button_positive)
            .setOnClickListener { v -> commitRename() }
        // Only the Done action commits; returning false leaves other actions to the default
        // handling.
        findViewById<AppCompatEditText>(R.id.edit_text).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                commitRename()
                true
            } else false
        }
    }

    override fun onPause() {
        super.onPause()

        if (inputMethodManager != null) {
            inputMethodManager!!.hideSoftInputFromWindow(findViewById<AppCompatEditText>(R.id.edit_text).windowToken, 0)
        }
    }

}
