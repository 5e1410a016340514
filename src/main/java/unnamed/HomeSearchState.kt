/*
 * Keeps the home activity's UI flags in LiveData and queues launcher event codes for it; nothing
 * reaches the activity until observe is called with it. Codes travel two ways: postAction appends
 * to the list in idsLiveData, which ItemsObserver drains with a null payload. postEvent and
 * postActionWithPayload set eventQueue instead, and its observer hands over pendingPayload and
 * then clears it.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.IntValueHolder

/** [HomeActivity] 위한 state storage. */
class HomeSearchState {

    /**
     * Dispatches every queued code in list order, then empties the shared list so the next
     * reassignment does not replay them.
     */
    private class ItemsObserver(private val activity: HomeActivity) : Observer<MutableList<Int>> {
        override fun onChanged(items: MutableList<Int>) {
            items.forEach { item ->
                activity.onLauncherEvent(item, null)
            }
            items.clear()
        }
    }

    private val eventQueue = IntValueHolder()

    val idsLiveData = MutableLiveData<MutableList<Int>>()
    val searchVisibleLiveData = MutableLiveData<Boolean>()
    val searchActive = MutableLiveData<Boolean>()
    val flagLiveData = MutableLiveData<Boolean>()
    val settingsBadge = MutableLiveData<Boolean>()
    val scrollLocked = MutableLiveData<Boolean>()

    private var pendingPayload: Any? = null

    val isSearchActive: Boolean get() = (searchActive.value == true)

    init {
        searchActive.value = false
        // Without this list, postAction's add would be skipped on a null value.
        idsLiveData.value = ArrayList(2)
    }

    fun setSearchActive(active: Boolean) {
        searchActive.value = active
    }

    fun setSearchVisible(visible: Boolean) {
        searchVisibleLiveData.value = visible
    }

    fun postAction(item: Int) {
        idsLiveData.value?.add(item)
        // 같은 리스트를 다시 넣어 관찰자에게 알린다.
        idsLiveData.value = idsLiveData.value
    }

    fun postActionWithPayload(item: Int, payload: Any) {
        // The payload is stored before the value is set, so the observer reads this payload when
        // it fires.
        pendingPayload = payload

        eventQueue.setIntValue(item)
    }

    fun postEvent(event: Int) {
        eventQueue.setIntValue(event)
    }

    fun openSearch() {
        postAction(27)
    }

    fun openHome() {
        postAction(0)
    }

    fun observe(activity: HomeActivity) {
        eventQueue.observe(activity, Observer { event: Int ->
            activity.onLauncherEvent(event, pendingPayload)
            pendingPayload = null
        })
        idsLiveData.observe(activity, ItemsObserver(activity))
    }
}
