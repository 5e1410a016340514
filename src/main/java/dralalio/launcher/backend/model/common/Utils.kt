/*
 * Suspend extensions that run Json encoding and decoding on Dispatchers.Default rather than the
 * caller's thread, and return the resulting string or value.
 */
package dralalio.launcher.backend.model.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

suspend fun <T> Json.stringifyAsync(saver: SerializationStrategy<T>, obj: T) = withContext(Dispatchers.Default) {
    encodeToString(saver, obj)
}

/**
 * Runs decoding on the Default dispatcher, like stringifyAsync.
 */
suspend fun <T> Json.parseAsync(loader: DeserializationStrategy<T>, key: String) = withContext(Dispatchers.Default) {
    // Here key is the JSON text that gets decoded.
    decodeFromString(loader, key)
}
