/*
 * Drives SettingsActivity: opening it from the main screen's settings button, and turning the
 * notification and quick-tools options on and off by switch or by row. It also covers the
 * overlay-permission round trip, hiding the quick-tools row on devices with a navigation bar, and
 * closing the screen when the main screen is re-entered from the notification. Results are read
 * from Robolectric shadows: posted notifications from the notification manager, and QuickToolsView
 * instances among the window manager's views. Each click is followed by host.run() so that what it
 * started has run before the assertions.
 */
package com.brinedor.superflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.view.QuickToolsView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.stopAll();
    }

    /**
     * Starts a fresh SettingsActivity with no intent through the host, so tearDown stops it along
     * with everything else.
     */
    private SettingsActivity settings() throws Exception {
        return host.start(Robolectric.buildActivity(SettingsActivity.class)).get();
    }

    private static SwitchCompat toolbarSwitch(Activity activity) {
        return (SwitchCompat) activity.findViewById(R.id.switch_toolbar);
    }

    /**
     * Counts the notifications the shadow NotificationManager holds: 1 after enabling the option
     * and 0 after disabling it.
     */
    private static int notificationCount() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    /**
     * Quick tools count as shown when any view added to the window manager is a QuickToolsView;
     * the loop returns on the first match.
     */
    private static boolean quickToolsShown() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof QuickToolsView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsButtonOpensScreenWhoseNotificationSwitchAndPanelDriveTheNotification() throws Exception {
        AndroidHost.addFlash();
        MainActivity main = host.launch().get();
        // Robolectric records the started intent and the slide transition instead of carrying them
        // out, so the intent is taken back and started by hand.
        main.findViewById(R.id.music_bt).performClick();
        ShadowActivity shadowMain = shadowOf(main);
        assertEquals(R.anim.slide_right_in, shadowMain.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_left_out, shadowMain.getPendingTransitionExitAnimationResourceId());
        Intent intent = shadowMain.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = host.start(Robolectric.buildActivity(SettingsActivity.class, intent)).get();
        SwitchCompat notificationSwitch = (SwitchCompat) settings.findViewById(R.id.switch_notification);
        // The switch starts unchecked because nothing enabled notifications earlier in this test.
        assertFalse(notificationSwitch.isChecked());

        notificationSwitch.performClick();
        host.run();
        assertTrue(FeatureSettings.isNotificationEnabled());
        assertEquals(1, notificationCount());

        // Clicking the whole row toggles the same option as the switch, so this second toggle
        // turns the notification off and unchecks the switch.
        settings.findViewById(R.id.notificationPanel).performClick();
        host.run();
        assertFalse(notificationSwitch.isChecked());
        assertFalse(FeatureSettings.isNotificationEnabled());
        assertEquals(0, notificationCount());

        // The back view finishes the activity with the reverse slide animations.
        settings.findViewById(R.id.backView).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(R.anim.slide_left_in, shadowOf(settings).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_right_out, shadowOf(settings).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void quickToolsSwitchAndPanelWithOverlayPermissionOpenAndCloseQuickTools() throws Exception {
        // With overlay permission granted, turning the option on adds the QuickToolsView window at
        // once, and no permission screen is opened.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = settings();
        toolbarSwitch(settings).performClick();
        host.run();
        assertTrue(FeatureSettings.isToolbarEnabled());
        assertTrue(quickToolsShown());

        settings.findViewById(R.id.toolbarPanel).performClick();
        host.run();
        assertFalse(toolbarSwitch(settings).isChecked());
        assertFalse(FeatureSettings.isToolbarEnabled());
        assertFalse(quickToolsShown());
    }

    @Test
    public void quickToolsWithoutPermissionAsksForItThenTurnsOffWhenDeniedOrOnWhenGranted() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity settings = settings();
        toolbarSwitch(settings).performClick();
        // Without permission, the switch opens the system overlay-permission screen for this
        // package instead of turning quick tools on.
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.getAction());
        assertEquals("package:" + settings.getPackageName(), request.getDataString());

        // The result code does not decide the outcome; on return the permission is checked again.
        // Here it is still denied, so a toast shows and the option, switch and window all stay
        // off.
        shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, null);
        host.run();
        assertEquals(settings.getString(R.string.quick_tools_have_not_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(toolbarSwitch(settings).isChecked());
        assertFalse(FeatureSettings.isToolbarEnabled());
        assertFalse(quickToolsShown());

        toolbarSwitch(settings).performClick();
        request = shadowOf(settings).getNextStartedActivity();
        // The permission is granted before the same cancelled result arrives, and quick tools turn
        // on, which shows that the permission itself is rechecked.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, null);
        host.run();
        assertTrue(toolbarSwitch(settings).isChecked());
        assertTrue(FeatureSettings.isToolbarEnabled());
        assertTrue(quickToolsShown());
    }

    @Test
    public void navigationBarHidesQuickToolsRow() throws Exception {
        // qemu.hw.mainkeys set to 0 makes the device report a navigation bar. The quick-tools row
        // and its divider are then hidden while the notification row stays.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        SettingsActivity settings = settings();
        assertEquals(View.GONE, settings.findViewById(R.id.toolbarPanel).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.line1).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notificationPanel).getVisibility());
    }

    @Test
    public void reentryFromNotificationClosesSettings() throws Exception {
        AndroidHost.addFlash();
        FeatureSettings.setNotificationEnabled(true); // no first-start tip
        // Main is paused before settings starts and stopped afterwards, the order Android uses
        // when one activity covers another.
        ActivityController<MainActivity> main = host.launch();
        main.pause();
        SettingsActivity settings = settings();
        main.stop();

        // Bringing main back with source=notification closes settings only after a delay. It is
        // still open once queued work has run, and finishing after 300 ms of main-looper time.
        main.restart().newIntent(new Intent(main.get(), MainActivity.class).putExtra("source", "notification")).resume();
        host.run();
        assertFalse(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(settings.isFinishing());
    }
}
