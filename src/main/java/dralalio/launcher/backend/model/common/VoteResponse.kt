/*
 * Reply to a vote request, carrying only a status code under the serial name "vote".
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteResponse(override val status: Int) : WebSocketResponse()
