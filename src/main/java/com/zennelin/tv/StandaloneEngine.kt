/*
 * Runs a JavaScript bridge script in Rhino and serves media byte ranges to it over HTTP through a
 * shared MediaByteCache. The first evaluate call builds one scope, exposes a Host object as `host`
 * and loads bridge.js into it. Every later call reuses that scope and returns the expression's
 * value as JSON text. A script calls host.openMedia to register an address under a token along
 * with its total length. readStream later resolves that token and reads through the cache, which
 * fetches missing spans with Range requests, and close drops all tokens and stops the HTTP client.
 */
package com.zennelin.tv

import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.mozilla.javascript.Context as Rhino
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Runs the bridge's script (the app asset bridge.js) in Rhino's interpreter, as on Android, so
 * that LocalContentService answers the bridge API inside the app.
 */
class StandaloneEngine(context: Context, private val mediaCache: MediaByteCache) : Closeable {
    private val application = context.applicationContext
    private val factory = ContextFactory()
    private var scope: Scriptable? = null
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Maps an address to its token, so opening the same address again hands back the same token.
     */
    private val tokens = ConcurrentHashMap<String, String>()
    /**
     * Maps a token to its address and total length; readStream accepts only tokens found here.
     */
    private val media = ConcurrentHashMap<String, Media>()

    private class Media(val address: String, val total: Long)

    /** What the script reaches as `host`. */
    inner class Host {
        fun asset(name: String): String = application.assets.open(name).bufferedReader().use { it.readText() }

        fun openMedia(address: String): String {
            val token = tokens.getOrPut(address) { UUID.randomUUID().toString() }
            // A length the cache already knows avoids the probe request.
            val total = mediaCache.total(address) ?: probeTotal(address)
            media[token] = Media(address, total)
            return JSONObject().put("token", token).put("total", total).toString()
        }

        fun recommendationProfile(): String = TvLibrary.get(application).recommendationProfile().toString()
    }

    /** Evaluates [source] against the script and returns the JSON text of its value. */
    @Synchronized
    fun evaluate(source: String): String {
        val rhino = factory.enterContext()
        try {
            // A level of -1 makes Rhino interpret the script instead of compiling it to bytecode.
            rhino.optimizationLevel = -1
            // Strings and numbers returned by Host reach the script as JavaScript primitives
            // rather than wrapped Java objects.
            rhino.wrapFactory.isJavaPrimitiveWrap = false
            // The scope and bridge.js are set up once and kept, and @Synchronized stops two
            // threads from both creating it.
            val scope = scope ?: rhino.initStandardObjects().also {
                val host = Host()
                ScriptableObject.putProperty(it, "host", Rhino.javaToJS(host, it))
                rhino.evaluateString(it, host.asset("bridge.js"), "bridge.js", 1, null)
                scope = it
            }
            return Rhino.toString(rhino.evaluateString(scope, "JSON.stringify($source)", "localContent", 1, null))
        } finally {
            // Must pair with enterContext on this thread, including when evaluation throws.
            Rhino.exit()
        }
    }

    fun readStream(token: String, start: Long, end: Long): ByteArray {
        val item = media[token] ?: throw IOException("未知的媒体令牌")
        return mediaCache.read(item.address, start, end, item.total) { from, to -> fetch(item.address, from, to).second }
    }

    /**
     * Asks for byte 0 only and reads the size after the slash, so "bytes 0-0/5000" gives 5000,
     * while a missing header or a "*" size throws.
     */
    private fun probeTotal(address: String): Long =
        fetch(address, 0, 0).first.substringAfter('/', "").toLongOrNull() ?: throw IOException("媒体大小未知：$address")

    /** One HTTP Range request: the Content-Range header and the bytes served. */
    private fun fetch(address: String, from: Long, to: Long): Pair<String, ByteArray> {
        val request = Request.Builder().url(address).header("Range", "bytes=$from-$to").build()
        client.newCall(request).execute().use { response ->
            if (response.code != 206) throw IOException("媒体请求失败（HTTP ${response.code}）")
            // Only a 206 reply reaches this line, and a missing header becomes empty text, which
            // probeTotal rejects.
            return (response.header("Content-Range") ?: "") to (response.body?.bytes() ?: ByteArray(0))
        }
    }

    override fun close() {
        media.clear()
        tokens.clear()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
