/*
 * A round capture button that turns touches into photo and recording callbacks and draws its own
 * state. A press posts mStartRecord with a 300 ms delay. Releasing before it runs cancels it and
 * calls takePic; once it has run, the view is recording and every later release calls stopRecord.
 * mIsRecording goes back to false only through resetRecordButton, so the owner calls it when
 * recording ends. setSecond supplies the elapsed time that onDraw shows as a ring and in whole
 * seconds.
 */
package com.solvera.anymoji.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round capture button: a tap takes a photo, holding it (longer than 300 ms) records; each
 * release then asks to stop, and the button looks recording until resetRecordButton. While
 * recording, setSecond draws the elapsed time as a ring and as text.
 */
public class RecordBtn extends View {

    private static final long LONG_PRESS_MS = 300;
    /**
     * Time for a full circle of the progress ring; a longer recording keeps the ring closed.
     */
    private static final long MAX_RECORD_MS = 15000;

    public interface OnRecordListener {
        void takePic();

        void startRecord();

        void stopRecord();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private OnRecordListener mOnRecordListener;
    private boolean mIsRecording = false;
    private long mElapsedMs = 0;

    /**
     * Runs only if the finger is still down 300 ms after ACTION_DOWN. It marks the view as
     * recording before calling startRecord, so the next release is read as a stop.
     */
    private final Runnable mStartRecord = new Runnable() {
        @Override
        public void run() {
            mIsRecording = true;
            invalidate();
            if (mOnRecordListener != null) mOnRecordListener.startRecord();
        }
    };

    public RecordBtn(Context context) {
        super(context);
    }

    public RecordBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        mOnRecordListener = onRecordListener;
    }

    /**
     * Elapsed recording time in milliseconds.
     */
    public void setSecond(long elapsedMs) {
        mElapsedMs = elapsedMs;
        invalidate();
    }

    public void resetRecordButton() {
        // Also removes a pending long press, so a press still held during the reset cannot start
        // recording afterwards.
        removeCallbacks(mStartRecord);
        mIsRecording = false;
        mElapsedMs = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While recording, a new press posts nothing, so its release only calls stopRecord
                // again. Returning true keeps the rest of this gesture's events coming to this
                // view.
                if (!mIsRecording) postDelayed(mStartRecord, LONG_PRESS_MS);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mStartRecord);
                if (mIsRecording) {
                    if (mOnRecordListener != null) mOnRecordListener.stopRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                    if (mOnRecordListener != null) mOnRecordListener.takePic();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 160 px view the stroke is 10 and the radius 70, so the outer ring spans 65 to 75
        // px from the centre and stays inside the 80 px half-size.
        float stroke = size / 16f;
        float radius = size / 2f - stroke;
        // mPaint is shared across shapes and frames, so each shape sets its style and colour
        // before drawing.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mIsRecording ? Color.parseColor("#FF3B30") : Color.WHITE);
        canvas.drawCircle(cx, cy, mIsRecording ? radius * 0.5f : radius * 0.8f, mPaint);
        if (mElapsedMs > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.parseColor("#FFCE00"));
            mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // The arc starts at the top and grows with time: 7500 ms gives 180 degrees, and 15000
            // ms or more a full circle.
            canvas.drawArc(mRect, -90, 360f * Math.min(mElapsedMs, MAX_RECORD_MS) / MAX_RECORD_MS, false, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(size / 6f);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Integer division shows whole seconds, so 7500 ms prints 7s and anything under 1000
            // ms prints 0s.
            canvas.drawText(mElapsedMs / 1000 + "s", cx, cy + size / 18f, mPaint);
        }
    }
}
