/*
 * Shows messages either as platform-style toasts through ToastCompat or as a styled banner through
 * Crouton, built from the toast_2_common_layout view. The fixed-style helpers each pick a
 * ThemeStyle and a display time, and all of them end in showToast. showToast styles the inflated
 * view for that theme and shows it as a Crouton. One static crouton field is shared by showToast,
 * its tap handler and cancelToast, so each new banner cancels the previous one and cancelToast
 * removes the latest. A banner appears only when the given Context is an Activity.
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

public final class Toast2Util {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Toast2Util() {
    }

    /**
     * Gravity.CENTER with zero x and y offsets puts the toast in the middle of the screen rather
     * than at the platform's default position.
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
     * duration goes straight to ToastCompat.makeText, so it is read as a toast length such as
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG, not as milliseconds like the Crouton helpers below.
     */
    public static void showCenterDuration(Context context, String msg, int duration) {
        ToastCompat toast = ToastCompat.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showViewCenterDuration(View view, int duration) {
        // The empty text is only a placeholder, because setView on the next line replaces the
        // toast's content with the caller's view.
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
     * Unlike the showCenter methods, this keeps the platform's default toast position.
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
     * 2000 is the Crouton display time in milliseconds; the no-network helpers use 3000.
     */
    public static void showFailToast(Context context, String text) {
        showToast(context, text, ThemeStyle.FAIL, 2000);
    }
    /**
     * Behaves exactly like showFailToast, since showOnePageToast forwards to showToast unchanged.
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
     * Returns the shown Crouton, or null when context is not an Activity; in that case the earlier
     * banner has still been cancelled and nothing new is shown.
     */
    public static Crouton showToast(Context context, String text, ThemeStyle type, int duration) {

        // Cancelling first keeps at most one banner from this class on screen; banners made by the
        // other toast classes live in their own fields and are not touched.
        if (crouton != null) {
            crouton.cancel();
        }
        // Inflating with a null parent leaves root_container unattached, so it can become the
        // Crouton's custom view.
        View layout = View.inflate(context, R.layout.toast_2_common_layout, null);
        RelativeLayout root_container = layout.findViewById(R.id.root_container);
        RelativeLayout toast_container = layout.findViewById(R.id.toast_container);
        TextView content = layout.findViewById(R.id.content);
        ImageView icon = layout.findViewById(R.id.icon);
        content.setText(text);
        // All four styles set the same white background and color_262626 text and differ only in
        // icon; NONETWORKS and NORMAL share the caution icon. A null type keeps the layout's own
        // colors and icon.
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
        }
        if (context instanceof Activity) {
            // The Configuration slides the banner in and out at the top and keeps it up for
            // duration milliseconds, for example 2000 when reached from showFailToast.
            crouton = Crouton.make((Activity) context, root_container, null).setConfiguration(new Configuration.Builder().setInAnimation(R.anim.abc_slide_in_top).setOutAnimation(R.anim.abc_slide_out_top).setDuration(duration).build());
            root_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the static field when tapped, so it hides whichever banner this class
                    // made last.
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
     * Set only by showToast and never cleared, so after a banner ends it still refers to that
     * banner.
     */
    private static Crouton crouton;

    /**
     * Does nothing until showToast has shown a Crouton at least once.
     */
    public static void cancelToast() {
        if (crouton != null) {
            crouton.cancel();
        }
    }

    /**
     * Forwards all arguments to showToast and returns its result, including null for a
     * non-Activity context.
     */
    public static Crouton showOnePageToast(Context context, String text, ThemeStyle type, int duration) {
        return showToast(context, text, type, duration);
    }

    /**
     * Selects which icon showToast puts on the banner.
     */
    public enum ThemeStyle {
        FAIL,
        SUCCESS,
        NONETWORKS,
        NORMAL
    }
}
