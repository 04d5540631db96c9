/*
 * Drives the flashlight notification end to end under Robolectric, reading the posted notification
 * back from the shadow NotificationManager by its fixed ID. The helpers apply the notification's
 * RemoteViews to a real view tree, so the toggle can be clicked and its image compared by resource
 * ID. openSettings reaches the settings screen through the main screen's button, in the order
 * Android uses. Tests cover the toggle switching torch "0", the body reopening the main screen,
 * the close action honouring the setting, and a setting turned on after the torch is already lit.
 */
package com.brinedor.superflashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brinedor.superflashlight.AndroidHost;
import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.SettingsActivity;
import com.brinedor.superflashlight.c.FeatureSettings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own host, and
     * tearDown stops what that host started.
     */
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        host.stopAll();
    }

    /**
     * Returns null when the notification was cancelled or never posted; two of the tests assert
     * exactly that.
     */
    private Notification notification() {
        return shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID);
    }

    /** The notification's button, from its RemoteViews applied as the shade does. */
    private ImageView button() {
        // apply builds a new view tree from the notification as posted now, so calling button()
        // again after an update sees the new state rather than a stale tree.
        return (ImageView) notification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.switch_state);
    }

    private int buttonImage() {
        // RemoteViews set the image from a resource, so the drawable is identified by the resource
        // ID it was created from rather than by its pixels.
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    /** Opens the settings screen from the main screen's settings button, as Android brings it up. */
    private ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) throws Exception {
        // Under Robolectric the click only records a start request; the settings activity is then
        // built from that recorded intent.
        main.get().findViewById(R.id.music_bt).performClick();
        // Pausing main before settings starts, and stopping it only afterwards, follows the order
        // Android uses when one screen covers another.
        main.pause();
        ActivityController<SettingsActivity> settings = host.start(Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()));
        main.stop();
        return settings;
    }

    @Test
    public void buttonSwitchesTorchAndBodyReturnsToApp() throws Exception {
        CameraManager camera = AndroidHost.addFlash();
        FeatureSettings.setNotificationEnabled(true);
        ActivityController<MainActivity> main = host.launch();
        // Flags equal to FLAG_NO_CLEAR alone means the user cannot swipe it away and no other flag
        // is set.
        assertEquals(R.drawable.flash_notification_off, buttonImage());
        assertEquals(Notification.FLAG_NO_CLEAR, notification().flags);

        // The click reaches the service asynchronously, so the torch state and the redrawn image
        // are waited for together rather than asserted at once.
        button().performClick();
        assertTrue(host.waitFor(() -> shadowOf(camera).getTorchMode("0") && buttonImage() == R.drawable.flash_notification_on));
        button().performClick();
        assertTrue(host.waitFor(() -> !shadowOf(camera).getTorchMode("0") && buttonImage() == R.drawable.flash_notification_off));

        ActivityController<SettingsActivity> settings = openSettings(main);
        // Sending the body's PendingIntent records an activity start, which must name MainActivity
        // and carry source=notification.
        notification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notification", open.getStringExtra("source"));
        // Mimics Android bringing the stopped main screen back: settings pauses, then main
        // restarts and gets the intent through onNewIntent before resuming.
        settings.pause();
        main.restart().start().newIntent(open).resume();
        host.run();
        // Settings must close 300 ms after main comes back: still open at 299 ms, finishing after
        // one more millisecond. A different delay means moving both idle steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(settings.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void closeCancelsOnlyOnceTheSettingIsOff() throws Exception {
        AndroidHost.addFlash();
        FeatureSettings.setNotificationEnabled(true);
        ActivityController<MainActivity> main = host.launch();
        // A close request while the setting is on must leave the notification posted.
        NotificationService.sendAction(app, NotificationService.ACTION_CLOSE_FLASH_NOTIFICATION);
        host.run();
        assertNotNull(notification());

        // Only turning the switch off on the real settings screen cancels the notification.
        ActivityController<SettingsActivity> settings = openSettings(main);
        ((SwitchCompat) settings.get().findViewById(R.id.switch_notification)).setChecked(false);
        host.run();
        assertNull(notification());
    }

    @Test
    public void settingTurnedOnShowsTheLightsState() throws Exception {
        CameraManager camera = AndroidHost.addFlash();
        ActivityController<MainActivity> main = host.launch();
        FlashLightService.startWithAction(main.get(), FlashLightService.ACTION_OPEN);
        assertTrue(host.waitFor(() -> shadowOf(camera).getTorchMode("0")));
        // The torch is lit while the setting is off, so no notification exists yet.
        assertNull(notification());

        ActivityController<SettingsActivity> settings = openSettings(main);
        ((SwitchCompat) settings.get().findViewById(R.id.switch_notification)).setChecked(true);
        host.run();
        // The first notification posted after enabling must already show the lit torch, not the
        // off image.
        assertEquals(R.drawable.flash_notification_on, buttonImage());
    }
}
