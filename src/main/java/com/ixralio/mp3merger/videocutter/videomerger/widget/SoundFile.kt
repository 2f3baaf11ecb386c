/*
 * Builds a SoundFile by scanning the MP3 once, from frame header to frame header. create wraps the
 * file in a ByteSource and closes it whether read returns or throws. read starts after skipId3v2
 * and finds the first frame with confirmedHeaderAt. It decodes each four-byte word with Header and
 * gets each gain from the side info through frameGain and BitReader. The first accepted header
 * fixes the stream that later frames must match, and its sample count and rate serve for the whole
 * file.
 */
package com.ixralio.mp3merger.videocutter.videomerger.widget

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Reads an MP3 file itself (no platform decoder): skips an ID3v2 tag, walks the MPEG-1/2/2.5 Layer III
 * frame headers and takes each frame's loudness from the global_gain of its granules in the side info.
 * A leading Xing/Info/VBRI frame carries no audio and is not counted.
 */
class SoundFile private constructor(
    val numFrames: Int,
    val samplesPerFrame: Int,
    val sampleRate: Int,
    /** per frame: the largest global_gain (0..255) of its granules that hold coded data, 0 for a silent frame */
    val frameGains: IntArray
) {

    /** seconds */
    val duration: Double
        get() = numFrames.toDouble() * samplesPerFrame / sampleRate

    private class ByteSource(file: File) {
        private val raf = RandomAccessFile(file, "r")
        val length: Long = raf.length()
        private val block = ByteArray(65536)
        private var blockStart = -1L
        private var blockLen = 0

        fun byteAt(pos: Long): Int {
            // A position outside the held window reloads up to 64 KiB starting at pos, so forward
            // reads mostly hit the cache; after a window at 0, byteAt(70000) seeks to 70000. A
            // read at or past the end gets nothing and throws IOException.
            if (blockStart < 0 || pos < blockStart || pos >= blockStart + blockLen) {
                raf.seek(pos)
                blockLen = maxOf(raf.read(block, 0, block.size), 0)
                blockStart = pos
                if (blockLen == 0) throw IOException("read past end at $pos")
            }
            return block[(pos - blockStart).toInt()].toInt() and 0xFF
        }

        fun read(pos: Long, dst: ByteArray, len: Int) {
            for (i in 0 until len) dst[i] = byteAt(pos + i).toByte()
        }

        fun close() {
            raf.close()
        }
    }

    /** The fields of one frame header that matter here. */
    private class Header(val word: Int) {
        val versionBits = (word ushr 19) and 3        // 0 = MPEG2.5, 2 = MPEG2, 3 = MPEG1
        val layerBits = (word ushr 17) and 3          // 1 = Layer III
        /**
         * The protection bit is 0 when a 16-bit CRC follows the header, which adds 2 bytes before
         * the side info.
         */
        val hasCrc = (word ushr 16) and 1 == 0
        val bitrateIndex = (word ushr 12) and 15
        val sampleRateIndex = (word ushr 10) and 3
        val padding = (word ushr 9) and 1
        val channels = if ((word ushr 6) and 3 == 3) 1 else 2
        val mpeg1 = versionBits == 3

        /**
         * Besides all 11 sync bits, this rejects the reserved version 1, bitrate index 0 (free
         * format) and 15 (bad), the reserved sample rate index 3 and the reserved emphasis value
         * 2.
         */
        val valid: Boolean
            get() = (word ushr 21) and 0x7FF == 0x7FF && versionBits != 1 && layerBits == 1 &&
                    bitrateIndex != 0 && bitrateIndex != 15 && sampleRateIndex != 3 && word and 3 != 2

        val bitrate: Int
            get() = 1000 * (if (mpeg1) BITRATES_V1[bitrateIndex] else BITRATES_V2[bitrateIndex])

        /**
         * The base rate is halved for MPEG2 and quartered for MPEG2.5, so index 0 gives 44100,
         * 22050 or 11025.
         */
        val sampleRate: Int
            get() = SAMPLE_RATES[sampleRateIndex] shr when (versionBits) {
                3 -> 0
                2 -> 1
                else -> 2
            }

        val samplesPerFrame: Int
            get() = if (mpeg1) 1152 else 576

        /**
         * Length in bytes, header included. MPEG1 at 128000 and 44100 gives 144 * 128000 / 44100 =
         * 417 after integer division, or 418 with padding.
         */
        val frameLength: Int
            get() = (if (mpeg1) 144 else 72) * bitrate / sampleRate + padding

        val sideInfoLength: Int
            get() = if (mpeg1) (if (channels == 1) 17 else 32) else (if (channels == 1) 9 else 17)

        /** sync, version, layer and sample rate: equal in every frame of one stream */
        fun sameStream(other: Header) = word and STREAM_MASK == other.word and STREAM_MASK
    }

    /**
     * Reads bits most significant first, going on from where the last read stopped. read(3) on a
     * first byte 0xA0 (1010 0000) gives 0b101 = 5, and the next read starts at bit 3.
     */
    private class BitReader(private val data: ByteArray) {
        private var bit = 0

        fun read(n: Int): Int {
            var v = 0
            for (i in 0 until n) {
                val b = (data[bit shr 3].toInt() ushr (7 - (bit and 7))) and 1
                v = (v shl 1) or b
                bit++
            }
            return v
        }
    }

    companion object {
        private val BITRATES_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        private val BITRATES_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)
        private val SAMPLE_RATES = intArrayOf(44100, 48000, 32000, 0)
        /**
         * Covers sync, version, layer and sample rate index. Bitrate, padding, CRC and channel
         * mode may change from frame to frame, as they do in VBR files.
         */
        private const val STREAM_MASK = 0xFFFE0C00.toInt()

        @JvmStatic
        @Throws(IOException::class)
        fun create(fileName: String): SoundFile {
            val source = ByteSource(File(fileName))
            try {
                return read(source)
            } finally {
                source.close()
            }
        }

        private fun headerAt(source: ByteSource, pos: Long): Header? {
            if (pos + 4 > source.length) return null
            val word = (source.byteAt(pos) shl 24) or (source.byteAt(pos + 1) shl 16) or
                    (source.byteAt(pos + 2) shl 8) or source.byteAt(pos + 3)
            val header = Header(word)
            return if (header.valid) header else null
        }

        /** A header counts as found when the frame after it also starts with a header of the same stream, or the file ends there. */
        private fun confirmedHeaderAt(source: ByteSource, pos: Long, stream: Header?): Header? {
            val header = headerAt(source, pos) ?: return null
            if (stream != null && !header.sameStream(stream)) return null
            val next = pos + header.frameLength
            // A frame that ends exactly at the end of the file has no follower and is accepted.
            // One that runs past the end fails, because headerAt returns null there.
            if (next == source.length) return header
            val following = headerAt(source, next) ?: return null
            return if (following.sameStream(header)) header else null
        }

        private fun skipId3v2(source: ByteSource): Long {
            if (source.length < 10 || source.byteAt(0) != 'I'.code || source.byteAt(1) != 'D'.code ||
                source.byteAt(2) != '3'.code
            ) return 0
            // The size is syncsafe, 7 bits per byte. Bytes 00 00 02 01 give 2 * 128 + 1 = 257, so
            // audio starts at 10 + 257 = 267, or at 277 when the footer flag is set.
            val size = (source.byteAt(6) and 0x7F shl 21) or (source.byteAt(7) and 0x7F shl 14) or
                    (source.byteAt(8) and 0x7F shl 7) or (source.byteAt(9) and 0x7F)
            val footer = if (source.byteAt(5) and 0x10 != 0) 10 else 0
            return 10L + size + footer
        }

        private fun tagAt(source: ByteSource, pos: Long, tag: String): Boolean {
            if (pos + 4 > source.length) return false
            for (i in 0 until 4) if (source.byteAt(pos + i) != tag[i].code) return false
            return true
        }

        private fun frameGain(source: ByteSource, pos: Long, header: Header, sideInfo: ByteArray): Int {
            source.read(pos + 4 + (if (header.hasCrc) 2 else 0), sideInfo, header.sideInfoLength)
            val bits = BitReader(sideInfo)
            val granules: Int
            if (header.mpeg1) {
                bits.read(9)                                    // main_data_begin
                bits.read(if (header.channels == 1) 5 else 3)   // private_bits
                bits.read(4 * header.channels)                  // scfsi
                granules = 2
            } else {
                bits.read(8)                                    // main_data_begin
                bits.read(if (header.channels == 1) 1 else 2)   // private_bits
                granules = 1
            }
            // The fields read match sideInfoLength bit for bit. MPEG1 stereo reads 9 + 3 + 8 + 4 *
            // 59 = 256 bits, all 32 bytes of the buffer; MPEG2 mono reads 8 + 1 + 63 = 72 bits, 9
            // bytes.
            var gain = 0
            for (gr in 0 until granules) {
                for (ch in 0 until header.channels) {
                    val part23Length = bits.read(12)
                    bits.read(9)                                // big_values
                    val globalGain = bits.read(8)
                    bits.read(if (header.mpeg1) 4 else 9)       // scalefac_compress
                    // Both layouts that can follow the flag are 22 bits long, so the flag's value
                    // never has to be checked.
                    bits.read(1 + 22)                           // window_switching_flag and its 22 bits
                    bits.read(if (header.mpeg1) 3 else 2)       // (preflag,) scalefac_scale, count1table_select
                    // Entries with part2_3_length 0 hold no coded data and are skipped, so two
                    // granules with data and gains 140 and 150 give 150.
                    if (part23Length > 0 && globalGain > gain) gain = globalGain
                }
            }
            return gain
        }

        private fun read(source: ByteSource): SoundFile {
            var pos = skipId3v2(source)
            var stream: Header? = null
            // Starts at 1024 frames and doubles when full, so the 1025th frame grows it to 2048.
            var gains = IntArray(1024)
            var count = 0
            val sideInfo = ByteArray(32)
            while (pos + 4 <= source.length) {
                // the first frame must be confirmed by the one after it; later ones must match the stream
                var header = if (stream == null) null else headerAt(source, pos)
                // header is non-null here only once stream is set, so stream!! holds. Otherwise
                // the scan moves byte by byte to the next confirmed header, which skips junk
                // between frames.
                if (header == null || !header.sameStream(stream!!)) {
                    header = null
                    while (pos + 4 <= source.length) {
                        header = confirmedHeaderAt(source, pos, stream)
                        if (header != null) break
                        pos++
                    }
                    if (header == null) break
                }
                val length = header.frameLength
                // A last frame cut short by the end of the file stops the scan without being
                // counted.
                if (pos + length > source.length) break
                val dataStart = pos + 4 + (if (header.hasCrc) 2 else 0) + header.sideInfoLength
                // Only the first frame is tested. Xing and Info sit right after the side info;
                // VBRI sits 32 bytes after the 4-byte header.
                val isInfoFrame = stream == null &&
                        (tagAt(source, dataStart, "Xing") || tagAt(source, dataStart, "Info") ||
                                tagAt(source, pos + 36, "VBRI"))
                if (stream == null) stream = header
                if (!isInfoFrame) {
                    if (count == gains.size) gains = gains.copyOf(count * 2)
                    gains[count++] = frameGain(source, pos, header, sideInfo)
                }
                pos += length
            }
            val first = stream ?: throw IOException("no MPEG audio Layer III frames")
            if (count == 0) throw IOException("no MPEG audio Layer III frames")
            // The figures come from the first frame: 1000 frames of 1152 samples at 44100 Hz give
            // a duration of about 26.1 s.
            return SoundFile(count, first.samplesPerFrame, first.sampleRate, gains.copyOf(count))
        }
    }
}
