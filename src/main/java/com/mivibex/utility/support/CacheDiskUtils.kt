package com.mivibex.utility.support

import com.mivibex.utility.tool.DoApp
import com.mivibex.utility.tool.DoEncrypt
import java.io.File
import java.nio.ByteBuffer

/**
 * Values in files of the app's cache folder "cacheUtils", one a key, named by the key's md5: the
 * expiry time (8 bytes, ms since the epoch) followed by the value.
 */
class CacheDiskUtils private constructor(private val dir: File) {
    init {
        dir.mkdirs()
    }

    @Synchronized
    fun put(key: String, value: ByteArray, expireAt: Long) {
        try {
            val buf = ByteBuffer.allocate(8 + value.size).putLong(expireAt).put(value)
            file(key).writeBytes(buf.array())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The value and its expiry, or null when missing or expired; an expired file is deleted.
     */
    @Synchronized
    fun get(key: String): Pair<ByteArray, Long>? {
        val file = file(key)
        if (!file.isFile) return null
        try {
            val buf = ByteBuffer.wrap(file.readBytes())
            val expireAt = buf.long
            if (expireAt > System.currentTimeMillis()) {
                return ByteArray(buf.remaining()).also { buf.get(it) } to expireAt
            }
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun file(key: String) = File(dir, DoEncrypt.md5(key.toByteArray()))

    companion object {
        private val INSTANCE by lazy { CacheDiskUtils(File(DoApp.context.cacheDir, "cacheUtils")) }

        fun getInstance() = INSTANCE
    }
}
