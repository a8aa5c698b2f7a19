/*
 * Runs Wav2PcmUtil.audio2Pcm against Robolectric's media shadows. ShadowMediaExtractor serves one
 * MPEG audio track of 1000 bytes, and the registered decoder turns each input byte into its
 * bitwise inverse. ShadowDeviceDecoder stops handing out input buffers once end of stream has been
 * queued. The call runs on a worker joined for at most 10 s, so a loop that keeps waiting for
 * input fails the test instead of hanging it. The output file must then hold exactly the inverted
 * bytes.
 */
package com.solvera.anymoji.utils

import android.media.MediaCodec
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Wav2PcmUtilTest {
    @get:Rule val tmp = TemporaryFolder()

    /** As a device's decoder does, gives no input buffer once end of stream is queued. */
    @Implements(MediaCodec::class)
    class ShadowDeviceDecoder : ShadowMediaCodec() {
        private var ended = false

        @Implementation
        override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
            // Infix and binds tighter than !=, so this tests (flags and END_OF_STREAM) != 0; once
            // true, ended never goes back to false.
            ended = ended || flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }

        @Implementation
        override fun native_dequeueInputBuffer(timeoutUs: Long) =
            if (ended) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)
    }

    @Test
    @Config(shadows = [ShadowDeviceDecoder::class])
    fun audio2PcmWritesTheDecodedSamples() {
        val input = File(tmp.root, "voice.mp3").path
        val output = File(tmp.root, "voice.pcm")
        // KEY_DURATION is in microseconds, so this track lasts 1000 µs.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1).apply { setLong(MediaFormat.KEY_DURATION, 1000) }
        // Values 0..999 wrap into byte range, so 200 becomes -56; only the inversion is compared,
        // so the wrap does no harm.
        val samples = ByteArray(1000) { it.toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), format, samples)
        // The "decoder" inverts each byte, so the output shows it went through the codec.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, ShadowMediaCodec.CodecConfig(256, 256) { inBuf, outBuf ->
            while (inBuf.hasRemaining()) outBuf.put(inBuf.get().toInt().inv().toByte())
        })
        var returned: MediaFormat? = null
        // join gives up after 10 s; the isAlive check then tells a hang apart from a wrong result.
        // join also makes the worker's write to returned visible here.
        val worker = Thread { returned = Wav2PcmUtil.audio2Pcm(input, output.path) }.apply { start(); join(10_000) }
        assertEquals(false, worker.isAlive)
        assertEquals(MediaFormat.MIMETYPE_AUDIO_MPEG, returned!!.getString(MediaFormat.KEY_MIME))
        // Each expected byte is the inverse of its input, so 0 becomes -1; output that skipped the
        // codec would fail.
        assertArrayEquals(ByteArray(1000) { it.toByte().toInt().inv().toByte() }, output.readBytes())
    }
}
