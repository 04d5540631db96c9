/*
 * Checks that launching the main screen with skin index 2 already saved applies that skin's panel,
 * rank-number and settings images. It also checks that the power state starts at level 0, the
 * wallpaper tip is shown, the ad area is hidden and FlashLightService is running.
 */
package com.brinedor.superflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import com.brinedor.superflashlight.service.FlashLightService;
import com.brinedor.superflashlight.util.SysConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        // Stops what the host started, so no activity or service carries over into the next test.
        host.stopAll();
    }

    @Test
    public void startShowsMainScreenWithSavedSkin() throws Exception {
        AndroidHost.addFlash();
        // The skin index is stored before launch because the activity reads it while starting.
        // Index 2 is the one whose leather drawables are asserted below.
        SysConfig.putInt(RuntimeEnvironment.getApplication(), PreferenceKeys.SKIN_INDEX_KEY, 2);
        MainActivity activity = host.launch().get();

        assertEquals(R.drawable.leather_light_bg, AndroidHost.resId(activity.findViewById(R.id.bottom_panel), true));
        assertEquals(R.drawable.rank_number_leather, AndroidHost.resId(activity.findViewById(R.id.rank_number), false));
        assertEquals(R.drawable.leather_setting, AndroidHost.resId(activity.findViewById(R.id.music_bt), false));
        assertEquals(0, ((ImageView) activity.findViewById(R.id.power_state)).getDrawable().getLevel());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_wallpaper_tip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adview_parent).getVisibility());
        assertNotNull(host.service(FlashLightService.class));
    }
}
