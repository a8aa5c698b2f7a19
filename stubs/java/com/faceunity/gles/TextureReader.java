// Stand-in helper for FaceUnity's read-back code (not served): written for BitmapUtil and MediaVideoEncoder; draws a texture (2D or camera OES, told apart by GL) into an offscreen framebuffer and reads its RGBA pixels, top row first.
package com.faceunity.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.faceunity.gles.core.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextureReader {
    private static final String TAG = "TextureReader";
    private ProgramTexture2d mProgram2d;
    private ProgramTextureOES mProgramOes;
    private final int[] mFrameBuffer = new int[1];
    private final int[] mTexture = new int[1];
    private int mWidth;
    private int mHeight;

    /** Must run on the GL thread. Returns null when there is no GL context or the read fails. */
    public ByteBuffer read(int textureId, float[] texMatrix, float[] mvpMatrix, int width, int height) {
        if (textureId <= 0 || width <= 0 || height <= 0 || !GlUtil.hasCurrentContext()) {
            return null;
        }
        try {
            int[] oldFb = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFb, 0);
            int[] oldViewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldViewport, 0);
            ensureFrameBuffer(width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // glReadPixels returns the bottom row first: draw upside down so the buffer starts at the top row.
            float[] flipped = new float[16];
            float[] flip = new float[16];
            Matrix.setIdentityM(flip, 0);
            Matrix.scaleM(flip, 0, 1f, -1f, 1f);
            Matrix.multiplyMM(flipped, 0, flip, 0, mvpMatrix != null ? mvpMatrix : GlUtil.IDENTITY_MATRIX, 0);
            if (isExternalTexture(textureId)) {
                if (mProgramOes == null) {
                    mProgramOes = new ProgramTextureOES();
                }
                mProgramOes.drawFrame(textureId, texMatrix, flipped);
            } else {
                if (mProgram2d == null) {
                    mProgram2d = new ProgramTexture2d();
                }
                mProgram2d.drawFrame(textureId, texMatrix, flipped);
            }
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFb[0]);
            GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
            pixels.rewind();
            return pixels;
        } catch (Throwable t) {
            Log.w(TAG, "read failed", t);
            return null;
        }
    }

    /** Must run on the GL thread that read; without a context there is nothing to free. */
    public void release() {
        if (mProgram2d != null) {
            mProgram2d.release();
            mProgram2d = null;
        }
        if (mProgramOes != null) {
            mProgramOes.release();
            mProgramOes = null;
        }
        if (mFrameBuffer[0] != 0 && GlUtil.hasCurrentContext()) {
            try {
                GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
                GLES20.glDeleteTextures(1, mTexture, 0);
            } catch (Throwable ignored) {
                // context already gone
            }
        }
        mFrameBuffer[0] = 0;
        mTexture[0] = 0;
    }

    // Binding a texture created as GL_TEXTURE_EXTERNAL_OES to GL_TEXTURE_2D raises GL_INVALID_OPERATION.
    private static boolean isExternalTexture(int textureId) {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // clear earlier errors
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        boolean external = GLES20.glGetError() == GLES20.GL_INVALID_OPERATION;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return external;
    }

    private void ensureFrameBuffer(int width, int height) {
        if (mFrameBuffer[0] != 0 && width == mWidth && height == mHeight) {
            return;
        }
        if (mFrameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mTexture, 0);
        }
        GLES20.glGenTextures(1, mTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture[0], 0);
        mWidth = width;
        mHeight = height;
    }
}
