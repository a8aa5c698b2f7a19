package com.solvera.anymoji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * Navigation drawer that stretches itself to the full display width.
 */
public class FullScreenNavigationView extends NavigationView {


    public FullScreenNavigationView(Context context) {
        super(context);
        initView(context);
    }

    public FullScreenNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FullScreenNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        // Runs after layout because getLayoutParams() is null before the view has a parent. The
        // listener is never removed, so the width is checked on every layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                setFullScreenWithWidth(context);
            }
        });

    }

    private void setFullScreenWithWidth(Context context) {

        // Cast requires a DrawerLayout parent; any other parent throws ClassCastException.
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) this.getLayoutParams();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Follows current orientation, e.g. 1080 on a 1080x1920 portrait display.
        int screenWidth = metrics.widthPixels;
        // Setting the params requests another layout, so they are set only when the width changes.
        if (layoutParams.width == screenWidth) {
            return;
        }
        layoutParams.width = screenWidth;
        this.setLayoutParams(layoutParams);
    }
}
