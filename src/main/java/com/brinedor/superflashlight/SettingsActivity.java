/*
 * Runs the settings screen, with one switch for the notification and one for the quick tools
 * toolbar, each of which can also be toggled by clicking its row. The notification switch saves
 * its state in FeatureSettings and sends an open or close action to FlashLightService. Turning the
 * toolbar on needs the overlay permission from API 23; when it is missing, the permission screen
 * is opened and onActivityResult finishes the change. On devices that have a navigation bar, the
 * toolbar row is hidden and both enabling and disabling the toolbar do nothing. A
 * TYPE_CLOSE_SETTINGS message on EventBus finishes the activity, and every finish plays a
 * slide-back animation.
 */
package com.brinedor.superflashlight;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinedor.superflashlight.base.BaseActivity;
import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.a.Message2;
import com.brinedor.superflashlight.util.Logger;
import com.brinedor.superflashlight.util.NavBarChecker;
import com.brinedor.superflashlight.service.FlashLightService;
import com.brinedor.superflashlight.service.QuickToolsService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    /**
     * Request code matched in onActivityResult for the overlay permission screen.
     */
    private final static int OVERLAY_REQUEST_CODE = 1;

    /**
     * Marker value stored in overlayState while a permission result is awaited.
     */
    private final static int OVERLAY_STATE_PENDING = 3;

    private ImageView backButton;

    private SwitchCompat toolbarSwitch;

    private SwitchCompat notificationSwitch;

    private View divider;

    private View toolbarPanel;

    private View notificationPanel;

    /**
     * Holds the default 0 until enableQuickTools has to request permission; onActivityResult
     * enables quick tools only while it equals OVERLAY_STATE_PENDING.
     */
    private int overlayState;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        // bindViews sets the starting checked states before bindListeners attaches the listeners,
        // so opening the screen sends no service actions.
        bindViews();
        bindListeners();

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });

        // Called on programmatic setChecked calls as well as on taps, so the row clicks and the
        // permission-denied path also run this code.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FeatureSettings.setNotificationEnabled(isChecked);
                if (isChecked) {
                    FlashLightService.startWithAction(SettingsActivity.this, FlashLightService.ACTION_OPEN_NOTIFICATION);
                } else {
                    FlashLightService.startWithAction(SettingsActivity.this, FlashLightService.ACTION_CLOSE_NOTIFICATION);
                }
            }
        });

        notificationPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the switch to the opposite of the stored setting; the listener runs only if
                // that differs from the switch's current state.
                notificationSwitch.setChecked(!FeatureSettings.isNotificationEnabled());
            }
        });

        toolbarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the switch goes through the permission check in enableQuickTools.
                // Unchecking saves the setting and closes quick tools only when there is no
                // navigation bar; otherwise nothing is saved.
                if (isChecked) {
                    enableQuickTools();
                } else {
                        if (!NavBarChecker.hasNavigationBar(SettingsActivity.this)) {
                            FeatureSettings.setToolbarEnabled(isChecked);
                            QuickToolsService.sendAction(SettingsActivity.this, QuickToolsService.ACTION_CLOSE_QUICK_TOOLS);
                        }

                }
            }
        });

        toolbarPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarSwitch.setChecked(!FeatureSettings.isToolbarEnabled());
            }
        });


    }

    /**
     * Returns true below API 23 without asking anything; from API 23 it reports
     * Settings.canDrawOverlays.
     */
    private boolean canDrawOverlays() {
        boolean state;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            state = true;
        } else {
            state = Settings.canDrawOverlays(this);
        }
        return state;
    }

    /**
     * Both version branches make the same call. Without permission, overlayState is marked pending
     * before the request, so the result can be matched to this attempt.
     */
    private void enableQuickTools() {
            if (canDrawOverlays()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setQuickToolsEnabled(true);
                    } else {
                        setQuickToolsEnabled(true);
                    }

            } else {
                overlayState = OVERLAY_STATE_PENDING;
                requestOverlayPermission();
            }
    }



    /**
     * When enabling on a device with a navigation bar, it returns before anything is sent or
     * saved; otherwise the open action is sent before the flag is stored. It is called only with
     * true here.
     */
    private void setQuickToolsEnabled(boolean enable) {
        if (enable && NavBarChecker.hasNavigationBar(this)) {
            return;
        }
        QuickToolsService.sendAction(this, QuickToolsService.ACTION_OPEN_QUICK_TOOLS);
        FeatureSettings.setToolbarEnabled(enable);
    }

    private void requestOverlayPermission() {
        // Does nothing below API 23. A failed launch is told and undone as a denial is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                // The package: URI points the system overlay settings screen at this app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_REQUEST_CODE);
            } catch (Exception e) {
                Toast.makeText(this, R.string.quick_tools_have_not_permission, Toast.LENGTH_SHORT).show();
                // Unchecking here runs the switch's off path, the same as after a denied
                // permission.
                toolbarSwitch.setChecked(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case OVERLAY_REQUEST_CODE: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (overlayState == OVERLAY_STATE_PENDING) {
                            if (Settings.canDrawOverlays(this)) {
                                if (overlayState == OVERLAY_STATE_PENDING) {
                                    setQuickToolsEnabled(true);
                                }
                            } else {
                                Toast.makeText(this, R.string.quick_tools_have_not_permission, Toast.LENGTH_SHORT).show();
                                toolbarSwitch.setChecked(false);
                            }
                        }
                    }

                break;
            }
            default:
                break;
        }
    }


    /**
     * The switches start from the stored FeatureSettings values. With a navigation bar, the
     * toolbar row and its divider are hidden, leaving only the notification row.
     */
    private void bindViews() {
        backButton = (ImageView)findViewById(R.id.backView);
        toolbarSwitch = (SwitchCompat)findViewById(R.id.switch_toolbar);
        notificationSwitch = (SwitchCompat)findViewById(R.id.switch_notification);
        divider = findViewById(R.id.line1);
        toolbarPanel = findViewById(R.id.toolbarPanel);
        notificationPanel = findViewById(R.id.notificationPanel);
        notificationSwitch.setChecked(FeatureSettings.isNotificationEnabled());
        toolbarSwitch.setChecked(FeatureSettings.isToolbarEnabled());

        if (NavBarChecker.hasNavigationBar(this)) {
            divider.setVisibility(View.GONE);
            toolbarPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread; only TYPE_CLOSE_SETTINGS, which MainActivity posts after a new
     * intent, is acted on by finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message2 message) {
        if (message == null) {
            return;
        }
        if (message.kind == Message2.TYPE_CLOSE_SETTINGS) {
            Logger.logError("EventBusAction.CLOSE_SETTINGS");
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Adds the left-in, right-out slide to every finish, including the back button and the
     * close-settings event.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus after super.onDestroy; a failure is only printed.
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
