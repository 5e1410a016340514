package dralalio.launcher.backend.model.common

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * Runs encoding on the Default dispatcher so large payloads do not block the calling thread.
 */
suspend fun <T> Json.stringifyAsync(saver: SerializationStrategy<T>, obj: T) = withContext(Dispatchers.Default) {
    stringify(saver, obj)
}

/**
 * The cast only succeeds if the loader also implements DeserializationStrategy.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> Json.parseAsync(loader: SerializationStrategy<T>, key: String) = withContext(Dispatchers.Default) {
    parse(loader as DeserializationStrategy<T>, key)
}
