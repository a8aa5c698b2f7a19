// Stand-in for FaceUnity's MediaMuxerWrapper (not served): written from this app's callers; creates the output file at once, and writes a real MP4 there with Android's MediaMuxer from the one track the video encoder gives it (the file stays empty when no frame was encoded, e.g. without GL or an encoder).
package com.faceunity.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";
    private final String mOutputPath;
    private final List<MediaEncoder> mEncoders = new ArrayList<MediaEncoder>();
    private MediaMuxer mMuxer;
    private boolean mStarted;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mOutputPath = outputPath;
        File file = new File(outputPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders()) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.stopRecording();
        }
    }

    private synchronized List<MediaEncoder> encoders() {
        return new ArrayList<MediaEncoder>(mEncoders);
    }

    /** Only one track is written (video); the muxer starts as soon as it is added. Returns -1 on failure. */
    synchronized int addTrack(MediaFormat format) {
        try {
            if (mMuxer == null) {
                mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            int track = mMuxer.addTrack(format);
            mMuxer.start();
            mStarted = true;
            return track;
        } catch (Throwable t) {
            Log.w(TAG, "muxer not available", t);
            return -1;
        }
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mStarted && track >= 0) {
            mMuxer.writeSampleData(track, data, info);
        }
    }

    /** Called once by the video encoder when its stream has ended. */
    synchronized void finish() {
        if (mMuxer == null) {
            return;
        }
        try {
            if (mStarted) {
                mMuxer.stop();
            }
        } catch (Throwable t) {
            Log.w(TAG, "muxer stop failed", t);
        } finally {
            try {
                mMuxer.release();
            } catch (Throwable ignored) {
                // already gone
            }
            mMuxer = null;
            mStarted = false;
        }
    }
}
