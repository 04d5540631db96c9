/*
 * Runs the main flashlight screen, turning the on/off switch and a 0–9 rank slider into start
 * actions for FlashLightService and keeping the views in step with Message2 events it receives on
 * the main thread through EventBus. Touch feedback comes from three SoundPool samples, loaded once
 * in onCreate, and from the vibrator. Launch counts are stored through SysConfig, and the
 * notification tip is offered on the first and third launch. A banner ad is requested on the first
 * onResume, then resumed and paused with the lifecycle. The EventBus registration made in onCreate
 * is released in onDestroy, together with the sound pool, the vibrator and the ad view.
 */
package com.brinedor.superflashlight;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.daasuu.bl.BubbleLayout;
import com.brinedor.adcommon.AdListener;
import com.brinedor.adcommon.entity.AbsNativeAd;
import com.brinedor.adcommon.view.AdView;
import com.brinedor.superflashlight.a.Message2;
import com.brinedor.superflashlight.base.BaseActivity;
import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.d.SkinPanel;
import com.brinedor.superflashlight.util.EventTracker;
import com.brinedor.superflashlight.util.Logger;
import com.brinedor.superflashlight.util.SysConfig;
import com.brinedor.superflashlight.service.FlashLightService;
import com.brinedor.superflashlight.service.QuickToolsService;
import com.brinedor.superflashlight.view.RankChangeView2;
import com.brinedor.superflashlight.view.SwitchView;
import com.brinedor.superflashlight.view.dialog.LockerTipDialogFragment;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen activity; its fields hold the bound views and the sound, ad and skin helpers created
 * in onCreate.
 */
public class MainActivity extends BaseActivity {

    private SwitchView switchView;
    private RankChangeView2 rankChangeView;
    private ImageView rankNumberView;
    private ImageView powerStateView;

    /**
     * Delay chosen by the rank slider, from 0 for rank 0 down to 100 for rank 9; it is sent to the
     * service as a string extra.
     */
    private long rankDelayMillis = 0L;
    /**
     * False until the first requestOrResumeAd call, so only the first resume requests the banner
     * and later resumes just resume it.
     */
    private boolean adRequested = false;

    private ImageView skinChangeView;
    private ImageView settingsButton;
    private BubbleLayout wallpaperTipLayout;

    /**
     * Built when the activity is constructed on the main thread, so the delayed close-settings
     * post in onResume runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by onNewIntent and cleared by the next onResume, which turns it into one delayed
     * close-settings message.
     */
    private boolean newIntentReceived = false;

    /**
     * Static, so its value is shared by every MainActivity instance; the Timer in handleBackPress
     * resets it after 2000 ms.
     */
    private static Boolean exitPressed = false;
    private SoundPool soundPool;
    /**
     * Read once in onCreate and passed as both the left and right volume to every play call, so
     * later volume changes are not picked up.
     */
    private int streamVolume;
    /**
     * Maps the keys "toggle", "move" and "end" to the sample IDs returned by SoundPool.load.
     */
    private HashMap<String, Integer> soundIds;
    //native ad
    private AdView adView;
    private FrameLayout adContainer;

    private SkinPanel skinPanel;
    private Vibrator vibrator;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Start time, used to log how long onCreate takes.
        long current = System.currentTimeMillis();
        View view = findViewById(R.id.activity_main);
        skinPanel = new SkinPanel(this,view);

        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        bindViews();
        soundIds = new HashMap<>();
        // Pool of up to 12 simultaneous streams on the music stream; SoundPool.load is
        // asynchronous, so a play call made before a sample finishes loading gives no sound.
        soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
        AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundIds.put("toggle", soundPool.load(this, R.raw.sound_toggle, 1));
        soundIds.put("move", soundPool.load(this, R.raw.adjustment_move, 1));
        soundIds.put("end", soundPool.load(this, R.raw.adjustment_end, 1));

        // The power indicator starts at level 0 until a TYPE_POWER_INDICATOR or TYPE_FLASH_STATE
        // message sets it.
        powerStateView.setImageLevel(0);
        setupListeners();
        // The flash service is always started here; the quick tools service is started, and asked
        // to open, only while the toolbar setting is enabled.
        FlashLightService.startFlashService(this);
        if (FeatureSettings.isToolbarEnabled()) {
            QuickToolsService.start(this);
            QuickToolsService.sendAction(this, QuickToolsService.ACTION_OPEN_QUICK_TOOLS);
        }


