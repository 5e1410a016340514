/*
 * Base class for launchable list items: it holds each item's label, scroll section, priority, sort
 * index and a cached icon, and compares items by their `infoId` key. A subclass calls `bind` to
 * fill the `lateinit` fields before `title`, `toString` or the comparators read them.
 * `setImageAsync` shows the cached image or starts a coroutine on the main thread that loads the
 * icon on `LauncherUtils.dispatcher`. The companion object picks one of two sort orders from a
 * preference.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.details.DetailsItem
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2.getScaleUpOptions
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ItemInfo : DetailsItem, CoroutineScope {

    protected val context: Context

    abstract val canLaunch: Boolean

    open fun hasCustomIcon() = false

    val infoType get() = infoId.column

    val packageUser: AppKey
    val infoId: PageKey

    /**
     * `label`, `normalizedLabel` and `section` are set only by `bind`, so reading them before
     * `bind` throws `UninitializedPropertyAccessException`.
     */
    lateinit var label: String
        private set
    lateinit var normalizedLabel: String
        private set
    lateinit var section: ScrollSection
        private set

    override val title get() = label

    var icon2: Drawable? = null
        private set
    override var isIconReady: Boolean = false

    protected val mainViewModel: MainViewModel

    /**
     * This holds the earliest time at which `refreshIfDue` returns true again. It starts at 0, so
     * the first call with a non-negative time returns true.
     */
    private var lastUpdateTime = 0L
    val priority get() = priorityValue.get()
    /**
     * Priority and sort index are kept in `AtomicInteger`s, so reads and writes of them are atomic
     * on any thread.
     */
    private val priorityValue = AtomicInteger()
    fun setPriority(v: Int) = priorityValue.set(v)

    val sortIndex get() = sortIndexValue.get()
    private val sortIndexValue = AtomicInteger()

    /**
     * Coroutines launched from an item run on the main thread, so `setImageAsync` can update the
     * view holder once loading finishes.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    constructor(mainViewModel: MainViewModel, packageUser: AppKey, infoID: PageKey) {
        this.mainViewModel = mainViewModel
        this.context = mainViewModel.context
        this.packageUser = packageUser
        this.infoId = infoID
    }

    protected fun bind(id: Int, label: String, normalizedLabel: String,
            icon: Drawable?, iconColor: Int, section: ScrollSection,
            priority: Int, sortIndex: Int) {
        // Precondition: the bound id must equal `infoId.index`, otherwise `require` throws
        // `IllegalArgumentException` and no field is changed.
        require(this.infoId.index == id) { "id doesn't match: $id vs ${this.infoId.index}"}

        this.label = label
        this.normalizedLabel = normalizedLabel
        this.icon2 = icon
        this.section = section
        this.priorityValue.set(priority)
        this.sortIndexValue.set(sortIndex)
        image = icon

        // A null icon clears isIconReady, so setImageAsync will load it later.
        isIconReady = false
        if (image != null) {
            isIconReady = true
        }
    }

    override var image: Drawable? = null

    abstract override fun loadIcon(): Drawable?

    open fun onRectChanged(rect: Rect?, animationOpts: Bundle?) {}

    abstract fun open(view: View? = null, item: IconItem? = null,
        opts: Bundle? = getScaleUpOptions(view))

    fun setImageAsync(asyncImageViewHolder: AsyncImageViewHolder) {
        // The method stops here when the holder accepts the cached image. It also stops when the
        // icon is already marked ready, even if `image` is null.
        if (asyncImageViewHolder.trySetImage(image) || isIconReady)
            return

        // The job is handed to the holder. `loadIcon` runs off the main thread, and storing the
        // result and setting the flag happen back on Main.
        asyncImageViewHolder.setJob(launch {
            image = withContext(LauncherUtils.dispatcher) { loadIcon() }
            isIconReady = true
            asyncImageViewHolder.setImage(image)
        })
    }

    protected fun launchWith(item: IconItem?) {
        mainViewModel.analytics.logLaunch(this, item)
    }

    // Returns true at most once every 30 minutes
    fun refreshIfDue(time: Long): Boolean {
        // Example: with `lastUpdateTime` 0, a call with time 1000 returns true and sets the next
        // due time to 1000 + 1,800,000 = 1,801,000. A call at 1,800,999 then returns false.
        return if (time >= lastUpdateTime) {
            lastUpdateTime = time + DateUtils.MINUTE_IN_MILLIS * 30
            true
        } else {
            false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ItemInfo)
            return false

        // Equality depends only on `infoId`, so two items with the same key but different labels
        // are equal; `hashCode` matches this.
        return infoId == other.infoId
    }

    override fun hashCode() = infoId.hashCode()

    fun validate(): ItemInfo {
        // An index of 0 is rejected. Otherwise the item itself is returned, so the call can be
        // chained.
        if (infoId.index == 0) {
            throw IllegalStateException("ItemInfo ID is 0")
        }

        return this
    }

    /**
     * Clearing the image and the ready flag makes a later `setImageAsync` load the icon again.
     */
    fun clearAndRemove() {
        image = null
        isIconReady = false

        mainViewModel.screenManager.removeItemInfo(this)
    }

    override fun toString(): String {
        return "$label($infoId)"
    }

    companion object {

        /**
         * Smart order: section ascending, then priority descending, then sort index descending,
         * then normalized label ascending, then index descending.
         */
        private val smartComparator = Comparator<ItemInfo> { o1, o2 ->
            // Sort by section
            var diff = o1.section.compareTo(o2.section)
            if (diff != 0) return@Comparator diff

            diff = o2.priority - o1.priority
            if (diff != 0) return@Comparator diff

            diff = o2.sortIndex - o1.sortIndex
            if (diff != 0) return@Comparator diff

            diff = o1.normalizedLabel.compareTo(o2.normalizedLabel)
            if (diff != 0) return@Comparator diff

            // Higher IDs first
            diff = o2.infoId.index - o1.infoId.index
            diff
        }

        /**
         * The same order without priority and sort index.
         */
        private val sectionLabelComparator = Comparator<ItemInfo> { o1, o2 ->
            // Sort by section
            var diff = o1.section.compareTo(o2.section)
            if (diff != 0) return@Comparator diff

            diff = o1.normalizedLabel.compareTo(o2.normalizedLabel)
            if (diff != 0) return@Comparator diff

            diff = o2.infoId.index - o1.infoId.index
            diff
        }

        fun comparatorFor(mainViewModel: MainViewModel): Comparator<ItemInfo> {
            // The preference defaults to true, so smart sort is used unless the key is stored as
            // false.
            val smartSort = mainViewModel.prefs.getBoolean("dralalio.launcher.key.SMART_SORT", true)

            return if (smartSort)
                smartComparator
            else sectionLabelComparator
        }
    }
}
