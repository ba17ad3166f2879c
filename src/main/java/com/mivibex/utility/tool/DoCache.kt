/*
 * Gives one shared two-level memory-plus-disk cache. The map is keyed by the string forms of the
 * current default disk and memory caches, so the same DoCache comes back while those defaults are
 * unchanged. A new one is created and stored the first time a key is seen.
 */
package com.mivibex.utility.tool

import androidx.collection.SimpleArrayMap
import com.mivibex.utility.support.CacheDiskUtils
import com.mivibex.utility.support.CacheDoubleUtils
import com.mivibex.utility.support.CacheMemoryUtils

/**
 * Get instance of cache that use disk and memory.
 */
class DoCache(cacheMemoryUtils: CacheMemoryUtils, cacheUtils: CacheDiskUtils) :
    CacheDoubleUtils(cacheMemoryUtils, cacheUtils) {
    companion object {
        private val CACHE_MAP = SimpleArrayMap<String, DoCache>()

        fun getInstance(): DoCache {
            // The key joins both instances' toString results with an underscore, giving
            // "<disk>_<memory>".
            val suffix = CacheDiskUtils.getInstance().toString() +
                    "_" + CacheMemoryUtils.getInstance().toString()

            var cache = CACHE_MAP[suffix]
            if (cache == null) {
                cache = DoCache(CacheMemoryUtils.getInstance(), CacheDiskUtils.getInstance())
                CACHE_MAP.put(suffix, cache)
            }
            return cache
        }
    }
}
