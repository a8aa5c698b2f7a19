/*
 * Shows messages either as platform-style toasts through ToastCompat or as a styled Crouton banner
 * built from the toast_common_linklayout view. Each preset helper fixes a ThemeStyle and a display
 * time and passes them to showToast. showToast themes the inflated view and shows it at the top of
 * an Activity. The static crouton field links showToast, the banner's tap handler and cancelToast,
 * so a new banner first cancels the previous one, and a tap or cancelToast acts on the latest.
 * When the Context is not an Activity, no banner is shown and null is returned.
 */
package com.solvera.anymoji.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvera.anymoji.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import me.drakeet.support.toast.ToastCompat;

public final class ToastLinkUtil {
    /**
     * Private, so the class is used only through its static methods.
     */
    private ToastLinkUtil() {
    }

    /**
     * Centering with zero offsets places the toast mid-screen instead of at the platform's default
     * spot.
     */
    public static void showCenterShort(Context context, String msg) {
        ToastCompat toast = ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenterLong(Context context, String msg) {
        ToastCompat toast = ToastCompat.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * duration is handed to ToastCompat.makeText as a toast length such as Toast.LENGTH_LONG,
     * unlike the millisecond times given to the Crouton helpers.
     */
    public static void showCenterDuration(Context context, String msg, int duration) {
        ToastCompat toast = ToastCompat.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showViewCenterDuration(View view, int duration) {
        // The empty string is never seen, because setView next swaps the toast's content for the
        // caller's view.
        ToastCompat toast = ToastCompat.makeText(view.getContext(), "", duration);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showViewCenterLong(View view) {
        ToastCompat toast = ToastCompat.makeText(view.getContext(), "", Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    public static void showViewCenterShort(View view) {
        ToastCompat toast = ToastCompat.makeText(view.getContext(), "", Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * No gravity is set here, so the toast appears at the platform's default position.
     */
    public static void showShort(Context context, String msg) {
        ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        ToastCompat.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showDuration(Context context, String msg, int duration) {
        ToastCompat.makeText(context, msg, duration).show();
    }


    /**
     * 2000 is the banner time in milliseconds; the task and no-network helpers use 3000.
     */
    public static void showFailToast(Context context, String text) {
        showToast(context, text, ThemeStyle.FAIL, 2000);
    }

    /**
     * Uses NORMAL_TASK for 3000 ms, the only preset here whose banner changes colors as well as
     * icon.
     */
    public static void showFailTaskToast(Context context, String text) {
        showToast(context, text, ThemeStyle.NORMAL_TASK, 3000);
    }

    /**
     * Same result as showFailToast, since showOnePageToast passes everything to showToast
     * unchanged.
     */
    public static void showOnePageFailToast(Context context, String text) {
        showOnePageToast(context, text, ThemeStyle.FAIL, 2000);
    }

    public static void showSuccessToast(Context context, String text) {
        showToast(context, text, ThemeStyle.SUCCESS, 2000);
    }

    public static void showNoNetworkToast(Context context, String text) {
        showToast(context, text, ThemeStyle.NONETWORKS, 3000);
    }

    public static void showOnePageNoNetworkToast(Context context, String text) {
        showOnePageToast(context, text, ThemeStyle.NONETWORKS, 3000);
    }

    /**
     * Returns the shown Crouton, or null when context is not an Activity, after the previous
     * banner has already been cancelled.
     */
    public static Crouton showToast(Context context, String text, ThemeStyle type, int duration) {

        // Cancelling the stored banner first keeps at most one banner from this class visible;
        // banners from the other toast classes are held in their own fields.
        if (crouton != null) {
            crouton.cancel();
        }
        // A null parent leaves root_container detached, so Crouton can take it as its custom view.
        View layout = View.inflate(context, R.layout.toast_common_linklayout, null);
        RelativeLayout root_container = layout.findViewById(R.id.root_container);
        RelativeLayout toast_container = layout.findViewById(R.id.toast_container);
        TextView content = layout.findViewById(R.id.content);
        ImageView icon = layout.findViewById(R.id.icon);
        content.setText(text);
        // FAIL, SUCCESS, NONETWORKS and NORMAL all use a white background and color_262626 text
        // and differ only in icon. NONETWORKS and NORMAL share the caution icon, and a null type
        // keeps the layout's defaults.
        if (type == ThemeStyle.FAIL) {
            toast_container.setBackgroundColor(context.getResources().getColor(R.color.white));
            content.setTextColor(context.getResources().getColor(R.color.color_262626));
            icon.setImageResource(R.drawable.toast_icon_fail);
        } else if (type == ThemeStyle.SUCCESS) {
            toast_container.setBackgroundColor(context.getResources().getColor(R.color.white));
            content.setTextColor(context.getResources().getColor(R.color.color_262626));
            icon.setImageResource(R.drawable.toast_icon_successful);
        } else if (type == ThemeStyle.NONETWORKS) {
            toast_container.setBackgroundColor(context.getResources().getColor(R.color.white));
            content.setTextColor(context.getResources().getColor(R.color.color_262626));
            icon.setImageResource(R.drawable.toast_icon_caution);
        } else if (type == ThemeStyle.NORMAL) {
            toast_container.setBackgroundColor(context.getResources().getColor(R.color.white));
            content.setTextColor(context.getResources().getColor(R.color.color_262626));
            icon.setImageResource(R.drawable.toast_icon_caution);
        } else if (type == ThemeStyle.NORMAL_TASK) {
            toast_container.setBackgroundColor(context.getResources().getColor(R.color.mFFCE00));
            content.setTextColor(context.getResources().getColor(R.color.white));
            icon.setImageResource(R.mipmap.toast_icon_ca_anymoji);
        }
        if (context instanceof Activity) {
            // The Configuration slides the banner in and out at the top and keeps it visible for
            // duration milliseconds, for example 3000 when called from showFailTaskToast.
            crouton = Crouton.make((Activity) context, root_container, null).setConfiguration(new Configuration.Builder().setInAnimation(R.anim.abc_slide_in_top).setOutAnimation(R.anim.abc_slide_out_top).setDuration(duration).build());
            root_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the static field at tap time, so the tap hides whichever banner this
                    // class created last.
                    crouton.hide();
                }
            });
            crouton.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            crouton.show();
            return crouton;
        }
        return null;
    }

    /**
     * Assigned only in showToast and never reset, so it keeps pointing at a banner after that
     * banner has ended.
     */
    private static Crouton crouton;

    /**
     * Has no effect until showToast has shown a banner at least once.
     */
    public static void cancelToast() {
        if (crouton != null) {
            crouton.cancel();
        }
    }

    /**
     * Passes its arguments straight to showToast and returns the same Crouton or null.
     */
    public static Crouton showOnePageToast(Context context, String text, ThemeStyle type, int duration) {
        return showToast(context, text, type, duration);
    }

    /**
     * Picks the icon, and for NORMAL_TASK also the colors, that showToast applies.
     */
    public enum ThemeStyle {
        FAIL,
        SUCCESS,
        NONETWORKS,
        NORMAL,
        NORMAL_TASK
    }
}
