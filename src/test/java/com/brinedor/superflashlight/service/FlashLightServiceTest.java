/*
 * Exercises the torch from the main screen: sliding the switch, the blink-rate slider, the
 * one-hour auto-off, a failing camera, focus sync and pause. A torch callback records each torch
 * change with its wall-clock time, so tests can check the order of changes and the blink
 * intervals; shadows give the current torch mode and the toasts. The service changes the torch
 * from its own threads, so assertions poll through host.waitFor. tearDown joins any AutoOffThread
 * the test created to check that it ends.
 */
package com.brinedor.superflashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.superflashlight.AndroidHost;
import com.brinedor.superflashlight.MainActivity;
import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.a.Message2;
import com.brinedor.superflashlight.view.GearView;
import com.brinedor.superflashlight.view.SwitchView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The torch jobs, run from the main screen through FlashLightService and FlashController. The
 * service's package is instrumented so that its System.currentTimeMillis() reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brinedor.superflashlight.service")
public class FlashLightServiceTest {
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /** Every setTorchMode the camera manager gets, with the real time it came, in ms. */
    private final List<long[]> torchCalls = Collections.synchronizedList(new ArrayList<long[]>());
    private CameraManager cameraManager;
    private MainActivity activity;
    /**
     * Threads alive before the test, so tearDown waits only on AutoOffThreads this test created.
     */
    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    /** Destroys what the test started: the service's AutoOffThread ends with it. */
    @After
    public void tearDown() throws Exception {
        host.stopAll();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The thread is found by its nested class name, and each match gets 2 s to end.
            if (thread.getClass().getName().endsWith("$AutoOffThread") && !threadsBefore.contains(thread)) {
                thread.join(2000);
                assertFalse("the destroyed service's thread ends", thread.isAlive());
            }
        }
    }

    /** Sets up the device (flash feature, and camera "0" or none), then launches the app. */
    private ActivityController<MainActivity> launch(boolean flashFeature, boolean camera) throws Exception {
        // Without a camera only the flash feature flag is set and no camera "0" exists, which the
        // failing-camera test relies on.
        if (camera) {
            cameraManager = AndroidHost.addCamera(flashFeature);
        } else {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flashFeature);
            cameraManager = (CameraManager) app.getSystemService(CameraManager.class);
        }
        // Registered before launch so that torch changes made while the app starts are recorded as
        // well.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torchCalls.add(new long[]{enabled ? 1 : 0, Instant.now().toEpochMilli()});
            }
        }, null);
        ActivityController<MainActivity> controller = host.launch();
        activity = controller.get();
        return controller;
    }

    private boolean torch() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    private int level(int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    private float thumbY() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ends the animations
        return activity.findViewById(R.id.power_bt).getY();
    }

    /** A finger drag inside the view, in moves of at most 10 px. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Step count example: a 95 px drag takes ceil(9.5) = 10 moves of 9.5 px, so no single move
        // jumps far.
        int n = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10f);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= n; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Drags the main screen's switch up (on) or down (off) and runs what it started. */
    private void slideSwitch(boolean on) throws Exception {
        View switchView = activity.findViewById(R.id.switchView);
        // The grip is 10 px inside the top and bottom edges at the horizontal centre. On drags
        // from bottom to top, off the reverse way.
        float top = 10, bottom = switchView.getHeight() - 10, x = switchView.getWidth() / 2f;
        drag(switchView, x, on ? bottom : top, x, on ? top : bottom);
        host.run();
    }

    @Test
    public void switchTurnsTorchOnAndOff() throws Exception {
        launch(true, true);
        float offY = thumbY();
        slideSwitch(true);
        // On means the thumb rests at y 0 and the power-state image is at level 1. Off returns the
        // thumb to where it was after launch.
        assertTrue(host.waitFor(() -> torch()));
        assertEquals(1, level(R.id.power_state));
        assertEquals(0f, thumbY(), 0f);

        slideSwitch(false);
        assertTrue(host.waitFor(() -> !torch()));
        assertEquals(0, level(R.id.power_state));
        assertEquals(offY, thumbY(), 0f);
    }

    @Test
    public void noFlashShowsToastAndNeverTouchesTorch() throws Exception {
        launch(false, true);
        // Without the flash feature, a toast shows at launch and again when the switch is used,
        // and the camera manager never gets a torch change.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.don_t_support)));
        slideSwitch(true);
        assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertEquals(app.getString(R.string.don_t_support), ShadowToast.getTextOfLatestToast());
        assertFalse(torch());
        assertTrue(torchCalls.isEmpty());
    }

    @Test
    public void rankSliderSetsBlinkDelayAndTorchBlinks() throws Exception {
        launch(true, true);
        View slider = activity.findViewById(R.id.rank_change2);
        // Ranks are a seventh of the screen width apart. The first drag stops 10 px short of nine
        // steps yet reaches rank 9, and the second moves back two steps to rank 7.
        float step = activity.getResources().getDisplayMetrics().widthPixels / 7f, y = slider.getHeight() / 2f;
        drag(slider, 0, y, 9 * step - 10, y);  // to rank 9, passing every rank
        drag(slider, 9 * step, y, 7 * step, y); // back to rank 7
        assertEquals(7, level(R.id.rank_number));
        StringBuilder sent = new StringBuilder();
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Each rank change started the service with rank and currentTime extras. Reading them
        // drains the shadow's started-service queue, so they are started again for the host to
        // run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            intents.add(intent);
            sent.append(intent.getStringExtra("rank")).append(':').append(intent.getStringExtra("currentTime")).append(' ');
        }
        for (Intent started : intents) {
            app.startService(started); // as recorded, for the host to run
        }
        // Delays traced from the sent string: rank 0 sends 0, rank 1 sends 1000 ms, then 800 ms
        // down to 100 ms at rank 9 in 100 ms steps, so rank 7 is 300 ms.
        assertEquals("0:0 1:1000 2:800 3:700 4:600 5:500 6:400 7:300 8:200 9:100 8:200 7:300 ", sent.toString());

        slideSwitch(true);
        assertTrue(host.waitFor(() -> torch() && level(R.id.power_state) == 1));
        assertTrue(host.waitFor(() -> !torch() && level(R.id.power_state) == 0));
        assertTrue(host.waitFor(() -> torch() && level(R.id.power_state) == 1));
        // The second recorded change must be an off, so the torch blinked rather than staying on.
        assertEquals(0, torchCalls.get(1)[0]); // on, off, on
        // The off phase must last at least the 300 ms rank-7 delay and under 1000 ms, which leaves
        // room for thread scheduling lag.
        long period = torchCalls.get(2)[1] - torchCalls.get(1)[1];
        assertTrue("off for " + period + " ms", period >= 300 && period < 1000);
    }

    @Test
    public void lightGoesOffAfterAnHourAndSwitchReturns() throws Exception {
        launch(true, true);
        float offY = thumbY();
        slideSwitch(true);
        assertTrue(host.waitFor(() -> torch()));
        // Only the instrumented service reads Robolectric's clock, so this moves only its view of
        // time. The short sleep and run let the auto-off thread act, and at 59 minutes the torch
        // must still be on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        Thread.sleep(50);
        host.run();
        assertTrue(torch());

        // Two more minutes pass the one-hour limit: the torch goes off, the power state drops to 0
        // and the thumb returns.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(host.waitFor(() -> !torch() && level(R.id.power_state) == 0));
        assertEquals(offY, thumbY(), 0f);

        slideSwitch(true); // the switch works again
        assertTrue(host.waitFor(() -> torch()));
    }

    /** Set while the next off-state post of AutoOffThread is to be held until a turn-on has run. */
    private volatile boolean holdOffPost;

    /**
     * EventBus delivers Message2 on the posting thread. When a kind-2, value-0 post comes from
     * AutoOffThread while holdOffPost is set, that thread is blocked while the torch is opened at
     * rank 9. The wait for it to light is up to 300 × 10 ms, which forces a turn-on to land just
     * before the thread waits.
     */
    @Subscribe
    public void onMessageEvent(Message2 message) throws Exception {
        if (holdOffPost && message.kind == 2 && message.value == 0
                && Thread.currentThread().getClass().getName().endsWith("$AutoOffThread")) {
            // Cleared first so later off posts, including those from the blinking it starts, skip
            // this branch.
            holdOffPost = false;
            FlashLightService.startWithAction(app, FlashLightService.ACTION_MODIFY_TIME, "currentTime", "100", "rank", "9");
            FlashLightService.startWithAction(app, FlashLightService.ACTION_OPEN);
            for (int i = 0; i < 300 && !torch(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(100); // the worker's wake-up is done before AutoOffThread goes to wait
        }
    }

    @Test
    public void turnOnJustBeforeAutoOffThreadWaitsStillBlinks() throws Exception {
        // Registered before launch because the off post to intercept arrives while the app starts,
        // and unregistered in finally so later tests are unaffected.
        EventBus.getDefault().register(this);
        try {
            holdOffPost = true;
            launch(true, true);
            // Passing needs the torch to light and then go off again, so it keeps blinking instead
            // of stalling.
            assertTrue(host.waitFor(() -> torch()));
            assertTrue(host.waitFor(() -> !torch()));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void switchStateBeforeFirstLayoutIsHarmless() throws Exception {
        // Only create runs, so the switch has no layout size when its state is set; the test
        // passes if neither call throws.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ((SwitchView) controller.get().findViewById(R.id.switchView)).setState(true);
        controller.destroy();
    }

    @Test
    public void focusSyncsScreenWithService() throws Exception {
        ActivityController<MainActivity> controller = launch(true, true);
        // Starting the service directly at rank 1 leaves the screen unaware of it. Losing and
        // regaining focus makes the activity read the service state into the power state, rank
        // number, thumb and gear.
        FlashLightService.startWithAction(app, FlashLightService.ACTION_MODIFY_TIME, "currentTime", "1000", "rank", "1");
        FlashLightService.startWithAction(app, FlashLightService.ACTION_OPEN);
        assertTrue(host.waitFor(() -> torch()));
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        host.run();
        assertEquals(1, level(R.id.power_state));
        assertEquals(1, level(R.id.rank_number));
        assertEquals(0f, thumbY(), 0f);
        GearView gear = (GearView) activity.findViewById(R.id.gearView);
        // The gear moves a seventh of the screen width per rank, so at rank 1 it sits one step
        // from its initial x.
        assertEquals(gear.initX + activity.getResources().getDisplayMetrics().widthPixels / 7f, gear.getX(), 0.01f);

        slideSwitch(false); // the synced switch turns the light off
        assertTrue(host.waitFor(() -> !torch()));
    }

    @Test
    public void failingCameraResetsStateAndSwitch() throws Exception {
        // With no camera, opening the torch fails: a close-other-app toast shows and the thumb
        // falls back to off.
        ActivityController<MainActivity> controller = launch(true, false);
        float offY = thumbY();
        slideSwitch(true);
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.close_other_app))));
        assertEquals(offY, thumbY(), 0f);

        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true); // the service answers "off"
        host.run();
        assertEquals(0, level(R.id.power_state));
        assertEquals(offY, thumbY(), 0f);
    }

    @Test
    public void pauseReleasesCameraOnlyWhenLightIsOff() throws Exception {
        ActivityController<MainActivity> controller = launch(true, true);
        // The launch's torch changes are cleared so only pause's effect is seen. With the light
        // off, pause releases the camera, which shows up as an off change.
        torchCalls.clear();
        controller.pause();
        assertTrue(host.waitFor(() -> !torchCalls.isEmpty()));
        assertEquals(0, torchCalls.get(0)[0]);

        controller.resume();
        slideSwitch(true);
        assertTrue(host.waitFor(() -> torch()));
        torchCalls.clear();
        controller.pause();
        host.run();
        // With the light on, pause must leave it on. The sleep gives the service threads time to
        // make any change before checking that none arrived.
        Thread.sleep(100);
        assertTrue(torch());
        assertTrue(torchCalls.isEmpty());
    }
}
