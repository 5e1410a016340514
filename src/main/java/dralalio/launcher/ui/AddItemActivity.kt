/*
 * Handles a pin request for a shortcut or app widget carried by the launching intent. onCreate
 * reads the request, picks a layout by its type, and loads the preview icon and label on
 * LauncherUtils.dispatcher before setting them on the views. The positive button accepts a
 * shortcut directly; for a widget it asks widgetManager to create one, and the callback
 * onWidgetAdded accepts the request with the new widget id. After acceptance this package's home
 * activity is started. Missing, invalid or unknown requests are reported and the activity
 * finishes.
 */
package dralalio.launcher.ui

import android.app.ActivityOptions
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ItemList
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.showAndLog
import dralalio.launcher.widget.WidgetManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.IconDrawable
import unnamed.ShortcutWrapper

class AddItemActivity : BaseActivity(), View.OnClickListener,
    WidgetManager.WidgetCallback {
    private lateinit var mainViewModel: MainViewModel
    private lateinit var pinItemRequest: LauncherApps.PinItemRequest
    /**
     * Set once a widget request is accepted, so that the pause caused by going home finishes this
     * activity.
     */
    private var shouldFinish = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // Null means the intent carried no pin request, so nothing can be shown or accepted and
        // the activity closes before any layout is set.
        val pinItemRequest = LauncherUtils.getPinItemRequest(intent)
        if (pinItemRequest == null) {
            RuntimeException("Pin item request null").showAndLog(this)
            finish()
            return
        }
        this.pinItemRequest = pinItemRequest
        mainViewModel = LauncherApplication.get(this)
        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(mainViewModel.wallpaper.launcherTheme)
        // Only shortcut and app widget requests get a layout; any other type is reported and
        // finishes here, so later branches only ever see these two types.
        val layout: Int = when (this.pinItemRequest.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> R.layout.activity_add_item_shortcut
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> R.layout.activity_add_item_widget
            else -> {
                SwitchCaseException(this.pinItemRequest.requestType).showAndLog(this)
                finish()
                return
            }
        }
        setContentView(layout)
        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val textView = findViewById<TextView>(R.id.content_text_view)
        findViewById<TextView>(R.id.button_positive).setOnClickListener(this)
        when (this.pinItemRequest.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                // The `!!` throws if the request returns no provider info.
                val appWidgetProviderInfo = this.pinItemRequest.getAppWidgetProviderInfo(this)!!
                // Loading runs on the dispatcher inside withContext, and the views are only
                // touched after it returns.
                launch {
                    val (icon, label) = withContext(LauncherUtils.dispatcher) {
                        // Rendered preview first, then the provider's preview image, then its icon
                        val drawable =
                            LauncherUtils.getWidgetPreview(
                                this@AddItemActivity.pinItemRequest
                            )?.let {
                                LauncherUtils.renderWidgetPreview(this@AddItemActivity, it, appWidgetProviderInfo, 0)?.let {
                                    IconDrawable(
                                        it
                                    )
                                }
                            }
                                ?: appWidgetProviderInfo.loadPreviewImage(this@AddItemActivity, 0)
                                ?: appWidgetProviderInfo.loadIcon(this@AddItemActivity, 0)
                        // The label is loaded in the same background block and returned with the
                        // drawable as a pair.
                        val label =
                            appWidgetProviderInfo.loadLabel(this@AddItemActivity.packageManager)
                        drawable to label
                    }
                    iconImageView.setImageDrawable(icon)
                    textView.text = label
                }
            }
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                val shortcutWrapper =
                    ShortcutWrapper(mainViewModel, this.pinItemRequest.shortcutInfo!!)
                // The label is set at once; only the icon is loaded in the background.
                textView.text = shortcutWrapper.getLabel()
                launch {
                    val icon = withContext(LauncherUtils.dispatcher) {
                        shortcutWrapper.getIcon(0)
                    }
                    iconImageView.setImageDrawable(icon)
                }
            }
            else -> throw SwitchCaseException(this.pinItemRequest.requestType)
        }
    }

    /**
     * Part of WidgetCallback: the id is written into the same bundle that onClick passed as
     * options, and that bundle is handed to accept. shouldFinish is set before goHome so that the
     * following onPause closes this activity.
     */
    override fun onWidgetAdded(appWidgetId: Int) {
        shouldFinish = true
        widgetOptions?.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        pinItemRequest.accept(widgetOptions)
        goHome()
    }

    /**
     * Created fresh on each positive-button click for a widget and shared between
     * requestCreateWidget and onWidgetAdded; while it is null, putInt is skipped and accept
     * receives null.
     */
    private var widgetOptions: Bundle? = null
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.button_positive -> when (pinItemRequest.requestType) {
                LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                    widgetOptions = Bundle()
                    val appWidgetProviderInfo =
                        pinItemRequest.getAppWidgetProviderInfo(this)!!
                    // Creation is not finished here; its result arrives later through the callback
                    // passed as this.
                    mainViewModel.widgetManager.requestCreateWidget(
                        appWidgetProviderInfo,
                        this,
                        configureAllowed = false,
                        callback = this,
                        options = widgetOptions
                    )
                }
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                    // The request is accepted only while it is still valid; otherwise it is
                    // reported and the activity closes without going home.
                    if (pinItemRequest.isValid) {
                        pinItemRequest.accept()
                        // Syncs the app's shortcuts now, so the pinned one is stored and shown.
                        mainViewModel.shortcutManager.onNShortcutsChanged(ItemList<PackageUserKey>().apply { add(PackageUserKey(pinItemRequest.shortcutInfo!!.`package`, mainViewModel.userManager.getSerialNumber(pinItemRequest.shortcutInfo!!.userHandle))) })
                        goHome()
                    } else {
                        RuntimeException("Pin request invalid").showAndLog(this)
                        finish()
                    }
                }
                else -> throw SwitchCaseException(pinItemRequest.requestType)
            }
            else -> throw SwitchCaseException(v.id)
        }
    }

    /**
     * Starts this package's home activity in a new task, with no enter animation and a fade-out
     * for the leaving screen.
     */
    private fun goHome() {
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setPackage(packageName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ActivityOptions.makeCustomAnimation(
                this, 0, android.R.anim.fade_out
            ).toBundle()
        )
    }

    /**
     * Part of WidgetCallback: an invalid request is reported, the activity finishes, and false is
     * returned; a valid one returns true.
     */
    override fun isActive(): Boolean {
        pinItemRequest.run {
            if (!isValid) {
                RuntimeException("Pin request invalid").showAndLog(this@AddItemActivity)
                finish()
                return false
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is passed to widgetManager, together with this activity, before
        // the default handling runs.
        mainViewModel.widgetManager.onActivityResult(this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // Finishes only after a widget was added; otherwise pausing leaves the activity in place.
        if (shouldFinish) finish()
    }
}
