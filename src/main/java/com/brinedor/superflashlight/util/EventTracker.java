/*
 * Forwards analytics events to Flurry. Plain and parameter events also go to Fabric Answers when
 * Fabric is initialized. Every method returns at once while the static disabled flag is set. Timed
 * events are started and ended by name through Flurry, so an end call must use the same name as
 * its start; of the timed calls, only the end-with-parameter call also reports to Answers. All
 * methods except endTimedEvent catch their exceptions, so those errors do not reach the caller.
 */
package com.brinedor.superflashlight.util;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {

    private static boolean disabled = false;

    public static void logEventWithParam(String eventName, String key, Object value) {
        if (disabled) {
            return;
        }
        try {
            Map<String, String> map = new HashMap<String, String>();
            // String.valueOf turns a null value into the text "null" for Flurry. The Answers
            // attribute below is added only when both key and value are non-null, so the two
            // services can differ: a null value sends Flurry the pair (key, "null") but sends
            // Answers an event with no attribute.
            map.put(key, String.valueOf(value));
            FlurryAgent.logEvent(eventName, map);
            // Answers is skipped, rather than failing, when Fabric was not initialized.
            if (Fabric.isInitialized()) {
                CustomEvent customEvent = new CustomEvent(eventName);
                if (key != null && value != null) {
                    customEvent.putCustomAttribute(key, value.toString());
                }
                Answers.getInstance().logCustom(customEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(String eventName) {
        if (disabled) {
            return;
        }
        try {
            FlurryAgent.logEvent(eventName);
            if (Fabric.isInitialized()) {
                CustomEvent customEvent = new CustomEvent(eventName);
                Answers.getInstance().logCustom(customEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logTimedEvent(String eventName) {
        if (disabled) {
            return;
        }
        try {
            // The true argument marks the event as timed, so a later end call with the same name
            // closes it.
            FlurryAgent.logEvent(eventName, true);
        } catch (Exception e) {

        }
    }

    public static void logTimedEventWithParam(String eventName, String key, Object value) {
        if (disabled) {
            return;
        }
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put(key, String.valueOf(value));
            FlurryAgent.logEvent(eventName, map, true);
        } catch (Exception e) {

        }
    }

    public static void endTimedEvent(String eventName) {
        if (disabled) {
            return;
        }
        // Not wrapped in try, so an exception from Flurry here propagates to the caller.
        FlurryAgent.endTimedEvent(eventName);
    }

    public static void endTimedEventWithParam(String eventName, String key, Object value) {
        if (disabled) {
            return;
        }
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put(key, String.valueOf(value));
            FlurryAgent.endTimedEvent(eventName, map);
            CustomEvent customEvent = new CustomEvent(eventName);
            if (key != null && value != null) {
                customEvent.putCustomAttribute(key, value.toString());
            }
            Answers.getInstance().logCustom(customEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startSession(Context context) {
        if (disabled) {
            return;
        }
        try {
            FlurryAgent.onStartSession(context);
        } catch (Exception e) {

        }
    }

    public static void endSession(Context context) {
        if (disabled) {
            return;
        }
        try {
            FlurryAgent.onEndSession(context);
        } catch (Exception e) {

        }
    }
}
