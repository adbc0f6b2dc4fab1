/*
 * Exercises the local storage directly: the SM3 digest, writes and their newest-first listing, and
 * the merge of remote events with the outbox of unsent local writes. Events are JSON objects with
 * id, device, sequence, kind, key, operation, time and value.
 */
package com.zennelin.tv

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val library = TvLibrary(RuntimeEnvironment.getApplication(), "storage-test.sqlite")
    @After
    fun close() = library.close()

    private fun keys(kind: String) = library.rows(kind).map { it.getString("key") }
    /**
     * Builds a favorite event as another device would send it. Its id is the device and the time
     * joined by a dash, seq and at both equal the time, and the value's title is the device name,
     * so a test can read which event won.
     */
    private fun remote(key: String, device: String, at: Long, op: String = "set") = JSONObject().put("id", "$device-$at").put("deviceId", device)
        .put("seq", at).put("kind", "favorite").put("key", key).put("op", op).put("at", at).put("value", JSONObject().put("id", key).put("title", device))

    @Test
    fun sm3DigestMatchesThePublishedVectors() {
        fun hex(text: String) = Sm3.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", hex("abc"))
        // Sixty-four bytes fill a whole 512-bit block, so the padding lands in a second block.
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732", hex("abcd".repeat(16)))
    }

    @Test
    fun writesRiseInTimeAndRowsListNewestFirstAfterAClearMarker() {
        val first = library.write("search", "a", "set", JSONObject().put("query", "a"))
        val second = library.write("search", "b", "set", JSONObject().put("query", "b"))
        assertTrue(second.getLong("at") > first.getLong("at"))
        assertEquals(listOf("b", "a"), keys("search"))
        library.write("search", "a", "set", JSONObject().put("query", "A"))
        assertEquals(listOf("a", "b"), keys("search"))
        // Three writes to two keys leave two pending entries, so a later write to the same key
        // replaces that key's outbox entry.
        assertEquals(2, library.pending().count { it.getString("kind") == "search" })
        // The key * with no value marks a clear: rows written before it drop out of the listing,
        // and later ones still show.
        library.write("search", "*", "set", null)
        assertEquals(emptyList<String>(), keys("search"))
        library.write("search", "c", "set", JSONObject().put("query", "c"))
        assertEquals(listOf("c"), keys("search"))
        assertThrows(IllegalArgumentException::class.java) { library.write("history", "s", "delete", null) }
        assertThrows(IllegalArgumentException::class.java) { library.write("secret", "s", "set", null) }
    }

    @Test
    fun mergeKeepsTheNewestEventPerDeviceAndKeyAndDropsAckedOutboxEntries() {
        val local = library.write("favorite", "s1", "set", JSONObject().put("id", "s1").put("title", "local"))
        val at = local.getLong("at")
        // An event from another device that is one millisecond older than the local write does not
        // replace it.
        library.merge(listOf(remote("s1", "zz-device", at - 1)))
        assertEquals("local", library.rows("favorite").single().getJSONObject("value").getString("title"))
        // Within one device the newer event wins whatever the list order, so the set at at+5 beats
        // the delete at at+2.
        library.merge(listOf(remote("s1", "aa-device", at + 5), remote("s1", "aa-device", at + 2, op = "delete")))
        assertEquals("aa-device", library.rows("favorite").single().getJSONObject("value").getString("title"))
        library.merge(listOf(remote("s1", "aa-device", at + 9, op = "delete")), acked = listOf(local.getString("id")))
        assertEquals(emptyList<String>(), keys("favorite"))
        assertTrue(library.pending().none { it.getString("id") == local.getString("id") })
        val other = library.write("favorite", "s2", "set", JSONObject().put("id", "s2").put("title", "local"))
        library.merge(emptyList(), acked = listOf(other.getString("id")))
        assertTrue(library.pending().isEmpty())
        // Rebuilding the outbox refills it with the newest event per key, whether local or remote.
        library.snapshotForNewTarget()
        assertEquals(setOf(other.getString("id"), "aa-device-${at + 9}"), library.pending().map { it.getString("id") }.toSet())
    }
}
