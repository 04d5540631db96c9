/*
 * Checks the floating quick-tools overlays, a QuickToolsView strip and the BottomToolView panel it
 * opens, both found as windows in the shadow WindowManager. windows() picks out the added views of
 * one type, and tap() pairs each click with host.run(), as the tests do before each assertion.
 * Tests cover the strip opening the panel and the panel's switch opening the app, the toolbar
 * setting adding and removing the strip, a background tap closing only the panel, and a device
 * with a navigation bar keeping the strip hidden.
 */
package com.brinedor.superflashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;

import com.brinedor.superflashlight.AndroidHost;
import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.SettingsActivity;
import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.view.BottomToolView;
import com.brinedor.superflashlight.view.QuickToolsView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class QuickToolsServiceTest {
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's WindowManager for the application context; its shadow lists every view added
     * through it.
     */
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    @After
    public void tearDown() {
        host.stopAll();
    }

    /** The overlay windows showing a view of the given type. */
    private <T extends View> List<T> windows(Class<T> type) {
        // Views keep the order the shadow reports; an empty list means no window of that type is
        // shown.
        List<T> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (type.isInstance(view)) {
                views.add(type.cast(view));
            }
        }
        return views;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.run();
    }

    @Test
    public void stripOpensPanelWhoseSwitchOpensApp() throws Exception {
        AndroidHost.addFlash();
        FeatureSettings.setToolbarEnabled(true);
        host.launch();
        // With the toolbar setting on before launch, exactly one strip is shown.
        assertEquals(1, windows(QuickToolsView.class).size());

        tap(windows(QuickToolsView.class).get(0));
        assertEquals(1, windows(BottomToolView.class).size());
        BottomToolView panel = windows(BottomToolView.class).get(0);
        // The params are kept because addView needs them to put the same panel window back.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        windowManager.removeView(panel); // detached and attached again: still one panel inside
        host.run();
        windowManager.addView(panel, params);
        host.run();
        assertEquals(1, panel.getChildCount());
        // The panel's switch must close the panel and start MainActivity with source=bottomTool.
        tap(panel.findViewById(R.id.switchView));
        assertEquals(0, windows(BottomToolView.class).size());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bottomTool", open.getStringExtra("source"));
        // The main screen it opens sends a second open, which adds nothing.
        host.start(Robolectric.buildActivity(MainActivity.class, open));
        // Counts come from the window manager, so a duplicate strip window would show here as 2.
        assertEquals(1, windows(QuickToolsView.class).size());
    }

    @Test
    public void settingShowsAndHidesStripAndBackgroundClosesPanelOnly() throws Exception {
        AndroidHost.addFlash();
        host.launch();
        // Without the setting, launch adds no strip.
        assertEquals(0, windows(QuickToolsView.class).size());
        SwitchCompat toolbar = (SwitchCompat) host.start(Robolectric.buildActivity(SettingsActivity.class)).get()
                .findViewById(R.id.switch_toolbar);
        // The overlay permission is granted just before the switch turns on, so the strip can be
        // added as an overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        toolbar.setChecked(true);
        host.run();
        assertEquals(1, windows(QuickToolsView.class).size());
        // Clears starts recorded so far, so the later assertNull shows that the background tap
        // started nothing.
        shadowOf(app).clearNextStartedActivities();

        tap(windows(QuickToolsView.class).get(0));
        // Tapping the panel's bg view must close the panel and leave the strip.
        tap(windows(BottomToolView.class).get(0).findViewById(R.id.bg));
        assertEquals(0, windows(BottomToolView.class).size());
        assertEquals(1, windows(QuickToolsView.class).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The panel is opened again to show that turning the setting off removes both windows, not
        // just the strip.
        tap(windows(QuickToolsView.class).get(0));
        toolbar.setChecked(false);
        host.run();
        assertEquals(0, windows(BottomToolView.class).size());
        assertEquals(0, windows(QuickToolsView.class).size());
    }

    @Test
    public void navigationBarKeepsStripHiddenAndCloseHarmless() throws Exception {
        // qemu.hw.mainkeys set to "0" is how Android reports a device without hardware keys, that
        // is, with an on-screen navigation bar.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        AndroidHost.addFlash();
        FeatureSettings.setToolbarEnabled(true);
        host.launch();
        // With the setting on, no strip appears, and a close request with nothing to close must
        // complete without error.
        QuickToolsService.sendAction(app, QuickToolsService.ACTION_CLOSE_QUICK_TOOLS);
        host.run();
        assertEquals(0, windows(QuickToolsView.class).size());
    }
}
