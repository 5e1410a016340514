/*
 * Private open subclass of ScreenStubBase, visible only within this file.
 */
package unnamed

private open class ScreenStub : ScreenStubBase()
