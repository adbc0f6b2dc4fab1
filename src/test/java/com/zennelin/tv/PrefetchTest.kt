/*
 * Tests the prefetch pipeline piece by piece: config checks and tier choice, planner ranking and
 * deduplication over a test-controlled clock, HTTP range warming against MockWebServer, and the
 * prefetcher's queue with a latch-gated fake transport. The transport tests share one small config
 * (L1 1000 bytes, L2 3000, no pause between blocks) so byte and request counts are easy to trace.
 * Within a test, the server's dispatcher is replaced between phases.
 */
package com.zennelin.tv

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PrefetchTest {
    private val config = PrefetchConfig(l1Bytes = 1_000, l2Bytes = 3_000, blockPauseMillis = 0)
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun configRejectsBadTiersAndThresholdsAndPicksTheTierAtTheBoundary() {
        // Rejected configs are: a zero L1 size, L2 smaller than L1, a next-series fraction above
        // the upgrade fraction, and an upgrade fraction above 1.
        for (make in listOf({ PrefetchConfig(l1Bytes = 0) }, { PrefetchConfig(l1Bytes = 10, l2Bytes = 5) },
            { PrefetchConfig(nextSeriesFraction = 0.7, upgradeFraction = 0.6) }, { PrefetchConfig(upgradeFraction = 1.1) })) {
            assertThrows(IllegalArgumentException::class.java) { make() }
        }
        // With defaults, 0.60 is the first fraction that picks L2, and the L2 size is 30 MiB.
        assertEquals(PrefetchTier.L2, PrefetchConfig().tierFor(0.60))
        assertEquals(PrefetchTier.L1, PrefetchConfig().tierFor(0.59))
        assertEquals(30L shl 20, PrefetchConfig().bytesFor(PrefetchTier.L2))
    }

    @Test
    fun plannerRanksTheNextEpisodeThenTheNextSeriesAndDedupesInItsWindow() {
        var now = 0L
        var enabled = true
        // The planner reads its enabled flag and clock through lambdas, so the test changes both
        // between calls.
        val planner = PrefetchPlanner(PrefetchConfig(enabled = { enabled }), { now })
        val episodes = (1..2).map { Episode("e$it", it) }
        val feed = listOf(Series("s1", "a"), Series("s2", "b"))
        fun plan(fraction: Double, index: Int = 0, inFeed: Boolean = true, playing: Boolean = true) =
            planner.plan(PrefetchSnapshot(playing, inFeed, fraction, "s1", episodes, index, feed, 0)).map { it.key }
        // Keys read series/episode/tier. At 0.2 only the next episode qualifies at L1, and an
        // identical repeat returns nothing because that key is already planned. At 0.35 the next
        // series joins, and at 1.5 both move up to L2.
        assertEquals(listOf("s1/e2/L1"), plan(0.2))
        assertEquals(emptyList<String>(), plan(0.2))
        assertEquals(listOf("s2/-/L1"), plan(0.35))
        assertEquals(listOf("s1/e2/L2", "s2/-/L2"), plan(1.5))
        // At exactly 60000 ms the dedupe window still blocks repeats; one millisecond later it has
        // lapsed. Outside the feed, only the next episode is offered.
        now = 60_000
        assertEquals(emptyList<String>(), plan(0.7))
        now = 60_001
        assertEquals(listOf("s1/e2/L2"), plan(0.7, inFeed = false))
        // After reset, index 1 is the last episode and there is no feed, so nothing is planned. A
        // paused snapshot, or a disabled config, also plans nothing.
        planner.reset()
        assertEquals(emptyList<String>(), plan(0.7, index = 1, inFeed = false))
        assertEquals(emptyList<String>(), plan(0.7, playing = false))
        enabled = false
        assertEquals(emptyList<String>(), plan(0.7))
        // maxTargets = 1 caps each plan at one target. The first call returns the episode; on the
        // second that key is deduplicated, so the series comes next.
        val one = PrefetchPlanner(PrefetchConfig(maxTargets = 1), { 0 })
        val snapshot = PrefetchSnapshot(true, true, 0.5, "s1", episodes, 0, feed, 0)
        assertEquals(listOf("s1/e2/L1"), one.plan(snapshot).map { it.key })
        assertEquals(listOf("s2/-/L1"), one.plan(snapshot).map { it.key })
    }

    /** Answers ranges of a file of [total] bytes, at most [most] bytes each. */
    private fun serve(total: Long, most: Long = total, contentRange: Boolean = true) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Parses an inclusive bytes=from-to header. The served end is the smallest of the
                // requested end, the per-response limit and the file end. For example, 0-499 with
                // most 300 and total 2000 serves 0-299.
                val (from, to) = request.getHeader("Range")!!.removePrefix("bytes=").split("-").map(String::toLong)
                val end = minOf(to, from + most - 1, total - 1)
                // Bodies are zero bytes of the computed length, with status 206. Content-Range can
                // be left out to test how the transport handles that.
                return MockResponse().setResponseCode(206).setBody(Buffer().write(ByteArray((end - from + 1).toInt())))
                    .apply { if (contentRange) setHeader("Content-Range", "bytes $from-$end/$total") }
            }
        }
    }

    /**
     * Each call builds a new transport with 500-byte chunks on the mock server's root URL and
     * warms e1 of s1 at 720P.
     */
    private fun warm(tier: PrefetchTier, shouldContinue: () -> Boolean = { true }) =
        HttpPrefetchTransport({ server.url("/").toString() }, config, chunkBytes = 500).stream("e1", "s1", "720P", tier, shouldContinue)

    @Test
    fun transportDowngradesL2ForALargeFileAndFollowsAServerThatStopsShort() {
        serve(total = 5_000)
        val large = warm(PrefetchTier.L2)
        // The 5000-byte file is larger than L2, so warming is downgraded: only the 1000 L1 bytes
        // are pulled and degraded is set.
        assertEquals(listOf(1_000L, 5_000L, true, null), listOf(large.pulledBytes, large.totalBytes, large.degraded, large.error))
        assertEquals("/api/episodes/e1/stream?seriesId=s1&quality=720P", server.takeRequest().path)
        // A server that answers at most 300 bytes per response is followed until the 2000-byte
        // file is done. That takes 7 requests (6 × 300 + 200), after the 2 chunks of the first
        // phase.
        serve(total = 2_000, most = 300)
        val short = warm(PrefetchTier.L2)
        assertEquals(listOf(2_000L, 2_000L, false, null), listOf(short.pulledBytes, short.totalBytes, short.degraded, short.error))
        assertEquals(2 + 7, server.requestCount)
    }

    @Test
    fun transportStopsOnAMissingContentRangeAnErrorOrACancel() {
        serve(total = 5_000, contentRange = false)
        // A 206 reply with no Content-Range ends with an empty error string. A 500 reply reports
        // its status code as the error.
        assertEquals("", warm(PrefetchTier.L1).error)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        assertEquals("500", warm(PrefetchTier.L1).error)
        serve(total = 5_000)
        var calls = 0
        // shouldContinue says true once and then false. Only one 500-byte chunk is pulled, and
        // stopping this way is not an error.
        val cancelled = warm(PrefetchTier.L1) { calls++ < 1 }
        assertEquals(500L, cancelled.pulledBytes)
        assertEquals(null, cancelled.error)
    }

    @Test
    fun transportFindsTheFirstEpisodeOfTheNextSeries() {
        // The first episode entry has no id and is passed over; the entry with an id is returned.
        server.enqueue(MockResponse().setBody("""{"id":"s2","episodes":[{"number":1},{"id":"s2e1","number":1}]}"""))
        assertEquals("s2e1", HttpPrefetchTransport({ server.url("/").toString() }, config).firstEpisode("s2"))
        assertEquals("/api/series/s2", server.takeRequest().path)
    }

    /**
     * Records each streamed id, then blocks on the latch for up to 5 seconds. This keeps the first
     * job running while the test submits more.
     */
    private class FakeTransport(val gate: CountDownLatch, val first: String?) : PrefetchTransport {
        val streamed = mutableListOf<String>()
        override fun qualities(episodeId: String, seriesId: String) = true
        override fun firstEpisode(seriesId: String) = first
        override fun stream(episodeId: String, seriesId: String, quality: String, tier: PrefetchTier, shouldContinue: () -> Boolean): WarmOutcome {
            streamed += episodeId
            gate.await(5, TimeUnit.SECONDS)
            return WarmOutcome(seriesId, episodeId, tier, 1, 1, false, 0, null)
        }
    }

    /**
     * Keys targets as series/episode, so a null episode shows up as null in the key.
     */
    private fun target(series: String, episode: String?) = PrefetchTarget("$series/$episode", series, episode, PrefetchTier.L1, 1)

    @Test
    fun prefetcherSkipsWhenFullOrWithoutEpisodesAndDropsOutcomesAfterACancel() {
        val gate = CountDownLatch(1)
        val transport = FakeTransport(gate, first = null)
        val outcomes = mutableListOf<WarmOutcome>()
        val skipped = mutableListOf<String>()
        val prefetcher = StreamPrefetcher(transport, PrefetchConfig(maxTargets = 1), PrefetchPlanner(config), { "720P" },
            { outcomes += it }, { target, why -> synchronized(skipped) { skipped += "${target.key} $why" } })
        prefetcher.submit(listOf(target("s1", "e1")))
        // Waits until the first job is really streaming, so the next submit sees the limit
        // reached.
        while (transport.streamed.isEmpty()) Thread.sleep(5)
        prefetcher.submit(listOf(target("s2", null), target("s3", "e1")))
        // At this point only s3/e1 has been reported, skipped because the queue is full.
        assertEquals(listOf("s3/e1 队列已满"), skipped.toList())
        // Cancelling before the latch opens drops the running job's outcome, so outcomes stays
        // empty. The s2 target submitted afterwards finds no first episode and is skipped for that
        // reason.
        prefetcher.cancel()
        prefetcher.submit(listOf(target("s2", null)))
        gate.countDown()
        val until = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds because the skip is reported from another thread, which
        // appends to the list under its lock.
        while (skipped.size < 2 && System.currentTimeMillis() < until) Thread.sleep(5)
        assertEquals("s2/null 无分集", skipped.last())
        assertTrue(outcomes.isEmpty())
        prefetcher.close()
    }
}
