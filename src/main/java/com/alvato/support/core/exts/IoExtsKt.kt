/*
 * The read and skip helpers loop until the requested amount is handled or the stream stops making
 * progress, and they return how much was actually done. The header readers collect bytes up to a
 * carriage return (0x0d) or end of input and drop the CR itself.
 */
package com.alvato.support.core.exts

import java.io.BufferedInputStream
import java.io.IOException
import java.io.RandomAccessFile

fun BufferedInputStream.skipBest(n: Long): Long {
    var total = 0L
    var toSkip = n
    do {
        var skipped: Long
        try {
            skipped = skip(toSkip)
        } catch (ignored: IOException) {
            // An IOException counts as no progress, so the total so far is returned.
            skipped = -1
        }
        // Example: skip(10) returning 4 and then 0 yields 4.
        if (skipped <= 0) {
            return total
        }
        toSkip -= skipped
        total += skipped
    } while (toSkip > 0)

    return total
}

fun BufferedInputStream.readBest(b: ByteArray, off: Int, len: Int): Int {
    var result = 0
    var toRead = len
    var offset = off

    while (true) {
        val readed = read(b, offset, toRead)
        // A read of -1 at end of stream, or 0 when len is 0, ends the loop with the bytes gathered
        // so far.
        if (readed <= 0) {
            return result
        }
        result += readed
        offset += readed
        if (result >= len) {
            break
        }
        // Example: with len 8, a first read of 5 leaves toRead at 3 and offset at off+5.
        toRead = len - result
    }

    return result
}

fun RandomAccessFile.skipBest(n: Int): Int {
    var total = 0
    var toSkip = n
    do {
        var skipped: Int
        try {
            skipped = skipBytes(toSkip)
        } catch (ignored: IOException) {
            skipped = -1
        }
        if (skipped <= 0) {
            return total
        }
        toSkip -= skipped
        total += skipped
    } while (toSkip > 0)

    return total
}

fun BufferedInputStream.readHeaderBytes(): ByteArray {
    val bytes: ArrayList<Byte> = ArrayList()
    do {
        val value = read()
        // Any byte that follows the CR, such as a line feed, stays unread for the next caller.
        if (value == 0x0d || value == -1) {
            break
        }
        bytes.add(value.toByte())
    } while (true)

    return bytes.toByteArray()
}

fun RandomAccessFile.readHeaderBytes(): ByteArray {
    val bytes: ArrayList<Byte> = ArrayList()
    do {
        val value = read()
        if (value == 0x0d || value == -1) {
            break
        }
        bytes.add(value.toByte())
    } while (true)

    return bytes.toByteArray()
}
