/*
 * Orders locked items before unlocked ones, then by label ignoring case.
 */
package app.lock.applist

class LockItemComparator : Comparator<LockItem> {
    override fun compare(o1 : LockItem, o2 : LockItem) : Int {
        if (o1.isLocked && !o2.isLocked) {
            return -1
        } else if (!o1.isLocked && o2.isLocked) {
            return 1
        }
        return o1.label.compareTo(o2.label, true)
    }
}
