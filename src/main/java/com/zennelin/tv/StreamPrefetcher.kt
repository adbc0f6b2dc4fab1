/*
 * Warms streams in the background: submit fills a bounded queue and starts a single drain on one
 * low-priority daemon thread. That drain resolves any missing episode to the series' first one,
 * then asks the transport for qualities and the stream. Cancel bumps a generation counter so
 * results from earlier work are dropped, and close also refuses new submits and stops the thread.
 */
package com.zennelin.tv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class StreamPrefetcher(
	private val transport: PrefetchTransport,
	private val config: PrefetchConfig,
	private val planner: PrefetchPlanner,
	private val quality: () -> String,
	private val onOutcome: (WarmOutcome) -> Unit = {},
	private val onSkipped: (PrefetchTarget, String) -> Unit = { _, _ -> },
) {
	private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable, "TV-prefetch").apply {
			isDaemon = true
			priority = Thread.MIN_PRIORITY
		}
	}
	// Capacity is config.maxTargets, and targets beyond it go to onSkipped instead of the queue.
	private val queue = LinkedBlockingQueue<PrefetchTarget>(config.maxTargets)
	// Bumped on cancel so in-flight work from an older batch is discarded.
	private val generation = AtomicLong()
	// True while a drain is scheduled or running, so at most one drain is active at a time.
	private val running = AtomicBoolean()
	private val open = AtomicBoolean(true)

	fun submit(targets: List<PrefetchTarget>) {
		if (targets.isEmpty() || !open.get()) return
		for (target in targets) {
			if (!queue.offer(target)) onSkipped(target, "队列已满")
		}
		if (running.compareAndSet(false, true)) worker.execute(::drain)
	}

	fun cancel() {
		generation.incrementAndGet()
		queue.clear()
		planner.reset()
	}

	fun close() {
		open.set(false)
		cancel()
		worker.shutdownNow()
	}

	private fun drain() {
		try {
			while (open.get()) {
				val target = queue.poll() ?: return
				// Captured before the remote calls, so a cancel made during them can be detected
				// afterwards.
				val mine = generation.get()
				if (target.episodeId == null) {
					val first = transport.firstEpisode(target.seriesId)
					if (first.isNullOrBlank()) {
						onSkipped(target, "无分集")
						continue
					}
					execute(target.copy(episodeId = first), mine)
				} else {
					execute(target, mine)
				}
			}
		} finally {
			running.set(false)
			// A submit that found the flag still set between the last poll and here is drained now.
			if (open.get() && queue.isNotEmpty() && running.compareAndSet(false, true)) drain()
		}
	}

	private fun execute(target: PrefetchTarget, mine: Long) {
		val episodeId = target.episodeId ?: return
		transport.qualities(episodeId, target.seriesId)
		if (generation.get() != mine) return
		// The lambda lets the transport stop once a cancel or close has happened.
		val outcome = transport.stream(
			episodeId,
			target.seriesId,
			quality(),
			target.tier,
		) { generation.get() == mine && open.get() }
		// Outcomes from a cancelled batch are not reported.
		if (generation.get() == mine) onOutcome(outcome)
	}
}
