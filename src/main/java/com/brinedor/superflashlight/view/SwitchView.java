/*
 * Vertical on/off switch: the child power_bt is dragged up and down a track, and the child
 * power_state shows the state through its image level. onSizeChanged finds both children by id,
 * measures the track and parks the thumb at the bottom, which is off. dispatchTouchEvent moves the
 * thumb and flips light when it crosses the middle of the travel, telling the
 * OnStateChangeListener. On release it snaps the thumb to the nearer end. Top, y = 0, means on; y
 * = sHeight - pHeight means off.
 */
package com.brinedor.superflashlight.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.util.Logger;

public class SwitchView extends RelativeLayout {
    private float width,height;
    private RelativeLayout power_bt;
    private ImageView power_state ;
    private float touch_y;
    private float currentY;
    private boolean isDown = true;
    /**
     * Current on/off state, changed only by dragging across the midpoint.
     */
    private boolean light = false;

    /**
     * Track length: this view's height minus margin_30.
     */
    private float sHeight;
    /**
     * Thumb height, taken from the power_bt_height dimension.
     */
    private float pHeight;
    private float offset;
    private SwitchView.OnStateChangeListener onStateChangeListener ;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        if (findViewById(R.id.power_state) instanceof ImageView) {
            power_state = (ImageView) findViewById(R.id.power_state);
        }else {
            Logger.logIfDebug("SwitchView","开关状态不存在");
        }
        if (findViewById(R.id.power_bt) instanceof RelativeLayout) {
            power_bt = (RelativeLayout) findViewById(R.id.power_bt);
        }else {
            Logger.logIfDebug("SwitchView","开关View不存在");
            return;
        }
        pHeight = getResources().getDimension(R.dimen.power_bt_height) -  0 * getResources().getDimension(R.dimen.margin_7);
        sHeight = height - 1f * getResources().getDimension(R.dimen.margin_30);

        // The thumb starts at the bottom. If the track is shorter than the thumb, this value is
        // negative and is clamped to 0.
        currentY = sHeight - pHeight;

        if (currentY < 0){
            currentY = 0;
        }else if(currentY > sHeight - pHeight ){
            currentY = sHeight - pHeight;
        }

        power_bt.setY(currentY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                touch_y = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float offset = ev.getY() - touch_y;
                // offset is the change since the previous event, because touch_y is updated after
                // every move.
                currentY = currentY + offset;
                if (currentY < 0){
                    currentY = 0;
                }else if(currentY > sHeight - pHeight ){
                    currentY = sHeight - pHeight;
                }

                // crossing the middle toggles the light
                if (currentY <= ( sHeight - pHeight )/ 2f && !light){
                    light = true;
                    power_state.setImageLevel(1);
                    if (onStateChangeListener != null){
                        onStateChangeListener.onChange(light);
                    }
                }else if (currentY > (sHeight - pHeight) / 2f && light){
                    light = false;
                    // Turning off also drops the thumb straight to the bottom.
                    currentY = sHeight - pHeight;
                    power_state.setImageLevel(0);
                    if (onStateChangeListener != null){
                        onStateChangeListener.onChange(light);
                    }
                }
                power_bt.setY(currentY);
                touch_y = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                isDown = false;
                // Release snaps to the nearer end; this only moves the thumb, since light already
                // matches the side it is on.
                if (currentY <= (sHeight - pHeight)/2f){
                    currentY = 0;
                }else {
                    currentY = sHeight - pHeight;
                }
                homing(currentY);
                break;
        }
        // While isDown is true, events are consumed here and children don't see them; once
        // ACTION_UP clears it, that UP is passed to super.
        return isDown ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * setState only moves the thumb. light, the image level and the listener are not touched.
     * Before the first layout there is no thumb yet, and onSizeChanged places it.
     */
    public void setState(boolean s){
        if (power_bt == null) {
            return;
        }
        if (s){
            currentY = 0;
        }else {
            currentY = sHeight - pHeight;
        }
        homing(currentY);
    }

    private void homing(float toY){
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(power_bt,"y",power_bt.getY(),toY);
        // Duration scales with distance at 150ms per half travel: with a travel of 400, a full
        // 400px move takes 300ms and a 100px move takes 75ms.
        objectAnimator.setDuration((long) (Math.abs((power_bt.getY() - toY) / ((sHeight - pHeight) / 2f)) * 150));
        objectAnimator.start();
    }



    public interface OnStateChangeListener{
        void onChange(boolean state);
    }

    public void setChangeListener(OnStateChangeListener changeListener){
        this.onStateChangeListener = changeListener;
    }

}
