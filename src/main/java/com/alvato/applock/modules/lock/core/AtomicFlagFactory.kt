/*
 * Supplies a new AtomicBoolean, starting false, on every call.
 */
package com.alvato.applock.modules.lock.core

import java.util.concurrent.atomic.AtomicBoolean

private object AtomicFlagFactory : Function0<AtomicBoolean> {
    override fun invoke(): AtomicBoolean = AtomicBoolean(false)
}
