package unnamed

/**
 * Root of the LauncherBase class chain; it declares no members of its own.
 */
open class LauncherBaseCore
