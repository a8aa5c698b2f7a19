// Stand-in for humrousz's AnimationSequenceDrawable (not served): written from this app's callers; shows the image — animated through Android's ImageDecoder on API 28+, otherwise its first frame decoded with BitmapFactory — and reports the end of playback.
package com.humrousz.sequence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class AnimationSequenceDrawable extends Drawable implements Animatable, Drawable.Callback {

    public interface OnFinishedListener {
        void onFinished(AnimationSequenceDrawable drawable);
    }

    // loop behaviours as the library numbers them: 1 = play loopCount times, 2 = forever, 3 = the image's own
    private static final int LOOP_FINITE = 1;
    private static final int LOOP_INF = 2;

    private final Drawable mInner;
    private int mLoopBehavior = 3;
    private int mLoopCount = 1;
    private OnFinishedListener mOnFinishedListener;

    public AnimationSequenceDrawable(BaseAnimationSequence sequence) {
        mInner = decode(sequence.data);
        if (mInner != null) {
            mInner.setCallback(this);
        }
    }

    public void setLoopBehavior(int loopBehavior) {
        mLoopBehavior = loopBehavior;
    }

    void setLoopCount(int loopCount) {
        mLoopCount = Math.max(1, loopCount);
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        mOnFinishedListener = listener;
    }

    @Override
    public void start() {
        if (Build.VERSION.SDK_INT >= 28 && mInner instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable animated = (AnimatedImageDrawable) mInner;
            if (mLoopBehavior == LOOP_FINITE) {
                animated.setRepeatCount(mLoopCount - 1);
            } else if (mLoopBehavior == LOOP_INF) {
                animated.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            }
            animated.clearAnimationCallbacks();
            animated.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    if (mOnFinishedListener != null) {
                        mOnFinishedListener.onFinished(AnimationSequenceDrawable.this);
                    }
                }
            });
            animated.start();
        } else if (mOnFinishedListener != null) {
            // a still image has nothing to play
            mOnFinishedListener.onFinished(this);
        }
    }

    @Override
    public void stop() {
        if (Build.VERSION.SDK_INT >= 28 && mInner instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) mInner).stop();
        }
    }

    @Override
    public boolean isRunning() {
        return Build.VERSION.SDK_INT >= 28 && mInner instanceof AnimatedImageDrawable
                && ((AnimatedImageDrawable) mInner).isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mInner != null) {
            mInner.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mInner != null) {
            mInner.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mInner != null ? mInner.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mInner != null ? mInner.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mInner != null) {
            mInner.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mInner != null) {
            mInner.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    private static Drawable decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            } catch (Throwable t) {
                Log.w("AnimationSequence", "ImageDecoder failed, showing the first frame", t);
            }
        }
        Bitmap first = BitmapFactory.decodeByteArray(data, 0, data.length);
        return first != null ? new BitmapDrawable(null, first) : null;
    }
}
