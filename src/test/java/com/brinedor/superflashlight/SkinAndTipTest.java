/*
 * Covers the main screen's skin cycling, the first-launch notification tip dialog and the
 * double-back-press exit. Skins are checked through three views' drawables, the tip is found among
 * the support fragment manager's fragments, and notifications are read from the shadow
 * NotificationManager. tearDown resets MainActivity's static exitPressed field by reflection,
 * because a static outlives the activity, so a value left by one test cannot change back-press
 * behaviour in the next.
 */
package com.brinedor.superflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.util.SysConfig;
import com.brinedor.superflashlight.view.dialog.LockerTipDialogFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkinAndTipTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() throws Exception {
        host.stopAll();
        Field exitPressed = MainActivity.class.getDeclaredField("exitPressed");
        exitPressed.setAccessible(true);
        exitPressed.set(null, false);
    }

    /**
     * A skin is checked by the drawables of three views, so a skin change that updates only part
     * of the screen fails.
     */
    private static void assertSkin(MainActivity activity, int panel, int skinIcon, int powerState) {
        assertEquals(panel, AndroidHost.resId(activity.findViewById(R.id.bottom_panel), true));
        assertEquals(skinIcon, AndroidHost.resId(activity.findViewById(R.id.skin_change), false));
        assertEquals(powerState, AndroidHost.resId(activity.findViewById(R.id.power_state), false));
    }

    /**
     * Returns the tip dialog fragment, or null when there is none. A dismissed tip is removed from
     * the manager, which is how the tests detect that it closed.
     */
    private static LockerTipDialogFragment tip(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments(); // null before any was added
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            if (fragment instanceof LockerTipDialogFragment) {
                return (LockerTipDialogFragment) fragment;
            }
        }
        return null;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void skinButtonCyclesFiveSkinsSavedForNextStartAndEndsTheTip() throws Exception {
        AndroidHost.addFlash();
        MainActivity activity = host.launch().get();
        View skinButton = activity.findViewById(R.id.skin_change);
        // With no saved index the default skin is shown, and the wallpaper tip stays visible until
        // the skin button is first used.
        assertSkin(activity, R.drawable.light_bg, R.drawable.icon_skin, R.drawable.light_state_change);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_wallpaper_tip).getVisibility());

        skinButton.performClick();
        assertSkin(activity, R.drawable.camo_light_bg, R.drawable.camo_icon_skin, R.drawable.camo_light_state_change);
        assertEquals(View.GONE, activity.findViewById(R.id.ly_wallpaper_tip).getVisibility());
        skinButton.performClick();
        assertSkin(activity, R.drawable.leather_light_bg, R.drawable.leather_icon_skin, R.drawable.leather_light_state_change);
        skinButton.performClick();
        assertSkin(activity, R.drawable.grain_light_bg, R.drawable.grain_icon_skin, R.drawable.grain_light_state_change);
        skinButton.performClick();
        // Four clicks pass through the five skins in order: default, camo, leather, grain, yellow.
        assertSkin(activity, R.drawable.yellow_light_bg, R.drawable.yellow_icon_skin, R.drawable.yellow_light_state_change);

        // After a restart the last skin and the hidden tip remain, so both are persisted. One more
        // click wraps from the fifth skin back to the default.
        host.stopAll();
        activity = host.launch().get();
        assertSkin(activity, R.drawable.yellow_light_bg, R.drawable.yellow_icon_skin, R.drawable.yellow_light_state_change);
        assertEquals(View.GONE, activity.findViewById(R.id.ly_wallpaper_tip).getVisibility());
        activity.findViewById(R.id.skin_change).performClick();
        assertSkin(activity, R.drawable.light_bg, R.drawable.icon_skin, R.drawable.light_state_change);
    }

    @Test
    public void firstLaunchTipApplyTurnsOnTheNotification() throws Exception {
        AndroidHost.addFlash();
        MainActivity activity = host.launch().get();
        LockerTipDialogFragment tip = tip(activity);
        assertNotNull(tip);
        // On a first launch with notifications off, the tip shows at once with the notification
        // title, text and image, and no notification exists yet.
        assertTrue(tip.getDialog().isShowing());
        View dialog = tip.getView();
        assertEquals(activity.getString(R.string.notification_tip_title), ((TextView) dialog.findViewById(R.id.tv_tip_dialog_title)).getText().toString());
        assertEquals(activity.getString(R.string.notification_tip_des), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals(R.drawable.tip_notification, AndroidHost.resId(dialog.findViewById(R.id.img_tips), false));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Apply closes the dialog, enables the option and posts exactly one notification.
        dialog.findViewById(R.id.btn_apply).performClick();
        host.run();
        assertNull(tip(activity));
        assertTrue(FeatureSettings.isNotificationEnabled());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void tipShowsAtLaunchesOneAndThreeOnlyWhileNotificationsAreOffAndCancelOnlyDismisses() throws Exception {
        AndroidHost.addFlash();
        // Expected tip visibility for launches one to five, with notifications off and each shown
        // tip cancelled: only the first and third launches show it.
        boolean[] shown = {true, false, true, false, false};
        for (int launch = 0; launch < shown.length; launch++) {
            MainActivity activity = host.launch().get();
            LockerTipDialogFragment tip = tip(activity);
            assertEquals("launch " + (launch + 1), shown[launch], tip != null);
            if (tip != null) {
                // Cancel only dismisses the tip; the checks after the loop confirm notifications
                // stay off and none was posted.
                tip.getDialog().findViewById(R.id.btn_cancel).performClick();
                host.run();
                assertNull(tip(activity));
            }
            host.stopAll();
        }
        assertFalse(FeatureSettings.isNotificationEnabled());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The launch counter is set back so the tip would otherwise be due, and enabling
        // notifications keeps it from appearing.
        SysConfig.putInt(RuntimeEnvironment.getApplication(), PreferenceKeys.SHOW_INDEX_KEY, 2);
        FeatureSettings.setNotificationEnabled(true);
        assertNull(tip(host.launch().get()));
    }

    @Test
    public void doubleBackPressWithinTwoSecondsCloses() throws Exception {
        AndroidHost.addFlash();
        MainActivity activity = host.launch().get();
        String again = activity.getString(R.string.press_again_exit_application);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press is consumed, shows the press-again toast and keeps the activity
        // open.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Sleeping 2.1 s of real time lets the two-second window lapse. The next press then counts
        // as a first press again and shows a second toast.
        Thread.sleep(2100);
        activity.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // A press inside the window finishes the activity without another toast.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
