/*
 * Wraps a Context in a plain ContextWrapper, marked as targeting API level 28.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper

@TargetApi(28)
class ApiContextWrapper(context: Context) : ContextWrapper(context)
