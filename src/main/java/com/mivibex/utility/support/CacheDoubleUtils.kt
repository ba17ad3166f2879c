package com.mivibex.utility.support

/**
 * A memory cache in front of a disk cache.
 */
open class CacheDoubleUtils(private val memory: CacheMemoryUtils, private val disk: CacheDiskUtils) {
    /**
     * Keeps value in both for saveTime seconds.
     */
    fun put(key: String, value: ByteArray, saveTime: Long) {
        val expireAt = System.currentTimeMillis() + saveTime * 1000
        memory.put(key, value, expireAt)
        disk.put(key, value, expireAt)
    }

    /**
     * From memory, else from disk (copied back into memory); null when missing or expired.
     */
    fun getBytes(key: String): ByteArray? = memory.getBytes(key)
        ?: disk.get(key)?.let { (value, expireAt) -> memory.put(key, value, expireAt); value }
}
