// Stand-in for FaceUnity's texture programs (not served): written from this app's callers; shared body of ProgramTexture2d / ProgramTextureOES, a real GLES 2 program drawing one texture over a full quad.
package com.faceunity.gles;

import android.opengl.GLES20;
import android.util.Log;

import com.faceunity.gles.core.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class TextureProgram {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final int mTarget;
    private final FloatBuffer mVertices = floatBuffer(VERTICES);
    private final FloatBuffer mTexCoords = floatBuffer(TEX_COORDS);
    private int mProgram;
    private int maPosition;
    private int maTextureCoord;
    private int muMVPMatrix;
    private int muTexMatrix;

    TextureProgram(int target, String fragmentShader) {
        mTarget = target;
        if (!GlUtil.hasCurrentContext()) {
            return; // no GL here (e.g. Robolectric): the program stays empty and draws nothing
        }
        try {
            mProgram = GlUtil.createProgram(VERTEX_SHADER, fragmentShader);
            if (mProgram != 0) {
                maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
                maTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
                muMVPMatrix = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
                muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
            }
        } catch (Throwable t) {
            Log.w("TextureProgram", "no GL program", t);
            mProgram = 0;
        }
    }

    public void drawFrame(int textureId, float[] texMatrix, float[] mvpMatrix) {
        if (mProgram == 0) {
            return;
        }
        try {
            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(mTarget, textureId);
            GLES20.glUniformMatrix4fv(muMVPMatrix, 1, false, mvpMatrix != null ? mvpMatrix : GlUtil.IDENTITY_MATRIX, 0);
            GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix != null ? texMatrix : GlUtil.IDENTITY_MATRIX, 0);
            GLES20.glEnableVertexAttribArray(maPosition);
            GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, 8, mVertices);
            GLES20.glEnableVertexAttribArray(maTextureCoord);
            GLES20.glVertexAttribPointer(maTextureCoord, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(maPosition);
            GLES20.glDisableVertexAttribArray(maTextureCoord);
            GLES20.glBindTexture(mTarget, 0);
            GLES20.glUseProgram(0);
        } catch (Throwable t) {
            Log.w("TextureProgram", "draw failed", t);
        }
    }

    public void release() {
        if (mProgram != 0) {
            try {
                GLES20.glDeleteProgram(mProgram);
            } catch (Throwable ignored) {
                // no context any more: the program went with it
            }
            mProgram = 0;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
