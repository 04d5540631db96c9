/*
 * Covers analytics reporting and foreground detection: events reaching the Answers log and Flurry,
 * and ForegroundAppMonitor deciding whether the app is in front, either from the running-process
 * list or from usage stats. FlurryCalls is a Robolectric shadow that replaces the Flurry SDK's
 * static methods and records each call as a string in a shared static list. The Flurry test clears
 * that list before each phase. The foreground tests give the shadow ActivityManager and
 * UsageStatsManager crafted data and call isForeground after each change.
 */
package com.brinedor.superflashlight.util;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.brinedor.superflashlight.AndroidHost;
import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void eventsReachAnswers() throws Exception {
        // The notification source extra on the launch intent is what the app turns into the entry
        // events checked below.
        Intent intent = new Intent(app, MainActivity.class).putExtra("source", "notification");
        host.start(Robolectric.buildActivity(MainActivity.class, intent));

        String answers = ShadowLog.getLogsForTag("Answers").toString();
        // The log dump is the failure message, so a mismatch shows what was actually logged.
        assertTrue(answers, answers.contains("进入app {途径=通知栏}") && answers.contains("从通知栏进入App {}"));
    }

    /** Records the app's calls to the real Flurry SDK, whose own state shows nothing here. */
    @Implements(FlurryAgent.class)
    public static class FlurryCalls {
        /**
         * Static because Robolectric calls the shadow's static methods; the list outlives each
         * test, so tests clear it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onStartSession(Context context) {
            // Records the simple class name, so assertions can tell which screen opened or ended
            // the session.
            calls.add("start " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static void onEndSession(Context context) {
            calls.add("end " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String eventName) {
            calls.add(eventName);
            // Reports the event as recorded, so callers take the success path.
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    @Test
    @Config(shadows = FlurryCalls.class, instrumentedPackages = "com.flurry.android")
    public void screensOpenAndEndFlurrySessionsAndEventsReachFlurry() throws Exception {
        // Cleared first because the static list may hold calls from earlier tests.
        FlurryCalls.calls.clear();
        ActivityController<MainActivity> main = host.launch();
        assertTrue(FlurryCalls.calls.contains("start MainActivity"));
        // Cleared again, so the next assertion sees only what the click and the stop produce, in
        // order.
        FlurryCalls.calls.clear();
        main.get().findViewById(R.id.skin_change).performClick();
        main.pause().stop();
        // An exact list requires the click event to come before the session ends, and requires
        // that pause logs nothing to Flurry.
        assertEquals(Arrays.asList("切换皮肤次数", "end MainActivity"), FlurryCalls.calls);
    }

    private static ActivityManager.RunningAppProcessInfo process(String pkg, int importance) {
        // Process name and package list are both pkg, so only importance differs between entries.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[]{pkg});
        info.importance = importance;
        return info;
    }

    @Test
    public void foregroundOnlyWhenOwnProcessIsTheForegroundOne() {
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance();
        monitor.setActivityManager(activityManager);
        String pkg = app.getPackageName();

        shadowOf(activityManager).setProcesses(Arrays.asList(process(pkg, IMPORTANCE_FOREGROUND)));
        assertTrue(monitor.isForeground(app));
        // Another foreground process listed ahead of the app's own makes the answer false, so
        // being among the foreground processes is not enough.
        shadowOf(activityManager).setProcesses(Arrays.asList(process("com.other", IMPORTANCE_FOREGROUND), process(pkg, IMPORTANCE_FOREGROUND)));
        assertFalse(monitor.isForeground(app));
        // Visible but not foreground importance counts as not in front.
        shadowOf(activityManager).setProcesses(Arrays.asList(process(pkg, IMPORTANCE_VISIBLE)));
        assertFalse(monitor.isForeground(app));
    }

    @Test
    public void usageAccessOnlyOnDeviceThatOffersIt() {
        // The checks below therefore require the monitor to notice usage access granted after it
        // was created.
        ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance(); // made before access is granted
        // With no activity offering usage access and no stats recorded, both checks are false.
        assertFalse(UsageAccess.hasUsageAccess(app));
        assertFalse(UsageAccess.hasUsageStats(app));

        // Registering an activity for the usage-access settings intent makes the device appear to
        // offer the feature.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), new ResolveInfo());
        UsageStatsManager usageStats = app.getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis(); // real time here, as the app reads it
        // One stats entry for the app, running from 2 s ago to 1 s ago, gives hasUsageStats
        // something to find.
        shadowOf(usageStats).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName())
                        .setFirstTimeStamp(now - 2000).setLastTimeStamp(now - 1000).build());
        assertTrue(UsageAccess.hasUsageAccess(app));
        assertTrue(UsageAccess.hasUsageStats(app));

        // The latest foreground event decides: the app's own 2 s ago makes it true, and another
        // package's later one, 1 s ago, makes it false.
        shadowOf(usageStats).addEvent(app.getPackageName(), now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertTrue(monitor.isForeground(app));
        shadowOf(usageStats).addEvent("com.other", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertFalse(monitor.isForeground(app));
    }
}
