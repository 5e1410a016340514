/*
 * Registers the concrete request and response classes so that values typed as WebSocketRequest or
 * WebSocketResponse can be encoded and decoded polymorphically.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

val webSocketModule = SerializersModule {
    // Serializing a request subclass that is not registered here throws a SerializationException.
    polymorphic(WebSocketRequest::class) {
        subclass(GetAllPostIdsRequest::class, GetAllPostIdsRequest.serializer())
        subclass(GetPostByIdRequest::class, GetPostByIdRequest.serializer())
        subclass(VoteRequest::class, VoteRequest.serializer())
        subclass(GetVotesForPostRequest::class, GetVotesForPostRequest.serializer())
    }
    // Each response's serial name, such as "vote" for VoteResponse, identifies its class in the
    // encoded output.
    polymorphic(WebSocketResponse::class) {
        subclass(GetAllPostIdsResponse::class, GetAllPostIdsResponse.serializer())
        subclass(GetPostByIdResponse::class, GetPostByIdResponse.serializer())
        subclass(VoteResponse::class, VoteResponse.serializer())
        subclass(GetVotesForPostResponse::class, GetVotesForPostResponse.serializer())
    }
}
