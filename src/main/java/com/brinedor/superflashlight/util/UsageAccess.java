/*
 * Holds two checks about usage statistics. hasUsageAccess tests whether the system resolves an
 * activity for the usage-access settings screen. hasUsageStats tests whether a usage stats query
 * returns any entries. Both handle API levels below Lollipop separately.
 */
package com.brinedor.superflashlight.util;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class UsageAccess {

    @SuppressLint("NewApi")
    public static boolean hasUsageAccess(Context context) {
        // Stays false below Lollipop and when the query throws, so on older devices
        // ForegroundAppMonitor always takes its ActivityManager path.
        boolean hasAccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    hasAccess = true;
                }
            } catch (Exception e) {
                Logger.logIfDebug("error", e.toString());
            }
        }
        return hasAccess;
    }

    @SuppressLint("NewApi")
    public static boolean hasUsageStats(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                long cur = System.currentTimeMillis();
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                // Queries from time 0 to now, so any recorded stats at all make the list
                // non-empty; a null or empty result, or an exception, gives false.
                List<UsageStats> result = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, cur);
                if (result != null && !result.isEmpty()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // UsageStatsManager exists only from Lollipop on, so below it no query is made and
            // this answers true.
            return true;
        }
    }

}
