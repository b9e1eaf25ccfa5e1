/*
 * Base class for vault tasks run on a BaseHandler, giving subclasses the application context, an
 * album, counters and a cancel flag that cancel() sets for them to poll, plus empty prepare and
 * release hooks.
 */
package com.alvato.applock.modules.vault

import android.content.Context
import app.base.BaseHandler
import com.alvato.applock.app.GlobalApp
import java.util.concurrent.atomic.AtomicBoolean

abstract class VaultTaskBase : BaseHandler() {
    protected val app: GlobalApp get() = GlobalApp.instance
    protected val cancelFlag: AtomicBoolean = AtomicBoolean(false)
    protected var position = 0
    protected var album: SAlbum = SAlbum.empty
    protected var finishCount = 0
    protected val context: Context get() = app

    fun cancel() {
        cancelFlag.set(true)
    }

    open fun onPrepare() {

    }

    open fun onRelease() {

    }
}
