/*
 * Task queue that can remove the first queued task with a given mode.
 */
package unnamed

open class ModeTaskQueue : LockFreeTaskQueue<ModeTask>(false) {
    fun removeFirstOfMode(mode: BlockingMode): ModeTask? = removeFirstOrNullIf { it.mode == mode }
}
