/*
 * Shows a dialog with a year-subscription button and a close icon, and reports taps through the
 * default EventBus instead of callbacks. The year button posts SubscribeYearEvent and leaves the
 * dialog open. The close icon dismisses the dialog and then posts SubscribeCloseEvent. Both taps
 * go through FastClickUtil, so a tap it rejects does nothing.
 */
package com.solvera.anymoji.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.solvera.anymoji.R;
import com.solvera.anymoji.subscription.event.SubscribeCloseEvent;
import com.solvera.anymoji.subscription.event.SubscribeYearEvent;
import com.solvera.anymoji.utils.FastClickUtil;

import org.greenrobot.eventbus.EventBus;

public class SubscribeDialogCloseFragment extends DialogFragment {

    private View mView;
    private RelativeLayout mSubscribeYearButton;
    private ImageView mCloseDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_susbcribe_close_dialog, container,false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mView is the view returned by onCreateView, the same one passed here as view.
        mCloseDialog = mView.findViewById(R.id.iv_close_sub_dialog);
        mSubscribeYearButton = mView.findViewById(R.id.subscribe_try_btn);
        mSubscribeYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FastClickUtil.INSTANCE.isNotFastClick()){
                    EventBus.getDefault().post(new SubscribeYearEvent());
                }
            }
        });
        mCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.INSTANCE.isNotFastClick()) {
                    SubscribeDialogCloseFragment.this.dismiss();
                    EventBus.getDefault().post(new SubscribeCloseEvent());
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, once the dialog's window exists, and replaces the window's default
        // background with a transparent drawable so only the inflated layout shows.
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_drawable));
    }
}
