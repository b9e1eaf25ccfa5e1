package app.util

import com.alvato.support.core.exts.getFileExt
import com.alvato.support.core.exts.getFileNameLite

object FilenameUtils {

    /** The extension without the dot, "" when there is none. */
    fun getExtension(path: String): String = path.getFileExt()

    fun getNameWithoutExtension(name: String): String = name.getFileNameLite()
}

typealias FileNameHelper = FilenameUtils
