/*
 * Wraps the backend's HTTP JSON API. Each public call builds a URL from the normalized base
 * address, performs an async GET through a shared OkHttp client bridged into a coroutine, and maps
 * the JSON into Series, Detail, Episode or Quality values. Network errors, non-2xx statuses,
 * bodies with an error field and malformed JSON all surface as TvApiException carrying a
 * user-facing message. streamUrl only builds a URL and performs no request.
 */
package com.zennelin.tv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * getJSONObject throws if any element is not an object.
 */
fun JSONArray.objects():List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Accepts string or numeric ids and returns their text form; a null or blank value throws, and get
 * throws if the field is absent.
 */
fun JSONObject.requiredId():String {
    val value = get("id")
    if (value == JSONObject.NULL || value.toString().isBlank()) throw JSONException("missing id")
    return value.toString()
}
/**
 * Only id and title are required; the other fields fall back to an empty string via optString.
 */
fun JSONObject.toSeries():Series = Series(requiredId(), getString("title"), optString("cover"), optString("description"), optString("badge"), optString("tags"), optString("contentType"))
/**
 * contentType is written only when non-blank; every other field is always present.
 */
fun Series.toJson():JSONObject = JSONObject().put("id",id).put("title",title).put("cover",cover).put("description",description).put("badge",badge).put("tags",tags).also { if(contentType.isNotBlank()) it.put("contentType",contentType) }

class TvRepository(baseUrl: String) {
    /**
     * toHttpUrl throws IllegalArgumentException for an unparseable address, so construction can
     * fail.
     */
    private val origin = PlaybackPolicy.normalizeBaseUrl(baseUrl).toHttpUrl()

    suspend fun health() {
        val json = get(listOf("health"))
        // Both the expected service name and a true ok flag are required.
        if (json.optString("service") != "zennelin-custom-bridge" || !json.optBoolean("ok")) {
            throw TvApiException("该地址不是红果 8788 后端，请检查服务地址")
        }
    }

    suspend fun recommend(page: Int, session: String = ""): List<Series> {
        // session is always sent, as an empty parameter when blank.
        return list(get(listOf("api", "recommend"), "page" to pageValue(page), "session" to session))
    }

    suspend fun search(query: String, page: Int): List<Series> =
        list(get(listOf("api", "search"), "q" to query, "page" to pageValue(page)))

    /**
     * Without a type the tags endpoint is read for its types array; with one, categoryTags reads
     * its tags array.
     */
    suspend fun categoryTypes(): List<Pair<String, String>> =
        choices(get(listOf("api", "category", "tags")), "types")

    suspend fun categoryTags(type: String = "real-drama"): List<Pair<String, String>> =
        choices(get(listOf("api", "category", "tags"), "type" to type), "tags")

    suspend fun category(type: String, tag: String, page: Int): List<Series> =
        categoryPage(type, tag, page).items

    internal suspend fun categoryPage(type: String, tag: String, page: Int): CategoryResult {
        val json = get(listOf("api", "category", "list"), "type" to type, "tag" to tag, "page" to pageValue(page))
        // totalPages is 0 when pagination is missing.
        return CategoryResult(list(json), json.optJSONObject("pagination")?.optInt("totalPages") ?: 0)
    }

    suspend fun rankTypes(): List<Pair<String, String>> =
        choices(get(listOf("api", "rank", "types")), "types")

    suspend fun rank(type: String, page: Int): List<Series> =
        list(get(listOf("api", "rank", "list"), "type" to type, "page" to pageValue(page)))

    suspend fun detail(id: String): Detail = contract {
        val json = get(listOf("api", "series", id))
        val episodes = json.getJSONArray("episodes").objects().map {
            Episode(
                id = it.requiredId(),
                number = it.getInt("number"),
                title = it.optString("title", "第 ${it.getInt("number")} 集")
            )
        }
        // A series with no episodes is treated as an error rather than an empty detail.
        if (episodes.isEmpty()) throw TvApiException("该短剧暂无可播放分集")
        Detail(json.toSeries(), episodes)
    }

    suspend fun qualities(episodeId: String, seriesId: String): List<Quality> = contract {
        val json = get(listOf("api", "episodes", episodeId, "qualities"), "seriesId" to seriesId)
        val qualities = json.getJSONArray("qualities").objects().map {
            Quality(it.getString("key"), it.getString("label"), it.getInt("qualityNum"), it.optString("codec"))
        }.distinctBy { it.key }.sortedByDescending { it.qualityNum }
        if (qualities.isEmpty()) throw TvApiException("后端未返回可用画质，请重试")
        qualities
    }

    suspend fun related(seriesId: String, page: Int = 1): List<Series> =
        list(get(listOf("api", "series", seriesId, "related"), "page" to pageValue(page), "limit" to "16"))

    fun streamUrl(episodeId: String, seriesId: String, quality: String): String =
        url(listOf("api", "episodes", episodeId, "stream"), "seriesId" to seriesId, "quality" to quality).toString()

    internal fun contentOrigin(): String = origin.toString()

    private fun pageValue(page: Int): String {
        // Pages start at 1; this throws IllegalArgumentException, not TvApiException.
        require(page >= 1) { "页码从 1 开始" }
        return page.toString()
    }

    private fun url(parts: List<String>, vararg params: Pair<String, String>): HttpUrl {
        val builder = origin.newBuilder()
        // addPathSegment percent-encodes each part, so an id containing a slash stays a single
        // segment.
        parts.forEach(builder::addPathSegment)
        params.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }

    private suspend fun get(parts: List<String>, vararg params: Pair<String, String>): JSONObject {
        val request = Request.Builder().url(url(parts, *params)).build()
        val body = suspendCancellableCoroutine<String> { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(TvApiException("连接失败，请检查网络和后端地址：${e.message}", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        try {
                            val content = it.body?.string() ?: throw TvApiException("后端返回空响应，请重试")
                            if (!it.isSuccessful) {
                                // runCatching covers non-JSON error bodies, which then give the
                                // generic retry message.
                                val error = runCatching { JSONObject(content).optString("error") }.getOrDefault("")
                                throw TvApiException("后端请求失败（HTTP ${it.code}）${if (error.isBlank()) "，请重试" else "：$error"}")
                            }
                            continuation.resume(content)
                        } catch (e: Exception) {
                            continuation.resumeWithException(e)
                        }
                    }
                }
            })
        }
        return try {
            // A successful status whose body has an error field is still a failure; that
            // TvApiException is not a JSONException, so it passes the catch below unchanged.
            JSONObject(body).also { if (it.has("error")) throw TvApiException("后端错误：${it.optString("error")}") }
        } catch (e: JSONException) {
            throw TvApiException("后端数据格式不符合约定，请检查后端版本或重试", e)
        }
    }

    private fun list(json: JSONObject): List<Series> =
        contract { json.getJSONArray("items").objects().map { it.toSeries() } }

    private fun choices(json: JSONObject, key: String): List<Pair<String, String>> = contract {
        // Maps each entry to an id and display name pair.
        json.getJSONArray(key).objects().map { it.requiredId() to it.getString("name") }
    }

    // Turns malformed backend JSON into a user-facing API error.
    private inline fun <T> contract(block: () -> T): T = try {
        block()
    } catch (e: JSONException) {
        throw TvApiException("后端数据格式不符合约定，请检查后端版本或重试", e)
    }

    companion object {
        /**
         * One client is shared by all repositories: 10 seconds to connect, 45 seconds per read and
         * 60 seconds for the whole call.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
