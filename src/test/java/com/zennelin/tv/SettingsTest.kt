/*
 * Exercises the settings screen against the bridge and MockWebServer backends. It covers backend
 * address checks, remote sync connect and disable, background sync tied to the activity lifecycle,
 * recommendation and prefetch preferences, and a one-time import of old preferences, outbox and
 * server history. The sync helper calls the bridge's sync API directly with the bridge key, so a
 * test can push events as another device and check what the app uploaded.
 */
package com.zennelin.tv

import android.app.AlertDialog
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private val http = OkHttpClient()

    /**
     * Sends a GET, or a POST when a JSON body is given, with the bearer key. The reply is parsed
     * as a JSON object.
     */
    private fun sync(path: String, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(Bridge.origin + path).header("Authorization", "Bearer ${Bridge.KEY}")
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        return http.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    /**
     * Pulls every event from cursor 0 with a large limit and reports whether any carries the key.
     */
    private fun serverHas(key: String) = sync("/api/sync/pull?cursor=0&limit=100000").getJSONArray("events").objects().any { it.getString("key") == key }

    /**
     * Settings inputs are positional: 0 is the backend address, 1 the sync URL and 2 the sync key.
     */
    private fun connect(key: String) {
        inputs()[1].setText(Bridge.origin)
        inputs()[2].setText(key)
        click("连接")
    }

    @Test
    fun backendAddressIsCheckedWithHealthThenSavedOrBlankForBuiltInContent() {
        // This server answers health with a different service name, so saving its address is
        // refused and the stored backend stays empty.
        val other = MockWebServer().apply { enqueue(MockResponse().setBody("""{"service":"other","ok":true}""")) }
        start("")
        click("设置")
        assertTrue(shownTexts(root).any { it.startsWith("内置内容服务：media hitBlocks=") })
        // A bad scheme fails validation with PlaybackPolicy's message.
        inputs()[0].setText("ftp://host")
        click("保存")
        assertEquals("请输入 HTTP 或 HTTPS 服务地址", toast())
        inputs()[0].setText(other.url("/").toString())
        click("保存")
        waitFor { toast()?.startsWith("连接失败：该地址不是") == true }
        assertEquals("", activity.store.baseUrl)
        // A bare host:port is normalized to the http origin, stored, and loads the recommend
        // catalog.
        inputs()[0].setText(Bridge.origin.removePrefix("http://"))
        click("保存")
        waitFor { activity.store.baseUrl == Bridge.origin && activity.catalog.name == "推荐" && activity.catalog.rows.isNotEmpty() }
        click("设置")
        assertTrue(shownTexts(root).contains("当前后端：${Bridge.origin}"))
        // A blank address clears the stored backend, and the catalog reloads from built-in
        // content.
        inputs()[0].setText(" ")
        click("保存")
        waitFor { activity.catalog.rows.isNotEmpty() }
        assertEquals("", activity.store.baseUrl)
        other.shutdown()
    }

    @Test
    fun remoteSyncConnectsShowsItsStatusAndDisables() {
        start()
        click("设置")
        connect("wrong")
        // A wrong key shows the server's unauthorized text. The right key connects and stores the
        // remote URL, and disabling clears both inputs and the URL.
        waitFor { shownTexts(root).contains("连接失败：unauthorized: wrong or missing sync key") }
        connect(Bridge.KEY)
        waitFor { shownTexts(root).contains("已同步") }
        assertEquals(Bridge.origin, activity.history.remoteUrl)
        click("停用")
        waitFor { shownTexts(root).contains("未配置远程同步") }
        assertEquals(listOf("", ""), inputs().drop(1).map { it.text.toString() })
        assertEquals("", activity.history.remoteUrl)
    }

    @Test
    fun backgroundSyncPushesAndPullsWhileTheAppIsInFront() {
        start()
        click("设置")
        connect(Bridge.KEY)
        waitFor { shownTexts(root).contains("已同步") }
        // A per-run device id keeps events left from other runs from matching.
        val device = "other-device-" + System.nanoTime()
        val value = JSONObject().put("id", device).put("title", "远程追剧")
        val event = JSONObject().put("id", device).put("deviceId", device).put("seq", 1).put("kind", "favorite").put("key", device)
            .put("op", "set").put("at", System.currentTimeMillis()).put("value", value)
        // A favorite pushed as another device reaches the app through background pull.
        sync("/api/sync/push", JSONObject().put("events", JSONArray().put(event)))
        waitFor { activity.store.favorites().any { it.id == device } }
        // While paused, a local favorite is not pushed within 2.5 seconds. After resume it reaches
        // the server.
        controller.pause()
        Thread.sleep(300)
        activity.store.toggleFavorite(Series("local-$device", "本机追剧"))
        Thread.sleep(2_500)
        assertFalse(serverHas("local-$device"))
        controller.resume()
        waitFor { serverHas("local-$device") }
    }

    @Test
    fun recommendationModeResetAndPrefetchPreferences() {
        start("")
        click("设置")
        click("推荐模式：混合推荐")
        // Item 2 of the mode dialog selects comic-drama, after which every recommended row has
        // that content type.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2)
        waitFor { true }
        assertEquals("comic-drama", activity.store.recommendationMode)
        click("推荐")
        waitFor { activity.catalog.rows.isNotEmpty() }
        assertTrue(activity.catalog.rows.all { it.contentType == "comic-drama" })
        click("设置")
        click("重置推荐")
        assertEquals("推荐偏好已重置", toast())
        assertTrue(activity.store.recommendationResetAt > 0)
        // The prefetch button turns prefetch off and changes its label.
        click("预加载：开")
        assertFalse(activity.store.prefetchEnabled)
        assertTrue(shownTexts(root).contains("预加载：关"))
    }

    @Test
    fun legacyPreferencesOutboxAndServerHistoryAreImportedOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Seeds the old preferences file and history outbox. The mock backend returns a history
        // item only for source=all, so each source adds its own series.
        app.getSharedPreferences("zennelin_tv_v1", 0).edit()
            .putString("favorites", """[{"id":"2001","title":"仙途漫漫"}]""")
            .putString("history", """[{"series":{"id":"1002","title":"总裁的契约甜妻"},"episodeId":"1002e3","episodeNumber":3,"positionMs":5000,"durationMs":60000,"updatedAt":10}]""")
            .putString("quality", "720P").commit()
        app.getSharedPreferences("zennelin_history_outbox", 0).edit()
            .putString("pending", """[{"event":{"seriesId":"1003","title":"战神归来","episodeId":"1003e2","episodeNumber":2,"positionMs":1000,"observedAt":20}}]""").commit()
        val backend = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    if (request.path == "/api/history?source=all") """{"items":[{"seriesId":"1004","title":"消失的第七天","episodeId":"1004e5","episodeNumber":5,"positionMs":1,"updatedAt":30}]}"""
                    else """{"items":[]}""")
            }
        }
        start(PlaybackPolicy.normalizeBaseUrl(backend.url("/").toString()))
        waitFor { activity.store.history().size == 3 }
        // History lists newest first, in line with the times 30, 20 and 10.
        assertEquals(listOf("1004", "1003", "1002"), activity.store.history().map { it.series.id })
        assertEquals(listOf("2001"), activity.store.favorites().map { it.id })
        assertEquals("720P", activity.store.quality)
        // After import the old favorites key is removed and a migration setting is written, so the
        // server history is imported only once.
        assertFalse(app.getSharedPreferences("zennelin_tv_v1", 0).contains("favorites"))
        assertEquals("1", TvLibrary.get(app).setting("legacyServerHistoryMigrated"))
        backend.shutdown()
    }
}
