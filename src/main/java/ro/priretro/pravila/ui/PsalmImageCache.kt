/*
 * Keeps decoded item bitmaps in one process-wide LRU cache so that the same image, decoded for the
 * same target size, is reused and not decoded again. Callers build a key with keyFor, look it up
 * with get and store the decoded result with put. A null key means there is nothing to cache.
 */
package ro.priretro.pravila.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded item images, keyed by the image bytes and the size they were decoded for.
 */
object PsalmImageCache {
    /**
     * The limit is counted in bytes, 16 MiB, because sizeOf reports each bitmap's byteCount. When
     * the limit is passed, the least recently used bitmaps are evicted.
     */
    private val bitmaps = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun keyFor(imageBlob: ByteArray?, targetWidthPx: Int, targetHeightPx: Int): String? {
        if (imageBlob == null || imageBlob.isEmpty()) return null
        // The key combines the content hash, the length and the target size. For example, a
        // 1000-byte blob decoded at 300x200 gives "<hash>:1000:300x200", so the same bytes at
        // another size get a separate entry.
        return "${imageBlob.contentHashCode()}:${imageBlob.size}:${targetWidthPx}x$targetHeightPx"
    }

    fun get(key: String): Bitmap? = bitmaps.get(key)

    fun put(key: String, bitmap: Bitmap) {
        bitmaps.put(key, bitmap)
    }
}
