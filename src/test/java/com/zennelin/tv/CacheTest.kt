/*
 * Unit tests for ContentCache and MediaByteCache that control time and fetching by hand. Entries
 * are stamped with an explicit now, and a fake fetch records each requested byte range and serves
 * slices of a fixed array.
 */
package com.zennelin.tv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheTest {
    @Test
    fun contentCacheExpiresEvictsTheLeastRecentlyUsedAndKeepsItsBudget() {
        // The cache holds 10 bytes for 100 ms. Reading a at 50 makes b least recent, so adding c
        // (12 bytes in total) evicts b. Replacing c with 5 bytes leaves 9, and an 11-byte entry
        // exceeds the budget and is not kept.
        val cache = ContentCache(capacityBytes = 10, ttlMillis = 100)
        cache.put("a", ByteArray(4), now = 0)
        cache.put("b", ByteArray(4), now = 0)
        assertEquals(4, cache.get("a", now = 50)!!.length)
        cache.put("c", ByteArray(4), now = 50)
        assertNull(cache.get("b", now = 50))
        cache.put("c", ByteArray(5), now = 50)
        cache.put("big", ByteArray(11), now = 50)
        assertEquals(ContentCache.Stats(hits = 1, misses = 1, bytes = 9, entries = 2), cache.stats())
        // Entry a was stored at 0 and has expired by 101, while c, stored again at 50, still lives
        // at 150.
        assertNull(cache.get("a", now = 101))
        assertEquals(5, cache.get("c", now = 150)!!.length)
        assertTrue(ContentCache.cacheable("/api/series/1") && ContentCache.cacheable("/api/episodes/e/qualities"))
        assertFalse(ContentCache.cacheable("/api/series/1/related") || ContentCache.cacheable("/api/recommend"))
        assertEquals("/p?a=1&b=2", ContentCache.key("/p", mapOf("b" to "2", "a" to "1")))
    }

    private val source = ByteArray(1000) { (it * 7).toByte() }
    private val fetches = mutableListOf<Pair<Long, Long>>()
    /**
     * With short set, the slice ends one byte early, like a server that returns less than the
     * requested block.
     */
    private fun fetch(short: Boolean = false): (Long, Long) -> ByteArray = { from, to ->
        fetches += from to to
        source.copyOfRange(from.toInt(), if (short) to.toInt() else to.toInt() + 1)
    }

    @Test
    fun mediaByteCacheReadsWholeBlocksServesHitsAndEvicts() {
        val cache = MediaByteCache(capacityBytes = 300, blockBytes = 100)
        // Bytes 150-249 span two 100-byte blocks, so the whole blocks 100-199 and 200-299 are
        // fetched.
        assertArrayEquals(source.copyOfRange(150, 250), cache.read("r", 150, 249, 1000, fetch()))
        assertEquals(listOf(100L to 199L, 200L to 299L), fetches)
        assertArrayEquals(source.copyOfRange(160, 240), cache.read("r", 160, 239, 1000, fetch()))
        assertEquals(2, fetches.size)
        assertArrayEquals(source.copyOfRange(950, 1000), cache.read("r", 950, 999, 1000, fetch()))
        assertEquals(900L to 999L, fetches.last())
        cache.read("r", 0, 99, 1000, fetch())
        val stats = cache.snapshot()
        // The two hits are the blocks reused by the second read. The misses are blocks 100, 200,
        // 900 and 0, and the fourth block pushes one out of the 300-byte budget.
        assertEquals(2L, stats.hitBlocks)
        assertEquals(4L, stats.missBlocks)
        assertEquals(1L, stats.evictions)
        assertEquals(300L, stats.cachedBytes)
        assertEquals(1000L, cache.total("r"))
    }

    @Test
    fun mediaByteCacheFetchesAShortBlockRangeDirectlyAndCachesNothingWithoutBudget() {
        val cache = MediaByteCache(capacityBytes = 300, blockBytes = 100)
        cache.read("r", 10, 20, 1000, fetch(short = true))
        // The short block is followed by a direct fetch of exactly 10-20, and nothing is cached.
        assertEquals(listOf(0L to 99L, 10L to 20L), fetches)
        assertEquals(0, cache.snapshot().blocks)
        val none = MediaByteCache(capacityBytes = 0)
        assertArrayEquals(source.copyOfRange(5, 10), none.read("r", 5, 9, 1000, fetch()))
        assertEquals(5L to 9L, fetches.last())
        assertNull(none.total("r"))
    }
}
