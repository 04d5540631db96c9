/*
 * Floating tool made of two windows: a full-screen LeftView, and this view as a fixed-size
 * translucent black overlay in the bottom-left corner. Touches on this view are tracked from the
 * down point, and the straight-line distance moved is passed to LeftView.setScale. When LeftView
 * reports close, the scale animates to 0. show adds both windows through the application
 * WindowManager and hide removes both, so hide needs a show before it. Only the one-argument
 * constructor sets up the window manager and LeftView.
 */
package com.brinedor.superflashlight.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.util.Logger;

public class LeftToolView extends FrameLayout {


    /**
     * Set only by the one-argument constructor; hide checks it for null before removing anything.
     */
    private WindowManager windowManager;
    private LeftView leftView;
    private int touchSlop;
    /**
     * Down point in view coordinates, the origin for slideDistance.
     */
    private double touch_x, touch_y;
    private double slideDistance;

    public LeftToolView(Context context) {
        super(context);
        initView();
        initListener();
    }

    public LeftToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LeftToolView(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initView() {
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        leftView = new LeftView(getContext());
    }

    private void initListener() {
        leftView.setOnCloseListener(new LeftView.OnCloseListener() {
            @Override
            public void onClose() {
                homingClose();
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.logError("dispatchTouchEvent ACTION_DOWN");
                touch_x = ev.getX();
                touch_y = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                Logger.logError("dispatchTouchEvent ACTION_UP");
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logError("dispatchTouchEvent ACTION_MOVE");
                // Euclidean distance from the down point in pixels, passed to setScale as is: a
                // down at (100, 100) and a move to (130, 140) gives 50.
                slideDistance = Math.sqrt(Math.pow(Math.abs(touch_x - ev.getX()), 2) + Math.pow(Math.abs(touch_y - ev.getY()), 2));
                Logger.logError(slideDistance + "");
                leftView.setScale(slideDistance);
                break;
            default:
                break;
        }

        // Tracking never consumes events; they still go through normal dispatch.
        return super.dispatchTouchEvent(ev);
    }

    private void homingOpen() {
        // Animates from the current scale to 1 over 300 ms, passing each frame's value to
        // setScale.
        ValueAnimator animator = ValueAnimator.ofFloat(leftView.getScale(), 1);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                leftView.setScale(scale);
            }
        });
        animator.start();
    }

    private void homingClose() {
        // Same animation toward 0; LeftView's close callback triggers it.
        ValueAnimator animator = ValueAnimator.ofFloat(leftView.getScale(), 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                leftView.setScale(scale);
            }
        });
        animator.start();
    }

    public void show() {
        // LeftView goes in first as a full-screen window, then this view as the sized overlay,
        // each with its own params object from getParams.
        windowManager.addView(leftView, getToolsParams());
        leftView.setVisibility(VISIBLE);
        // The background is black with partial alpha, dimming whatever lies under the overlay.
        setBackgroundColor(Color.parseColor("#99000000"));
        //添加背景遮罩层
        windowManager.addView(this, getOverlayParams());
    }

    public void hide() {
        if (windowManager != null) {
            // WindowManager throws when removing a view it does not hold, so hide must follow a
            // show.
            windowManager.removeView(leftView);
            windowManager.removeView(this);
        }
    }

    private WindowManager.LayoutParams getToolsParams() {
        WindowManager.LayoutParams params = getParams();
        // LAYOUT_NO_LIMITS lets the full-screen window extend past the screen decorations.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        //设置窗口的停靠位置
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        //设置窗口的尺寸
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        return params;
    }

    /**
     * Fixed-size window anchored bottom-left; unlike the tools window, it does not get
     * LAYOUT_NO_LIMITS.
     */
    private WindowManager.LayoutParams getOverlayParams() {
        WindowManager.LayoutParams params = getParams();
        //设置窗口的停靠位置
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;

        //设置窗口的尺寸
        params.width = getContext().getResources().getDimensionPixelSize(R.dimen.quick_tools_overlay_width2);
        params.height = getContext().getResources().getDimensionPixelSize(R.dimen.quick_tools_overlay_height2);
        return params;
    }

    /**
     * 获取窗口参数
     */
    static WindowManager.LayoutParams getParams() {
        // A fresh object on each call, so callers can change size and gravity without affecting
        // each other.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        //设置type参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // TYPE_TOAST from KitKat on and TYPE_SYSTEM_ALERT before it; the latter needs the
            // system alert window permission.
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE keeps key input with the app below, NOT_TOUCH_MODAL passes touches outside
        // the window to the windows behind, and FULLSCREEN hides the status bar while the window
        // shows.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        return params;
    }
}
