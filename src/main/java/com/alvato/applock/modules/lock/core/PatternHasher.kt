/*
 * Turns a drawn pattern into a digest and stores it or checks it. Each cell becomes the byte
 * row*3+column, the bytes are SHA-1 hashed, and the result is kept Base64-encoded in
 * AppPreferences.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.util.Base64
import app.broadcast.AppPreferences
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

object PatternHasher {
    fun matches(ctx: Context, pattern: List<PatternCell>): Boolean {
        val savePassword = AppPreferences.getPatternLockPassword()
        // With no saved pattern, every attempt fails.
        if (savePassword.isEmpty()) {
            return false
        }
        val hash = Base64.decode(savePassword, Base64.DEFAULT)
        return Arrays.equals(hash, hashPattern(pattern))
    }

    fun hashPattern(pattern: List<PatternCell>): ByteArray {
        var patternSize = pattern.size
        val res = ByteArray(patternSize)
        for (i in 0 until patternSize) {
            val cell = pattern[i]
            // Cells map to 0..8, and order matters: (0,0),(1,1),(2,2) gives bytes 0,4,8.
            res[i] = ((cell.row * 3) + cell.column).toByte()
        }
        try {
            val md = MessageDigest.getInstance("SHA-1")
            return md.digest(res)
        } catch (e: NoSuchAlgorithmException) {
            // Falls back to the raw bytes; saving and matching both use this method, so they still
            // agree.
            return res
        }

    }

    fun savePattern(ctx: Context, pattern: List<PatternCell>) {
        val newPassword = Base64.encodeToString(hashPattern(pattern), Base64.DEFAULT)
        AppPreferences.setPatternLockPwd(newPassword)
    }
}
