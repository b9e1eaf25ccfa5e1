/*
 * Adapts a lambda to Runnable so it can be a Message callback.
 */
package app.service.handler

internal class ServiceTask(
    private val block: () -> Unit
) : Runnable {
    override fun run() {
        block()
    }
}
