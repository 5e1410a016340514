// Stand-in for Fabric's start-up call (not served by any registry here): starts nothing.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor() {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Any) {}
    }
}
