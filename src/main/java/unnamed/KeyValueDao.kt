package unnamed

import androidx.lifecycle.LiveData

/**
 * Purchase storage keyed by purchase token. Each update method takes one token and one value;
 * getAllLive lets callers observe purchase changes.
 */
abstract class KeyValueDao {
    abstract fun getJwt(purchaseToken: String): String?

    abstract fun updateJwt(purchaseToken: String, jwt: String?)

    abstract fun updateSku(purchaseToken: String, sku: String)

    abstract fun insert(purchases: List<Purchase>)

    abstract fun updateFlags(purchaseToken: String, flags: Int)

    abstract fun updatePurchaseTime(purchaseToken: String, purchaseTime: Long)

    abstract fun delete(purchases: List<Purchase>)

    abstract fun getAll(): Array<Purchase>

    abstract fun getAllLive(): LiveData<List<Purchase>>

    /**
     * Null when no entry exists.
     */
    abstract fun getFirstPurchaseTime(): Long?

    abstract fun updateOrderId(purchaseToken: String, orderId: String)

    abstract fun getLatestJwts(): List<String?>

    abstract fun getOrderIds(): List<String>
}
