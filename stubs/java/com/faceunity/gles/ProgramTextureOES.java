// Stand-in for FaceUnity's ProgramTextureOES (not served): written for the other stand-ins; a real GLES 2 program that draws a camera (external OES) texture (does nothing without a GL context).
package com.faceunity.gles;

import android.opengl.GLES11Ext;

public class ProgramTextureOES extends TextureProgram {
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    public ProgramTextureOES() {
        super(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, FRAGMENT_SHADER);
    }
}
