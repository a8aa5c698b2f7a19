// Stand-in for FaceUnity's FURenderer (not served): written from this app's callers; no face tracking or avatar drawing — it reads and checks the selected bundle files on a worker thread, reports the result (1 = loaded) to the load listener, measures fps, and hands the camera texture through unchanged.
package com.faceunity;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.faceunity.entity.Effect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FURenderer {
    private static final String TAG = "FURenderer";

    public enum Mode {
        SINGLE, DOUBLE
    }

    public interface OnBundleLoadCompleteListener {
        void onBundleLoadComplete(int what);
    }

    public interface OnTrackingStatusChangedListener {
        void onTrackingStatusChanged(int status);
    }

    public interface OnFUDebugListener {
        void onFpsChange(double fps, double renderTime);
    }

    /** Read by the caller as the number of faces to track. */
    public int mMaxFaces;

    private final Context mContext;
    /**
     * The texture type and the 3D and beauty flags are only stored in this stub and change no
     * frame, while FaceUnity's renderer applies them when drawing.
     */
    private final int mInputTextureType;
    private final boolean mNeedAnimoji3D;
    private final boolean mNeedFaceBeauty;
    private final OnBundleLoadCompleteListener mOnBundleLoadCompleteListener;
    /**
     * Never called in this stub; FaceUnity's renderer reports face-tracking changes through this
     * listener as frames are drawn.
     */
    private final OnTrackingStatusChangedListener mOnTrackingStatusChangedListener;
    private final OnFUDebugListener mOnFUDebugListener;
    private volatile Effect mEffect;
    private volatile Effect mBackgroundEffect;
    private volatile List<Effect> mEffects = new ArrayList<Effect>();
    private volatile Mode mMode = Mode.SINGLE;
    private volatile int mTrackOrientation;
    private volatile int mCameraType;
    /**
     * Orientation and camera values are only stored here, whereas FaceUnity's renderer uses them
     * to track and draw faces the right way up.
     */
    private volatile int mCameraOrientation;
    private HandlerThread mLoadThread;
    private Handler mLoadHandler;
    private int mFrameCount;
    private long mFpsStartMs;

    private FURenderer(Builder b) {
        mContext = b.context;
        mMaxFaces = b.maxFaces;
        mInputTextureType = b.inputTextureType;
        mNeedAnimoji3D = b.needAnimoji3D;
        mNeedFaceBeauty = b.needFaceBeauty;
        mEffect = b.defaultEffect;
        mBackgroundEffect = b.defaultBackgroundEffect;
        mOnBundleLoadCompleteListener = b.onBundleLoadCompleteListener;
        mOnTrackingStatusChangedListener = b.onTrackingStatusChangedListener;
        mOnFUDebugListener = b.onFUDebugListener;
        onSurfaceCreated(); // reading bundles needs no GL: start at once (the GL surface's creation loads them again)
    }

    public void setMaxFaces(int maxFaces) {
        mMaxFaces = maxFaces;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setTrackOrientation(int rotation) {
        mTrackOrientation = rotation;
    }

    public void onCameraChange(int currentCameraType, int cameraOrientation) {
        mCameraType = currentCameraType;
        mCameraOrientation = cameraOrientation;
    }

    /** Loads the current avatar and background bundles. */
    public void onSurfaceCreated() {
        List<Effect> effects = new ArrayList<Effect>();
        if (mMode == Mode.DOUBLE) {
            effects.addAll(mEffects);
        } else if (mEffect != null) {
            effects.add(mEffect);
        }
        if (mBackgroundEffect != null) {
            effects.add(mBackgroundEffect);
        }
        loadBundles(effects);
        mFrameCount = 0;
        mFpsStartMs = 0;
    }

    /**
     * Only the load thread stops here; FaceUnity's renderer also releases its loaded items and GL
     * state at this point.
     */
    public void onSurfaceDestroyed() {
        synchronized (this) {
            if (mLoadThread != null) {
                mLoadThread.quitSafely();
                mLoadThread = null;
                mLoadHandler = null;
            }
        }
    }

    public void onEffectSelected(Effect effect) {
        mEffect = effect;
        if (effect != null) {
            List<Effect> one = new ArrayList<Effect>();
            one.add(effect);
            loadBundles(one);
        }
    }

    /** position -1 means "no slot in focus"; the bundles of every listed effect are loaded. */
    public void onEffectsSelected(List<Effect> effects, int position) {
        mEffects = effects == null ? new ArrayList<Effect>() : new ArrayList<Effect>(effects);
        loadBundles(mEffects);
    }

    public void onBackgroundSelected(Effect effect) {
        mBackgroundEffect = effect;
        if (effect != null) {
            List<Effect> one = new ArrayList<Effect>();
            one.add(effect);
            loadBundles(one);
        }
    }

    /** Textures-and-bytes input: no avatar is drawn, so the camera texture comes back unchanged. */
    public int onDrawFrame(byte[] img, int texId, int w, int h) {
        countFrame();
        return texId;
    }

    /** Bytes-only input: nothing renders the bytes into a texture here, so there is no texture (0). */
    public int onDrawFrame(byte[] img, int w, int h) {
        countFrame();
        return 0;
    }

    /** renderTime is reported as 0 ms: this stand-in draws nothing per frame. */
    private void countFrame() {
        long now = SystemClock.elapsedRealtime();
        if (mFpsStartMs == 0) {
            mFpsStartMs = now;
            mFrameCount = 0;
            return;
        }
        mFrameCount++;
        if (mFrameCount == 10) {
            long elapsed = now - mFpsStartMs;
            if (mOnFUDebugListener != null && elapsed > 0) {
                mOnFUDebugListener.onFpsChange(mFrameCount * 1000.0 / elapsed, 0.0);
            }
            mFpsStartMs = now;
            mFrameCount = 0;
        }
    }

    private void loadBundles(final List<Effect> effects) {
        final List<Effect> copy = new ArrayList<Effect>(effects);
        Handler handler;
        synchronized (this) {
            if (mLoadHandler == null) {
                mLoadThread = new HandlerThread("FURenderer-load");
                mLoadThread.start();
                mLoadHandler = new Handler(mLoadThread.getLooper());
            }
            handler = mLoadHandler;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int result = copy.isEmpty() ? 0 : 1;
                for (Effect effect : copy) {
                    if (!readBundle(effect)) {
                        result = 0;
                    }
                }
                if (mOnBundleLoadCompleteListener != null) {
                    mOnBundleLoadCompleteListener.onBundleLoadComplete(result);
                }
            }
        });
    }

    /** A bundle counts as loaded when its file exists, is not empty and reads to the end. */
    private static boolean readBundle(Effect effect) {
        if (effect == null || effect.path() == null) {
            return false;
        }
        File file = new File(effect.path());
        if (!file.isFile() || file.length() == 0) {
            Log.w(TAG, "bundle missing: " + file);
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
            }
            return total == file.length();
        } catch (IOException e) {
            Log.w(TAG, "bundle unreadable: " + file, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
        }
    }

    public static class Builder {
        private final Context context;
        private int maxFaces = 1;
        private int inputTextureType;
        private boolean needAnimoji3D;
        private boolean needFaceBeauty;
        private Effect defaultEffect;
        private Effect defaultBackgroundEffect;
        private OnBundleLoadCompleteListener onBundleLoadCompleteListener;
        private OnTrackingStatusChangedListener onTrackingStatusChangedListener;
        private OnFUDebugListener onFUDebugListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder maxFaces(int maxFaces) {
            this.maxFaces = maxFaces;
            return this;
        }

        public Builder inputTextureType(int inputTextureType) {
            this.inputTextureType = inputTextureType;
            return this;
        }

        public Builder setNeedAnimoji3D(boolean needAnimoji3D) {
            this.needAnimoji3D = needAnimoji3D;
            return this;
        }

        public Builder setNeedFaceBeauty(boolean needFaceBeauty) {
            this.needFaceBeauty = needFaceBeauty;
            return this;
        }

        public Builder defaultEffect(Effect effect) {
            this.defaultEffect = effect;
            return this;
        }

        public Builder defaultBackgroundEffect(Effect effect) {
            this.defaultBackgroundEffect = effect;
            return this;
        }

        public Builder setOnBundleLoadCompleteListener(OnBundleLoadCompleteListener listener) {
            this.onBundleLoadCompleteListener = listener;
            return this;
        }

        public Builder setOnTrackingStatusChangedListener(OnTrackingStatusChangedListener listener) {
            this.onTrackingStatusChangedListener = listener;
            return this;
        }

        public Builder setOnFUDebugListener(OnFUDebugListener listener) {
            this.onFUDebugListener = listener;
            return this;
        }

        public FURenderer build() {
            return new FURenderer(this);
        }
    }
}
