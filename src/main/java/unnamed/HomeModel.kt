package unnamed

/**
 * The item the launcher is focused on; listeners hear event 5 when it changes.
 */
class HomeModel {
    interface Listener {
        fun onEvent(event: Int, itemInfo: ItemInfo?)
    }

    private val listeners = ArrayList<Listener>()

    var focusedItem: ItemInfo? = null
        set(value) {
            field = value
            // Fires on every set, even when the same item is set again. Null means focus was
            // cleared.
            listeners.forEach { it.onEvent(5, value) }
        }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }
}
