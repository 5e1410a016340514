package unnamed

import android.graphics.drawable.Drawable

/** A titled group of an icon pack's icons, as its drawable.xml lists them. */
class IconCategory(val title: String) {
    private val entries = ArrayList<IconEntry>()

    fun add(entry: IconEntry) {
        entries.add(entry)
    }

    /**
     * Returns the live list, not a copy, so later add calls show through it.
     */
    fun iconEntries(): List<IconEntry> = entries
}

/** One icon of a pack: a drawable resource of the pack's package. */
class IconEntry(val owner: IconItemBase, val resId: Int) {
    /** The resource's entry name, which icon search matches against. */
    val name: String get() = try { owner.resources?.getResourceEntryName(resId) ?: "" } catch (e: Exception) { "" }

    fun loadDrawable(): Drawable? = owner.loadDrawable(resId)
}
