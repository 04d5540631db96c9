/*
 * Shows and hides a floating QuickToolsView in response to two actions delivered as start
 * commands. sendAction packs the action and key/value string extras into a start intent, and
 * onStartCommand hands it to handleIntent. The single view instance held in toolsView lives as
 * long as the service does.
 */
package com.brinedor.superflashlight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brinedor.superflashlight.util.Logger;
import com.brinedor.superflashlight.util.NavBarChecker;
import com.brinedor.superflashlight.view.QuickToolsView;

public class QuickToolsService extends Service {

    public static final String ACTION_OPEN_QUICK_TOOLS = "action_open_quick_tools";
    public static final String ACTION_CLOSE_QUICK_TOOLS = "action_close_quick_tools";
    /**
     * Created on the first open and reused by later opens and closes; null until then.
     */
    private QuickToolsView toolsView;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        } else {
            // A null intent gets a start command with no action, which handleIntent ignores.
            try {
                QuickToolsService.start(this);
            } catch (Exception e) {

            }
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * Same pairing as the notification service: extras alternate key and value, a trailing key
     * with no value is dropped, and every exception is swallowed.
     */
    public static void sendAction(Context context, String action, String... stringExtras) {
        try {
            Intent intent = new Intent(context, QuickToolsService.class);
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
            Logger.logIfDebug("QuickToolsService", "action:" + action);
            switch (action) {
                case ACTION_OPEN_QUICK_TOOLS:
                    if (toolsView == null) {
                        toolsView = new QuickToolsView(this);
                    }
                    // Shows only on devices where NavBarChecker reports no navigation bar, and
                    // only while isInitialized() reports false, so a repeated open does not show
                    // the view twice.
                    if (!NavBarChecker.hasNavigationBar(this)) {
                        if (!toolsView.isInitialized()) {
                            toolsView.show();
                        }
                    }
                    break;
                case ACTION_CLOSE_QUICK_TOOLS:
                    // A close before any open, or while the view reports uninitialized, does
                    // nothing.
                    if (toolsView != null && toolsView.isInitialized()) {
                        toolsView.hide();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, QuickToolsService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, QuickToolsService.class));
    }

}
