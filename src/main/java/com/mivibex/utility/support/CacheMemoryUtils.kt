package com.mivibex.utility.support

import android.util.LruCache

/**
 * Values in memory with their expiry time; past 256 entries the least recently used go.
 */
class CacheMemoryUtils private constructor() {
    private val cache = LruCache<String, Pair<ByteArray, Long>>(256)

    /**
     * Keeps value until expireAt (ms since the epoch).
     */
    fun put(key: String, value: ByteArray, expireAt: Long) {
        cache.put(key, value to expireAt)
    }

    /**
     * Null when missing or expired; an expired entry is removed.
     */
    fun getBytes(key: String): ByteArray? {
        val (value, expireAt) = cache.get(key) ?: return null
        if (expireAt > System.currentTimeMillis()) return value
        cache.remove(key)
        return null
    }

    companion object {
        private val INSTANCE = CacheMemoryUtils()

        fun getInstance() = INSTANCE
    }
}
