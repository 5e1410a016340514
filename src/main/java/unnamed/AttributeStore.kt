/*
 * Stores and returns cookie lists per URL, and DEFAULT holds one shared AttributeStoreImpl
 * instance.
 */
package unnamed

import okhttp3.Cookie
import okhttp3.HttpUrl

interface AttributeStore {

    fun getEntries(key: HttpUrl): List<Cookie>

    fun setEntries(key: HttpUrl, entries: List<Cookie>)

    companion object {
        @JvmField
        val DEFAULT: AttributeStore = AttributeStoreImpl()
    }
}
