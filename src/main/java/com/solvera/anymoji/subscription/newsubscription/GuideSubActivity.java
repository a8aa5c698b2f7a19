/*
 * Plays a three-step intro of looping guide videos in one VideoView, then hands over to either the
 * main screen or the subscription screen. mCurrentFragment holds the step. A continue tap on step
 * 1 or 2 logs the page, changes the caption, swaps the video and advances; the tap on step 3 calls
 * goSub. The prepared listener sets looping and fades the video in each time a new source is
 * ready, while onResume and onPause start and pause it with the activity. goSub picks the next
 * screen from the stored has_subscribed flag and finishes this activity.
 */
package com.solvera.anymoji.subscription.newsubscription;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvera.anymoji.R;
import com.solvera.anymoji.main.MainActivity;
import com.solvera.anymoji.main.utils.LogUtil;
import com.solvera.anymoji.subscription.SplashSubscriptionActivity;
import com.solvera.anymoji.utils.FlurryUtil;
import com.solvera.anymoji.utils.KeyValueUtil;
import com.solvera.anymoji.utils.ScrreenUtil;
import com.orhanobut.logger.Logger;

public class GuideSubActivity extends AppCompatActivity {
    private static final int VIDEO_FRAGMENT_01 = 1;
    private static final int VIDEO_FRAGMENT_02 = 2;
    private static final int VIDEO_FRAGMENT_03 = 3;
    private static final int VIDEO_FRAGMENT_04 = 4;
    private static final int VIDEO_FRAGMENT_05= 5;
    private ImageView aOpen;
    private RelativeLayout btnContinue;
    private MediaController mMediaController;
    private Uri mVideoUri;
    private VideoView mVideoView;
    private boolean isShow = true;
    private TextView tv_sub_a;
    /**
     * Current guide step, one of the VIDEO_FRAGMENT constants; it starts at 1 and only the
     * continue listener moves it, up to 3.
     */
    private int mCurrentFragment;
    private String mFrom;
    private int mVideoDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sub_video_a);
        aOpen = findViewById(R.id.a_image_open);
        btnContinue = findViewById(R.id.btn_sub_a_continue);
        tv_sub_a = findViewById(R.id.tv_sub_a);
        mVideoView = findViewById(R.id.vv_View);
        mCurrentFragment = VIDEO_FRAGMENT_01;
        initView();
        initEvent();
        startIndexAnimation();
        initContineBtn();
    }

    private void initView(){
        // The first video is addressed by its resource id. android.resource URIs accept an id in
        // place of a resource name.
        mVideoUri = getLocalVidePath(R.raw.sub_guide_01);
        mVideoView.setVideoURI(mVideoUri);

        mMediaController = new MediaController(this);
        // The controller is attached but hidden, so no playback controls appear over the video.
        mMediaController.setVisibility(View.GONE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
               mp.start();
            }
        });
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 点击继续按钮，播放下个视频，最后一页进入订阅
                 */
                if (mCurrentFragment == VIDEO_FRAGMENT_01){
                    FlurryUtil.logSplashContinue("page1");
                    tv_sub_a.setText(getResources().getString(R.string.s_splash_celeb));
                    mCurrentFragment = VIDEO_FRAGMENT_02;
                    // playVideo swaps the source; the prepared listener then fades the new clip in
                    // and sets looping for it again.
                    playVideo(R.raw.sub_guide_02);
                } else if (mCurrentFragment == VIDEO_FRAGMENT_02){
                    FlurryUtil.logSplashContinue("page2");
                    mCurrentFragment = VIDEO_FRAGMENT_03;
                    tv_sub_a.setText(getResources().getString(R.string.s_splash_multi));
                    playVideo(R.raw.sub_guide_03);
                } else if (mCurrentFragment == VIDEO_FRAGMENT_03){
                    FlurryUtil.logSplashContinue("page3");
                    // Step 3 does not advance mCurrentFragment; goSub finishes the activity
                    // instead.
                    goSub();
                }
            }
        });

    }

    private void initEvent() {
        mVideoView.setOnPreparedListener(mp -> {
            Logger.d("SubVideoAFragment 11onPrepared isshow" + isShow);
            // Looping is set on each prepared player, so every clip loaded by playVideo repeats as
            // well.
            mp.setLooping(true);
            mVideoView.setAlpha(0f);
            mVideoView.animate().alpha(1f).setDuration(500).start();
            if (isShow) {
                mVideoView.start();
                // 移除背景
                mVideoView.setBackground(null);
                Logger.d("SubVideoAFragment 11start");
            }
        });
    }

    private void startIndexAnimation() {
        Animation shakeX = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        // An INFINITE repeat with RESTART replays the shake_x animation from its start for as long
        // as the view shows it.
        shakeX.setRepeatCount(Animation.INFINITE);
        shakeX.setRepeatMode(Animation.RESTART);
        aOpen.startAnimation(shakeX);
    }

    /**
     * 根据屏幕高度调整继续按钮的位置
     */
    private void initContineBtn() {
        int screenHeightDp = ScrreenUtil.px2dip(this, ScrreenUtil.getScreenHegith(this));
        LogUtil.d("mHeight==" + screenHeightDp);
        // The threshold is in dp while the margins are in pixels: on a 1920 px tall screen above
        // 640 dp, the top margin is 1920 / 15 * 11 + 150 = 1558 px.
        if (screenHeightDp > 640) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ScrreenUtil.dip2px(this, 56));
            params.setMargins(ScrreenUtil.dip2px(this, 40), ScrreenUtil.getScreenHegith(this) / 15 * 11 + 150,
                    ScrreenUtil.dip2px(this, 40), 0);
            btnContinue.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    ScrreenUtil.dip2px(this, 56));
            // Integer division truncates before the multiply: a 1000 px screen gives 1000 / 6 =
            // 166, then 166 * 5 + 30 = 860 px, not 863.
            params.setMargins(ScrreenUtil.dip2px(this, 48), ScrreenUtil.getScreenHegith(this) / 6 * 5 + 30,
                    ScrreenUtil.dip2px(this, 48), 0);
            btnContinue.setLayoutParams(params);
        }
    }

    public void playVideo(int resId){
        Uri uri = getLocalVidePath(resId);
        if ( uri != null){
            mVideoView.setVideoURI(uri);
            mVideoView.start();
        }

    }

    // 获取本地视频的地址
    private Uri getLocalVidePath(int resId){
        return Uri.parse("android.resource://" + getPackageName() + "/raw/" + resId);
    }

    @Override
    public void onResume() {
        /**
         * 回到当前页时淡入并播放视频
         */
        super.onResume();
        mVideoView.setAlpha(0f);
        mVideoView.animate().alpha(1f).setDuration(500).start();
        // Also runs right after onCreate, so the first clip gets both this fade and the prepared
        // listener's fade.
        mVideoView.start();
    }

    /**
     * 跳转页面
     */
    private void goSub() {
        // 之前订阅过直接进入主页，没有订阅过进入到订阅页。
        if (KeyValueUtil.INSTANCE.getBoolean("has_subscribed")) {
            //订阅过直接进入到主页
            KeyValueUtil.INSTANCE.put("is_first_open_app", false);
            startActivity(new Intent(GuideSubActivity.this, MainActivity.class));
            // Passing 0, 0 turns off the transition animation for the switch.
            overridePendingTransition(0, 0);
            // Finishing removes the guide from the back stack, so Back does not return to it.
            finish();
        } else {
            Intent intent = new Intent(GuideSubActivity.this, SplashSubscriptionActivity.class);
            intent.putExtra("com.nixi.anymoji.subscription.FROM", "com.nixi.anymoji.subscription.FROM_GUIDANCE");
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the start in onResume, so the clip stops while the activity is not in the
        // foreground.
        mVideoView.pause();
        LogUtil.d("mVideoView","onPause");
    }
}
