package com.brinedor.superflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Plays Android's part under Robolectric, which only records service starts: runs each started
 * service through a service controller (created once, then one start command per intent),
 * destroys stopped ones, and idles the main looper.
 */
public class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** The device stand-in gets a camera flash: the feature, and camera "0" with a torch. */
    public static CameraManager addFlash() {
        return addCamera(true);
    }

    /** Camera "0", its torch off, on a device that declares a flash or not. */
    public static CameraManager addCamera(boolean flashFeature) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flashFeature);
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        try {
            cameraManager.setTorchMode("0", false); // the torch starts off
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cameraManager;
    }

    /**
     * Starts the launcher activity as Android does: created, started, resumed and visible, then
     * the services it started run, then its window gains focus.
     */
    public ActivityController<MainActivity> launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(Robolectric.buildActivity(MainActivity.class, launch));
    }

    /** Brings up an activity as Android does, running the services it starts. */
    public <T extends Activity> ActivityController<T> start(ActivityController<T> controller) throws Exception {
        activities.add(controller);
        controller.setup();
        run();
        controller.windowFocusChanged(true);
        run();
        return controller;
    }

    /** Runs service starts and stops and main-looper work until none is left. */
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                more = true;
                if (intent.getComponent() == null) {
                    continue; // another package's service (e.g. Play services), not on this device
                }
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadow.getNextStoppedService()) != null) {
                more = true;
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the host until the condition holds, for at most two seconds of real time. */
    public boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            run();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The resource a view's image, or its background, was made from. */
    public static int resId(View view, boolean background) {
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Destroys the activities it started and every running service, so that their threads end. */
    public void stopAll() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
