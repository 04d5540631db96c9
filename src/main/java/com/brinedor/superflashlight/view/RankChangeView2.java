/*
 * Turns horizontal drags on this layout into a rank from 0 to 9 by moving its first child, a
 * GearView, along x from the GearView's initX. onSizeChanged must run first: it fetches the child,
 * reads the screen width and touch slop, and parks the gear at initX. onTouchEvent follows the
 * finger with incremental offsets and allows a 20dp elastic overshoot at both ends. It reports
 * rank changes and end hits to an OnRankChangeListener, and snaps the gear to the nearest step on
 * release. setRank and changeSize place the gear from a rank, where each step is screen width / 7
 * rather than this view's width.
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

/**
 * Horizontal rank slider. Child 0, a GearView, is dragged along x and snaps to steps of screen
 * width / 7.
 */
public class RankChangeView2 extends RelativeLayout {
    private GearView gearView;
    private float width ,height;
    private float touchX;
    private float currentX;
    private OnRankChangeListener onRankChangeListener;
    boolean isDown = true;
    /**
     * Last rank sent through onChange; starting at -1 makes the first move always report a change.
     * It is not reset on ACTION_DOWN or by setRank.
     */
    private int lastRank = - 1;
    /**
     * Set once onEnd has fired in the current gesture, so hitting an end repeatedly during one
     * drag reports only once; it is set only when a listener exists and is cleared on ACTION_DOWN.
     */
    private boolean isTip = false;
    private int rank = 0;
    private float screenWidth;
    private int touchSlop;

    public RankChangeView2(Context context) {
        super(context);
    }

    public RankChangeView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RankChangeView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RankChangeView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Context context;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        screenWidth = getResources().getDisplayMetrics().widthPixels;


        gearView = (GearView) getChildAt(0);
        gearView.setParentView(RankChangeView2.this);

        // Each size change puts the gear back at rank 0's position and resets currentX while rank
        // keeps its old value, so changeSize is what reapplies the rank.
        gearView.setX(gearView.initX);
        currentX = gearView.initX;

        Logger.logIfDebug("RankChangeView2",gearView.getWidth() + "   " + gearView.getHeight()  + ",currentX:" + currentX);

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining window focus also resets the gear to initX without changing rank.
        if (hasWindowFocus && gearView != null) {
            gearView.setX(gearView.initX);
            currentX = gearView.initX;
            Logger.logIfDebug("RankChangeView2_2",gearView.getWidth() + "   " + gearView.getHeight()  + ",currentX:" + currentX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed but ignored, so a second finger freezes the gear instead
        // of moving it.
        if (event.getPointerCount() > 1) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.logIfDebug("Rank","ACTION_DOWN");
                isDown = true;
                touchX = event.getX();
                isTip = false;
                if (onRankChangeListener != null) {
                    onRankChangeListener.onDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.logIfDebug("Rank","ACTION_MOVE");
                float offset = event.getX() - touchX;
                // touchX is updated before the jump check, so a skipped jump is not added again
                // on the next move.
                touchX = event.getX();

                // ignore jumps larger than twice the touch slop
                if (Math.abs(offset) > touchSlop * 2) {
                    return true;
                }
                currentX = currentX + offset;
                // Right limit is nine steps plus 20dp of overshoot. With a 1080px screen and
                // density 3, a step is about 154.3px and nine steps 1388.6px, so the gear clamps
                // at initX + 1448.6 and onEnd(1) fires there.
                if (currentX > gearView.initX + screenWidth / 7f * 9 + 20 * getResources().getDisplayMetrics().density) {
                    currentX = gearView.initX + screenWidth / 7f * 9 + 20 * getResources().getDisplayMetrics().density;
                    if (!isTip) {
                        if (onRankChangeListener != null) {
                            onRankChangeListener.onEnd(1);
                            isTip = true;
                        }
                    }
                } else if (currentX < gearView.initX - 20 * getResources().getDisplayMetrics().density) {
                    currentX = gearView.initX - 20 * getResources().getDisplayMetrics().density;
                    if (!isTip) {
                        if (onRankChangeListener != null) {
                            onRankChangeListener.onEnd(0);
                            isTip = true;
                        }
                    }
                }

                // Rank is the distance from initX in steps, rounded: 300px on a 1080px screen is
                // 300 / 154.3 ≈ 1.94, so rank 2. Math.abs makes the left overshoot count as a
                // positive distance.
                int cRank = Math.round(Math.abs(currentX - gearView.initX) / (screenWidth / 7f));
                if (cRank != lastRank) {
                    lastRank = cRank;
                    rank = cRank;
                    if (onRankChangeListener != null) {
                        onRankChangeListener.onChange(lastRank);
                    }
                }
                Logger.logIfDebug(currentX + ",cRank:::::::" , "" + Math.round(Math.abs(currentX - gearView.initX) / (screenWidth / 7f)));

                gearView.setX(currentX);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Logger.logIfDebug("Rank","ACTION_UP");
                isDown = false;
                // On release the overshoot is dropped: the position is clamped to [initX, initX +
                // 9 steps] before rounding, so the final rank is 0 to 9.
                if (currentX > gearView.initX + screenWidth / 7f * 9) {
                    currentX = gearView.initX + screenWidth / 7f * 9;
                } else if (currentX < gearView.initX) {
                    currentX = gearView.initX;
                }
                rank = Math.round(Math.abs(currentX - gearView.initX) / (screenWidth / 7f));
                // The gear is set straight onto the snapped step, so homing starts from that same
                // x.
                gearView.setX(gearView.initX + rank * screenWidth / 7f);
                currentX = gearView.initX + rank * screenWidth / 7f;
                homing(currentX);
                if (onRankChangeListener != null) {
                    onRankChangeListener.onUp();
                }
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * setRank does not bound rank and needs onSizeChanged to have run first, since gearView is
     * null until then.
     */
    public void setRank(int rank) {
        this.rank = rank;
        gearView.setX(gearView.initX + rank * screenWidth / 7f);
        currentX = gearView.initX + rank * screenWidth / 7f;
        homing(currentX);
    }

    /**
     * Animates the gear's x property from where it currently sits to toX over 100ms.
     */
    private void homing(float toX) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(gearView, "x", gearView.getX(), toX);
        objectAnimator.setDuration(100);
        objectAnimator.start();
    }

    public interface OnRankChangeListener {
        void onDown();
        void onUp();
        void onChange(int rank);
        /**
         * Receives 0 for the left limit and 1 for the right.
         */
        void onEnd(int e);
    }

    public void setOnRankChangeListener(OnRankChangeListener onRankChangeListener) {
        this.onRankChangeListener = onRankChangeListener;
    }

    /**
     * Repositions the gear for the stored rank without animation, using the screen width read in
     * the last onSizeChanged.
     */
    public void changeSize() {

        gearView.setX(gearView.initX + rank * screenWidth / 7f);
        currentX = gearView.initX + rank * screenWidth / 7f;

        Logger.logIfDebug("RankChangeView2_3",gearView.getWidth() + "   " + gearView.getHeight()  + ",currentX:" + currentX);
    }



}
