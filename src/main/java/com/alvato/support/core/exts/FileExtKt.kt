/*
 * File properties for availability, a dot-prefixed parent name, UTC modification time and parent
 * directory creation, several exposed again under second names.
 */
package com.alvato.support.core.exts

import app.util.TimeFormatter
import java.io.File

val File.isAvailable: Boolean
    get() { return exists() && length() > 0 }

val File.isParentHide: Boolean
    get() { return parentFile?.name?.startsWith(".") ?: false }

val File.isUnavailable: Boolean
    get() { return !isAvailable }

val File.lastModifiedUTC: Long
    get() { return TimeFormatter.instance.localToUtcMillis(lastModified()) }


fun File.mkdirsParent() {
    // A null parent also passes this check, but the safe call then skips mkdirs.
    if (parentFile?.exists() != true) {
        parentFile?.mkdirs()
    }
}

fun File.getLastModifiedUtc(): Long = lastModifiedUTC

@get:JvmName("lastModifiedUtcOf")
val File.lastModifiedUtc: Long get() = lastModifiedUTC

fun File.isParentHidden(): Boolean = isParentHide

@get:JvmName("isParentHiddenOf")
val File.isParentHidden: Boolean get() = isParentHide
