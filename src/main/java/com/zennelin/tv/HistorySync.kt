/*
 * Syncs watch history with a remote server through a background loop that calls flush while in the
 * foreground with a remote URL set, backing off on failure. configure runs a handshake, resets the
 * cursor for a new target and stores the URL, key, instance id and clock offset. flush pushes
 * pending events and then pulls remote ones page by page. A mutex serializes configure, disable
 * and flush, and a generation counter lets a later configure or disable abort an earlier
 * configure.
 */
package com.zennelin.tv

import org.json.JSONObject
import android.content.Context
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

/** Maps a history row to [Progress]. */
fun historyProgress(json: JSONObject) = Progress(
    Series(json.getString("seriesId"), json.getString("title"), json.optString("cover"),
        json.optString("description"), json.optString("badge"), json.optString("tags"), json.optString("contentType")),
    json.getString("episodeId"),
    json.getInt("episodeNumber"),
    json.getLong("positionMs"),
    json.optLong("durationMs"),
    json.optBoolean("completed"),
    json.optLong("updatedAt"),
    json.optString("source", "tv"))

fun Progress.toHistoryJson() = series.toJson()
    .put("seriesId", series.id)
    .put("episodeId", episodeId)
    .put("episodeNumber", episodeNumber)
    .put("positionMs", positionMs)
    .put("durationMs", durationMs)
    .put("completed", completed)
    .put("updatedAt", updatedAt)

/** A pending write counts as acknowledged once its sequence is no newer than the given one. */
fun historyAcknowledged(pending: JSONObject, sequence: Long) = pending.optLong("sequence") <= sequence

/**
 * With autoFlush false no background loop starts; libraryOverride replaces the TvLibrary.get
 * lookup.
 */
