/*
 * Row model for one app in the lock list.
 */
package app.lock.applist

import android.content.Context
import com.alvato.applock.R

class LockItem {
    var label = ""
    var subtitle = ""
    var packageName = ""
    var sortOrder = 3
    var isLocked = false

    fun getLabelWithStatus(ctx: Context) : String {
        return ctx.getString(if (isLocked) R.string.protect_startup else R.string.protect_stop) + label
    }

    /**
     * Equality and hashCode use only packageName, so two items for the same package collide in
     * sets and maps.
     */
    override fun equals(other : Any?) : Boolean {
        if (other is LockItem) {
            return other.packageName == this.packageName
        }
        return super.equals(other)
    }

    override fun hashCode() : Int {
        return packageName.hashCode()
    }
}
