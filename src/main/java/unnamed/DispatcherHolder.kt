package unnamed

/**
 * Created with the MainViewModel; nothing in the launcher reads from it yet.
 */
class DispatcherHolder
