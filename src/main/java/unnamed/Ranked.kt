/*
 * Implementers report two integer values, a rank and a weight.
 */
package unnamed

interface Ranked {
  fun rank() : Int
  fun weight() : Int
}
