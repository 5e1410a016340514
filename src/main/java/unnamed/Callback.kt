package unnamed

import java.io.IOException

/**
 * Receives a Call's outcome: an IOException on failure, or else the Response.
 */
internal interface Callback {

    fun onFailure(call: Call, e: IOException)

    fun onResponse(call: Call, response: Response)
}
