// Stand-in for the Answers kit of the Fabric SDK, which no registry here serves: custom events go
// to the log (tag "Answers") instead of an analytics server.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";

    /**
     * The kit passed to Fabric.with, or null before that.
     */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.getEventName() + " " + event.getCustomAttributes());
    }
}
