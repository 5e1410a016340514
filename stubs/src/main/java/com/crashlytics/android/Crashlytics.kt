// Stand-in for the Crashlytics crash-reporting kit (not served by any registry here): records
// nothing.
package com.crashlytics.android

class Crashlytics {
    companion object {
        @JvmStatic
        fun logException(throwable: Throwable) {}
    }
}
