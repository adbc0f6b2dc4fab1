/*
 * Calls the built-in content service over HTTP. It checks that the service answers the bridge API,
 * serves byte ranges identical to the bridge's media, and counts content and media cache hits. It
 * then checks that trimming memory resets those counts.
 */
package com.zennelin.tv

import android.content.ComponentCallbacks2
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandaloneTest : AppTest() {
    private val http = OkHttpClient()

    private fun get(url: String, range: String? = null) = http.newCall(Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()).execute()

    @Test
    fun localServiceAnswersTheBridgeApiThroughTheEngineWithItsCaches() {
        // The bridge origin is kept so the same media range can be fetched directly for a byte
        // comparison.
        val cdn = Bridge.origin
        start("")
        activity.store.recommendationMode = "ai-drama"
        val service = activity.field<LocalContentService>("localService")
        run {
            val base = service.baseUrl
            assertEquals("zennelin-custom-bridge", get("$base/health").use { JSONObject(it.body!!.string()) }.getString("service"))
            // With the mode set to ai-drama, the first recommend page has three items, all of that
            // type.
            val types = get("$base/api/recommend?page=1&session=s").use { JSONObject(it.body!!.string()) }.getJSONArray("items").objects().map { it.getString("contentType") }
            assertEquals(listOf("ai-drama", "ai-drama", "ai-drama"), types)
            // Two requests for one series count one content miss, then one hit.
            repeat(2) { get("$base/api/series/1002").close() }
            assertTrue(service.stats(), Regex(".* content hits=1 misses=1 bytes=[1-9]\\d+").matches(service.stats()))
            val stream = "$base/api/episodes/1002e1/stream?seriesId=1002&quality=720P"
            // The range 262140-262150 crosses 262144, so two blocks miss. 524288 network bytes are
            // two 262144-byte blocks.
            val part = get(stream, "bytes=262140-262150")
            assertEquals(206, part.code)
            assertEquals("bytes 262140-262150/5242880", part.header("Content-Range"))
            val expected = get("$cdn/media/1002e1.mp4", "bytes=262140-262150").use { it.body!!.bytes() }
            assertArrayEquals(expected, part.use { it.body!!.bytes() })
            assertTrue(service.stats(), service.stats().startsWith("media hitBlocks=0 missBlocks=2 hitRate=0.00 networkBytes=524288 "))
            get(stream, "bytes=262100-262200").close()
            assertTrue(service.stats().startsWith("media hitBlocks=2 missBlocks=2 hitRate=0.50 "))
            assertEquals(404, get("$base/api/nothing").use { it.code })
            assertEquals(404, get("$base/api/episodes/9e1/qualities?seriesId=1002").use { it.code })
            // Trimming memory with the UI hidden resets every counter and empties both caches, as
            // the settings text shows.
            activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
            click("设置")
            assertTrue(shownTexts(root).contains("内置内容服务：media hitBlocks=0 missBlocks=0 hitRate=0.00 networkBytes=0 cachedBytes=0 evictions=0 content hits=0 misses=0 bytes=0"))
        }
    }
}
