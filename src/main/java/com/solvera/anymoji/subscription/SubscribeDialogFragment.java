/*
 * Shows a dialog that offers a yearly or a monthly subscription and reports the choice through the
 * default EventBus. Either button dismisses the dialog first and then posts SubscribeYearEvent or
 * SubscribeMonthEvent; nothing else reports the choice back to the caller. FastClickUtil filters
 * the taps, and a tap it rejects posts nothing.
 */
package com.solvera.anymoji.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.solvera.anymoji.R;
import com.solvera.anymoji.subscription.event.SubscribeMonthEvent;
import com.solvera.anymoji.subscription.event.SubscribeYearEvent;
import com.solvera.anymoji.utils.FastClickUtil;

import org.greenrobot.eventbus.EventBus;

public class SubscribeDialogFragment extends DialogFragment {

    private View mView;
    private AppCompatButton mSubscribeYearButton;
    private AppCompatTextView mSubscribeMonthButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_susbcribe_dialog, container,false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The month choice is a text view and the year choice a button; both are looked up in the
        // view from onCreateView.
        mSubscribeMonthButton = mView.findViewById(R.id.subscribe_contine_with_month_view);
        mSubscribeYearButton = mView.findViewById(R.id.subscribe_contine_with_year_view);
        mSubscribeYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FastClickUtil.INSTANCE.isNotFastClick()){
                    // Both listeners dismiss before posting, so the dialog closes whichever plan
                    // is picked.
                    SubscribeDialogFragment.this.dismiss();
                    EventBus.getDefault().post(new SubscribeYearEvent());
                }
            }
        });
        mSubscribeMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FastClickUtil.INSTANCE.isNotFastClick()) {
                    SubscribeDialogFragment.this.dismiss();
                    EventBus.getDefault().post(new SubscribeMonthEvent());
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, when the dialog window exists, to swap the window's background for a
        // transparent drawable.
        getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_drawable));
    }
}
