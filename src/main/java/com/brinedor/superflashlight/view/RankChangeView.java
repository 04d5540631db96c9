/*
 * Turns horizontal drags into a rank counted from 0 by sliding the first child, a BlackView, in
 * steps of one seventh of the screen width and reporting through OnRankChangeListener. A press
 * calls onDown. Each move shifts and clamps the child's x, calls onChange when the rounded step
 * count changes and calls onEnd on reaching a limit. A release snaps the child to a step, animates
 * it there and calls onUp. onSizeChanged must run before any touch, since it fetches the child and
 * the touch slop that the handler reads.
 */
package com.brinedor.superflashlight.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.brinedor.superflashlight.util.Logger;

public class RankChangeView extends RelativeLayout {

    private float width;
    private float touchX;
    private float screenWidth;
    boolean isDown = true;
    private int touchSlop;
    private BlackView blackView;
    /**
     * This is kept across gestures and not reset on press, so onChange fires only when a move
     * lands on a rank other than the last one reported, even one from an earlier drag.
     */
    private int lastRank = -1;
    private float currentX;
    private float offset;
    private float height;
    /**
     * Set once onEnd has fired in the current gesture, and cleared on each press.
     */
    private boolean isTip = false;

    public RankChangeView(Context context) {
        super(context);
    }

    public RankChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankChangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RankChangeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The first child is cast to BlackView, so a child of any other type throws here.
        blackView = (BlackView) getChildAt(0);
        //中间到左右两边的屏幕宽度的2/7
        blackView.setX(-width-(screenWidth/7*2)+blackView.slotGap);
        // currentX mirrors the child's starting x, so later moves add their deltas to it.
        currentX = -width-(screenWidth/7*2) + blackView.slotGap;

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Restores the start position when the window regains focus; the null check skips this
        // until onSizeChanged has found the child.
        if(hasWindowFocus && blackView != null){
            blackView.setX(-width-(screenWidth/7*2)+blackView.slotGap);
            currentX = -width-(screenWidth/7*2) + blackView.slotGap;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed without moving anything.
        if (event.getPointerCount()>1)return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.logIfDebug("Rank", "ACTION_DOWN");
                isDown = true;
                touchX = event.getX();
                isTip = false;
                if (onRankChangeListener != null){
                    onRankChangeListener.onDown();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logIfDebug("Rank", "ACTION_MOVE");
                float dx = event.getX() - touchX;
                touchX = event.getX();
                // A jump of more than twice the touch slop in one event is skipped, though touchX
                // still moves to the new point.
                if (Math.abs(dx) > touchSlop * 2)
                    break;
                currentX += dx;
                // Clamped between slotGap*2 and -(9/7 of the screen width); onEnd fires at most
                // once per gesture, 1 at the right limit and 0 at the left.
                if (currentX>blackView.slotGap*2){
                    currentX = blackView.slotGap*2 ;
                    if (!isTip && onRankChangeListener != null){
                        onRankChangeListener.onEnd(1);
                        isTip = true ;
                    }
                }else if (currentX < -(screenWidth+screenWidth /7*2)){
                    currentX = -(screenWidth+screenWidth /7*2);
                    if (!isTip && onRankChangeListener != null){
                        onRankChangeListener.onEnd(0);
                        isTip = true ;
                    }
                }
                // The rank is the distance from 0 in step widths, rounded. With screenWidth 1080 a
                // step is about 154.3 px, so currentX -500 gives 3.24 and rank 3.
                int rank = Math.round(Math.abs(currentX) / (screenWidth/7));
                if (rank != lastRank) {
                    lastRank = rank ;
                    if (onRankChangeListener!=null)
                        onRankChangeListener.onChange(lastRank);
                }

                Logger.logIfDebug("aaaaa:::::::", ""+Math.round(Math.abs(currentX) / (screenWidth/7)));
                blackView.setX(currentX);
                Logger.logIfDebug("b", "" + currentX);

                break;
            case MotionEvent.ACTION_UP:
                Logger.logIfDebug("Rank", "ACTION_UP");
                isDown = false;
                // Snaps to the nearest slot, clamped to between -(9/7 of the screen width)+slotGap
                // and slotGap; homing animates any clamp correction over 100 ms.
                int round = Math.round(Math.abs(currentX) / (screenWidth / 7));
                // The child jumps straight to the step position -width/7*round+slotGap. With width
                // 1080 and round 3 that is about -462.9+slotGap, and homing then animates from
                // there to the clamped currentX.
                blackView.setX(-width/7*round + blackView.slotGap);
                currentX = round*(-width/7) + blackView.slotGap;
                if (currentX>=blackView.slotGap)
                    currentX = blackView.slotGap ;
                if (currentX<-screenWidth-(screenWidth /7*2)+blackView.slotGap)
                    currentX = -screenWidth-(screenWidth /7*2)+blackView.slotGap ;
                homing(currentX);

                // onUp fires as soon as the animation starts, not when it ends.
                if (onRankChangeListener != null){
                    onRankChangeListener.onUp();
                }
                break;
        }
        return true;
    }

    private void homing(float x) {
        // The child's x property is animated from where it is now to the target, so a new release
        // starts from the child's current spot.
        ObjectAnimator animator = ObjectAnimator.ofFloat(blackView, "x", blackView.getX(), x);
        animator.setDuration(100);
        animator.start();
    }


    private OnRankChangeListener onRankChangeListener ;

    public void setOnRankChangeListener(OnRankChangeListener onRankChangeListener) {
        this.onRankChangeListener = onRankChangeListener;
    }

    public interface OnRankChangeListener {
        void onDown();
        void onChange(int rank);
        void onEnd(int ends) ; // 0,1
        void onUp();
    }

}
