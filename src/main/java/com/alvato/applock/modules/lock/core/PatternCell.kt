/*
 * Holds one pattern grid position as an unchanging row and column.
 */
package com.alvato.applock.modules.lock.core

class PatternCell(val row: Int, val column: Int)
