package com.alvato.support.core.exts

import android.database.sqlite.SQLiteDatabase

/**
 * Ends the transaction, printing and swallowing any exception so a finally block stays quiet.
 */
fun SQLiteDatabase.endTransactionSafe() {
    try {
        endTransaction()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
