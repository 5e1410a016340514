/*
 * Context wrapper that forwards calls to the given context, annotated as targeting API level 24.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper

@TargetApi(24)
open class Api24Context(context: Context) : ContextWrapper(context)
