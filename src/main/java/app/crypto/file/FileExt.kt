/*
 * Creates a file's missing parent directories, and does nothing when the file has no parent.
 */
package app.crypto.file

import java.io.File

/**
 * 如果父目录不存在则创建父目录
 */
fun File.mkdirsParent() {
    if (parentFile?.exists() != true) {
        parentFile?.mkdirs()
    }
}