        // A registration failure is only printed, and the activity then gets no Message2 events.
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing false logs the entry source only; no close-settings message is posted during
        // creation.
        handleIntentSource(false);
        updateLaunchCounters();

        Logger.logError("time:" + (System.currentTimeMillis() - current));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is not passed to setIntent, so getIntent still returns the launching
        // intent; only this flag carries the event into onResume.
        newIntentReceived = true;
        Logger.logError(" qxs onNewIntent");
    }

    /**
     * Reads the "source" extra: "notification" and "bottomTool" each log two analytics events, and
     * a missing, empty or other value does nothing. Only a call with fromOnResumed true also posts
     * TYPE_CLOSE_SETTINGS, and the shown code calls it with false only.
     */
    private void handleIntentSource(boolean fromOnResumed) {
        Intent intent = getIntent();
        if (intent != null) {
            String source = intent.getStringExtra("source");
            if (!TextUtils.isEmpty(source)) {
                if ("notification".equals(source)) {
                    EventTracker.logEventWithParam("进入app", "途径", "通知栏");
                    EventTracker.logEvent("从通知栏进入App");
                    if (fromOnResumed) {
                        EventBus.getDefault().post(new Message2(Message2.TYPE_CLOSE_SETTINGS));
                    }
                } else if ("bottomTool".equals(source)) {
                    EventTracker.logEventWithParam("进入app", "途径", "底部工具栏");
                    EventTracker.logEvent("从底部工具栏进入App");
                    if (fromOnResumed) {
                        EventBus.getDefault().post(new Message2(Message2.TYPE_CLOSE_SETTINGS));
                    }
                }
            }
        }
    }

    /**
     * Example: a stored 0 gives 1, which shows the tip if notifications are off and stores 1; a
     * stored 1 stores 2; a stored 2 gives 3, which shows the tip again and stores 3. A stored 3
     * gives 4, which matches no branch and is not stored, so the value stays at 3. The open count
     * is read, incremented and stored on every call.
     */
    private void updateLaunchCounters() {
        int showIndex = SysConfig.getInt(LightApplication.getInstance(), PreferenceKeys.SHOW_INDEX_KEY, 0) + 1;
        if (showIndex == 1) {
            if (!FeatureSettings.isNotificationEnabled()) {
                showNotificationTip();
            }
            SysConfig.putInt(LightApplication.getInstance(), PreferenceKeys.SHOW_INDEX_KEY, showIndex);
        } else if (showIndex == 2) {
            SysConfig.putInt(LightApplication.getInstance(), PreferenceKeys.SHOW_INDEX_KEY, showIndex);
        } else if (showIndex == 3) {
            if (!FeatureSettings.isNotificationEnabled()) {
                showNotificationTip();
            }
            SysConfig.putInt(LightApplication.getInstance(), PreferenceKeys.SHOW_INDEX_KEY, showIndex);
        }

        int openCount = SysConfig.getInt(LightApplication.getInstance(), PreferenceKeys.OPEN_COUNT_KEY, 0) + 1;
        SysConfig.putInt(LightApplication.getInstance(), PreferenceKeys.OPEN_COUNT_KEY, openCount);
    }


    /**
     * Confirm turns on the notification setting and asks the service to open its notification;
     * cancel leaves the setting as it is.
     */
    private void showNotificationTip() {
        LockerTipDialogFragment.showDialog(getSupportFragmentManager(), getString(R.string.notification_tip_title),
                getString(R.string.notification_tip_des), R.drawable.tip_notification, new LockerTipDialogFragment.Callback() {
                    @Override
                    public void onClickConfirm() {
                        FeatureSettings.setNotificationEnabled(true);
                        FlashLightService.startWithAction(MainActivity.this, FlashLightService.ACTION_OPEN_NOTIFICATION);
                    }

                    @Override
                    public void onClickCancel() {

                    }
                });
    }

    /**
     * The ad is handled on every resume, while the close-settings message is posted 300 ms later
     * and only after onNewIntent has set the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestOrResumeAd();
        if (newIntentReceived) {
            newIntentReceived = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new Message2(Message2.TYPE_CLOSE_SETTINGS));
                }
            }, 300);
        }
        Logger.logError(" qxs onResume");
    }


    /**
     * Each time the window gains focus, a query message is posted; TYPE_FLASH_STATE messages are
     * applied to the switch, the power indicator and the rank views in onMessageEvent.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            EventBus.getDefault().post(new Message2(Message2.TYPE_QUERY_FLASH_STATE));
        }
    }

    /**
     * The wallpaper tip bubble is shown only while SKIN_SHOW_TIP_KEY is false; the skin button
     * sets that key to true.
     */
    private void bindViews() {
        switchView = (SwitchView) findViewById(R.id.switchView);
        rankChangeView = (RankChangeView2) findViewById(R.id.rank_change2);
        rankNumberView = (ImageView) findViewById(R.id.rank_number);
        powerStateView = (ImageView) findViewById(R.id.power_state);
        adView = (AdView) findViewById(R.id.ad_banner);
        adContainer = (FrameLayout) findViewById(R.id.adview_parent);

        skinChangeView = (ImageView) findViewById(R.id.skin_change);
        settingsButton = (ImageView) findViewById(R.id.music_bt);

        wallpaperTipLayout = (BubbleLayout) findViewById(R.id.ly_wallpaper_tip);

        // This if has no braces, so it controls only the setVisibility line below it.
        if(!SysConfig.getBoolean(LightApplication.getInstance(), PreferenceKeys.SKIN_SHOW_TIP_KEY,false))
        wallpaperTipLayout.setVisibility(View.VISIBLE);


    }

    private void setupListeners() {
        // Every rank change sends the chosen delay and rank to the service and plays the move
        // sound; releasing the slider plays the end sound.
        rankChangeView.setOnRankChangeListener(new RankChangeView2.OnRankChangeListener() {
            @Override
            public void onChange(int rank) {
                // higher rank means a shorter flash interval
                if (rank == 0) {
                    // Example: rank 0 gives a delay of 0 and number image level 0, while rank 3
                    // gives 700 and level 3; each step up shortens the delay by 100, except that
                    // rank 1 gives 1000.
                    rankDelayMillis = 0L;
                    rankNumberView.setImageLevel(0);

                } else if (rank == 1) {
                    rankDelayMillis = 1000L;
                    rankNumberView.setImageLevel(1);

                } else if (rank == 2) {
                    rankDelayMillis = 800L;
                    rankNumberView.setImageLevel(2);
                } else if (rank == 3) {
                    rankDelayMillis = 700L;
                    rankNumberView.setImageLevel(3);
                } else if (rank == 4) {
                    rankDelayMillis = 600L;
                    rankNumberView.setImageLevel(4);
                } else if (rank == 5) {
                    rankDelayMillis = 500L;
                    rankNumberView.setImageLevel(5);
                } else if (rank == 6) {
                    rankDelayMillis = 400L;
                    rankNumberView.setImageLevel(6);
                } else if (rank == 7) {
                    rankDelayMillis = 300L;
                    rankNumberView.setImageLevel(7);
                } else if (rank == 8) {
                    rankDelayMillis = 200L;
                    rankNumberView.setImageLevel(8);
                } else if (rank == 9) {
                    rankDelayMillis = 100L;
                    rankNumberView.setImageLevel(9);
                }
                // Sent even for a rank outside 0–9, in which case the previous delay is resent
                // with the new rank.
                FlashLightService.startWithAction(MainActivity.this, FlashLightService.ACTION_MODIFY_TIME, "currentTime", "" + rankDelayMillis, "rank", "" + rank);

                // A playback or vibration failure is caught and printed, so the service request
                // above still stands.
                try {
                    soundPool.play(soundIds.get("move"), streamVolume, streamVolume, 1, 0, 1.0f);
                    vibrator.vibrate(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.logIfDebug("change state", "" + rank);
            }

            @Override
            public void onEnd(int rank) {
                // Same feedback as onChange but with the "end" sample, given once when the slider
                // gesture finishes.
                try {
                    vibrator.vibrate(100);
                    soundPool.play(soundIds.get("end"), streamVolume, streamVolume, 1, 0, 1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDown() {

            }

            @Override
            public void onUp() {

                // Only the finger lifting off the slider is counted as an analytics event; onDown
                // does nothing.
                EventTracker.logEvent("调整闪动时间次数");
            }
        });

        // On sends ACTION_OPEN and off sends ACTION_CLOSE, and the toggle sound plays either way;
        // the analytics event is logged only when the flashlight is turned on.
        switchView.setChangeListener(new SwitchView.OnStateChangeListener() {

            @Override
            public void onChange(boolean on) {
                if (on) {
                    FlashLightService.startWithAction(MainActivity.this, FlashLightService.ACTION_OPEN);
                } else {
                    FlashLightService.startWithAction(MainActivity.this, FlashLightService.ACTION_CLOSE);

                }
                try {

                    soundPool.play(soundIds.get("toggle"), streamVolume, streamVolume, 1, 0, 1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (on) {
                    EventTracker.logEvent("打开手电筒次数");
                }
            }
        });

        // Each click moves to the next skin; the first click made while the tip is visible hides
        // it and stores the flag that keeps bindViews from showing it again.
        skinChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(skinPanel != null){
                    skinPanel.switchSkin();
                }
                EventTracker.logEvent("切换皮肤次数");
                if(wallpaperTipLayout.getVisibility() == View.VISIBLE){
                    wallpaperTipLayout.setVisibility(View.GONE);
                    SysConfig.putBoolean(LightApplication.getInstance(), PreferenceKeys.SKIN_SHOW_TIP_KEY, true);
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SettingsActivity with a right-in, left-out slide; SettingsActivity plays
                // the reverse slide when it finishes.
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                EventTracker.logEvent("打开设置界面次数");
            }
        });
    }

    /**
     * Runs on the main thread. TYPE_FLASH_SWITCH sets only the switch, and TYPE_POWER_INDICATOR
     * sets the power image to message.value. TYPE_FLASH_STATE sets the switch, sets the power
     * image to 1 or 0 from isEnabled, and uses value as the rank for both the number image and the
     * slider.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message2 message) {
        if (message == null) {
            return;
        }
        if (message.kind == Message2.TYPE_FLASH_SWITCH) {
            if (switchView != null) {
                switchView.setState(message.isEnabled);
            }
        } else if (message.kind == Message2.TYPE_POWER_INDICATOR) {
            if (powerStateView != null) {
                powerStateView.setImageLevel(message.value);
            }
        } else if (message.kind == Message2.TYPE_FLASH_STATE) {
            if (switchView != null) {
                switchView.setState(message.isEnabled);
            }
            if (powerStateView != null) {
                if (message.isEnabled) {
                    powerStateView.setImageLevel(1);
                } else {
                    powerStateView.setImageLevel(0);
                }
            }

            if (rankNumberView != null) {
                rankNumberView.setImageLevel(message.value);
            }

            if (rankChangeView != null) {
                rankChangeView.setRank(message.value);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the service the screen has paused, then pauses the banner ad.
        FlashLightService.startWithAction(this, FlashLightService.ACTION_ACTIVITY_PAUSE);
        pauseAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it never reaches the default handling that finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Double back press to exit. The first press shows a toast, and a second press within 2000 ms
     * finishes. Each first press starts a new Timer, which ends its thread once it has run.
     */
    private void handleBackPress() {
        if (!exitPressed) {
            exitPressed = true;
            Toast.makeText(this, R.string.press_again_exit_application, Toast.LENGTH_SHORT).show();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread 2000 ms after the first press; once
                    // the flag is cleared, the next press starts the two-press cycle again.
                    exitPressed = false;
                    timer.cancel();
                }
            }, 2000);
        } else {
            finish();
        }
    }

    /**
     * The flash service is stopped first, and each later cleanup step is in its own try block, so
     * a failure in one does not skip the others; super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        FlashLightService.stopFlashService(this);
        try {
            adView.destory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            soundPool.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.logIfDebug("Main", "onDestroy");
        super.onDestroy();
    }

    /**
     * First call: requests the main banner for the ad position taken from resources into
     * adContainer, then sets a listener that makes the container and view visible once an ad
     * loads. Errors and clicks are ignored. Every later call only resumes the ad view.
     */
    public void requestOrResumeAd() {
        if (!adRequested) {
            adRequested = true;
            adView.requestAd(true, getResources().getString(R.string.ad_position_flashlight_main_banner), false, adContainer);
            adView.setOnAdListener(new AdListener() {
                @Override
                public void onError(AbsNativeAd ad, Object message) {
                }

                @Override
                public void onAdLoaded(AbsNativeAd ad) {
                    adContainer.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onClickAd(AbsNativeAd ad) {

                }
            });
        } else {
            adView.resume();
        }
    }

    /**
     * Called from onPause and paired with the resume branch of requestOrResumeAd.
     */
    public void pauseAd() {
        adView.pause();
    }
}
