/*
 * Wraps a lambda as a Runnable that calls it on each run().
 */
package app.ui.base

internal class ActivityTask(
    private val block: () -> Unit
) : Runnable {
    override fun run() {
        block()
    }
}
