// Stand-in for me.leefeng's PromptDialog (not served): written from this app's callers; a real small loading dialog (spinner + optional text). onBackPressed() closes a showing dialog and returns false (back consumed), true when none is showing.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PromptDialog {
    private final Activity mActivity;
    private Dialog mDialog;
    private TextView mText;

    public PromptDialog(Activity activity) {
        mActivity = activity;
    }

    public void showLoading(String msg) {
        if (mActivity.isFinishing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = new Dialog(mActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // back closes the dialog (the dialog's window gets the key while it shows)
            mDialog.setCanceledOnTouchOutside(false);
            int pad = dp(20);
            LinearLayout box = new LinearLayout(mActivity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC000000);
            bg.setCornerRadius(dp(8));
            box.setBackground(bg);
            box.addView(new ProgressBar(mActivity));
            mText = new TextView(mActivity);
            mText.setTextColor(Color.WHITE);
            mText.setGravity(Gravity.CENTER);
            box.addView(mText);
            mDialog.setContentView(box);
            Window window = mDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0f);
            }
        }
        boolean hasText = msg != null && msg.length() > 0;
        mText.setText(hasText ? msg : "");
        mText.setVisibility(hasText ? TextView.VISIBLE : TextView.GONE);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /** Returns true when the caller may handle back itself (nothing was showing). */
    public boolean onBackPressed() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            return false;
        }
        return true;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mActivity.getResources().getDisplayMetrics());
    }
}
