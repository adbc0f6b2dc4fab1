/*
 * Computes the SM3 digest of a byte array: it pads the input to whole 64-byte blocks and expands
 * each block into 68 words. It then runs 64 rounds over a copy of the eight-word state and XORs
 * the result back into that state. The final state is written out big-endian as 32 bytes.
 */
package com.zennelin.tv

// SM3 cryptographic hash (256-bit digest).
object Sm3 {
    fun digest(input: ByteArray): ByteArray {
        // Room for the 0x80 marker byte and the 64-bit length, rounded up to whole 64-byte blocks.
        val length = ((input.size + 9 + 63) / 64) * 64
        // E.g. 3 input bytes give (3 + 72) / 64 * 64 = 64, while 56 bytes give 128, because the 9
        // trailer bytes no longer fit in the first block.
        val buffer = ByteArray(length)
        input.copyInto(buffer)
        buffer[input.size] = 0x80.toByte()
        val bitLength = input.size.toLong() * 8
        // Writes the bit count big-endian into the last 8 bytes, so index 0 puts the lowest byte
        // at the very end.
        for (index in 0 until 8) {
            buffer[buffer.lastIndex - index] = (bitLength ushr (8 * index)).toByte()
        }
        val state = intArrayOf(
            0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600.toInt(),
            0xa96f30bc.toInt(), 0x163138aa, 0xe38dee4d.toInt(), 0xb0fb0e4e.toInt(),
        )
        val words = IntArray(68)
        // Each pass compresses one 64-byte block, reading its first 16 words big-endian.
        for (offset in buffer.indices step 64) {
            for (index in 0 until 16) {
                val base = offset + index * 4
                words[index] =
                    ((buffer[base].toInt() and 0xff) shl 24) or
                        ((buffer[base + 1].toInt() and 0xff) shl 16) or
                        ((buffer[base + 2].toInt() and 0xff) shl 8) or
                        (buffer[base + 3].toInt() and 0xff)
            }
            // Extends the 16 words to 68, because the rounds read words[i] and words[i + 4] up to
            // index 67.
            for (index in 16 until 68) {
                words[index] = permute(words[index - 16] xor words[index - 9] xor rol(words[index - 3], 15)) xor
                    rol(words[index - 13], 7) xor words[index - 6]
            }
            var a = state[0]
            var b = state[1]
            var c = state[2]
            var d = state[3]
            var e = state[4]
            var f = state[5]
            var g = state[6]
            var h = state[7]
            // Rounds 0 to 15 use XOR for both mixing functions and the first constant. Later
            // rounds use majority and choose with the second constant, rotated by the round
            // number.
            repeat(64) { index ->
                val constant = if (index < 16) 0x79cc4519 else 0x7a879d8a
                val ss1 = rol(rol(a, 12) + e + rol(constant, index), 7)
                val ss2 = ss1 xor rol(a, 12)
                val ff = if (index < 16) a xor b xor c else (a and b) or (a and c) or (b and c)
                val gg = if (index < 16) e xor f xor g else (e and f) or (e.inv() and g)
                val temp1 = ff + d + ss2 + (words[index] xor words[index + 4])
                val temp2 = gg + h + ss1 + words[index]
                d = c
                c = rol(b, 9)
                b = a
                a = temp1
                h = g
                g = rol(f, 19)
                f = e
                e = temp2 xor rol(temp2, 9) xor rol(temp2, 17)
            }
            state[0] = state[0] xor a
            state[1] = state[1] xor b
            state[2] = state[2] xor c
            state[3] = state[3] xor d
            state[4] = state[4] xor e
            state[5] = state[5] xor f
            state[6] = state[6] xor g
            state[7] = state[7] xor h
        }
        return ByteArray(32) { index ->
            (state[index / 4] ushr (24 - (index % 4) * 8)).toByte()
        }
    }

    private fun rol(value: Int, shift: Int): Int = value.rotateLeft(shift)

    private fun permute(value: Int): Int = value xor value.rotateLeft(15) xor value.rotateLeft(23)
}
