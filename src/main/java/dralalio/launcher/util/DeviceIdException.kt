/*
 * Exception with one fixed message and no cause.
 */
package dralalio.launcher.util

class DeviceIdException : Exception("did doesn't match.")
