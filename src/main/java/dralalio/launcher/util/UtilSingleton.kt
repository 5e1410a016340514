/*
 * Declares an empty singleton object with no members or state.
 */
package dralalio.launcher.util

object UtilSingleton
