package unnamed

/** The plans the purchase screen offers. */
enum class ProductType { PRO_IAP, PRO_SUB }
