/*
 * Returns byte arrays for a string key from native code. The companion init loads safe-lib before
 * any native method is called.
 */
package com.alvato.support.safe

class SafeKey {

    external fun getKeyBytes(key: String): ByteArray
    external fun getIvBytes(key: String): ByteArray
    external fun getLogBytes(key: String): ByteArray

    companion object {
        init {
            System.loadLibrary("safe-lib")
        }

    }

}
