/*
 * Shows the first guide page as a Fragment: a looping video, a shaking image and a continue
 * button. A continue tap logs page1 and asks the host activity, cast to SubGuideActivity, to show
 * the second page. isShow follows onHiddenChanged and decides whether a prepared or resumed video
 * is faded in and started, so a hidden page stays still. View references are looked up in
 * onCreateView and cleared in onDestroyView, so each new view hierarchy gets fresh lookups.
 */
package com.solvera.anymoji.subscription.newsubscription;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.solvera.anymoji.R;
import com.solvera.anymoji.utils.FlurryUtil;
import com.solvera.anymoji.utils.ScrreenUtil;
import com.orhanobut.logger.Logger;

public class SubVideoAFragment extends Fragment {

    private static final String PARAM_VIDEO_URL = "video_url";

    ImageView aOpen;
    RelativeLayout btnContinue;

    private MediaController mMediaController;
    private Uri mVideoUri;
    VideoView mVideoView;
    private int mVideoProgress;
    private boolean isShow =true;
    private int mVideoDuration;

    public SubVideoAFragment() {
    }

    /**
     * Returns a different fragment with empty arguments and leaves this one unchanged.
     */
    public SubVideoAFragment newInstance() {
        SubVideoAFragment videoPlayerFragment = new SubVideoAFragment();
        videoPlayerFragment.setArguments(new Bundle());
        return videoPlayerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sub_video_a, container, false);
        // These null checks pass for every new view, because onDestroyView clears the fields
        // before the next onCreateView.
        if (mVideoView == null) {
            mVideoView = root.findViewById(R.id.vv_View);
        }
        if (aOpen == null) {
            aOpen = root.findViewById(R.id.a_image_open);
        }
        if (btnContinue == null) {
            btnContinue = root.findViewById(R.id.btn_sub_a_continue);
        }
        initView();
        initEvent();
        startIndexAnimation();
        return root;
    }



    private void initView() {
        mVideoUri = Uri.parse("android.resource://"+getActivity().getPackageName()+"/raw/" + R.raw.sub_guide_01);
        mVideoView.setVideoURI(mVideoUri);

        mMediaController = new MediaController(getActivity());
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoDuration = mVideoView.getDuration();
        btnContinue.setOnClickListener((v)->{
            FlurryUtil.logSplashContinue("page1");
            Logger.d("SubVideo a continue");
            ((SubGuideActivity) getActivity()).showSecondFragment();
        });
        initContineBtn();
    }

    private void startIndexAnimation() {
        Animation shakeX = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_x);
        shakeX.setRepeatCount(Animation.INFINITE);
        shakeX.setRepeatMode(Animation.RESTART);
        aOpen.startAnimation(shakeX);
    }

    /**
     * 根据屏幕高度调整继续按钮的位置
     */
    private void initContineBtn() {
        int screenHeightDp = ScrreenUtil.px2dip(getActivity(), ScrreenUtil.getScreenHegith(getActivity()));
        // Both branches use 40 dp side margins, and only screens above 640 dp get the extra 150
        // px: a 2400 px tall screen gives 2400 / 15 * 11 + 150 = 1910 px.
        if (screenHeightDp > 640) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ScrreenUtil.dip2px(getActivity(), 56));
            params.setMargins(ScrreenUtil.dip2px(getActivity(), 40), ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11+150,
                    ScrreenUtil.dip2px(getActivity(), 40), 0);
            btnContinue.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ScrreenUtil.dip2px(getActivity(), 56));
            // Below the threshold, a 1280 px screen gives 1280 / 15 * 11 = 85 * 11 = 935 px,
            // because the division truncates first.
            params.setMargins(ScrreenUtil.dip2px(getActivity(), 40), ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11,
                    ScrreenUtil.dip2px(getActivity(), 40), 0);
            btnContinue.setLayoutParams(params);
        }
    }

    private void initEvent() {
        mVideoView.setOnPreparedListener(mp -> {
            Logger.d("SubVideoAFragment 11onPrepared isshow" + isShow);
            // Looping is set on each prepared player; the fade and start happen only while the
            // page is visible.
            mp.setLooping(true);
            if (isShow) {
                mVideoView.setAlpha(0f);
                // 淡入显示视频
                mVideoView.animate().alpha(1f).setDuration(500).start();
                mVideoView.start();
                Logger.d("SubVideoAFragment 11start");
            }
        });

    }



    @Override
    public void onResume() {
        /**
         * 回到当前页且可见时淡入并播放视频
         */
        super.onResume();
        // The isPlaying check avoids restarting the fade on a video that is already running, and
        // isShow keeps a hidden page paused.
        if (!mVideoView.isPlaying() && isShow) {
            Logger.d("SubVideoAFragment onResume");
            mVideoView.setAlpha(0f);
            mVideoView.animate().alpha(1f).setDuration(500).start();
            mVideoView.start();
        }

    }

    /**
     * 在这个函数中监听fragment 是否可见
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Changes only the flag, apart from logging; it neither pauses nor starts the video, which
        // waits for the next onResume or prepare.
        if (hidden) {
            isShow = false;
            Logger.d("SubVideoAFragment 不可见" + " isShow" + isShow);
        } else {
            isShow = true;
            Logger.d("SubVideoAFragment 当前可见" + "isShow" + isShow);
        }
    }

    @Override
    public void onPause() {
         // Pauses before super.onPause, and only when playing, so the !isPlaying test in onResume
         // can start the video again.
         if (mVideoView.isPlaying()) {
            mVideoView.pause();
            Logger.d("SubVideoAFragment onPause");
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the references lets the old view hierarchy go and makes onCreateView look the
        // views up again.
        mVideoView = null;
        aOpen = null;
        btnContinue = null;
    }
}
