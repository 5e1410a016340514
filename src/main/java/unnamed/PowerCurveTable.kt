/*
 * Precomputes 32 samples of 2.5·x^1.5 over [0, 1) and looks values up by truncating the input to a
 * slot.
 */
package unnamed

class PowerCurveTable {

    private val table = buildTable()

    private fun buildTable(): DoubleArray {
        val tableSize = 32
        return DoubleArray(tableSize) { index ->
            curve(index.toDouble() / tableSize.toDouble())
        }
    }

    private fun curve(input: Double) = Math.pow(input, 1.5) * 2.5

    fun lookup(input: Double): Double {
        // For example, 0.5 maps to slot 16, giving 2.5·0.5^1.5 ≈ 0.88; inputs of 1 or more return
        // 1.0.
        val index = (input * table.size).toInt()
        return if (index < table.size) {
            table[index]
        } else {
            1.0
        }
    }
}
