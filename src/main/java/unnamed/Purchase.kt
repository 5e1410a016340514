package unnamed

/**
 * One row of the Purchase table, keyed by the purchase token. Flags bit 0 or 1 marks an owned
 * purchase.
 */
class Purchase(
    val purchaseToken: String,
    val sku: String,
    val purchaseTime: Long,
    val orderId: String,
    val jwt: String?,
    val flags: Int
)
