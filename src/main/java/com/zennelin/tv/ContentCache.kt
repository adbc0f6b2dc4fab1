/*
 * Keeps response bodies in memory under keys made of the path plus the sorted query. Once the byte
 * total exceeds the budget it evicts least-recently-used entries, and it treats entries older than
 * the TTL as misses. Every public method synchronizes on the instance, and the companion decides
 * which paths are cacheable.
 */
package com.zennelin.tv

import java.util.LinkedHashMap

/** In-memory LRU response cache bounded by a byte budget, with entries expiring after a time-to-live. */
class ContentCache(
    private val capacityBytes: Long,
    private val ttlMillis: Long,
) {
    class Entry(val key: String, val body: ByteArray, val length: Long, val storedAt: Long)

    /**
     * Access-ordered, so each lookup moves its key to the end and the first key is the next to be
     * evicted.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
    private var bytes = 0L
    private var hits = 0L
    private var misses = 0L

    @Synchronized
    fun get(key: String, now: Long = System.currentTimeMillis()): Entry? {
        val entry = entries[key]
        if (entry == null) {
            misses++
            return null
        }
        // Age must strictly exceed the TTL: with 300000 ms, an entry stored at 0 is still served
        // at 300000.
        if (now - entry.storedAt > ttlMillis) {
            drop(key)
            misses++
            return null
        }
        hits++
        return entry
    }

    @Synchronized
    fun put(key: String, body: ByteArray, now: Long = System.currentTimeMillis()) {
        if (capacityBytes <= 0 || body.size > capacityBytes) return
        drop(key)
        entries[key] = Entry(key, body, body.size.toLong(), now)
        bytes += body.size
        // With capacity 10 holding A(4) and B(4), putting C(5) makes 13, and dropping A leaves 9.
        while (bytes > capacityBytes && entries.size > 1) drop(entries.keys.first())
    }

    @Synchronized
    fun stats() = Stats(hits, misses, bytes, entries.size)

    @Synchronized
    fun reset() {
        entries.clear()
        bytes = 0
        hits = 0
        misses = 0
    }

    private fun drop(key: String) {
        val entry = entries.remove(key) ?: return
        bytes -= entry.length
    }

    data class Stats(val hits: Long, val misses: Long, val bytes: Long, val entries: Int)

    companion object {
        const val DEFAULT_CAPACITY_BYTES = 4L * 1024 * 1024
        const val DEFAULT_TTL_MILLIS = 5L * 60 * 1000

        private val DETAIL = Regex("^/api/series/[^/]+$")
        private val QUALITIES = Regex("^/api/episodes/[^/]+/qualities$")

        fun cacheable(path: String): Boolean = DETAIL.matches(path) || QUALITIES.matches(path)

        fun key(path: String, params: Map<String, String>): String {
            // Sorted so {b=2, a=1} and {a=1, b=2} both give path?a=1&b=2, while no parameters give
            // the bare path.
            val query = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
            return if (query.isEmpty()) path else "$path?$query"
        }
    }
}
