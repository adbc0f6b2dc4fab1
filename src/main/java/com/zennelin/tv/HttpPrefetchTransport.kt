package com.zennelin.tv

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The production [PrefetchTransport]: real bytes over HTTP.
 *
 * Byte budgets come from [PrefetchConfig]; this only moves data and reports
 * where it stopped.
 *
 * Bytes are consumed and **discarded immediately**.
 */
class HttpPrefetchTransport(
    private val originOf: () -> String,
    private val config: PrefetchConfig,
    private val chunkBytes: Long = 1L shl 20,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // Overall ceiling per call so a stalled transfer cannot pin the worker
        // thread forever.
        .callTimeout(120, TimeUnit.SECONDS)
        .build(),
) : PrefetchTransport {

    private fun origin(): HttpUrl = PlaybackPolicy.normalizeBaseUrl(originOf()).toHttpUrl()

    override fun firstEpisode(seriesId: String): String? {
        val detail = getJson(listOf("api", "series", seriesId)) ?: return null
        val episodes = detail.optJSONArray("episodes") ?: return null
        for (index in 0 until episodes.length()) {
            val id = episodes.optJSONObject(index)?.optString("id") ?: ""
            if (id.isNotBlank()) return id
        }
        return null
    }

    override fun qualities(episodeId: String, seriesId: String): Boolean =
        getJson(
            listOf("api", "episodes", episodeId, "qualities"),
            "seriesId" to seriesId,
        ) != null

    override fun stream(
        episodeId: String,
        seriesId: String,
        quality: String,
        tier: PrefetchTier,
        shouldContinue: () -> Boolean,
    ): WarmOutcome {
        val start = System.nanoTime()
        val budget = config.bytesFor(tier)
        var moved = 0L
        var position = 0L
        var limit = budget
        var total = 0L
        var degraded = false
        var error: String? = null
        try {
            while (shouldContinue() && position < limit) {
                val to = minOf(position + chunkBytes - 1, limit - 1)
                val piece = fetch(episodeId, seriesId, quality, from = position, to = to)
                moved += piece.bytes.size
                if (piece.error != null) {
                    error = piece.error
                    break
                }
                total = piece.total

                // The L2→L1 downgrade: measured after the first response, once
                // the size of the file is known.
                if (!degraded && tier == PrefetchTier.L2 && total > budget) {
                    degraded = true
                    limit = minOf(config.l1Bytes, total)
                }
                if (piece.end + 1 <= position) break // the server stopped short
                position = piece.end + 1

                // An unknown size (0) falls back to the byte limit.
                if (position >= minOf(limit, if (total > 0) total else limit)) break
                if (config.blockPauseMillis > 0 && shouldContinue()) {
                    Thread.sleep(config.blockPauseMillis)
                }
            }
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            error = "\u9884\u7f13\u51b2\u5df2\u53d6\u6d88"
        } catch (cancelled: InterruptedIOException) {
            // A cancelled or timed-out call surfaces as an InterruptedIOException.
            error = "\u9884\u7f13\u51b2\u5df2\u53d6\u6d88"
        } catch (other: Exception) {
            error = other.message.orEmpty()
        }
        return WarmOutcome(
            seriesId = seriesId,
            episodeId = episodeId,
            tier = tier,
            pulledBytes = moved,
            totalBytes = total,
            degraded = degraded,
            millis = (System.nanoTime() - start) / 1_000_000,
            error = error,
        )
    }

    private class Served(
        val bytes: ByteArray,
        val start: Long,
        val end: Long,
        val total: Long,
        val error: String?,
    )

    /**
     * One ranged request. `end` is where the body *actually* stopped — the
     * server sized its own chunk — which is what lets the caller walk the file.
     */
    private fun fetch(episodeId: String, seriesId: String, quality: String, from: Long, to: Long): Served {
        val request = Request.Builder()
            .url(streamUrl(episodeId, seriesId, quality))
            .header("Range", "bytes=$from-$to")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return Served(ByteArray(0), from, from - 1, 0, "${response.code}")
            val body = response.body?.bytes() ?: ByteArray(0)
            val contentRange = response.header("Content-Range")
            // bytes 0-1048575/5249536 -> ["0-1048575", "5249536"]
            val parts = contentRange?.removePrefix("bytes ")?.split("/")
            val span = parts?.firstOrNull()?.split("-")
            val servedEnd = span?.getOrNull(1)?.toLongOrNull()
            // An unknown total ("*") is 0; without a Content-Range the body is the whole file.
            val total = if (parts == null) body.size.toLong() else parts.getOrNull(1)?.toLongOrNull() ?: 0L
            if (servedEnd == null || servedEnd < from) {
                // Without a usable Content-Range the position cannot advance,
                // so this is reported as an error.
                return Served(body, from, from - 1, total, "")
            }
            return Served(body, span?.firstOrNull()?.toLongOrNull() ?: from, servedEnd, total, null)
        }
    }

    private fun streamUrl(episodeId: String, seriesId: String, quality: String): HttpUrl =
        origin().newBuilder()
            .addPathSegment("api").addPathSegment("episodes")
            .addPathSegment(episodeId).addPathSegment("stream")
            .addQueryParameter("seriesId", seriesId)
            .addQueryParameter("quality", quality)
            .build()

    private fun getJson(parts: List<String>, vararg params: Pair<String, String>): JSONObject? =
        try {
            val builder = Request.Builder().url(
                origin().newBuilder().apply {
                    for (part in parts) addPathSegment(part)
                    for ((name, value) in params) addQueryParameter(name, value)
                }.build(),
            )
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string()
                if (!response.isSuccessful || text.isNullOrBlank()) null else JSONObject(text)
            }
        } catch (_: Exception) {
            null
        }
}
