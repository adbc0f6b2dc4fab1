/*
 * Serves byte ranges of remote media from a fixed-block cache with least-recently-used eviction,
 * falling back to a direct fetch of the whole range when a block cannot be used. `read` maps a
 * range onto block indices, fetches missing blocks through the caller's `fetch` callback and
 * stores them. `write` seeds the cache from bytes that start on a block boundary. One lock guards
 * the block map, the known totals and the statistics counters that `snapshot` and `reset` expose.
 */
package com.zennelin.tv

class MediaByteCache(private val capacityBytes: Long, private val blockBytes: Int = DEFAULT_BLOCK_BYTES) {
    private class Block(val bytes: ByteArray, val length: Long)
    data class Stats(val hitBlocks: Long, val missBlocks: Long, val fetchedBytes: Long, val cachedBytes: Long, val evictions: Long, val blocks: Int) { val hitRate get() = if (hitBlocks + missBlocks == 0L) 0.0 else hitBlocks.toDouble() / (hitBlocks + missBlocks) }
    /**
     * Both maps are access-ordered, so iteration starts at the least recently used entry. Blocks
     * are keyed by resource and block index.
     */
    private val lock = Any(); private val spans = LinkedHashMap<Pair<String, Long>, Block>(256, 0.75f, true); private val totals = LinkedHashMap<String, Long>(16, 0.75f, true)
    private var cachedBytes = 0L; private var hitBlocks = 0L; private var missBlocks = 0L; private var fetchedBytes = 0L; private var evictions = 0L
    fun total(resource: String) = synchronized(lock) { totals[resource] }
    /**
     * Only positive totals are kept, and past 16 resources the least recently touched one is
     * dropped.
     */
    private fun remember(resource: String, total: Long) = synchronized(lock) { if (total > 0) { totals[resource] = total; while (totals.size > MAX_TRACKED_RESOURCES) totals.remove(totals.keys.first()) } }
    fun read(resource: String, start: Long, end: Long, total: Long, fetch: (Long, Long) -> ByteArray): ByteArray {
        // `end` is inclusive, so start 0 and end 99 request 100 bytes.
        val requested = end - start + 1; require(requested > 0 && requested <= Int.MAX_VALUE) { "媒体 Range 长度异常" }
        if (capacityBytes <= 0 || blockBytes <= 0 || total <= 0) return bypass(start, end, fetch); remember(resource, total)
        // With 256 KiB blocks, start 300000 and end 600000 give first block 1 and last block 2.
        val first = start / blockBytes; val last = end / blockBytes; val source = LinkedHashMap<Long, Block>(); val missing = mutableListOf<Long>()
        // Blocks found here are held in `source`, so eviction by another call cannot remove them
        // from this read.
        synchronized(lock) { var hit = 0L; for (index in first..last) { val block = spans[resource to index]; if (block == null) missing += index else { source[index] = block; hit++ } }; hitBlocks += hit }
        for (index in missing) {
            // The final block of a resource is cut short at `total - 1`.
            val blockStart = index * blockBytes.toLong(); val blockEnd = minOf(blockStart + blockBytes - 1, total - 1)
            if (blockEnd < blockStart) return bypass(start, end, fetch)
            // Each fetched block counts one miss. A response of the wrong size abandons the block
            // path and refetches the whole range directly.
            val fetched = counted(blockStart, blockEnd, fetch); miss(1); if (fetched.size.toLong() != blockEnd - blockStart + 1) return bypass(start, end, fetch)
            val block = Block(fetched, fetched.size.toLong()); source[index] = block
            // A block larger than the capacity still serves this read but is not stored.
            if (block.length <= capacityBytes) synchronized(lock) { if (spans.put(resource to index, block) == null) cachedBytes += block.length; evictLocked() }
        }
        val output = ByteArray(requested.toInt())
        for (index in first..last) {
            val block = source[index] ?: return bypass(start, end, fetch)
            // The copy window is the overlap between the requested range and the bytes the block
            // actually holds.
            val blockStart = index * blockBytes.toLong(); val copyStart = maxOf(start, blockStart); val copyEnd = minOf(end, blockStart + block.length - 1)
            if (copyEnd < copyStart) return bypass(start, end, fetch)
            System.arraycopy(block.bytes, (copyStart - blockStart).toInt(), output, (copyStart - start).toInt(), (copyEnd - copyStart + 1).toInt())
            // If a block ends before the requested part or its block boundary, for example a short
            // cached block, the range is refetched directly.
            if (copyEnd < minOf(end, blockStart + blockBytes - 1)) return bypass(start, end, fetch)
        }
        return output
    }
    fun write(resource: String, start: Long, bytes: ByteArray, total: Long) {
        // Only block-aligned starts are accepted, so each chunk maps to exactly one block index.
        if (capacityBytes <= 0 || blockBytes <= 0 || total <= 0 || start < 0 || start % blockBytes != 0L) return; remember(resource, total)
        var offset = 0; var index = start / blockBytes
        while (offset < bytes.size) {
            // The length is limited by the block size, the remaining input and the bytes left
            // before `total`.
            val blockStart = index * blockBytes.toLong(); val length = minOf(blockBytes.toLong(), minOf((bytes.size - offset).toLong(), total - blockStart)).toInt()
            if (length <= 0) break
            // A partial chunk is stored only when it is the resource's final block. Otherwise it
            // is skipped.
            if (length == blockBytes || blockStart + length == total) {
                val data = bytes.copyOfRange(offset, offset + length)
                synchronized(lock) { if (length <= capacityBytes && spans.put(resource to index, Block(data, length.toLong())) == null) cachedBytes += length; evictLocked() }
            }
            offset += length; index++
        }
    }
    /**
     * `fetchedBytes` counts every byte returned by `fetch`, including bypass fetches.
     */
    private fun counted(start: Long, end: Long, fetch: (Long, Long) -> ByteArray) = fetch(start, end).also { synchronized(lock) { fetchedBytes += it.size } }
    private fun miss(count: Long) = synchronized(lock) { missBlocks += count }
    /**
     * A bypass counts as one miss, whatever the size of the range.
     */
    private fun bypass(start: Long, end: Long, fetch: (Long, Long) -> ByteArray): ByteArray { miss(1); return counted(start, end, fetch) }
    /**
     * Entries are removed from the least recently used end until the cached size fits the
     * capacity.
     */
    private fun evictLocked() { val iterator = spans.entries.iterator(); while (cachedBytes > capacityBytes && iterator.hasNext()) { val entry = iterator.next(); cachedBytes -= entry.value.length; iterator.remove(); evictions++ } }
    fun snapshot() = synchronized(lock) { Stats(hitBlocks, missBlocks, fetchedBytes, cachedBytes, evictions, spans.size) }
    fun reset() = synchronized(lock) { spans.clear(); totals.clear(); cachedBytes = 0; hitBlocks = 0; missBlocks = 0; fetchedBytes = 0; evictions = 0 }
    companion object { const val DEFAULT_BLOCK_BYTES = 256 * 1024; private const val MAX_TRACKED_RESOURCES = 16 }
}
