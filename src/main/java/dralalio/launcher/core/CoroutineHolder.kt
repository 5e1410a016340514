/*
 * Owns one coroutine Job, created once with the holder.
 */
package dralalio.launcher.core

import kotlinx.coroutines.Job

class CoroutineHolder {
    val job: Job = Job()
}
