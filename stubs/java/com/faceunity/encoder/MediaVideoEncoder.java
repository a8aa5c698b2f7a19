// Stand-in for FaceUnity's MediaVideoEncoder (not served): written from this app's callers; a real H.264 encoder — each frame is read back from the texture on the GL thread (offscreen framebuffer + glReadPixels), turned into YUV and fed to Android's MediaCodec, whose output goes to the MediaMuxerWrapper. No watermark is drawn. Without a GL context or an encoder it still runs prepare / stop and tells the listener.
package com.faceunity.encoder;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Log;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.TextureReader;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaVideoEncoder extends MediaEncoder {
    private static final String TAG = "MediaVideoEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final int MAX_PENDING_FRAMES = 2;
    private static final Frame END_OF_STREAM = new Frame(null, 0);

    private final int mWidth;
    private final int mHeight;
    private final TextureReader mReader = new TextureReader();
    private final LinkedBlockingQueue<Frame> mFrames = new LinkedBlockingQueue<Frame>();
    private volatile EGLContext mEglContext;
    private volatile boolean mRecording;
    private volatile boolean mStopRequested;
    private volatile MediaCodec mCodec;
    private Thread mThread;
    private int mTrack = -1;
    private long mFirstPtsUs = -1;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        // H.264 encoders want even sizes
        mWidth = width & ~1;
        mHeight = height & ~1;
    }

    /** Frames are read on the caller's GL thread itself, so the shared context is only kept. */
    public void setEglContext(EGLContext sharedContext) {
        mEglContext = sharedContext;
    }

    /** Call on the GL thread. Returns false when the frame was not taken (not recording, encoder busy, no GL). */
    public boolean frameAvailableSoon(int textureId, float[] texMatrix, float[] mvpMatrix, ProgramTexture2d watermark) {
        if (mStopRequested) {
            mReader.release(); // on the GL thread that created them
            return false;
        }
        if (!mRecording || mCodec == null || mFrames.size() >= MAX_PENDING_FRAMES) {
            return false;
        }
        ByteBuffer pixels = mReader.read(textureId, texMatrix, mvpMatrix, mWidth, mHeight);
        if (pixels == null) {
            return false;
        }
        return mFrames.offer(new Frame(pixels, System.nanoTime() / 1000L));
    }

    @Override
    void prepare() {
        try {
            if (mWidth <= 0 || mHeight <= 0) {
                throw new IllegalArgumentException("size " + mWidth + "x" + mHeight);
            }
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            // Frames reach the encoder as YUV images copied into its input buffers, unlike
            // FaceUnity's encoder, which asks for COLOR_FormatSurface and draws each frame into
            // the codec's input Surface with its own EGL context.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Throwable t) {
            Log.w(TAG, "no video encoder; the output file stays empty", t);
            releaseCodec();
        }
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        if (mCodec == null) {
            return;
        }
        try {
            mCodec.start();
        } catch (Throwable t) {
            Log.w(TAG, "encoder start failed", t);
            releaseCodec();
            return;
        }
        mRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        }, TAG);
        mThread.start();
    }

    @Override
    void stopRecording() {
        if (mStopRequested) {
            return;
        }
        mStopRequested = true;
        mRecording = false;
        if (mThread == null) {
            // nothing was encoding: finish at once
            mMuxer.finish();
            if (mListener != null) {
                mListener.onStopped(this);
            }
            return;
        }
        mFrames.offer(END_OF_STREAM);
    }

    private void encodeLoop() {
        try {
            while (true) {
                Frame frame = mFrames.take();
                if (frame == END_OF_STREAM) {
                    signalEndOfStream();
                    drain(true);
                    break;
                }
                encode(frame);
                drain(false);
            }
        } catch (Throwable t) {
            Log.w(TAG, "encoding stopped", t);
        } finally {
            releaseCodec();
            mMuxer.finish();
            if (mListener != null) {
                mListener.onStopped(this);
            }
        }
    }

    private void encode(Frame frame) {
        int index = mCodec.dequeueInputBuffer(10000);
        if (index < 0) {
            return; // encoder busy: drop this frame
        }
        if (mFirstPtsUs < 0) {
            mFirstPtsUs = frame.ptsUs;
        }
        Image image = mCodec.getInputImage(index);
        if (image == null) {
            mCodec.queueInputBuffer(index, 0, 0, frame.ptsUs - mFirstPtsUs, 0);
            return;
        }
        fillYuv(image, frame.pixels);
        mCodec.queueInputBuffer(index, 0, mWidth * mHeight * 3 / 2, frame.ptsUs - mFirstPtsUs, 0);
    }

    private void signalEndOfStream() {
        for (int tries = 0; tries < 100; tries++) {
            int index = mCodec.dequeueInputBuffer(10000);
            if (index >= 0) {
                long pts = mFirstPtsUs < 0 ? 0 : System.nanoTime() / 1000L - mFirstPtsUs;
                mCodec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            drain(false);
        }
    }

    private void drain(boolean untilEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            int index = mCodec.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd || ++idleTries > 200) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer out = mCodec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0; // already in the track's format
                }
                if (info.size > 0 && out != null && mTrack >= 0) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mTrack, out, info);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** RGBA (top row first) to the encoder's YUV 4:2:0 layout, BT.601 limited range. */
    private void fillYuv(Image image, ByteBuffer rgbaBuffer) {
        byte[] rgba = new byte[mWidth * mHeight * 4];
        rgbaBuffer.rewind();
        rgbaBuffer.get(rgba);
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yPlane = planes[0].getBuffer();
        ByteBuffer uPlane = planes[1].getBuffer();
        ByteBuffer vPlane = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride();
        int uPixel = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride();
        int vPixel = planes[2].getPixelStride();
        for (int j = 0; j < mHeight; j++) {
            for (int i = 0; i < mWidth; i++) {
                int p = (j * mWidth + i) * 4;
                int r = rgba[p] & 0xff;
                int g = rgba[p + 1] & 0xff;
                int b = rgba[p + 2] & 0xff;
                yPlane.put(j * yRow + i * yPixel, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((j & 1) == 0 && (i & 1) == 0) {
                    uPlane.put((j >> 1) * uRow + (i >> 1) * uPixel, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    vPlane.put((j >> 1) * vRow + (i >> 1) * vPixel, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    private void releaseCodec() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Throwable ignored) {
                // not started
            }
            try {
                mCodec.release();
            } catch (Throwable ignored) {
                // already released
            }
            mCodec = null;
        }
        mRecording = false;
    }

    private static final class Frame {
        final ByteBuffer pixels;
        final long ptsUs;

        Frame(ByteBuffer pixels, long ptsUs) {
            this.pixels = pixels;
            this.ptsUs = ptsUs;
        }
    }
}
