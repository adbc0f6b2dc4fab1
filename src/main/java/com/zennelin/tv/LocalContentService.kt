/*
 * Answers HTTP requests on a local port by handing each request's path, query parameters and Range
 * header to a script engine, then writing the engine's JSON answer back as the response. An accept
 * thread passes each connection to a four-thread pool, where serve parses the request, checks a
 * content cache for cacheable paths and calls respond to write the reply. A result with a status
 * field picks a media body from a native stream token, base64 data or text; any other result is
 * sent as JSON. Recent engine and media timings and cache statistics are exposed, and trim-memory
 * calls empty both caches.
 */
package com.zennelin.tv

import android.content.ComponentCallbacks2
import android.content.Context
import android.util.Base64
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class LocalContentService(context: Context) : Closeable {
    /**
     * Shared with the engine, so media it reads can fill this cache.
     */
    private val mediaCache = MediaByteCache(mediaCapacityBytes())
    private val contentCache = ContentCache(capacityBytes = ContentCache.DEFAULT_CAPACITY_BYTES, ttlMillis = ContentCache.DEFAULT_TTL_MILLIS)
    private val engine = StandaloneEngine(context.applicationContext, mediaCache)
    /**
     * Port 0 lets the system pick a free port, with up to 8 pending connections queued.
     */
    private val socket = ServerSocket(0, 8, InetAddress.getByName(""))
    private val workers = Executors.newFixedThreadPool(4)
    @Volatile private var running = true
    val baseUrl: String = "http://127.0.0.1:${socket.localPort}"
    /**
     * Written by worker threads and read elsewhere, hence volatile; set to zero when a cached
     * result answers the request.
     */
    @Volatile var lastEngineMillis: Long = 0
        private set
    @Volatile var lastMediaMillis: Long = 0
        private set

    init {
        Thread({
            while (running) {
                // After close, accept throws and the cleared running flag ends the loop.
                try { val client = socket.accept(); workers.execute { serve(client) } }
                catch (_: Exception) { if (running) Thread.yield() }
            }
        }, "TV-local-content").apply { isDaemon = true; start() }
    }

    private fun serve(client: Socket) {
        client.use {
            // A client that stops sending frees its worker after 60 seconds.
            it.soTimeout = 60_000
            try {
                val input = it.getInputStream().bufferedReader()
                val requestLine = input.readLine() ?: return
                val parts = requestLine.split(' ')
                if (parts.size < 2) return
                // For "GET /a?x=1 HTTP/1.1", parts[1] is "/a?x=1" and this gives ["/a", "x=1"].
                val pathAndQuery = parts[1].split('?', limit = 2)
                val json = JSONObject()
                if (pathAndQuery.size > 1) pathAndQuery[1].split('&').filter(String::isNotBlank).forEach { item ->
                    val p = item.split('=', limit = 2)
                    // A parameter with no '=' maps to an empty string, and a repeated name keeps
                    // its last value.
                    json.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p.getOrElse(1) { "" }, "UTF-8"))
                }
                var header = input.readLine()
                // Headers end at the blank line; only Range is kept, so it joins the engine input
                // and the cache key.
                while (!header.isNullOrEmpty()) {
                    val colon = header.indexOf(':')
                    if (colon > 0 && header.substring(0, colon).equals("Range", true)) json.put("range", header.substring(colon + 1).trim())
                    header = input.readLine()
                }
                val cacheable = ContentCache.cacheable(pathAndQuery[0])
                val key = if (cacheable) ContentCache.key(pathAndQuery[0], json.toMap()) else null
                val cached = key?.let(contentCache::get)
                val engineStart = System.nanoTime()
                val rawEngine = cached?.body?.toString(Charsets.UTF_8)
                    ?: engine.evaluate("localContent(${JSONObject.quote(pathAndQuery[0])},$json)")
                lastEngineMillis = (System.nanoTime() - engineStart) / 1_000_000L
                if (cached != null) lastEngineMillis = 0L
                if (key != null && cached == null) contentCache.put(key, rawEngine.toByteArray())
                val result = JSONObject(rawEngine)
                // A status field marks a control result; without it the whole object is the body,
                // sent as JSON with status 200.
                val hasControl = result.has("status")
                val status = if (hasControl) result.getInt("status") else 200
                val type = if (hasControl) result.optString("type", "video/mp4") else "application/json; charset=utf-8"
                val mediaStart = System.nanoTime()
                val body = when {
                    // Checked before status, so a stream token is used even when there is no
                    // status field.
                    result.has("nativeToken") -> engine.readStream(result.getString("nativeToken"), result.getLong("start"), result.getLong("end"))
                    hasControl && result.optBoolean("binary") -> Base64.decode(result.getString("data"), Base64.DEFAULT)
                    else -> (if (hasControl) result.optString("data") else result.toString()).toByteArray()
                }
                // Media time is updated only for control results.
                if (hasControl) lastMediaMillis = (System.nanoTime() - mediaStart) / 1_000_000L
                respond(it, status, type, body, result.optJSONObject("headers") ?: JSONObject())
            } catch (error: Exception) {
                // Writing the error can fail too, and any such failure is dropped.
                runCatching {
                    val body = JSONObject().put("error", error.message ?: "Local engine failed").toString().toByteArray()
                    respond(it, 502, "application/json", body, JSONObject())
                }
            }
        }
    }

    private fun respond(client: Socket, status: Int, type: String, body: ByteArray, headers: JSONObject) {
        val reason = when (status) { 200 -> ""; 206 -> "Partial Content"; else -> "Error" }
        val response = StringBuilder("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n")
        headers.keys().forEach { response.append("$it: ${headers.getString(it)}\r\n") }
        response.append("\r\n")
        client.getOutputStream().write(response.toString().toByteArray(Charsets.US_ASCII))
        client.getOutputStream().write(body)
        client.getOutputStream().flush()
    }

    fun onTrimMemory(level: Int) { if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) { mediaCache.reset(); contentCache.reset() } }
    fun stats(): String {
        val media = mediaCache.snapshot()
        val content = contentCache.stats()
        return "media hitBlocks=${media.hitBlocks} missBlocks=${media.missBlocks} hitRate=${"%.2f".format(media.hitRate)} networkBytes=${media.fetchedBytes} cachedBytes=${media.cachedBytes} evictions=${media.evictions} content hits=${content.hits} misses=${content.misses} bytes=${content.bytes}"
    }
    /**
     * The flag is cleared before the socket closes, so the accept loop exits on the resulting
     * exception.
     */
    override fun close() { running = false; socket.close(); workers.shutdownNow(); engine.close() }

    companion object {
        /**
         * The smaller of 48 MiB and a third of the heap limit, so a 96 MiB heap gives 32 MiB.
         */
        fun mediaCapacityBytes(heapLimitBytes: Long = Runtime.getRuntime().maxMemory()): Long =
            minOf(48L shl 20, heapLimitBytes / 3)
    }
}

/**
 * Every value goes through optString, so nested objects and numbers become their text form.
 */
internal fun JSONObject.toMap(): Map<String, String> = buildMap {
    keys().forEach { key -> put(key, optString(key)) }
}
