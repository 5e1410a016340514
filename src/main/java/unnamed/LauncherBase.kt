/*
 * Open, empty subclass of LauncherBaseCore that other classes can extend.
 */
package unnamed

open class LauncherBase : LauncherBaseCore()
