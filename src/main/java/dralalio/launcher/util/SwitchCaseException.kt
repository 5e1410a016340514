/*
 * Runtime exception naming the unmatched string or integer value in its message; null prints as
 * "null".
 */
package dralalio.launcher.util

internal class SwitchCaseException(private val value: String?) : RuntimeException() {
    constructor(integer: Int?) : this(integer?.toString())

    override val message: String
        get() = "switch default type error: case $value"
}
