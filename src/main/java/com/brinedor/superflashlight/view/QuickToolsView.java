/*
 * The strip and the panel each use the params returned by LeftToolView.getParams(), with their
 * gravity and size overwritten, and both windows go through one WindowManager. isInitialized is
 * the only record of whether the strip is attached, so hide is meant to follow show. The panel's
 * lifetime is tracked by whether bottomToolView is null, which both showPanel and hidePanel rely
 * on.
 */
package com.brinedor.superflashlight.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.brinedor.superflashlight.R;

/**
 * Quick tools overlay: a small strip at the bottom edge, in its own window. A tap on the strip
 * opens the BottomToolView panel in a second window, which its close listener removes again.
 */
public class QuickToolsView extends FrameLayout {

    private WindowManager windowManager;
    private BottomToolView bottomToolView;
    private boolean isInitialized = false;

    public QuickToolsView(Context context) {
        super(context);
        // The manager comes from the application context, and every addView and removeView in this
        // class goes through it.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel();
            }
        });
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void show() {
        WindowManager.LayoutParams params = LeftToolView.getParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = getResources().getDimensionPixelSize(R.dimen.quick_tools_overlay_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.quick_tools_overlay_height);
        windowManager.addView(this, params);
        // The flag is set only after addView returns, so if addView throws the flag stays false.
        isInitialized = true;
    }

    /**
     * Removes the panel too when it is open.
     */
    public void hide() {
        // The panel is removed first, so taking down the strip never leaves the panel window on
        // screen.
        hidePanel();
        windowManager.removeView(this);
        isInitialized = false;
    }

    private void showPanel() {
        // This guard keeps repeated taps from stacking a second panel window.
        if (bottomToolView != null) {
            return;
        }
        bottomToolView = new BottomToolView(getContext());
        bottomToolView.setOnCloseListener(new BottomToolView.OnCloseListener() {
            @Override
            public void onClose() {
                // Closing goes through hidePanel, which nulls the field so the next tap can open a
                // fresh panel.
                hidePanel();
            }
        });
        WindowManager.LayoutParams params = LeftToolView.getParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // MATCH_PARENT in both directions makes the panel window cover the whole screen, unlike
        // the fixed-size strip.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowManager.addView(bottomToolView, params);
    }

    private void hidePanel() {
        if (bottomToolView != null) {
            windowManager.removeView(bottomToolView);
            // Resetting the field to null makes a second hidePanel call do nothing, so hide after
            // the panel's own close removes nothing twice.
            bottomToolView = null;
        }
    }
}
