package com.alvato.applock.modules.lock.core

/**
 * Immutable grid position. Row and column are not range-checked here.
 */
class PatternCell(private val row: Int, private val column: Int) {
    fun getRow(): Int = row

    fun getColumn(): Int = column
}
