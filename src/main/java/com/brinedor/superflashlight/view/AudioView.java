/*
 * Touch-driven volume control that maps the horizontal touch position onto seven steps of the
 * music stream volume. The attribute constructor reads the current volume into the same step
 * scale. Each touch that lands on a different step writes the scaled level back through
 * AudioManager. The view draws nothing beyond what the base View draws.
 */
package com.brinedor.superflashlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brinedor.superflashlight.util.Logger;

public class AudioView extends View {

    private static final String TAG = "AudioView";
    private float width;
    private float height;
    /**
     * Set only by the two-argument constructor; the other constructors leave it null, so
     * changeVolume does nothing for views built through them.
     */
    private AudioManager audioManager;
    /**
     * Step count used to split the width into touch slots.
     */
    private int maxItem = 7;
    private int currentVolume;

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Maps system volume onto 0..7 steps. With max 15 and volume 10: volumePerStep = 2.14, so
        // currentVolume = (int) 4.67 = 4.
        float volumePerStep = max / 7.0f;
        currentVolume = (int) (volume / volumePerStep);
        Logger.logIfDebug(TAG, "currentVolume:" + currentVolume);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AudioView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int currentInt;
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Rounds to the nearest step: a width of 700 gives 100 px per step, so x = 260
                // gives round(2.6) = 3.
                currentInt = Math.round(event.getX() / (width / maxItem));
                // Only a change of step writes the volume, so small moves within one slot cause no
                // repeated setStreamVolume calls.
                if (currentVolume != currentInt) {
                    currentVolume = currentInt;
                    Logger.logIfDebug(TAG, "down class1:" + currentInt);
                    changeVolume(currentVolume);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                currentInt = Math.round(event.getX() / (width / maxItem));
                if (currentVolume != currentInt) {
                    currentVolume = currentInt;
                    Logger.logIfDebug(TAG, "down class1:" + currentInt);
                    changeVolume(currentVolume);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Consuming every event keeps the MOVE events after a DOWN coming to this view.
        return true;
    }

    private void changeVolume(int volume) {
        if (audioManager == null) {
            return;
        }
        // Scales the step back: with a max of 15, step 3 gives (int) (15 / 7.0 * 3) = (int) 6.43 =
        // 6. FLAG_PLAY_SOUND plays a feedback tone.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取系统最大音量
        //设置媒体音量
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume / 7.0f * volume),
                AudioManager.FLAG_PLAY_SOUND);
    }
}
