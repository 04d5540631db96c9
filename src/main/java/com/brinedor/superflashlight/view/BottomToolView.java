/*
 * Inflates a toolbox layout into itself and wires two clicks: the switch closes the tool and opens
 * MainActivity, and the background only closes it. Closing is delegated to an OnCloseListener set
 * by the owner. isInitialized tracks whether the inflated views and listeners are current;
 * detaching clears it, and the next attach inflates and wires them again. Every touch event is
 * also reported to an optional OnDispatchTouchEventListener before normal dispatch.
 */
package com.brinedor.superflashlight.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;

public class BottomToolView extends FrameLayout {


    private OnDispatchTouchEventListener onDispatchTouchEventListener;
    private ImageView switchView;
    private RelativeLayout bgView;
    private boolean isInitialized;
    private OnCloseListener onCloseListener;

    /**
     * Only this constructor inflates and wires at once; the attribute constructors leave
     * isInitialized false, so their views are inflated on first attach.
     */
    public BottomToolView(Context context) {
        super(context);
        isInitialized = false;
        initView();
        initListener();
    }

    public BottomToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomToolView(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A reattach inflates again, so the earlier copy goes first.
        removeAllViews();
        inflater.inflate(R.layout.l_cover_toolbox, this, true);

        switchView = (ImageView) findViewById(R.id.switchView);
        bgView = (RelativeLayout) findViewById(R.id.bg);
        isInitialized = true;
    }

    private void initListener() {
        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close callback runs first, then MainActivity starts with source=bottomTool.
                // NEW_TASK is required because the context here need not be an activity.
                if(onCloseListener != null){
                    onCloseListener.onClose();
                }
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("source", "bottomTool");
                getContext().startActivity(intent);
            }
        });

        bgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onCloseListener != null){
                    onCloseListener.onClose();
                }
            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Both steps run together because initListener uses the switchView and bgView that
            // initView has just looked up.
            if (!isInitialized) {
                initView();
                initListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // Clearing the flag makes the next attach rebuild the views and listeners.
            isInitialized = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    public void notifyState() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees each event before the children and cannot consume it; the return value
        // comes from normal dispatch only.
        if (onDispatchTouchEventListener != null) {
            onDispatchTouchEventListener.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnDispatchTouchEventListener {
        void dispatchTouchEvent(MotionEvent ev);
    }

    public void setOnDispatchTouchEventListener(OnDispatchTouchEventListener onDispatchTouchEventListener) {
        this.onDispatchTouchEventListener = onDispatchTouchEventListener;
    }

    public interface OnCloseListener{
        void onClose();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }
}
