package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * Feed 5 holds at most one item: the widget shown on the home screen.
 */
class HomeWidget(mainViewModel: MainViewModel, feedId: Int, page: Int) : FeedData(feedId, page, mainViewModel) {
    interface Listener {
        fun onItemChanged(id: Int, info: ItemInfo?)
    }

    private val listeners = mutableListOf<Listener>()

    val item: ItemInfo? get() = itemList().firstOrNull()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** A new widget replaces the old one. */
    override fun addItems(itemInfos: List<ItemInfo>) = setItems(itemInfos.takeLast(1))

    override fun setItems(itemInfos: List<ItemInfo>) {
        // super already notifies the feed observers. refresh then tells the widget listeners.
        super.setItems(itemInfos)
        refresh(item)
    }

    override fun removeItems(itemInfos: List<ItemInfo>) {
        val had = item
        super.removeItems(itemInfos)
        // Listeners hear only when the shown widget changed. Removing other items stays silent.
        if (had != item) refresh(item)
    }

    /** Tells the listeners the widget changed; null stands for the current one. */
    fun refresh(info: ItemInfo?) {
        val changed = info ?: item
        // A copy, so a listener can remove itself while being notified.
        onMain { for (listener in listeners.toList()) listener.onItemChanged(feedId, changed) }
    }
}
