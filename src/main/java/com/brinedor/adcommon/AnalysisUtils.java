package com.brinedor.adcommon;

import com.flurry.android.FlurryAgent;

/**
 * The ad library's analytics events, sent to Flurry as the app's own events are.
 */
public class AnalysisUtils {

    public static void logEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }
}
