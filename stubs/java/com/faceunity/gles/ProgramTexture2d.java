// Stand-in for FaceUnity's ProgramTexture2d (not served): written from this app's callers; a real GLES 2 program that draws a GL_TEXTURE_2D (does nothing without a GL context).
package com.faceunity.gles;

import android.opengl.GLES20;

public class ProgramTexture2d extends TextureProgram {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    public ProgramTexture2d() {
        super(GLES20.GL_TEXTURE_2D, FRAGMENT_SHADER);
    }
}
