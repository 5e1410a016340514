/*
 * Event holder for Int values; both of its setters end in the parent's setPendingValue.
 */
package dralalio.launcher.util

class IntValueHolder : SingleLiveEvent<Int>() {
  fun setIntValue(value: Int) = super.setPendingValue(value)
  /**
   * Routing through setIntValue, which calls super directly, keeps this override from calling
   * itself.
   */
  override fun setPendingValue(value: Int) = setIntValue(value)
}
