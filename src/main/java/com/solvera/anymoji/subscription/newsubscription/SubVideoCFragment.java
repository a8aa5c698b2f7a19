/*
 * Plays the bundled sub_guide_03 clip as the guide's last page, which loops the video behind a
 * shaking image and ends in a continue button. onCreateView binds the three views only when their
 * fields are null, then sets the video source, the prepared listener, the button position and the
 * shake animation in that order. The prepared listener and onResume both start playback only while
 * isShow is true, and onHiddenChanged sets that flag. onPause stops a playing clip. The continue
 * button logs page3 and tells the host SubGuideActivity to show the subscription screen.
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

public class SubVideoCFragment extends Fragment {

    VideoView mVideoView;
    private Uri mVideoUri; // 视频播放地址
    private int mVideoProgress; //视频播放进度
    private MediaController mMediaController; //控制条
    private int mVideoDuration; //视频播放时长

    private static final String PARAM_VIDEO_URL = "video_url";
    ImageView cOpen;
    RelativeLayout btnContinue;


    /**
     * True until onHiddenChanged reports the page hidden; read by the prepared listener and
     * onResume before starting playback.
     */
    private boolean isShow = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_video_c, container, false);

        // Lookups run only while a field is null; onDestroyView clears them, so a recreated view
        // binds its own.
        if (mVideoView == null) {
            mVideoView = view.findViewById(R.id.vv_View);//得到显示容器
        }
        if (cOpen == null) {
            cOpen = view.findViewById(R.id.c_image_open);
        }
        if (btnContinue == null) {
            btnContinue = view.findViewById(R.id.btn_sub_c_continue);
        }

        // The setup order depends on the binding above: each of these calls dereferences one of
        // the three view fields.
        initView();
        initEvent();
        initContineBtn();
        startIndexAnimation();
        return view;
    }


    private void initView() {

        // The clip is addressed by package name plus the numeric resource id of sub_guide_03.
        mVideoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + R.raw.sub_guide_03);
        mVideoView.setVideoURI(mVideoUri);
        mMediaController = new MediaController(getActivity());
        // The hidden controller stays attached to the VideoView but never shows its bar.
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoDuration = mVideoView.getDuration();

        // Tapping casts the host to SubGuideActivity, so this fragment must be attached to that
        // activity or the tap throws ClassCastException.
        btnContinue.setOnClickListener(view -> {
            FlurryUtil.logSplashContinue("page3");
            Logger.d("SubVideo c continue");
            ((SubGuideActivity)getActivity()).showSubscription();
        });

    }

    private void initEvent() {
        // The listener runs when preparation finishes: it loops the clip and fades the view in
        // over 500 ms every time, but it starts playback only if the page is visible.
        mVideoView.setOnPreparedListener(mp -> {
            //视频流媒体准备完毕后触发
            Logger.d("SubVideoAFragment onPrepared");
            //循环播放
            mp.setLooping(true);
            //这里可以绘制渐变动画
            mVideoView.setAlpha(0f);
            mVideoView.animate().alpha(1f).setDuration(500).start();
            //视频流播放
            if (isShow) {
                mVideoView.start();
                mVideoView.setBackground(null);
            }
            Logger.d("SubVideoAFragment start");
        });

    }

    private void startIndexAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_x);
        animation.setRepeatCount(Animation.INFINITE);//设置重复次数
        animation.setRepeatMode(Animation.RESTART);//重复的方式输入，从头开始
        cOpen.startAnimation(animation);
    }


    private void initContineBtn() {
        // A screen taller than 640 dp gets a top margin 150 px lower; for example, 1920 px at
        // density 2 is 960 dp, giving 1920 / 15 * 11 + 150 = 1558 px.
        if (ScrreenUtil.px2dip(getActivity(),ScrreenUtil.getScreenHegith(getActivity())) > 640) {

            // Both branches give a match-parent width, a height of 56 dp and side margins of 40
            // dp.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, ScrreenUtil.dip2px(getActivity(),56));
            layoutParams.setMargins(ScrreenUtil.dip2px(getActivity(), 40),
                    ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11 + 150,
                    ScrreenUtil.dip2px(getActivity(), 40), 0);
            btnContinue.setLayoutParams(layoutParams);
            Logger.d("top:" + ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11 + "150");
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, ScrreenUtil.dip2px(getActivity(),56));
            // The division truncates first, so for 1500 px the top is 100 * 11 = 1100 px; heights
            // not divisible by 15 lose up to 14 px before the multiply.
            layoutParams.setMargins(ScrreenUtil.dip2px(getActivity(), 40), ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11,
                    ScrreenUtil.dip2px(getActivity(), 40), 0);
            btnContinue.setLayoutParams(layoutParams);
        }
    }


    @Override
    public void onPause() {
        // A clip that is not playing is left as it is.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            Logger.d("SubVideoAFragment onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only for a visible page whose clip is stopped, and the fade repeats
        // before the restart.
        if (!mVideoView.isPlaying() && isShow) {
            Logger.d("SubVideoAFragment onResume");
            //这里可以绘制渐变动画
            mVideoView.setAlpha(0f);
            mVideoView.animate().alpha(1f).setDuration(500).start();
            mVideoView.start();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            //不可见
            Logger.d("SubVideoAFragment 33不可见");
            // Hiding does not pause the clip here; only the flag changes, and onPause or the next
            // start check acts on it.
            isShow = false;
        } else {
            //当前可见
            Logger.d("SubVideoAFragment 33当前可见");
            isShow = true;
        }

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // With the fields null, the next onCreateView binds the views of its new layout instead of
        // the destroyed ones.
        mVideoView = null;
        cOpen = null;
        btnContinue = null;

    }



    /**
     * This is called on an existing instance but builds and returns a new fragment with empty
     * arguments.
     */
    public SubVideoCFragment newInstance() {
        SubVideoCFragment fragment = new SubVideoCFragment();
        // 这里的arguments可以在内部获取值
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }
}
