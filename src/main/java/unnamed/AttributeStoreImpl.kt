package unnamed

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Store that keeps nothing: it returns no entries and drops the ones it is given.
 */
class AttributeStoreImpl : AttributeStore {
    override fun getEntries(key: HttpUrl): List<Cookie> = emptyList()

    /**
     * Entries given here are dropped, so getEntries still returns none.
     */
    override fun setEntries(key: HttpUrl, entries: List<Cookie>) {
    }
}
