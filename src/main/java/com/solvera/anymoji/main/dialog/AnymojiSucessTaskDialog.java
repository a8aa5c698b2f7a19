/*
 * Shows a full-screen, non-cancelable dialog that marks a task as completed. Each time its view is
 * created it records the "anymoji_showTask" flag and logs a statistic. It rotates a task image
 * continuously and plays an unlock animation that switches to a second animation after 2065 ms.
 * The only way out is the cancel image, which passes the static taskCount to the host's
 * ActionCallBlack before dismissing, so the callback must be set beforehand.
 */
package com.solvera.anymoji.main.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.humrousz.sequence.AnimationSequenceDrawable;
import com.solvera.anymoji.R;
import com.solvera.anymoji.main.utils.LogUtil;
import com.solvera.anymoji.main.utils.dipp.DipperStatisticsHelper;
import com.solvera.anymoji.utils.KeyValueUtil;

public class AnymojiSucessTaskDialog extends DialogFragment {

    /**
     * Host callback, set through setAddCallBlack and read only by the cancel click handler.
     */
    ActionCallBlack callBlack;

    private ImageView image_cencel;
    private ImageView imageTask;

    private static int taskCount;
    private static String iconPath;

    private SimpleDraweeView image_sucess_icon;
    private AnimationSequenceDrawable drawable;

    /**
     * The arguments Bundle is empty; the dialog reads no per-instance parameters.
     */
    public static AnymojiSucessTaskDialog newInstance() {
        Bundle bundle=new Bundle();
        AnymojiSucessTaskDialog sucessTaskDialog = new AnymojiSucessTaskDialog();
        sucessTaskDialog.setArguments(bundle);
        return sucessTaskDialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sucess_task, container, false);
        ButterKnife.bind(this, view);
        LogUtil.d("taskCount=="+taskCount);
        setStyle(STYLE_NO_TITLE,R.style.TaskDialogStyle);
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        View decorView =getDialog().getWindow().getDecorView();
        // The decor view gets the color resource as its background with no padding, so that
        // background covers the whole screen behind the layout.
        decorView.setBackground(new ColorDrawable(getActivity().getResources().getColor(R.color.m5D000000)));
        decorView.setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width=WindowManager.LayoutParams.MATCH_PARENT;
        params.height=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);


        setCancelable(false);
        // Written on every view creation, so recreating the view writes the same true value again.
        KeyValueUtil.INSTANCE.put("anymoji_showTask",true);

        DipperStatisticsHelper.clickP2AFirstApp("help_link_got");

        image_cencel = view.findViewById(R.id.image_cencel);
        imageTask = view.findViewById(R.id.image_task);
        image_sucess_icon = view.findViewById(R.id.image_sucess_icon);
        // Loads the rotation from R.anim.rotate_anim and replaces its interpolator with a linear
        // one, so the spin runs at constant speed.
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        imageTask.startAnimation(operatingAnim);
        // Starts the unlock, then shock, animation sequence on the success icon.
        loadInviteFriend(image_sucess_icon);


        image_cencel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the static taskCount to the host before dismissing, so the host gets the
                // value while this fragment is still attached.
                callBlack.finishTaskCount(taskCount);
                 dismiss();
            }
        });

        return view;
    }

public void rotateAnim(){
    // Rotates one full turn around the view's own center (pivot at 0.5, 0.5 of its size),
    // repeating without end at 1500 ms per turn.
    Animation animation = new RotateAnimation(0f , 360f , Animation.RELATIVE_TO_SELF , 0.5f , Animation.RELATIVE_TO_SELF , 0.5f);
    animation.setRepeatCount(Animation.INFINITE);
    animation.setDuration(1500);
    imageTask.startAnimation(animation);

}
    @Override

    public void onDestroyView() {
        super.onDestroyView();

    }



    public void setAddCallBlack(ActionCallBlack addCallBlack) {
        this.callBlack = addCallBlack;

    }
    public interface ActionCallBlack {
        public void finishTaskCount(int taskCount);

    }

    /**
     * Sets the raw anymoji_task_unlock animation with autoplay, then posts a task that replaces it
     * with the shock animation after 2065 ms. A load failure is only printed, and the switch is
     * still scheduled.
     */
    private void loadInviteFriend( final SimpleDraweeView imageWelcomeIcon) {
        try {
            imageWelcomeIcon.setVisibility(View.VISIBLE);
            ImageRequest request =
                    ImageRequestBuilder
                            .newBuilderWithSource(
                                    Uri.parse("res://" + getActivity().getPackageName() + "/" + R.raw.anymoji_task_unlock))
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
        // switch to the second animation after the unlock animation has played
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadInviteAnymoji(imageWelcomeIcon);
            }
        }, 2065l);

    }
    /**
     * Replaces the view's controller with one for the raw anymoji_task_shock animation with
     * autoplay; exceptions are printed and the view keeps its previous controller.
     */
    private void loadInviteAnymoji( SimpleDraweeView view) {
        try {
            ImageRequest request =
                    ImageRequestBuilder
                            .newBuilderWithSource(
                                    Uri.parse("res://" + getActivity().getPackageName() + "/" + R.raw.anymoji_task_shock))
                            .build();
            DraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setAutoPlayAnimations(true)
                            .build();
            view.setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
