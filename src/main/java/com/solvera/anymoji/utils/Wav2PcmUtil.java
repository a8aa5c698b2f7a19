/*
 * Decodes audio by pulling compressed samples with MediaExtractor, pushing them into a MediaCodec
 * decoder and appending each decoded output buffer to the output file. One loop alternates between
 * feeding input and draining output until the decoder reports a flagged buffer. The method returns
 * the extractor's MediaFormat for track 0, which carries the track's sample rate and channel
 * count. It returns null when that track is not audio. The output file is opened, and so created
 * or emptied, before the input is checked.
 */
package com.solvera.anymoji.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first track of a file MediaExtractor can read into raw PCM bytes written to
 * outputPath.
 */
public class Wav2PcmUtil {
    /**
     * Throws IOException when the input can't be opened, when no decoder exists for the mime type,
     * or when a write fails.
     */
    public static MediaFormat audio2Pcm(String inputPath, String outputPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(inputPath);
        FileOutputStream pcmOut = new FileOutputStream(new File(outputPath));

        // Only track 0 is examined, so a file whose track 0 is not audio returns null even if a
        // later track is audio.
        MediaFormat format = extractor.getTrackFormat(0);
        if (format == null) {
            Log.e("Json", "format is null");
            return null;
        }
        // The same mime string both decides the audio check and selects the decoder type.
        String mime = format.getString(MediaFormat.KEY_MIME);

        if (mime.startsWith("audio")) {
            extractor.selectTrack(0);
            // 只读取不使用，缺少这些键时会抛出异常
            format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            format.getLong(MediaFormat.KEY_DURATION);

            // createDecoderByType throws IOException when no decoder handles the mime type; the
            // exception reaches the caller.
            MediaCodec mediaCodec = MediaCodec.createDecoderByType(mime);
            mediaCodec.configure(format, null, null, 0);
            if (mediaCodec == null) {
                Log.e("Json", "can't create mediacodec");
                return null;
            }
            mediaCodec.start();
            // The buffer arrays are fetched after start, once the decoder has allocated them.
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            boolean inputDone = false;
            while (true) {
                // Waits at most 10 ms for an input buffer, and asks for none once end of stream is
                // queued.
                int inIndex = inputDone ? -1 : mediaCodec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    // The index from dequeueInputBuffer selects which array entry the decoder has
                    // lent out for filling.
                    ByteBuffer buffer = inputBuffers[inIndex];
                    // 填装数据
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        //如果数据已经取完，压入数据结束标志：BUFFER_FLAG_END_OF_STREAM
                        mediaCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // 开始解码
                        mediaCodec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        // Moves to the next sample; once none remain, readSampleData returns a
                        // negative size and the end-of-stream branch runs on a later pass.
                        extractor.advance();
                    }
                }
                // At most one output buffer is dequeued per pass, waiting at most 10 ms, so a
                // decoder that holds input back or emits none for it doesn't stall the loop.
                int outIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // Earlier output buffer references are stale after this event, so the
                        // array is fetched again.
                        outputBuffers = mediaCodec.getOutputBuffers();
                        break;
                    // Ignored: the method returns the extractor's format, not the decoder's
                    // updated one.
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        // Any other value is a non-negative buffer index, and info now describes
                        // that buffer's decoded bytes.
                        ByteBuffer outputBuffer = outputBuffers[outIndex];
                        // Sized by info.size, so a zero-size buffer, such as one carrying only the
                        // end-of-stream flag, writes nothing.
                        byte[] chunk = new byte[info.size];
                        outputBuffer.get(chunk);
                        // clear resets position and limit before the buffer goes back to the
                        // decoder.
                        outputBuffer.clear();
                        // A failed write is rethrown, so no file missing chunks is returned as
                        // done.
                        try {
                            pcmOut.write(chunk);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                        // false hands the buffer back without rendering; buffers must be returned
                        // or the decoder runs out of them.
                        mediaCodec.releaseOutputBuffer(outIndex, false);
                        break;
                }
                // The loop ends at the first pass whose info has any flag set, which includes the
                // end-of-stream flag on the decoder's last buffer.
                if (info.flags != 0) {
                    break;
                }
            }

            Log.e("Json", "转码成功++++++++++++++");
            // Decoder, extractor and file are released only after the loop finishes.
            mediaCodec.release();
            extractor.release();
            pcmOut.close();
            Log.e("Json", "转码成功路径为 pcm path=" + outputPath);

            // This is the track format read before decoding, not the decoder's output format.
            return format;
        } else {
            // A non-audio track still leaves the output file behind, empty.
            extractor.release();
            pcmOut.close();
            return null;
        }
    }
}
