// Stand-in for humrousz's AnimationImageView (not served): written from this app's callers; an ImageView that passes its loop count to the AnimationSequenceDrawable it shows.
package com.humrousz.sequence;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AnimationImageView extends ImageView {
    private int mLoopCount = 1;

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
        Drawable drawable = getDrawable();
        if (drawable instanceof AnimationSequenceDrawable) {
            ((AnimationSequenceDrawable) drawable).setLoopCount(loopCount);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof AnimationSequenceDrawable) {
            ((AnimationSequenceDrawable) drawable).setLoopCount(mLoopCount);
        }
        super.setImageDrawable(drawable);
    }
}
