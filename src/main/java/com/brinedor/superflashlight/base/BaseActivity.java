package com.brinedor.superflashlight.base;

import android.support.v7.app.AppCompatActivity;

import com.brinedor.superflashlight.util.EventTracker;

/**
 * Base of both screens. Each visible period of a screen is one analytics session.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        EventTracker.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventTracker.endSession(this);
    }
}
