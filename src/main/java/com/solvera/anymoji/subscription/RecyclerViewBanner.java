/*
 * Shows Subscribe entries as a horizontal strip that scrolls on its own and seems endless. The
 * adapter reports Integer.MAX_VALUE items and wraps positions onto the real list with a modulo. A
 * main-looper Handler moves the view by mScrollStep pixels on each WHAT_AUTO_PLAY tick and queues
 * the next tick itself. setList and onAttachedToWindow start that chain, and onDetachedFromWindow
 * ends it. onPause and onResume only flip isPlaying, which decides whether a tick moves the strip.
 */
package com.solvera.anymoji.subscription;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.solvera.anymoji.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewBanner extends RecyclerView {

    private BannerAdapter mBannerAdapter;
    private int WHAT_AUTO_PLAY = 1000;
    /**
     * Delay in milliseconds between ticks, as passed to sendEmptyMessageDelayed.
     */
    private int AUTO_PLAY_DURATION = 80;

    /**
     * Pixel step of each auto-scroll tick. At 2 px every 80 ms the banner moves about 25 px per
     * second.
     */
    private int mScrollStep = 2;
    /**
     * Read by each tick on the main thread; false freezes the strip while the timer keeps running.
     */
    private boolean isPlaying;

    public RecyclerViewBanner(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RecyclerViewBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecyclerViewBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(layoutManager);
        mBannerAdapter = new BannerAdapter();
        setAdapter(mBannerAdapter);
        setHasFixedSize(true);
    }

    /**
     * Call on the main thread. startPlay drops any queued timer message before queuing one, so
     * repeated calls keep a single timer.
     */
    public void setList(List<Subscribe> list){
        mBannerAdapter.setList(list);
        mBannerAdapter.notifyDataSetChanged();
        startPlay();
    }

    private synchronized void startPlay(){
        mHandler.removeMessages(WHAT_AUTO_PLAY);
        mHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, AUTO_PLAY_DURATION);
        isPlaying = true;
    }

    /**
     * Bound to the main looper, so scrollBy and the rescheduling run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_AUTO_PLAY){
                if (isPlaying) {
                    scrollBy(mScrollStep, 0);
                }
                // Queued whether or not isPlaying is set, so onResume needs no restart; the chain
                // stops only when onDetachedFromWindow removes the pending tick.
                mHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, AUTO_PLAY_DURATION);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A banner attached again gets its timer back; isPlaying is left as onPause/onResume set it.
        if (!mBannerAdapter.mList.isEmpty()) {
            mHandler.removeMessages(WHAT_AUTO_PLAY);
            mHandler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, AUTO_PLAY_DURATION);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeMessages(WHAT_AUTO_PLAY);
    }

    public void onResume(){
        isPlaying = true;
    }

    public void onPause(){
        isPlaying = false;
    }

    class BannerAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Starts empty rather than null, so the isEmpty checks in onAttachedToWindow and
         * onBindViewHolder work before setList is called.
         */
        private List<Subscribe> mList = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcribe_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (!mList.isEmpty()){
                // Wraps the virtual position onto the real list: with 3 entries, position 7 shows
                // entry 7 % 3 = 1.
                position = position % mList.size();
                Uri uri = Uri.parse("res://" + holder.itemView.getContext().getPackageName() + "/" + mList.get(position).getName());
                holder.ivIcon.setImageURI(uri);
            }
        }

        public void setList(List<Subscribe> list){
            // Keeps the caller's list object itself, so later changes to that list appear on the
            // next bind.
            mList = list;
        }

        @Override
        public int getItemCount() {
            // A fixed huge count gives the endless strip; with an empty list, each bound row is
            // left without a new image.
            return Integer.MAX_VALUE;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        SimpleDraweeView ivIcon;
        public ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.subscribe_item_image_view);
        }
    }
}
