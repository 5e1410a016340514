package unnamed

/**
 * One row of the Widget table: a bound app widget of one user. widgetId is the app widget id.
 */
class SaveItem(
    var id: Int,
    val packageName: String,
    val className: String,
    val user: Long,
    val timeStamp: Long,
    val widgetId: Int,
    var label: String,
    var normalizedLabel: String,
    var width: Int,
    var height: Int,
    var alignment: Int,
    var flags: Int
)
