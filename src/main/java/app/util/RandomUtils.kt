/*
 * Draws random integers in a half-open range from Kotlin's shared default generator.
 */
package app.util

import kotlin.random.Random

object RandomUtils {

    /** A random number from [from] (inclusive) to [until] (exclusive). */
    fun nextInt(from: Int, until: Int): Int = Random.nextInt(from, until)
}
