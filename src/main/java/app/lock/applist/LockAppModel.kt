/*
 * One lock record: package name plus integer type, with equality and hashing using only the
 * package name.
 */
package app.lock.applist

class LockAppModel {

    var type: Int = 0
    var packageName: String = ""

    override fun equals(other: Any?): Boolean {
        if (other is LockAppModel) {
            return other.packageName == this.packageName
        }

        return super.equals(other)
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }
}
