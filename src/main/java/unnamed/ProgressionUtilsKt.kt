/*
 * Computes the last element a stepped int progression actually reaches, using a modulo that is
 * never negative.
 */
package unnamed

private fun Int.differenceModulo(other: Int, modulus: Int): Int =
  (this.positiveMod(modulus) - other.positiveMod(modulus)).positiveMod(modulus)

private fun Int.positiveMod(modulus: Int): Int {
  val mod = this % modulus
  return if (mod >= 0) mod else mod + modulus
}

internal fun getProgressionLastElement(start: Int, end: Int, step: Int): Int = when {
  // For start 1, end 9 and step 3, (0 - 1) mod 3 is 2, so the last element is 9 - 2 = 7.
  step > 0 -> if (start < end) end - end.differenceModulo(start, step) else end
  step < 0 -> if (start > end) end + start.differenceModulo(end, -step) else end
  else -> throw IllegalArgumentException("Step is zero.")
}
