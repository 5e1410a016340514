package dralalio.launcher.util

/**
 * lerp(a, b, inverseLerp(s, e, x)) maps x from [s, e] onto [a, b]. Example: lerp(10, 20, 0.25) =
 * 12.5. In clamp, min wins if min > max.
 */
object Interpolator {
    /**
     * Simple clamp.
     * @param min Lower bound of the clamped range.
     * @param max Upper bound of the clamped range.
     * @param value Our target to clamp.
     * @return value limited to the range [min, max].
     */
    fun clamp(min: Float, max: Float, value: Float): Float =
        Math.max(min, Math.min(max, value))

    /**
     * Reverse interpolation - a sort of reverse lerp.
     *
     * Given an interval determined by start & end, we find what value x has as a fraction along that interval.
     * Using our reverse interpolation to find our t value, we can then use lerp to find the mapped
     * value between another interval (say 0 and 1).
     * @param start Lower value of the domain of our reverse interpolation.
     * @param end Higher value of the domain of our reverse interpolation.
     * @param x our target value.
     * @return the position of x relative to [start, end], 0 at start and 1 at end.
     */
    fun inverseLerp(start: Long, end: Long, x: Long): Float {
        // Equal bounds would divide by zero, so they are rejected.
        if (end - start == 0L) throw IllegalArgumentException("Can't reverse interpolate with domain size of 0")
        // Example: start 100, end 200, x 150 gives 0.5. Values outside the range give results
        // below 0 or above 1, unclamped.
        return (x - start).toFloat() / (end - start)
    }


    /**
     * Linearly interpolate between start and end by factor t.
     * @param start Lower value of the domain of our lerp.
     * @param end Higher value of the domain of our lerp.
     * @param t Factor to use for interpolation.
     * @return linearly interpolated value between start and end.
     */
    fun lerp(start: Float, end: Float, t: Float): Float =
        start + t * (end - start)
}
