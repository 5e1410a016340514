package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.LayoutDimensions
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The home widget as a saved item (a row of the Widget table, PageKey column 1). Flags: 1 restored
 * and waiting for an id, 2 without provider, 4 waiting for its configure activity, 16 id
 * allocated, 32 restore options in [intent]. The height is kept in pixels; the row stores dp.
 */
class WidgetItemInfo(mainViewModel: MainViewModel, private var entity: SaveItem) :
    ItemInfo(mainViewModel, AppKey(mainViewModel, entity.packageName, entity.user), PageKey(entity.id, 1)) {

    /**
     * Built once from the first entity; updateFromEntity does not change it.
     */
    val component = ComponentKey(packageUser, entity.className)

    var widgetId = entity.widgetId
    var flags = entity.flags
    var alignment = entity.alignment
    var height = 0
    var intent: Intent? = null
    var providerInfo: AppWidgetProviderInfo? = null

    /**
     * Placed after the field initializers; placed before them, they would overwrite height and the
     * others with their defaults.
     */
    init {
        updateFromEntity(entity)
    }

    val isProviderBound: Boolean
        get() = flags and (1 or 4) == 0

    /**
     * Every bit of flag must be set; hasFlag(1 or 4) is false when only one of them is set.
     */
    fun hasFlag(flag: Int) = flags and flag == flag

    fun setFlag(flag: Int, on: Boolean) {
        flags = if (on) flags or flag else flags and flag.inv()
    }

    /**
     * Clears flags 1 and 4 and leaves the others.
     */
    fun markBound() = setFlag(1 or 4, false)

    fun updateFromEntity(saveItem: SaveItem) {
        entity = saveItem
        widgetId = saveItem.widgetId
        flags = saveItem.flags
        alignment = saveItem.alignment
        // Stored dp to pixels; for example, 180 dp at density 2.75 gives 495 px, and save turns it
        // back into 180.
        height = (saveItem.height * LayoutDimensions.density).roundToInt()
        bind(saveItem.id, saveItem.label, saveItem.normalizedLabel, null, 0,
            ScrollSection.fromChar(saveItem.normalizedLabel), 0, 0)
    }

    // A widget is never shorter than its provider asks for.
    fun clampHeight(height: Int): Int =
        max(height, mainViewModel.heightUtil.getWidgetMinHeight(providerInfo?.minHeight ?: 0))

    /** Writes the row back; call it off the main thread. */
    fun save() {
        val e = entity
        // Only widgetId, height, alignment and flags come from this object; everything else is the
        // last entity's.
        mainViewModel.database.widgetDao.update(SaveItem(e.id, e.packageName, e.className, e.user, e.timeStamp,
            widgetId, e.label, e.normalizedLabel, e.width, (height / LayoutDimensions.density).roundToInt(), alignment, flags))
    }

    override val canLaunch: Boolean
        get() = true

    override fun loadIcon(): Drawable? = try {
        // Any failure, such as the package being gone, gives no icon rather than an error.
        context.packageManager.getApplicationIcon(component.packageName)
    } catch (e: Exception) {
        null
    }

    // Opens the app the widget belongs to.
    override fun open(view: View?, item: IconItem?, opts: Bundle?) {
        val launch = context.packageManager.getLaunchIntentForPackage(component.packageName)
        if (launch == null) {
            // Without a launch intent, the error is shown and launchWith is never reached.
            ErrorReporter.showActivityNotAvailable(context)
            return
        }
        // NEW_TASK lets the launch start from a context that is not an activity.
        ContextCompat.startActivity(context, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts)
        launchWith(item)
    }
}
