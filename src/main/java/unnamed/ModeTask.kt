package unnamed

/**
 * A task to run, with the mode that tells whether it may block its thread.
 */
abstract class ModeTask(val mode: BlockingMode) : Runnable
