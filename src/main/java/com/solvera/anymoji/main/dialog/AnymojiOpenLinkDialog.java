/*
 * Shows a full-screen, non-cancelable dialog that invites the user to share a link. It plays a
 * face animation, swaps it for a gift image after 4700 ms, and shows a stored count out of 5. The
 * OK button sends the stored link through a system chooser. The Snapchat row, shown only when that
 * app is installed, shares a video plus the link. The close and OK buttons report to the host
 * through ActionCallBlack before dismissing, so the host must register it with setAddCallBlack
 * first.
 */
package com.solvera.anymoji.main.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.humrousz.sequence.AnimationImageView;
import com.humrousz.sequence.AnimationSequenceDrawable;
import com.humrousz.sequence.BaseSequenceFactory;
import com.humrousz.sequence.FrescoSequence;
import com.solvera.anymoji.R;
import com.solvera.anymoji.main.SnapchatShareDelegate;
import com.solvera.anymoji.main.utils.LogUtil;
import com.solvera.anymoji.main.utils.dipp.DipperStatisticsHelper;
import com.solvera.anymoji.utils.BoomojiFileManager;
import com.solvera.anymoji.utils.KeyValueUtil;
import com.solvera.anymoji.utils.ToastUtil;

import java.io.InputStream;

public class AnymojiOpenLinkDialog extends DialogFragment {
    /**
     * Holds the host callback; the close and OK click handlers call it directly, so it must be set
     * before either can be tapped.
     */
    ActionCallBlack callBlack;
    private RelativeLayout rel_anymoji;
    private RelativeLayout rel_snap;
    private SimpleDraweeView image_gift_face;
    private AnimationSequenceDrawable drawable;
    private ImageView image_close;
    private ImageView image_gift_link;
    private AnimationImageView image_gift;
    TextView text_count;
    TextView textOk;
    private static String isPremissionSkip;
    /**
     * Package name passed to isPkgInstalled to decide whether the Snapchat row is shown.
     */
    public final String SNAPCHAT = "com.snapchat.android";
    /**
     * Built once when the fragment object is created, from the file manager's raw video directory
     * plus a fixed file name; the Snapchat click shares whatever file is at this path.
     */
    public final String  anymoji_snap_videopath  =BoomojiFileManager.newInstance(getActivity()).getRawVideoPath()+"anymojii_snap"+".mp4";
    /**
     * Stores isSkip in a static field shared by every instance, while the arguments Bundle stays
     * empty.
     */
    public static AnymojiOpenLinkDialog newInstance(String isSkip) {
        isPremissionSkip=isSkip;

        Bundle bundle=new Bundle();
        AnymojiOpenLinkDialog welcomeDialog = new AnymojiOpenLinkDialog();
        welcomeDialog.setArguments(bundle);
        return welcomeDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_open_link, container, false);
        // The no-title feature must be requested before the dialog gets its content;
        // DialogFragment sets that content only after onCreateView returns, so the request still
        // takes effect here.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        View decorView =getDialog().getWindow().getDecorView();
        // A zero color is fully transparent, so only the inflated layout is visible; the
        // horizontal padding of 40 is in raw pixels, not dp.
        decorView.setBackground(new ColorDrawable(0));
        decorView.setPadding(40, 0, 40, 0);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity=Gravity.CENTER;
        // With MATCH_PARENT in both directions the window fills the screen, so the decor padding
        // above is the only side margin.
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        params.height=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        // Back presses and outside taps are ignored, so the dialog closes only through one of the
        // three click handlers below.
        setCancelable(false);
        textOk = view.findViewById(R.id.text_ok);
        text_count = view.findViewById(R.id.text_count);
        image_close = view.findViewById(R.id.image_close);
        image_gift_link= view.findViewById(R.id.image_gift_link);
        image_gift= view.findViewById(R.id.image_gift);
        rel_anymoji= view.findViewById(R.id.rel_anymoji);
        rel_snap = view.findViewById(R.id.rel_snap);
        image_gift_face = view.findViewById(R.id.image_gift_face);
        // The listener is never removed, so it logs the gift view's measured size on every layout
        // pass of rel_anymoji.
        rel_anymoji.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogUtil.d("image_gift=="+image_gift.getMeasuredWidth()+"mHeight"+image_gift.getMeasuredHeight());
            }
        });

        image_close.setAlpha(0.3f);
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies the host before dismissing, while the fragment is still attached.
                callBlack.onDimissClick();
                dismiss();
            }
        });

        // Shows the stored counter against a fixed limit; for example, a stored 3 displays "3/5".
        text_count.setText(KeyValueUtil.INSTANCE.getInt("anymoji_link_count")+"/5");
        loadFaceFriend(image_gift_face);

        textOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a text/html send intent whose body is the preset share string, two
                // spaces, then the stored create URL.
                android.content.Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/html");
                String shareBody = getActivity().getResources().getString(R.string.s_linkshare_preset) +"  "+KeyValueUtil.INSTANCE.getString("anymoji_create_url");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launched through the activity, so the result for request code 1091 goes to the
                // activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(Intent.createChooser(shareIntent, ""), 1091);
                // Calls onDimissFinish rather than onDimissClick, so the host can tell a share
                // apart from a plain close.
                callBlack.onDimissFinish();

                DipperStatisticsHelper.clickP2AFirstApp("help_link_share");
                dismiss();
            }
        });
        // GONE rather than INVISIBLE, so the layout closes the gap when Snapchat is absent.
        if (isPkgInstalled(getActivity(), SNAPCHAT)){
            rel_snap.setVisibility(View.VISIBLE);
        }else {
            rel_snap.setVisibility(View.GONE);
        }

        rel_snap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from creating the delegate or sharing is caught and shown as a
                // failure toast; the dialog is dismissed in both cases.
                try {
                    SnapchatShareDelegate snapchatShareDelegate = new SnapchatShareDelegate(getActivity());
                    snapchatShareDelegate.shareVideo(anymoji_snap_videopath,KeyValueUtil.INSTANCE.getString("anymoji_create_url"));
                }catch (Exception e){
                    e.printStackTrace();
                    ToastUtil.showFailToast(getActivity(),"Failed to share.");
                }

                    dismiss();

            }
        });

        return view;
    }

    @Override

    public void onDestroyView() {
        super.onDestroyView();

    }



    public void setAddCallBlack(ActionCallBlack addCallBlack) {
        this.callBlack = addCallBlack;

    }
    public interface ActionCallBlack {
        public void onDimissClick();
        public void onDimissFinish();
    }




    /**
     * Decodes the raw anymoji_card resource into a sequence drawable, sets it on the given view,
     * and starts it to play a single loop; the finish listener only logs the time.
     */
    private void loadInviteFriend(AnimationImageView animationImageView){
        LogUtil.d("animationImageView=="+System.currentTimeMillis());
        InputStream inputStream = getResources().openRawResource(R.raw.anymoji_card);
        BaseSequenceFactory sequenceFactory = FrescoSequence.getSequenceFactory(1);
        drawable = new AnimationSequenceDrawable(sequenceFactory.createSequence(inputStream));
        animationImageView.setLoopCount(1);
        drawable.setLoopBehavior(1);
        drawable.setOnFinishedListener(new AnimationSequenceDrawable.OnFinishedListener() {
            @Override
            public void onFinished(AnimationSequenceDrawable drawable) {
                LogUtil.d("animationImageView=000="+System.currentTimeMillis());
            }
        });

        animationImageView.setImageDrawable(drawable);
        drawable.start();
    }
    /**
     * Points the drawee view at the raw anymoji_face resource with autoplay, then posts a task on
     * a Handler. After 4700 ms that task hides the drawee and shows image_gift_link. A failed load
     * is only printed, and the swap is still scheduled.
     */
    private void loadFaceFriend(final SimpleDraweeView imageWelcomeIcon) {
        try {
            imageWelcomeIcon.setVisibility(View.VISIBLE);
            ImageRequest request =
                    ImageRequestBuilder
                            .newBuilderWithSource(
                                    Uri.parse("res://" + getActivity().getPackageName() + "/" + R.raw.anymoji_face))
                            .build();
            DraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setAutoPlayAnimations(true)
                            .build();
            imageWelcomeIcon.setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // swap the face animation for the gift image once it has played
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the thread that created the Handler, the UI thread here, so touching the
                // views is allowed.
                imageWelcomeIcon.setVisibility(View.GONE);
                image_gift_link.setVisibility(View.VISIBLE);
            }
        }, 4700l);

    }

    /**
     * Returns false for a null or empty name, or when PackageManager throws NameNotFoundException.
     * Otherwise it returns true when application info exists for the package.
     */
    private boolean isPkgInstalled(Context context,String pkgName) {
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }
        try {
            if (context.getPackageManager().getApplicationInfo(pkgName, 0) == null) {
                return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // not installed
            return false;
        }
        return true;
    }

}
