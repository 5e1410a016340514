// Stand-in for Firebase's FirebaseApp (not served by any registry here): only the start-up call
// the app makes. There is no Firebase project behind it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        /**
         * Never null here; Firebase returns null when no project options are found.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            return instance ?: FirebaseApp(context.applicationContext).also { instance = it }
        }
    }
}
