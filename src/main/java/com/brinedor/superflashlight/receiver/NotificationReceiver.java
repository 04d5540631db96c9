/*
 * Turns taps on the flashlight notification into commands for FlashLightService. Every broadcast
 * first starts the service with a bare intent. The open and release actions are then forwarded as
 * the service's ACTION_OPEN and ACTION_RELEASE, and each one is counted with a tracking event.
 */
package com.brinedor.superflashlight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brinedor.superflashlight.service.FlashLightService;
import com.brinedor.superflashlight.util.EventTracker;
import com.brinedor.superflashlight.util.Logger;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_OPEN_ACTION = "com.brinedor.torchflashlight.open_flash_light";
    public static final String NOTIFICATION_RELEASE_ACTION = "com.brinedor.torchflashlight.release_flash_light";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This start runs before the action check, so a null intent or an unknown action still
        // starts the service without giving it a command.
        FlashLightService.startFlashService(context);
        Logger.logIfDebug("RRR", ".........................");
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case NOTIFICATION_OPEN_ACTION:
                    FlashLightService.startWithAction(context, FlashLightService.ACTION_OPEN);
                    EventTracker.logEvent("通知栏打开手电筒次数");
                    break;
                case NOTIFICATION_RELEASE_ACTION:
                    FlashLightService.startWithAction(context, FlashLightService.ACTION_RELEASE);
                    EventTracker.logEvent("通知栏关闭手电筒次数");
                    break;
            }
        }
    }
}
