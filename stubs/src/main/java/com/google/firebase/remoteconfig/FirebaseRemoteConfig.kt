// Stand-in for Firebase Remote Config (not served by any registry here). It holds the defaults it
// is given and answers from them; there is no server, so every fetch completes unsuccessfully and
// nothing can be activated. A key keeps the first default given for it: no call changes it later.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()

    var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()

    val info: FirebaseRemoteConfigInfo
        get() = FirebaseRemoteConfigInfo(configSettings)

    /**
     * Unlike Remote Config, whose setDefaults replaces all earlier defaults.
     */
    fun setDefaults(defaults: Map<String, Any>) {
        defaults.forEach { (key, value) -> this.defaults.putIfAbsent(key, value) }
    }

    fun getString(key: String): String = defaults[key]?.toString() ?: ""

    fun getLong(key: String): Long = when (val value = defaults[key]) {
        is Number -> value.toLong()
        else -> value?.toString()?.toLongOrNull() ?: 0L
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> =
        Tasks.forException(FirebaseException("No remote config server"))

    /** Nothing is ever fetched, so there is nothing to activate. */
    fun activateFetched(): Boolean = false

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}

class FirebaseRemoteConfigSettings private constructor(val isDeveloperModeEnabled: Boolean) {
    class Builder {
        private var developerModeEnabled = false

        fun setDeveloperModeEnabled(enabled: Boolean) = apply { developerModeEnabled = enabled }

        fun build() = FirebaseRemoteConfigSettings(developerModeEnabled)
    }
}

class FirebaseRemoteConfigInfo(val configSettings: FirebaseRemoteConfigSettings)
