/*
 * Adapts a lambda to Runnable for BaseApp.postDelayed's Message callback.
 */
package app.base

internal class AppBlockRunnable(private val block: () -> Unit) : Runnable {

    override fun run() {
        block()
    }
}
