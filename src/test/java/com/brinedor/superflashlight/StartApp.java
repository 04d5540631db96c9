/*
 * Renders the launched main screen to a PNG and prints a one-line summary of its state. The
 * summary covers the saved skin index, the rank number level, the torch mode of camera "0", the
 * visibility of the tip and ad areas, and whether FlashLightService is running.
 */
package com.brinedor.superflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does from the launcher, on a device with a flash, runs the services it
 * starts, writes target/main-screen.png and prints what is on the screen. Not a test: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = AndroidHost.addFlash();
        AndroidHost host = new AndroidHost();
        ActivityController<MainActivity> controller = host.launch();

        View screen = controller.get().getWindow().getDecorView();
        // The decor view has been laid out by launch, so its width and height size the bitmap.
        // Native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        MainActivity activity = controller.get();
        // The skin is read straight from the sysconfig preferences and defaults to 0 when no skin
        // was ever saved.
        System.out.println(activity.getClass().getSimpleName() + " is on the screen (" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", " + file + "): skin " + app.getSharedPreferences("sysconfig", 0).getInt(PreferenceKeys.SKIN_INDEX_KEY, 0)
                + ", light switch, blink-rate slider at rank " + ((android.widget.ImageView) activity.findViewById(R.id.rank_number)).getDrawable().getLevel()
                + ", torch " + (shadowOf(cameraManager).getTorchMode("0") ? "on" : "off")
                + ", skin tip " + visibility(activity.findViewById(R.id.ly_wallpaper_tip))
                + ", ad banner " + visibility(activity.findViewById(R.id.adview_parent))
                + ", services " + (host.service(com.brinedor.superflashlight.service.FlashLightService.class) != null ? "running" : "not running"));
        host.stopAll();
    }

    /**
     * Anything other than VISIBLE, including INVISIBLE, is reported as gone.
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "gone";
    }
}
