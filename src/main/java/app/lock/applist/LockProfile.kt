/*
 * Profile holding a protect level, title and app list. copy() leaves items empty, while deepCopy()
 * fills a new list with the same LockItem objects.
 */
package app.lock.applist

class LockProfile {
    val items: MutableList<LockItem> by lazy { mutableListOf() }

    /**
     * 该配置的保护模式
     */
    var protectLevel : Int = 3
    var title : String = ""

    fun copy() : LockProfile {
        val prof = LockProfile()
        prof.protectLevel = this.protectLevel
        prof.title = this.title
        return prof
    }

    fun deepCopy() : LockProfile {
        val prof = LockProfile()
        prof.protectLevel = this.protectLevel
        prof.title = this.title
        prof.items.addAll(this.items)
        return prof
    }

}
