// Stand-in for Firebase Analytics (not served by any registry here): takes the app's events and
// records nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {}

    fun logEvent(name: String, params: Bundle?) {}

    object Param {
        const val VALUE = "value"
        const val SEARCH_TERM = "search_term"
    }

    object Event {
        const val SEARCH = "search"
    }

    companion object {
        private val instance by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
