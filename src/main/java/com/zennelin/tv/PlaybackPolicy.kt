/*
 * Holds stateless playback decisions: episode stepping, progress-save guards, server address
 * normalization, series list merging, seek clamping, resume position, end-of-episode action and
 * quality selection. Each function depends only on its arguments.
 */
package com.zennelin.tv

import java.net.URI

object PlaybackPolicy {
    enum class EndAction { NEXT_EPISODE, NEXT_SERIES, RELATED }

    /**
     * Returns null when repeating, when direction is not ±1, or when either index is out of range.
     * For example, index 4, count 5 and direction 1 give 5, which is out of range, so null.
     */
    fun remoteEpisodeIndex(index: Int, count: Int, direction: Int, repeatCount: Int) =
        if (repeatCount == 0 && direction in listOf(-1, 1) && index in 0 until count) (index + direction).takeIf { it in 0 until count } else null

    /**
     * A blank episode id never allows saving.
     */
    fun canSaveProgress(expectedEpisodeId: String, currentMediaId: String?) =
        expectedEpisodeId.isNotBlank() && expectedEpisodeId == currentMediaId

    fun normalizeBaseUrl(input: String): String {
        val trimmed = input.trim()
        // Input without a scheme is treated as HTTP.
        val normalized = if ("://" in trimmed) trimmed else "http://$trimmed"
        val uri = try {
            URI(normalized)
        } catch (e: Exception) {
            throw IllegalArgumentException("请输入有效的远程地址，例如 https://sync.example.com")
        }
        require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()) { "请输入 HTTP 或 HTTPS 服务地址" }
        // Only the scheme, host and port may be given. A bare "/" path is accepted and then
        // dropped.
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.rawPath in listOf("", "/")) {
            "服务地址不能包含账号、路径、查询参数或片段"
        }
        require(uri.port == -1 || uri.port in 1..65535) { "端口必须在 1 到 65535 之间" }
        return URI(
            uri.scheme.lowercase(),
            null,
            uri.host.lowercase(),
            uri.port,
            null,
            null,
            null,
        ).toASCIIString()
    }

    /**
     * The first occurrence of an id wins, so existing entries take priority over incoming entries
     * with the same id.
     */
    fun mergeUnique(existing: List<Series>, incoming: List<Series>) =
        (existing + incoming).distinctBy { it.id }

    /**
     * A missing or null id falls back to index 0.
     */
    fun restoredIndex(items: List<Series>, id: String?) =
        items.indexOfFirst { it.id == id }.coerceAtLeast(0)

    fun seek(positionMs: Long, deltaMs: Long, durationMs: Long): Long {
        // Capping the position before adding keeps a positive delta from overflowing Long.
        val signedDelta = if (deltaMs > 0)
            positionMs.coerceAtMost(Long.MAX_VALUE - deltaMs) + deltaMs
        else positionMs + deltaMs
        val target = signedDelta.coerceAtLeast(0L)
        // A negative result clamps to 0. A known duration caps the target, and zero or a negative
        // duration leaves it uncapped.
        return if (durationMs > 0) target.coerceAtMost(durationMs) else target
    }

    fun resumeIndex(episodes: List<Episode>, progress: Progress?): Int {
        val index = progress?.let { saved -> episodes.indexOfFirst { it.id == saved.episodeId } } ?: -1
        if (index < 0) return 0
        // A completed episode resumes at the next one, unless it is the last episode.
        return if (progress!!.completed && index < episodes.lastIndex) index + 1 else index
    }

    /**
     * With index 2 and count 3 there is no next episode, so `feed` decides between the next series
     * and related content.
     */
    fun endAction(index: Int, count: Int, feed: Boolean) = when {
        index + 1 < count -> EndAction.NEXT_EPISODE
        feed -> EndAction.NEXT_SERIES
        else -> EndAction.RELATED
    }

    fun chooseQuality(options: List<Quality>, preferred: String = "1080P"): Quality {
        require(options.isNotEmpty()) { "后端未返回可用画质，请重试" }
        // The preferred key matches case-insensitively. Otherwise the option with the highest
        // `qualityNum` is chosen.
        return options.firstOrNull { it.key.equals(preferred, ignoreCase = true) }
            ?: options.maxBy { it.qualityNum }
    }
}
