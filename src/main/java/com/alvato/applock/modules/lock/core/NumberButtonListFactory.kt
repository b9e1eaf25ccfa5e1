/*
 * Supplies a new, empty mutable list of NumberButton on every call.
 */
package com.alvato.applock.modules.lock.core

private object NumberButtonListFactory : Function0<MutableList<NumberButton>> {
    override fun invoke(): MutableList<NumberButton> = mutableListOf()
}
