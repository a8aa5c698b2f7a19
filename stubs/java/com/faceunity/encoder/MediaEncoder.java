// Stand-in for FaceUnity's MediaEncoder (not served): written from this app's callers; base of the two encoders, with the listener told on prepare and on stop.
package com.faceunity.encoder;

import java.io.IOException;

public abstract class MediaEncoder {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    abstract void prepare() throws IOException;

    abstract void startRecording();

    abstract void stopRecording();
}
