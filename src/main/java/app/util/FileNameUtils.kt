package app.util

import java.util.UUID

/** Names for new vault items, records and files. */
object FileNameUtils {

    val instance: FileNameUtils get() = this

    private var lastUid = 0L

    /**
     * A unique name from a time in ms: the time itself, or one more than the last name handed out
     * when that is not smaller, so items made in the same millisecond differ.
     */
    @Synchronized
    fun generateUid(time: Long): String {
        lastUid = maxOf(lastUid + 1, time)
        return lastUid.toString()
    }

    fun generateName(time: Long): String = generateUid(time)

    fun getNameByTime(time: Long): String = generateUid(time)

    fun buildUid(time: Long): String = generateUid(time)

    fun timeBasedName(): String = generateUid(System.currentTimeMillis())

    /** A new random tag that marks one state of the cloud copy. */
    fun generateTagName(): String = UUID.randomUUID().toString()

    val syncTag: String get() = generateTagName()
}
