/*
 * Lifecycle calls from the host are moved onto the GL thread through queue, while GLSurfaceView
 * drives onSurfaceCreated, onSurfaceChanged and onDrawFrame there. The camera only opens after
 * onSurfaceCreated has made the OES texture, because openCamera returns early while
 * mCameraTextureId is 0. The SurfaceTexture built on that texture is latched in every draw.
 * Preview callbacks hand back one of three reused NV21 buffers and request a render. openCamera
 * and releaseCamera change mCamera under the object lock and are called from both the caller's
 * thread and the GL thread.
 */
package com.solvera.anymoji.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.ProgramTextureOES;

import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Opens the camera into an OES texture, hands every preview frame (NV21 bytes + texture) to the
 * listener and draws the texture the listener returns. Every camera and GL call fails softly, so a
 * device (or test) without camera or GL only logs.
 */
public class CameraRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

    /**
     * Called on the GL thread. onDrawFrame returns the texture to show; a value that is not
     * positive, or that equals the camera texture id, makes the renderer draw the raw camera
     * texture instead.
     */
    public interface OnRendererStatusListener {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        int onDrawFrame(byte[] cameraNV21Byte, int cameraTextureId, int cameraWidth, int cameraHeight, float[] mtx, long timeStamp);

        void onSurfaceDestroy();

        void onCameraChange(int currentCameraType, int cameraOrientation);
    }

    private final Context mContext;
    private final GLSurfaceView mGLSurfaceView;
    private final OnRendererStatusListener mListener;
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    /**
     * These defaults hold until openCamera reads a real camera: front facing, orientation 270,
     * 1280 by 720. The listener sees them if no camera ever opens.
     */
    private int mCurrentCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int mCameraOrientation = 270;
    private int mCameraWidth = 1280;
    private int mCameraHeight = 720;
    private int mViewWidth;
    private int mViewHeight;
    private int mCameraTextureId;
        /**
         * The latest preview frame, written on the camera callback thread and read in onDrawFrame,
         * hence volatile; null while no camera is open.
         */
        private volatile byte[] mCameraNV21Byte;
    private final float[] mTexMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];
    private ProgramTexture2d mProgramTexture2d;
    private ProgramTextureOES mProgramTextureOES;
    private ProgramTexture2d mProgramTextureWatermark;
    private int mWatermarkTextureId;

    public CameraRenderer(Context context, GLSurfaceView glSurfaceView, OnRendererStatusListener listener) {
        mContext = context;
        mGLSurfaceView = glSurfaceView;
        mListener = listener;
        Matrix.setIdentityM(mTexMatrix, 0);
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    public void onCreate() {
        try {
            mGLSurfaceView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        queue(new Runnable() {
            @Override
            public void run() {
                // Reopens only once a texture exists. On first start onSurfaceCreated opens the
                // camera itself, and openCamera ignores the call while a camera is already open.
                if (mCameraTextureId != 0) openCamera(mCurrentCameraType);
            }
        });
    }

    public void onPause() {
        // Runs on the caller's thread rather than being queued, so the camera is freed before
        // onPause returns; the lock on releaseCamera keeps it from interleaving with openCamera on
        // the GL thread.
        releaseCamera();
    }

    public void onDestroy() {
        queue(new Runnable() {
            @Override
            public void run() {
                // GL objects can only be deleted on the thread that owns the GL context, so the
                // teardown is queued.
                onSurfaceDestroy();
            }
        });
        try {
            mGLSurfaceView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            // The texture must exist before openCamera runs below; if glGenTextures throws,
            // mCameraTextureId keeps 0 and the camera stays closed.
            mCameraTextureId = tex[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTextureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            mProgramTextureOES = new ProgramTextureOES();
            mProgramTexture2d = new ProgramTexture2d();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        openCamera(mCurrentCameraType);
        mListener.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        try {
            GLES20.glViewport(0, 0, width, height);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mViewWidth = width;
        mViewHeight = height;
        updateMvpMatrix();
        mListener.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing to draw until openCamera has created the SurfaceTexture.
        if (mSurfaceTexture == null) return;
        long timestamp = 0;
        try {
            // updateTexImage latches the newest camera image into the OES texture, and the
            // transform and timestamp belong to that image. If this throws, the timestamp passed
            // on stays 0.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTexMatrix);
            timestamp = mSurfaceTexture.getTimestamp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The listener receives the last NV21 array, which is null until the first preview
        // callback and after releaseCamera.
        int fuTextureId = mListener.onDrawFrame(mCameraNV21Byte, mCameraTextureId, mCameraWidth, mCameraHeight, mTexMatrix, timestamp);
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (fuTextureId > 0 && fuTextureId != mCameraTextureId && mProgramTexture2d != null) {
                mProgramTexture2d.drawFrame(fuTextureId, mTexMatrix, mMvpMatrix);
            } else if (mProgramTextureOES != null) {
                mProgramTextureOES.drawFrame(mCameraTextureId, mTexMatrix, mMvpMatrix);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the GL objects and tells the listener. Runs on the GL thread.
     */
    public void onSurfaceDestroy() {
        releaseCamera();
        try {
            // Ids and programs are deleted only if they were created. All fields are then reset so
            // the next onSurfaceCreated starts from scratch, and the listener is told last.
            if (mCameraTextureId != 0) GLES20.glDeleteTextures(1, new int[]{mCameraTextureId}, 0);
            if (mWatermarkTextureId != 0) GLES20.glDeleteTextures(1, new int[]{mWatermarkTextureId}, 0);
            if (mProgramTextureOES != null) mProgramTextureOES.release();
            if (mProgramTexture2d != null) mProgramTexture2d.release();
            if (mProgramTextureWatermark != null) mProgramTextureWatermark.release();
            if (mSurfaceTexture != null) mSurfaceTexture.release();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mSurfaceTexture = null;
        mCameraTextureId = 0;
        mWatermarkTextureId = 0;
        mProgramTextureOES = null;
        mProgramTexture2d = null;
        mProgramTextureWatermark = null;
        mListener.onSurfaceDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The array goes straight back into the camera's pool of three buffers, so the preview
        // continues without allocating; requestRender then asks the GL thread for a draw.
        mCameraNV21Byte = data;
        try {
            camera.addCallbackBuffer(data);
            mGLSurfaceView.requestRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeCamera() {
        queue(new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                // Toggles between front and back. If the new side has no camera, openCamera leaves
                // mCamera null, and the listener still gets the new type with the old orientation.
                mCurrentCameraType = mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                openCamera(mCurrentCameraType);
                mListener.onCameraChange(mCurrentCameraType, mCameraOrientation);
            }
        });
    }

    /**
     * Focuses on the tapped point; x and y are raw screen coordinates.
     */
    public void handleFocus(float rawX, float rawY) {
        Camera camera = mCamera;
        if (camera == null || mGLSurfaceView.getWidth() == 0 || mGLSurfaceView.getHeight() == 0) return;
        try {
            // Maps screen coordinates into the camera's -1000..1000 area space. On a 1080-wide
            // view, rawX 540 gives 0. rawX 1080 gives 1000, whose box of 900 to 1100 is clamped to
            // 900 to 1000.
            int cx = (int) (rawX / mGLSurfaceView.getWidth() * 2000 - 1000);
            int cy = (int) (rawY / mGLSurfaceView.getHeight() * 2000 - 1000);
            Rect rect = new Rect(clamp(cx - 100), clamp(cy - 100), clamp(cx + 100), clamp(cy + 100));
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                // Weight 1000 is the top of Camera.Area's 1 to 1000 range. The area is only set
                // when the device supports focus areas.
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
            }
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // Cancelling first stops any focus run in progress, so autoFocus starts over on the
            // new area. The null callback means the result is not observed.
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the watermark program and texture once; runs on the GL thread.
     */
    public void createWatermarkTexture() {
        // Once the program exists, later calls return at once, so the texture is made only once
        // per surface until onSurfaceDestroy clears it.
        if (mProgramTextureWatermark != null) return;
        try {
            // The label is drawn white with a black shadow into a 256 by 64 ARGB bitmap, with its
            // baseline at y 46. The bitmap is recycled once it is uploaded to the texture.
            Bitmap bitmap = Bitmap.createBitmap(256, 64, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(40);
            paint.setShadowLayer(2, 1, 1, Color.BLACK);
            new Canvas(bitmap).drawText("Anymoji", 16, 46, paint);
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            mWatermarkTextureId = tex[0];
            mProgramTextureWatermark = new ProgramTexture2d();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ProgramTexture2d getProgramTextureWatermark() {
        return mProgramTextureWatermark;
    }

    public int getmCurrentCameraType() {
        return mCurrentCameraType;
    }

    public int getCameraWidth() {
        return mCameraWidth;
    }

    public int getCameraHeight() {
        return mCameraHeight;
    }

    private synchronized void openCamera(int cameraType) {
        // Returns without doing anything while a camera is open or before the OES texture exists.
        // As a result, calls from onResume, onSurfaceCreated and changeCamera open at most one
        // camera.
        if (mCamera != null || mCameraTextureId == 0) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = -1;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraType) {
                    cameraId = i;
                    break;
                }
            }
            // When no camera faces the requested way, nothing opens and all size and orientation
            // fields keep their old values.
            if (cameraId < 0) return;
            mCameraOrientation = info.orientation;
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            // 1280 by 720 is chosen when the device offers it; otherwise the default preview size
            // stays, and the actual size is read back below.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width == 1280 && size.height == 720) {
                    parameters.setPreviewSize(1280, 720);
                }
            }
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            parameters.setPreviewFormat(android.graphics.ImageFormat.NV21);
            mCamera.setParameters(parameters);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mCameraWidth = size.width;
            mCameraHeight = size.height;
            // Portrait screen: the preview is turned by the sensor orientation (mirrored for front).
            mCamera.setDisplayOrientation(cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation % 360) % 360 : info.orientation % 360);
            // Three NV21 buffers of width times height times 3 / 2 bytes, 1,382,400 each at 1280
            // by 720, are cycled through onPreviewFrame.
            for (int i = 0; i < 3; i++) {
                mCamera.addCallbackBuffer(new byte[mCameraWidth * mCameraHeight * 3 / 2]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            if (mSurfaceTexture != null) mSurfaceTexture.release();
            mSurfaceTexture = new SurfaceTexture(mCameraTextureId);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            updateMvpMatrix();
        } catch (Throwable e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    private synchronized void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // These are cleared even when stop or release threw. openCamera can then run again, and
        // the listener gets null frames until the next preview.
        mCamera = null;
        mCameraNV21Byte = null;
    }

    /**
     * Centre-crops the portrait camera image (height x width) to the view.
     */
    private void updateMvpMatrix() {
        Matrix.setIdentityM(mMvpMatrix, 0);
        if (mViewWidth == 0 || mViewHeight == 0 || mCameraWidth == 0 || mCameraHeight == 0) return;
        // The landscape sensor image is shown in portrait, so its on-screen aspect is height over
        // width. Example: 720/1280 = 0.5625 is wider than a 1080 by 2340 view (0.4615), so x is
        // scaled by 1.219 and the sides fall outside. A 1080 by 1920 view matches and scales y by
        // 1.
        float texAspect = (float) mCameraHeight / mCameraWidth;
        float viewAspect = (float) mViewWidth / mViewHeight;
        if (texAspect > viewAspect) {
            Matrix.scaleM(mMvpMatrix, 0, texAspect / viewAspect, 1f, 1f);
        } else {
            Matrix.scaleM(mMvpMatrix, 0, 1f, viewAspect / texAspect, 1f);
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    private void queue(Runnable runnable) {
        try {
            // Queued work runs on the GL thread; if queueing throws, the task is dropped and only
            // the trace is printed.
            mGLSurfaceView.queueEvent(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
