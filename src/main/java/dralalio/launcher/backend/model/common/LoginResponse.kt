package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * Result of an attempt to obtain a token for login.
 *
 * @param signInToken Token that can be used for signing in.
 * @param err If an error occurred, this parameter will be not-null.
 */
@Serializable
data class LoginResponse(
        val signInToken: String?,
        val err: String? = null
)
