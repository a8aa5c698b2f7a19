/*
 * Plays the bundled sub_guide_02 clip as a looping guide page, with a shaking image and a continue
 * button above it. onCreateView binds the views and then runs setup in a fixed order. That setup
 * points the VideoView at the raw resource, adds a prepared listener that loops the clip and fades
 * it in, places the button by screen height, and starts the shake. The isShow flag, set by
 * onHiddenChanged, decides whether the prepared listener and onResume start playback. The button
 * logs the page and asks the host SubGuideActivity for the third page.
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

public class SubVideoBFragment extends Fragment {

    VideoView mVideoView;
    private Uri mVideoUri; // 视频播放地址
    private int mVideoProgress; //视频播放进度
    private MediaController mMediaController; //控制条
    private int mVideoDuration; //视频播放时长

    private static final String PARAM_VIDEO_URL = "video_url";
    ImageView bOpen;
    RelativeLayout btnContinue;


    /**
     * Starts true, so a fragment that is never hidden plays as soon as its video is prepared.
     */
    private boolean isShow = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_video_b, container, false);

        // Views are looked up only while the fields are null; onDestroyView clears them, so a
        // recreated view binds its own.
        if (mVideoView == null) {
            mVideoView = view.findViewById(R.id.vv_View);//得到显示容器
        }
        if (bOpen == null) {
            bOpen = view.findViewById(R.id.b_image_open);
        }
        if (btnContinue == null) {
            btnContinue = view.findViewById(R.id.btn_sub_b_continue);
        }

        // These calls need the views bound above: initView and initEvent use mVideoView,
        // initContineBtn uses btnContinue, and startIndexAnimation uses bOpen.
        initView();
        initEvent();
        initContineBtn();
        startIndexAnimation();
        return view;
    }


    private void initView() {

        // The URI joins the package name with the numeric id of sub_guide_02, which is a form
        // VideoView can open for a raw resource.
        mVideoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/" + R.raw.sub_guide_02);
        mVideoView.setVideoURI(mVideoUri);
        mMediaController = new MediaController(getActivity());
        // The controller is attached but hidden, so no playback bar is shown over the clip.
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoDuration = mVideoView.getDuration();

        // The cast requires the host to be SubGuideActivity; a different host throws
        // ClassCastException when the button is tapped.
        btnContinue.setOnClickListener(view -> {
            FlurryUtil.logSplashContinue("page2");
            Logger.d("SubVideo b continue");
            ((SubGuideActivity) getActivity()).showThirdFragment();
        });

    }


    private void initEvent() {
        // Runs once the clip is ready. The 500 ms fade from alpha 0 always runs, but playback
        // starts only if the page is visible; a page hidden by then stays stopped until onResume
        // runs while it is shown.
        mVideoView.setOnPreparedListener(mp -> {
            //视频流媒体准备完毕后触发
            Logger.d("SubVideoAFragment 11onPrepared isshow" + isShow);
            //循环播放
            mp.setLooping(true);
            //这里可以绘制渐变动画
            mVideoView.setAlpha(0f);
            mVideoView.animate().alpha(1f).setDuration(500).start();
            //视频流播放
            if (isShow) {
                mVideoView.start();
                mVideoView.setBackground(null);
                Logger.d("SubVideoAFragment 11start");
            }
        });

    }

    private void startIndexAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_x);
        animation.setRepeatCount(Animation.INFINITE);//设置重复次数
        animation.setRepeatMode(Animation.RESTART);//重复的方式输入，从头开始
        bOpen.startAnimation(animation);
    }


    private void initContineBtn() {
        // The top margin comes from the pixel screen height, with 150 px added when that height
        // exceeds 640 dp; for example, 2400 px at density 3 is 800 dp, giving 2400 / 15 * 11 + 150
        // = 1910 px.
        if (ScrreenUtil.px2dip(getActivity(), ScrreenUtil.getScreenHegith(getActivity())) > 640) {

            // Both branches build the same full-width button, 56 dp tall with 40 dp side margins;
            // only the top margin differs.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, ScrreenUtil.dip2px(getActivity(), 56));
            layoutParams.setMargins(ScrreenUtil.dip2px(getActivity(), 40),
                    ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11 + 150,
                    ScrreenUtil.dip2px(getActivity(), 40), 0);
            btnContinue.setLayoutParams(layoutParams);

        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, ScrreenUtil.dip2px(getActivity(), 56));
            // Integer division runs before the multiply, so a height such as 1280 becomes 85 * 11
            // = 935 px rather than 938.
            layoutParams.setMargins(ScrreenUtil.dip2px(getActivity(), 40), ScrreenUtil.getScreenHegith(getActivity()) / 15 * 11,
                    ScrreenUtil.dip2px(getActivity(), 40), 0);
            btnContinue.setLayoutParams(layoutParams);
        }
    }


    @Override
    public void onPause() {
        // Only a playing clip is paused; onResume later starts it again from the paused position.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            Logger.d("SubVideoAFragment onPause");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions are needed: a clip that is already playing is not faded again, and a
        // hidden page is not started.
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
            Logger.d("SubVideoAFragment 22不可见");
            // Only the flag changes; playback is neither paused nor started here, so the new value
            // takes effect at the next prepare or onResume.
            isShow = false;
        } else {
            //当前可见
            Logger.d("SubVideoAFragment 22当前可见");
            isShow = true;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the fields makes the null checks in onCreateView look up the views of the next
        // inflated layout.
        mVideoView = null;
        bOpen = null;
        btnContinue = null;

    }


    /**
     * This is an instance method, so it needs an existing fragment to call it; it returns a
     * separate fragment carrying an empty arguments bundle.
     */
    public SubVideoBFragment newInstance() {
        SubVideoBFragment fragment = new SubVideoBFragment();
        // 这里的arguments可以在内部获取值
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }
}
