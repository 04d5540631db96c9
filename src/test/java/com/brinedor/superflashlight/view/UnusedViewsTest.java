/*
 * Exercises three custom views on their own, outside any screen. AudioView sets the music volume
 * from a touch, RankChangeView reports ranks while its child is dragged, and LeftToolView adds and
 * removes overlay windows and scales its LeftView panel as a touch moves. Each view is built with
 * an empty attribute set, laid out by hand to a known size, then driven with synthetic
 * MotionEvents from touch(), so positions give predictable values.
 */
package com.brinedor.superflashlight.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.superflashlight.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class UnusedViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MotionEvent touch(int action, float x, float y) {
        // Times and meta state are zero; the tests vary only action and position.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void audioViewSetsMusicVolumeOfTouchedStep() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume starts at 0, so each assertion reflects a change made by the view.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        AudioView view = new AudioView(app, Robolectric.buildAttributeSet().build());
        // 700 px across seven steps gives 100 px per step, so x=260 falls in the third step.
        view.layout(0, 0, 700, 50);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 260, 10)); // step 3 of 7
        // The expected values fit step × 15 / 7 truncated: step 3 gives 6.4, so 6, and step 7
        // gives 15.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A move, and not only a down, must change the volume, and x at the right edge counts as
        // the last step.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 700, 10)); // step 7
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void rankChangeViewReportsRanksWhileDragged() {
        RankChangeView view = new RankChangeView(app, Robolectric.buildAttributeSet().build());
        // A 2000 px wide child inside a 320 px wide RankChangeView leaves room to drag.
        view.addView(new BlackView(app, Robolectric.buildAttributeSet().build()), new ViewGroup.LayoutParams(2000, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 100);
        // Each callback appends a token, so the order of calls is checked as a single string.
        final List<String> calls = new ArrayList<>();
        view.setOnRankChangeListener(new RankChangeView.OnRankChangeListener() {
            @Override
            public void onDown() {
                calls.add("down");
            }

            @Override
            public void onChange(int rank) {
                calls.add("" + rank);
            }

            @Override
            public void onEnd(int ends) {
                calls.add("end " + ends);
            }

            @Override
            public void onUp() {
                calls.add("up");
            }
        });

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
        // Ten moves of 10 px each, from x=110 to 200, must yield only three onChange calls (9, 8,
        // then 7), and this drag gets no onEnd.
        for (int x = 110; x <= 200; x += 10) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 50));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 50));
        assertEquals("[down, 9, 8, 7, up]", calls.toString());
    }

    @Test
    public void leftToolViewShowsHidesAndScalesLeftView() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        LeftToolView tool = new LeftToolView(app);
        tool.show();
        // show() must add exactly two windows, the first of which is the LeftView.
        assertEquals(2, windows.getViews().size());
        LeftView left = (LeftView) windows.getViews().get(0);

        View container = left.findViewById(R.id.container);
        // The expected scale divides a pixel distance by a length given in dp, so density is
        // needed.
        float density = app.getResources().getDisplayMetrics().density;
        tool.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        tool.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40)); // 50 px away
        // Scale is the distance over 250 dp: with density 1 that is 50 / 250 = 0.2.
        assertEquals(50 / (250 * density), container.getScaleX(), 0.001);
        // After tapping the background and idling the main looper for 400 ms, the container's
        // vertical scale must be 0.
        left.findViewById(R.id.bg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, container.getScaleY(), 0.001);

        // hide() must remove both windows.
        tool.hide();
        assertTrue(windows.getViews().isEmpty());
    }
}
