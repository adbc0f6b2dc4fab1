/*
 * Unit-tests the pure rules in PlaybackPolicy, GenerationGuard and RecommendationWatch with plain
 * inputs and no Android runtime. Each test feeds edge values and checks the returned value or the
 * exception message.
 */
package com.zennelin.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    private val episodes = (1..3).map { Episode("e$it", it) }
    /**
     * Builds progress for series s. Only the episode id and the completed flag vary between cases.
     */
    private fun progress(id: String, completed: Boolean) = Progress(Series("s", "t"), id, 1, 0, 0, completed, 0)

    @Test
    fun seekClampsToTheStartTheDurationAndTheLongRange() {
        // seek clamps the result. 5000-10000 stops at 0, and 55000+10000 stops at the 60000
        // duration. A zero duration lifts the upper bound (70000), and a sum past Long.MAX_VALUE
        // saturates instead of wrapping.
        assertEquals(0L, PlaybackPolicy.seek(5_000, -10_000, 60_000))
        assertEquals(60_000L, PlaybackPolicy.seek(55_000, 10_000, 60_000))
        assertEquals(70_000L, PlaybackPolicy.seek(60_000, 10_000, 0))
        assertEquals(Long.MAX_VALUE, PlaybackPolicy.seek(Long.MAX_VALUE - 5, 10, 0))
    }

    @Test
    fun resumeIndexMovesPastACompletedEpisodeButReplaysTheLast() {
        // No progress, or an unknown episode id, resumes at index 0. An unfinished e2 resumes
        // itself, and a completed e2 moves on to e3. A completed last episode stays at index 2 so
        // it replays.
        assertEquals(0, PlaybackPolicy.resumeIndex(episodes, null))
        assertEquals(0, PlaybackPolicy.resumeIndex(episodes, progress("gone", false)))
        assertEquals(1, PlaybackPolicy.resumeIndex(episodes, progress("e2", false)))
        assertEquals(2, PlaybackPolicy.resumeIndex(episodes, progress("e2", true)))
        assertEquals(2, PlaybackPolicy.resumeIndex(episodes, progress("e3", true)))
    }

    @Test
    fun endActionAndRemoteEpisodeIndex() {
        // With the boolean set, index 0 of 2 goes to the next episode and the last index goes to
        // the next series. With it cleared, the last index goes to related titles.
        assertEquals(PlaybackPolicy.EndAction.NEXT_EPISODE, PlaybackPolicy.endAction(0, 2, true))
        assertEquals(PlaybackPolicy.EndAction.NEXT_SERIES, PlaybackPolicy.endAction(1, 2, true))
        assertEquals(PlaybackPolicy.EndAction.RELATED, PlaybackPolicy.endAction(1, 2, false))
        // A neighbour index comes back only for a one-step move that stays in range on a first
        // press. A repeat, a step before the start or past the end, a step of 2, or a current
        // index out of range all give null.
        assertEquals(1, PlaybackPolicy.remoteEpisodeIndex(0, 3, 1, 0))
        assertNull(PlaybackPolicy.remoteEpisodeIndex(0, 3, 1, 1))
        assertNull(PlaybackPolicy.remoteEpisodeIndex(0, 3, -1, 0))
        assertNull(PlaybackPolicy.remoteEpisodeIndex(2, 3, 1, 0))
        assertNull(PlaybackPolicy.remoteEpisodeIndex(0, 3, 2, 0))
        assertNull(PlaybackPolicy.remoteEpisodeIndex(5, 3, -1, 0))
        // Progress may be saved only when both ids match and are not empty.
        assertTrue(PlaybackPolicy.canSaveProgress("e1", "e1"))
        assertFalse(PlaybackPolicy.canSaveProgress("e1", "e2"))
        assertFalse(PlaybackPolicy.canSaveProgress("", ""))
    }

    @Test
    fun chooseQualityPrefersTheStoredKeyElseTheHighest() {
        val options = listOf(Quality("720P", "高清", 720), Quality("1080P", "蓝光", 1080), Quality("4K", "超清", 1080))
        // Key lookup ignores case, so 720p finds 720P. An unknown key falls back to the greatest
        // height, and the 1080 tie goes to 1080P, the earlier entry.
        assertEquals("720P", PlaybackPolicy.chooseQuality(options, "720p").key)
        assertEquals("1080P", PlaybackPolicy.chooseQuality(options, "8K").key)
        assertThrows(IllegalArgumentException::class.java) { PlaybackPolicy.chooseQuality(emptyList()) }
    }

    @Test
    fun normalizeBaseUrlKeepsABareOriginAndRejectsTheRest() {
        assertEquals("http://example.com:8788", PlaybackPolicy.normalizeBaseUrl(" Example.COM:8788/ "))
        assertEquals("https://h", PlaybackPolicy.normalizeBaseUrl("https://H"))
        // Each rejected input is paired with its exact message: another scheme, user info, a path,
        // a query, a port above 65535, or a space in the host. The input doubles as the assertion
        // message so a failing case names itself.
        mapOf(
            "ftp://h" to "请输入 HTTP 或 HTTPS 服务地址",
            "http://u@h" to "服务地址不能包含账号、路径、查询参数或片段", "http://h/api" to "服务地址不能包含账号、路径、查询参数或片段",
            "http://h?q=1" to "服务地址不能包含账号、路径、查询参数或片段", "http://h:70000" to "端口必须在 1 到 65535 之间",
            "http://h h" to "请输入有效的远程地址，例如 https://sync.example.com",
        ).forEach { (input, message) ->
            assertEquals(input, message, assertThrows(IllegalArgumentException::class.java) { PlaybackPolicy.normalizeBaseUrl(input) }.message)
        }
    }

    @Test
    fun mergeUniqueKeepsFirstPlacesAndRestoredIndexFallsBackToTheFirst() {
        val a = Series("1", "a"); val b = Series("2", "b")
        // The first series with an id keeps its place and title, and later duplicates are dropped.
        assertEquals(listOf(a, b), PlaybackPolicy.mergeUnique(listOf(a), listOf(Series("1", "again"), b)))
        assertEquals(1, PlaybackPolicy.restoredIndex(listOf(a, b), "2"))
        // A null id gives index 0.
        assertEquals(0, PlaybackPolicy.restoredIndex(listOf(a, b), null))
    }

    @Test
    fun generationGuardKeepsOnlyTheLatestToken() {
        val guard = GenerationGuard()
        // Each next() returns a larger token and makes every earlier token stale.
        val first = guard.next()
        assertTrue(guard.isCurrent(first))
        val second = guard.next()
        assertFalse(guard.isCurrent(first))
        assertTrue(guard.isCurrent(second) && second > first)
    }

    @Test
    fun recommendationWatchCountsPlayingTimeAndQuickSkips() {
        val watch = RecommendationWatch()
        // Before any update, nothing counts as a quick skip.
        assertFalse(watch.isQuickSkip(true))
        // update(position, playing) adds the forward distance only when the previous sample was
        // playing. 1000→4000 adds 3000. The jump to 9000 follows a paused sample and adds nothing,
        // and the move to 8000 goes backwards.
        watch.update(1_000, true)
        watch.update(4_000, false)
        watch.update(9_000, true)
        watch.update(8_000, true)
        assertEquals(3_000, watch.watchMs)
        // With 3000 ms watched, only a true argument reports a quick skip. The last update adds
        // 12000 from 8000, giving 15000, after which it no longer does.
        assertTrue(watch.isQuickSkip(true))
        assertFalse(watch.isQuickSkip(false))
        watch.update(20_000, false)
        assertEquals(15_000, watch.watchMs)
        assertFalse(watch.isQuickSkip(true))
    }
}
