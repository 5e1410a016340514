/*
 * Receives a call's outcome: an IOException failure or an okhttp Response.
 */
package unnamed

import java.io.IOException
import okhttp3.Response

interface Callback {

    fun onFailure(call: Call, e: IOException)

    fun onResponse(call: Call, response: Response)
}
