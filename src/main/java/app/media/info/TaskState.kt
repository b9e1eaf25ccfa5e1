/*
 * Holds one task's mode, selection, label and items; equality and hash use only key, so states
 * with equal keys match in sets and maps.
 */
package app.media.info

class TaskState {
    var mode: Int = 3
    var selectedIndex: Int = 0
    var key: String = ""
    var label: String = ""
    val items: MutableList<AppItem> = mutableListOf()

    val first: AppItem?
        get() = items.firstOrNull()

    val isSingleMode: Boolean
        get() = mode == 1

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is TaskState) {
            other.key == this.key
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    companion object {
        /**
         * One shared state object, created when the class loads.
         */
        @JvmStatic
        val instance: TaskState = TaskState()
    }
}
