// Stand-in for FaceUnity's BitmapUtil (not served): written from this app's callers; really reads the rendered texture back into a Bitmap on the GL thread (without a GL context the listener gets a blank bitmap of the asked size).
package com.faceunity.utils;

import android.graphics.Bitmap;

import com.faceunity.gles.ProgramTexture2d;
import com.faceunity.gles.TextureReader;

import java.nio.ByteBuffer;

public class BitmapUtil {

    public interface OnReadBitmapListener {
        void onReadBitmapListener(Bitmap bitmap);
    }

    /**
     * Draws the texture offscreen at texWidth x texHeight and hands the pixels to the listener on a
     * worker thread. isOes is ignored: the texture's kind is found from GL itself. The watermark
     * program carries no watermark texture of its own, so no watermark is drawn here.
     */
    public static void glReadBitmap(int texId, float[] texMatrix, float[] mvpMatrix, final int texWidth,
                                    final int texHeight, final OnReadBitmapListener listener,
                                    boolean isOes, ProgramTexture2d watermark) {
        TextureReader reader = new TextureReader();
        final ByteBuffer pixels = reader.read(texId, texMatrix, mvpMatrix, texWidth, texHeight);
        reader.release();
        if (listener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
                if (pixels != null) bitmap.copyPixelsFromBuffer(pixels); // without GL (no context) a blank frame
                listener.onReadBitmapListener(bitmap);
            }
        }, "BitmapUtil-read").start();
    }
}
