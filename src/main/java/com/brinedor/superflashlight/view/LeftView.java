/*
 * Inflates a layout into this frame, keeps a container view that callers scale by a height value,
 * and reports taps on a background view through an OnCloseListener. Only the single-argument
 * constructor runs initView and then initListener, and the listener needs bgView to be found
 * first, so that order matters. The scale setters change only the container's scale and leave the
 * frame's own size alone.
 */
package com.brinedor.superflashlight.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brinedor.superflashlight.R;

public class LeftView extends FrameLayout {

    private View bgView ;
    private ImageView flashView ;
    private View containerView ;
    private float scale ;

    private float containerHeight,containerWidth;

    public LeftView(Context context) {
        super(context);
        initView();
        initListener();
    }

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LeftView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initView(){
        // Clipping is turned off so the scaled container can draw past this frame's bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        LayoutInflater mInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as children of this frame, so findViewById
        // below can find the views.
        mInflater.inflate(R.layout.activity_test,this, true);

        bgView = findViewById(R.id.bg);
        flashView = (ImageView) findViewById(R.id.flash);
        containerView = findViewById(R.id.container);
        // This is the 250dp reference size in pixels, so with density 2 it is 500.
        containerHeight = getResources().getDisplayMetrics().density*250 ;
        containerWidth = getResources().getDisplayMetrics().density*250 ;
    }

    public float getScale() {
        return scale;
    }

    /**
     * 0~containerHeight
     * @param height
     */
    public void setScale(double height) {
        // The height becomes a fraction of containerHeight, capped at 1: with containerHeight 500,
        // a height of 250 gives 0.5 and 800 gives 1. Since scale is a float, the call below goes
        // to the float overload instead of back into this one.
        this.scale = (float) (height/containerHeight);
        if (scale>1)
            scale = 1 ;
        setScale(scale);
    }

    public void setScale(float scale) {
        this.scale = scale;
        containerView.setScaleX(scale);
        containerView.setScaleY(scale);
    }

    private void initListener(){
        bgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until a listener has been set.
                if (onCloseListener != null)
                    onCloseListener.onClose();
            }
        });
    }


    private OnCloseListener onCloseListener ;

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public interface OnCloseListener{
        void onClose();
    }

}
