// Stand-in for FaceUnity's MediaAudioEncoder (not served): written from this app's callers; records no sound (the output has no audio track) — it only goes through prepare / start / stop and tells the listener onPrepared and onStopped.
package com.faceunity.encoder;

public class MediaAudioEncoder extends MediaEncoder {

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() {
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        // nothing to capture
    }

    @Override
    void stopRecording() {
        if (mListener != null) {
            mListener.onStopped(this);
        }
    }
}
