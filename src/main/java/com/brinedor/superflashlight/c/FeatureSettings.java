/*
 * Stores two on/off feature flags, one for a toolbar and one for a notification, in SysConfig
 * under fixed keys; both read as false until first set. Each setter first logs the change with its
 * value to EventTracker, then saves it, then logs a separate on or off count event.
 */
package com.brinedor.superflashlight.c;

import com.brinedor.superflashlight.LightApplication;
import com.brinedor.superflashlight.util.EventTracker;
import com.brinedor.superflashlight.util.SysConfig;

public class FeatureSettings {

    private static final String TOOLBAR_KEY = "feature_flash_light_toolbar";
    private static final String NOTIFICATION_KEY = "feature_flash_light_notification";

    public static void setNotificationEnabled(boolean isEnabled) {
        // Tracking runs before the save, so the event is already sent if putBoolean throws.
        EventTracker.logEventWithParam("手电筒通知栏", "开关", isEnabled);
        SysConfig.putBoolean(LightApplication.getInstance(), NOTIFICATION_KEY, isEnabled);
        if (isEnabled) {
            EventTracker.logEvent("手电筒通知栏开启开关人数");
        } else {
            EventTracker.logEvent("手电筒通知栏关闭开关人数");
        }
    }

    public static boolean isNotificationEnabled() {
        return SysConfig.getBooleanConfig(LightApplication.getInstance(), NOTIFICATION_KEY, false);
    }

    public static void setToolbarEnabled(boolean isEnabled) {
        EventTracker.logEventWithParam("底部工具栏", "开关", isEnabled);
        SysConfig.putBoolean(LightApplication.getInstance(), TOOLBAR_KEY, isEnabled);
        if (isEnabled) {
            EventTracker.logEvent("底部工具栏开启开关人数");
        } else {
            EventTracker.logEvent("底部工具栏关闭开关人数");
        }
    }

    public static boolean isToolbarEnabled() {
        return SysConfig.getBooleanConfig(LightApplication.getInstance(), TOOLBAR_KEY, false);
    }

}