internal class HistorySync(
  context: Context,
  autoFlush: Boolean = true,
  libraryOverride: TvLibrary? = null,
) {
  private val application = context.applicationContext
  private val library = libraryOverride ?: TvLibrary.get(application)
  /**
   * SupervisorJob keeps one failed child from cancelling the scope, and IO suits the blocking
   * OkHttp calls.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val mutex = Mutex()
  /**
   * Bumped by configure and disable; configure compares it after its handshake to detect a newer
   * call.
   */
  private val configurationGeneration = AtomicLong()
  private val client = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .callTimeout(20, TimeUnit.SECONDS)
    .build()
  @Volatile
  var status = "未配置远程同步"
    private set
  @Volatile
  private var foreground = true
  private var seriesId = ""

  init {
    if (autoFlush) {
      scope.launch {
        // Backoff doubles after each failure (capped at 30s) and resets after a successful flush.
        var backoff = 1_000L
        while (isActive) {
          if (foreground && remoteUrl.isNotBlank()) {
            // Consecutive failures wait 1s, 2s, 4s, 8s, 16s, then 30s each, and a success returns
            // to 1s.
            try { flush(); backoff = 1_000L } catch (error: Exception) {
              status = if (error is RemoteInstanceChangedException) error.message!! else "离线待同步"; backoff = (backoff * 2).coerceAtMost(30_000L)
            }
          }
          delay(backoff)
        }
      }
    }
  }

  val remoteUrl: String
    get() = library.setting("remoteUrl")
  val remoteKey: String
    get() = library.setting("remoteKey")
  fun foreground(value: Boolean) { foreground = value }
  internal fun close() = scope.cancel()
  /**
   * origin is unused; save only writes records for the series passed here.
   */
  fun begin(origin: String, series: Series) { seriesId = series.id }
  fun save(record: Progress) {
    if (seriesId == record.series.id) TvStore(application).saveProgress(record)
  }

  suspend fun list(origin: String, source: String = "all"): List<Progress> = withContext(Dispatchers.IO) { TvStore(application).history() }
  suspend fun progress(origin: String, seriesId: String): Progress? = list(origin).firstOrNull { it.series.id == seriesId }
  suspend fun migrate(store: TvStore): Unit = withContext(Dispatchers.IO) {
    // Skipped once the migration marker is set or when the store has no base URL; the empty key
    // sends no Authorization header.
    if (library.setting("legacyServerHistoryMigrated") == "1" || store.baseUrl.isBlank()) return@withContext
    val legacy = request(store.baseUrl, "", "/api/history?source=all")
    library.transaction {
      legacy.getJSONArray("items").objects().forEach { server ->
        val local = library.rows("history").firstOrNull { it.getString("key") == server.getString("seriesId") }
        if (local == null || local.getLong("at") < server.optLong("updatedAt")) library.write("history", server.getString("seriesId"), "set", server, server.optLong("updatedAt"))
      }
      library.setSetting("legacyServerHistoryMigrated", "1")
    }
  }

  suspend fun configure(url: String, key: String) = withContext(Dispatchers.IO) {
    // Taken before waiting on the mutex, so a configure or disable that arrives during this
    // handshake makes the check below throw.
    val generation = configurationGeneration.incrementAndGet()
    mutex.withLock {
      val base = PlaybackPolicy.normalizeBaseUrl(url)
      if (key.isBlank()) throw IllegalArgumentException("请输入家庭共享密钥")
      val started = System.currentTimeMillis()
      val info = request(base, key, "/api/sync/handshake")
      ensureActive()
      if (configurationGeneration.get() != generation) throw CancellationException("连接设置已取消")
      require(info.getInt("protocolVersion") == 1) { "远程服务版本不支持" }
      val remoteInstance = info.getString("instanceId")
      // A different server or server instance starts syncing from scratch.
      val sameTarget = base == remoteUrl && remoteInstance == library.setting("instanceId")
      if (!sameTarget) { library.snapshotForNewTarget(); library.setSetting("cursor", "0") }
      // The offset is server time minus the request midpoint: started 1000, finished 1200 and
      // serverTime 5100 give 4000.
      val offset = info.getLong("serverTime") - (started + System.currentTimeMillis()) / 2
      library.setSetting("clockOffset", offset.toString())
      library.setSetting("remoteUrl", base); library.setSetting("remoteKey", key)
      library.setSetting("instanceId", remoteInstance)
      status = "同步中"
    }
    // Called after the lock is released because flush takes the same non-reentrant mutex.
    flush()
  }

  suspend fun disable() = withContext(Dispatchers.IO) {
    configurationGeneration.incrementAndGet()
    mutex.withLock {
      library.setSetting("remoteUrl", ""); library.setSetting("remoteKey", "")
      status = "未配置远程同步"
    }
  }

  suspend fun flush() = withContext(Dispatchers.IO) {
    mutex.withLock {
      if (remoteUrl.isBlank()) return@withLock
      status = "同步中"
      var pending = library.pending()
      // Each round sends every pending event; the server answers with acked ids plus events to
      // merge.
      while (pending.isNotEmpty()) {
        val response = request(remoteUrl, remoteKey, "/api/sync/push", JSONObject()
          .put("instanceId", library.setting("instanceId")).put("events", JSONArray(pending)))
        verifyInstance(response.getString("instanceId"))
        val ackArray = response.getJSONArray("acked")
        val merged = response.optJSONArray("events")?.objects().orEmpty()
        val acked = (0 until ackArray.length()).map(ackArray::getString)
        library.merge(merged, acked)
        // Checked after merging, so an empty ack list throws rather than looping on the same
        // batch.
        check(acked.any()) { "远程未确认上传事件" }
        pending = library.pending()
      }
      while (true) {
        val started = System.currentTimeMillis()
        // Fetches pages of up to 256 events from the stored cursor, which starts at 0 after a
        // target change.
        val pulled = request(remoteUrl, remoteKey, "/api/sync/pull?cursor=${library.setting("cursor", "0")}&limit=256")
        verifyInstance(pulled.getString("instanceId"))
        // The cursor and clock offset are stored in the same transaction block as the page's
        // events.
        library.transaction {
          library.merge(pulled.getJSONArray("events").objects())
          library.setSetting("cursor", pulled.getLong("cursor").toString())
          library.setSetting("clockOffset", (pulled.getLong("serverTime") - (System.currentTimeMillis() + started) / 2).toString())
        }
        if (!pulled.optBoolean("hasMore")) break
      }
      // Reports synced only when nothing is left pending after the pull.
      status = if (library.pending().isEmpty()) "已同步" else "同步中"
    }
  }

  private fun verifyInstance(actual: String) {
    if (actual != library.setting("instanceId")) instanceChanged()
  }

  /**
   * Sets status before throwing so the background loop shows the same message.
   */
  private fun instanceChanged(): Nothing {
    status = "远程数据实例已更换，请重新验证连接"
    throw RemoteInstanceChangedException(status)
  }

  private fun request(origin: String, key: String, path: String, body: JSONObject? = null): JSONObject {
    // Trailing slashes are trimmed so a base ending in / does not double the slash before path.
    val builder = Request.Builder().url(origin.trimEnd('/') + path)
    if (key.isNotBlank()) builder.header("Authorization", "Bearer $key")
    // Sends a POST with a JSON body when one is given, otherwise a GET.
    body?.let { builder.post(it.toString().toRequestBody("application/json".toMediaType())) }
    client.newCall(builder.build()).execute().use { response ->
      val item = JSONObject(response.body?.string() ?: "{}")
      // Checked before the generic failure so this 409 becomes RemoteInstanceChangedException.
      if (response.code == 409 && item.optString("error").startsWith("remote instance changed")) instanceChanged()
      if (!response.isSuccessful) throw IllegalStateException(item.optString("error", "连接失败 ${response.code}"))
      return item
    }
  }

  companion object {
    @Volatile
    private var singleton: HistorySync? = null

    /**
     * Double-checked locking on the companion; the context is only used by the first call.
     */
    fun get(context: Context): HistorySync = singleton ?: synchronized(this) {
      singleton ?: HistorySync(context).also { singleton = it }
    }
  }
}
