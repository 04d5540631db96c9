/*
 * Keeps one ongoing flashlight notification posted under a fixed id. Its switch icon and click
 * broadcast follow a boolean on/off state. Other components drive it through sendAction, which
 * starts the service with an action and string extras. onStartCommand passes each intent to
 * handleIntent, which works out the state and calls showNotification. showNotification prepares a
 * builder that opens MainActivity, then hands it to the compact or expanded variant depending on
 * the platform version, and that variant sets the custom views and posts. On creation the service
 * posts the off state if FeatureSettings allows it, and it accepts no bound clients.
 */
package com.brinedor.superflashlight.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.receiver.NotificationReceiver;
import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.util.Logger;

public class NotificationService extends Service {


    /**
     * Actions read by handleIntent: the STYLE pair forces the on or off icon,
     * OPEN_FLASH_NOTIFICATION takes the state from a "state" extra, and CLOSE_FLASH_NOTIFICATION
     * may cancel.
     */
    public static final String ACTION_OPEN_FLASH_NOTIFICATION = "action_open_flash_notification";
    public static final String ACTION_CLOSE_FLASH_NOTIFICATION = "action_close_flash_notification";
    public static final String ACTION_OPEN_FLASH_STYLE = "action_open_flash_style";
    public static final String ACTION_CLOSE_FLASH_STYLE = "action_close_flash_style";
    /**
     * Every post and cancel uses this id, so each new notification replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posts the off state so the notification exists as soon as the service is created, before
        // any action arrives.
        if (FeatureSettings.isNotificationEnabled()) {
            showNotification(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        } else {
            // A null intent gets a fresh start command with no action, which handleIntent ignores
            // because the action is empty; any failure from startService is dropped.
            try {
                NotificationService.start(this);
            } catch (Exception e) {

            }
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }


    /**
     * Extras come as alternating key and value and are read in pairs up to length / 2, so a
     * trailing key with no value is dropped: ("state", "true", "x") puts only state=true. Every
     * exception, including a failed startService, is swallowed, so callers get no signal.
     */
    public static void sendAction(Context context, String action, String... stringExtras) {
        try {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction(action);
            if (stringExtras != null) {
                try {
                    for (int i = 0; i < stringExtras.length / 2; i++) {
                        String key = stringExtras[i * 2];
                        String value = stringExtras[i * 2 + 1];
                        intent.putExtra(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            context.startService(intent);
        } catch (Exception e) {

        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            Logger.logIfDebug("NotificationService", "action:" + action);
            switch (action) {
                case ACTION_OPEN_FLASH_STYLE:
                    showNotification(true);
                    break;
                case ACTION_CLOSE_FLASH_STYLE:
                    showNotification(false);
                    break;
                case ACTION_OPEN_FLASH_NOTIFICATION:
                    // A missing or empty extra means off; otherwise Boolean.parseBoolean gives
                    // true only for "true" in any letter case, so "yes" or "1" also mean off.
                    String extraState = intent.getStringExtra("state");
                    boolean state = false;
                    if (!TextUtils.isEmpty(extraState)) {
                        state = Boolean.parseBoolean(extraState);
                    }
                    showNotification(state);
                    break;
                case ACTION_CLOSE_FLASH_NOTIFICATION:
                    // Cancels only when the setting is off, so a close request while the feature
                    // is enabled leaves the notification showing.
                    if (!FeatureSettings.isNotificationEnabled()) {
                        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Single-view variant for platforms before Jelly Bean: the whole notification is the one
     * custom layout.
     */
    private void showCompactNotification(NotificationCompat.Builder builder, boolean state) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_notification);
        Intent normalIntent = new Intent();
        // The icon shows the current state and the click broadcasts the opposite request: when on,
        // the release action; when off, the open action. NotificationReceiver handles both.
        if (state) {
            remoteViews.setImageViewResource(R.id.switch_state, R.drawable.flash_notification_on);
            normalIntent.setAction(NotificationReceiver.NOTIFICATION_RELEASE_ACTION);
        } else {
            remoteViews.setImageViewResource(R.id.switch_state, R.drawable.flash_notification_off);
            normalIntent.setAction(NotificationReceiver.NOTIFICATION_OPEN_ACTION);
        }
        // Request code 3 keeps this PendingIntent apart from codes 0 and 1, which the expanded
        // variant uses.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 3, normalIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //RemoteViews组件的点击事件
        remoteViews.setOnClickPendingIntent(R.id.switch_state, pendingIntent);

        builder.setCustomContentView(remoteViews);
        Notification notification = builder.build();
        // The assignment overwrites whatever flags build() set, leaving only FLAG_NO_CLEAR, so a
        // clear-all leaves the notification in place.
        notification.flags = Notification.FLAG_NO_CLEAR;
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Sets both the normal and the big content view from the same layout. Each gets its own
     * PendingIntent (codes 0 and 1) carrying the same action.
     */
    private void showExpandedNotification(NotificationCompat.Builder builder, boolean state) {
        //定义远程的RemoteViews
        RemoteViews normalView = new RemoteViews(getPackageName(), R.layout.view_notification);
        // The big view is a second inflation of the same layout, so expanding the notification
        // shows the same switch rather than a different design.
        RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.view_notification);
        //在RemoteViews中指定ImageView，点击ImageView时触发发送广播
        Intent normalIntent = new Intent();
        Intent bigIntent = new Intent();
        // Both views get identical icons and actions, keeping the switch consistent whether the
        // notification is collapsed or expanded.
        if (state) {
            normalView.setImageViewResource(R.id.switch_state, R.drawable.flash_notification_on);
            bigView.setImageViewResource(R.id.switch_state, R.drawable.flash_notification_on);
            normalIntent.setAction(NotificationReceiver.NOTIFICATION_RELEASE_ACTION);
            bigIntent.setAction(NotificationReceiver.NOTIFICATION_RELEASE_ACTION);
        } else {
            normalView.setImageViewResource(R.id.switch_state, R.drawable.flash_notification_off);
            bigView.setImageViewResource(R.id.switch_state, R.drawable.flash_notification_off);
            normalIntent.setAction(NotificationReceiver.NOTIFICATION_OPEN_ACTION);
            bigIntent.setAction(NotificationReceiver.NOTIFICATION_OPEN_ACTION);
        }
        // Request codes 0 and 1 give the two views separate PendingIntent records even though
        // their intents match.
        PendingIntent pendingIntent0 = PendingIntent.getBroadcast(this, 0, normalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this, 1, bigIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //RemoteViews组件的点击事件
        normalView.setOnClickPendingIntent(R.id.switch_state, pendingIntent0);
        bigView.setOnClickPendingIntent(R.id.switch_state, pendingIntent1);

        builder.setCustomContentView(normalView);
        // Setting a big content view is what separates this path from the compact one, which
        // showNotification uses below Jelly Bean.
        builder.setCustomBigContentView(bigView);
        Notification notification = builder.build();
        // Same flag overwrite as the compact path: only FLAG_NO_CLEAR remains.
        notification.flags = Notification.FLAG_NO_CLEAR;
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }

    /**
     * 显示通知栏
     */
    private void showNotification(boolean state) {
        // Any failure while building or posting is printed and dropped, so any notification
        // already shown stays as it was.
        try {
            // Single-argument builder with no channel id; both variants only add their views to it
            // and post it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("source", "notification");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the body opens MainActivity with source=notification. CLEAR_TOP with
            // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
            // new one, and NEW_TASK is needed because a service context starts it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(false);

            //设置标题图标
            builder.setSmallIcon(R.mipmap.icon_flashlight_notification);
            // Below Jelly Bean only the compact view is posted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                showCompactNotification(builder, state);
            } else {
                showExpandedNotification(builder, state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Starts with no action: this creates the service, with its first notification when enabled,
     * or runs an onStartCommand that does nothing if the service is already running.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, NotificationService.class));
    }

    /**
     * Nothing in this class cancels the notification when the service stops.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, NotificationService.class));
    }
}
