/*
 * Robolectric tests of the error paths of HistorySync and TvRepository against a MockWebServer
 * that answers queued responses in order. Each step enqueues the server's replies first and then
 * calls the client, so the answers must match the requests the code makes in number and order. The
 * sync uses its own SQLite file and flushes only when the test asks it to.
 */
package com.zennelin.tv

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
class ErrorPathTest {
    private val server = MockWebServer()
    private val library = TvLibrary(RuntimeEnvironment.getApplication(), "sync-test.sqlite")
    private val sync = HistorySync(RuntimeEnvironment.getApplication(), autoFlush = false, libraryOverride = library)
    /**
     * Uses the server's root URL as the base, normalized the same way as a user-entered address.
     */
    private val origin get() = PlaybackPolicy.normalizeBaseUrl(server.url("/").toString())

    @After
    fun stop() {
        sync.close()
        library.close()
        server.shutdown()
    }

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    private fun handshake(instance: String = "i1", version: Int = 1) = answer(200, """{"protocolVersion":$version,"instanceId":"$instance","serverTime":${System.currentTimeMillis()}}""")
    private fun pull(instance: String = "i1") = answer(200, """{"instanceId":"$instance","events":[],"cursor":0,"hasMore":false,"serverTime":0}""")
    /**
     * Runs a suspending block, requires it to throw T and returns the exception's message.
     */
    private inline fun <reified T : Throwable> fails(crossinline block: suspend () -> Unit): String? =
        assertThrows(T::class.java) { runBlocking { block() } }.message

    @Test
    fun historySyncRejectsAWrongKeyAnOldProtocolAChangedInstanceAndAPushWithoutAcks() {
        answer(401, """{"error":"unauthorized"}""")
        // A 401 reply reports the error text from the body.
        assertEquals("unauthorized", fails<IllegalStateException> { sync.configure(origin, "k") })
        handshake(version = 2)
        // Protocol version 2 is refused, and the failed attempt leaves remoteUrl empty.
        assertEquals("远程服务版本不支持", fails<IllegalArgumentException> { sync.configure(origin, "k") })
        assertEquals("", sync.remoteUrl)
        handshake()
        // A successful configure takes two requests: the handshake and then a pull.
        pull()
        runBlocking { sync.configure(origin, "k") }
        assertEquals("已同步", sync.status)
        // The first takeRequest discards the handshake, and the pull request must carry the key as
        // a Bearer token.
        assertEquals("Bearer k", server.takeRequest(1, TimeUnit.SECONDS).let { server.takeRequest(1, TimeUnit.SECONDS) }!!.getHeader("Authorization"))
        library.write("favorite", "s1", "set", JSONObject().put("id", "s1").put("title", "t"))
        // A push whose acked list is empty leaves the event unconfirmed, so the flush fails.
        answer(200, """{"instanceId":"i1","acked":[]}""")
        assertEquals("远程未确认上传事件", fails<IllegalStateException> { sync.flush() })
        answer(409, """{"error":"remote instance changed: i2"}""")
        fails<RemoteInstanceChangedException> { sync.flush() }
        assertEquals("远程数据实例已更换，请重新验证连接", sync.status)
        val pending = library.pending().single().getString("id")
        // This push acknowledges the pending event, so the event is gone even though the following
        // pull reports a different instance.
        answer(200, """{"instanceId":"i1","acked":["$pending"]}""")
        pull(instance = "i2")
        fails<RemoteInstanceChangedException> { sync.flush() }
        assertTrue(library.pending().isEmpty())
    }

    @Test
    fun aConfigureSupersededByADisableLeavesSyncOff() {
        // The handshake body arrives after 500 ms, so disable at 100 ms cancels the configure
        // while it is still in flight.
        server.enqueue(MockResponse().setBody("""{"protocolVersion":1,"instanceId":"i1","serverTime":0}""").setBodyDelay(500, TimeUnit.MILLISECONDS))
        val message = runBlocking {
            val configure = async { runCatching { sync.configure(origin, "k") } }
            delay(100)
            sync.disable()
            configure.await().exceptionOrNull()?.message
        }
        assertEquals("连接设置已取消", message)
        assertEquals("", sync.remoteUrl)
        assertEquals("未配置远程同步", sync.status)
    }

    @Test
    fun repositoryTurnsHttpErrorAndContractFailuresIntoApiErrors() {
        val repository = TvRepository(origin)
        answer(500, """{"error":"boom"}""")
        assertEquals("后端请求失败（HTTP 500）：boom", fails<TvApiException> { repository.recommend(1) })
        answer(502, "<html>")
        assertEquals("后端请求失败（HTTP 502），请重试", fails<TvApiException> { repository.search("q", 1) })
        answer(200, """{"error":"bad type"}""")
        assertEquals("后端错误：bad type", fails<TvApiException> { repository.rank("hot", 1) })
        answer(200, """{"items":[{"title":"no id"}]}""")
        assertEquals("后端数据格式不符合约定，请检查后端版本或重试", fails<TvApiException> { repository.related("s") })
        answer(200, "")
        assertEquals("后端数据格式不符合约定，请检查后端版本或重试", fails<TvApiException> { repository.categoryTags() })
        answer(200, "not json")
        assertEquals("后端数据格式不符合约定，请检查后端版本或重试", fails<TvApiException> { repository.rankTypes() })
        answer(200, """{"id":"s","title":"t","episodes":[]}""")
        assertEquals("该短剧暂无可播放分集", fails<TvApiException> { repository.detail("s") })
        answer(200, """{"service":"other","ok":true}""")
        assertTrue(fails<TvApiException> { repository.health() }!!.startsWith("该地址不是"))
        // An invalid page is rejected before any request is made, which is why eight queued
        // answers give exactly eight requests.
        fails<IllegalArgumentException> { repository.recommend(0) }
        assertEquals(8, server.requestCount)
        // With the server down, the call cannot connect and gets the connection-failure message.
        server.shutdown()
        assertTrue(fails<TvApiException> { repository.categoryTypes() }!!.startsWith("连接失败，请检查网络和后端地址"))
    }
}
