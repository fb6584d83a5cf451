/*
 * Holds fixed key bytes, UTF-8 encoded once; getKeyBytes returns that same array each time.
 */
package com.norvinia.time_and_attendance.crypto

class KeyStore {
    companion object{
        private val keyBytes = "KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)
        @JvmStatic fun getKeyBytes(): ByteArray {
            return keyBytes
        }
    }
}
