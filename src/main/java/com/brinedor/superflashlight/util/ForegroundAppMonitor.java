/*
 * Decides whether this app's package is the one in the foreground, through a lazily created
 * process-wide singleton. isForeground refreshes currentPackage and compares it with the app's own
 * package name. With usage access, it scans the last minute of UsageEvents for the latest move to
 * the foreground. Without usage access, it asks ActivityManager for the top task before Lollipop,
 * or for the first running process from Lollipop on. The managers are fetched lazily, and
 * lastEventPackage persists between calls.
 */
package com.brinedor.superflashlight.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brinedor.superflashlight.LightApplication;

import java.util.List;

public class ForegroundAppMonitor {

    private ActivityManager activityManager;
    private UsageStatsManager usageStatsManager;
    /**
     * Reused as the target of getNextEvent on every pass instead of allocating one event per
     * entry.
     */
    private UsageEvents.Event usageEvent;
    /**
     * Survives across calls: when the last minute holds no move-to-foreground event, the package
     * from an earlier call is kept and still reported.
     */
    private String lastEventPackage = "";
    private String currentPackage = "";

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile ForegroundAppMonitor instance;

    private ForegroundAppMonitor() {
        init();
    }

    public static ForegroundAppMonitor getInstance() {
        if (instance == null) {
            synchronized (ForegroundAppMonitor.class) {
                if (instance == null) {
                    instance = new ForegroundAppMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Only the manager that the current access needs is set here. updateCurrentPackage re-checks
     * access on each call and gets the other one when the answer has changed since.
     */
    private void init() {
        try {
            if (UsageAccess.hasUsageAccess(LightApplication.getInstance())) {
                setUsageStatsManager((UsageStatsManager) LightApplication.getInstance().getSystemService(Context.USAGE_STATS_SERVICE));
            } else {
                // Below Lollipop, hasUsageAccess returns false, so ActivityManager is the manager
                // set there.
                setActivityManager((ActivityManager) LightApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setUsageStatsManager(UsageStatsManager usageStatsManager) {
        this.usageStatsManager = usageStatsManager;
    }

    public boolean isForeground(Context context) {
        updateCurrentPackage(context);
        // Both lines go through Logger.logError, which logs unconditionally, so each check writes
        // two error-level log entries.
        Logger.logError(context.getApplicationInfo().packageName);
        Logger.logError(currentPackage + "   curPackName");
        return context.getApplicationInfo().packageName.equals(currentPackage);
    }

    @SuppressLint("NewApi")
    private void updateCurrentPackage(Context context) {
        try {
            if (UsageAccess.hasUsageAccess(context)) {
                if (usageStatsManager == null) {
                    setUsageStatsManager((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
                }
                long time = System.currentTimeMillis();
                // The window is the last 60 * 1000 = 60000 ms, so only foreground moves within the
                // past minute are seen; the loop keeps the last matching one it reads.
                UsageEvents usageEvents = usageStatsManager.queryEvents(time - 60 * 1000, time);
                if (usageEvent == null) {
                    usageEvent = new UsageEvents.Event();
                }
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(usageEvent);
                    if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastEventPackage = usageEvent.getPackageName();
                    }
                }
                // A null package name also counts as empty here and becomes "", so the equals in
                // isForeground never compares against null.
                if (TextUtils.isEmpty(lastEventPackage)) {
                    currentPackage = "";
                } else {
                    currentPackage = lastEventPackage;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Takes the top activity of the most recent task; currentPackage is left unchanged
                // when that task has no top component.
                ComponentName componentName = activityManager.getRunningTasks(1).get(0).topActivity;
                if (componentName != null) {
                    currentPackage = componentName.getPackageName();
                }
            } else {
                if (activityManager == null) {
                    setActivityManager((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
                }
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                // Only the first process in the list is examined. Its first package counts as
                // foreground when its importance is IMPORTANCE_FOREGROUND; otherwise the result is
                // empty.
                if (runningAppProcesses.size() > 0) {
                    if (runningAppProcesses.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        currentPackage = runningAppProcesses.get(0).pkgList[0];
                    } else {
                        currentPackage = "";
                    }
                } else {
                    currentPackage = "";
                }
            }
        } catch (Exception e) {
            // On any failure currentPackage keeps its previous value, so isForeground answers from
            // the last successful check.
            e.printStackTrace();
        }
    }

}
