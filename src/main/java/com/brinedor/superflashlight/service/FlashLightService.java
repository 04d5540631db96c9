/*
 * Runs the flashlight as a started service with two background threads that share its fields.
 * Intents reach handleIntent, which either queues a command number (1 on, 0 off, 2 off and
 * release) or stores blink timing. A worker thread takes those commands from the queue and drives
 * FlashController. A second thread repeats blink cycles while the light is on, waits on lock while
 * it is off, and switches the light off after an hour. onDestroy stops both threads through the
 * stopped flag, a notify on lock and a -1 command.
 */
package com.brinedor.superflashlight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.brinedor.superflashlight.R;
import com.brinedor.superflashlight.c.FeatureSettings;
import com.brinedor.superflashlight.a.Message2;
import com.brinedor.superflashlight.util.EventTracker;
import com.brinedor.superflashlight.util.FlashController;
import com.brinedor.superflashlight.util.Logger;

import java.util.concurrent.PriorityBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlashLightService extends Service {


    public static final String ACTION_MODIFY_TIME = "action_modify_flash_time";
    public static final String ACTION_RELEASE = "action_release_flash_light";
    public static final String ACTION_CLOSE = "action_close_flash_light";
    public static final String ACTION_OPEN = "action_open_flash_light";
    public static final String ACTION_ACTIVITY_PAUSE = "action_activity_pause";
    public static final String ACTION_OPEN_NOTIFICATION = "action_open_flash_notification";
    public static final String ACTION_CLOSE_NOTIFICATION = "action_close_flash_notification";

    /**
     * This is the loop condition of both background threads and is set only in onCreate and
     * onDestroy; volatile makes the change visible to them.
     */
    private volatile boolean stopped = false;
    private FlashController flashController;
    private AutoOffThread autoOffThread;
    /**
     * A priority queue hands out the smallest number first, so the -1 stop command from onDestroy
     * goes ahead of any 0, 1 or 2 still waiting. handleIntent clears it before each offer, so a
     * newer command replaces one not yet taken.
     */
    private PriorityBlockingQueue<Integer> commandQueue;
    /**
     * Time in milliseconds of the last turn-on command; it is 0 until the first one, which keeps
     * the one-hour check in AutoOffThread from firing before then.
     */
    private long lastOnTime = 0;
    /**
     * The state the user asked for, as against torchActive, which follows the blink phase: during
     * a blink the light can be physically off while flashOn stays true.
     */
    private boolean flashOn = false;
    private boolean torchActive = false;
    /**
     * Length in milliseconds of each on phase and each off phase of a blink; 0 means a steady
     * light. It is set by ACTION_MODIFY_TIME.
     */
    private long flashDuration = 0;
    /**
     * Monitor that AutoOffThread waits on while the light is off; the worker notifies it on each
     * turn-on, and onDestroy notifies it so the thread can see stopped.
     */
    private Object lock;
    private int flashRank;
    /**
     * Created with the service on the main thread, so it is bound to the main looper; the failure
     * listener uses it to show toasts from whichever thread the failure happened on.
     */
    private Handler uiHandler = new Handler();
    private boolean supported = true;

    public FlashLightService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationService.start(this);
        stopped = false;
        flashController = new FlashController();

        flashController.registerTorchCallback(this);

        supported = flashController.isFlashSupported(this);
        if (!supported) {
            Toast.makeText(this, R.string.don_t_support, Toast.LENGTH_SHORT).show();
        }
        // The queue and the lock must exist before startWorker and AutoOffThread run, since both
        // threads use them right away.
        commandQueue = new PriorityBlockingQueue<Integer>();
        lock = new Object();
        startWorker();

        autoOffThread = new AutoOffThread();
        autoOffThread.start();


        flashController.setFailureListener(new FlashController.FailureListener() {//异常关闭手电筒，一般指android 6.0后其他应用占用相机，手电筒被迫关闭
            @Override
            public void onFailure() {
                flashOn = false;
                EventBus.getDefault().post(new Message2(Message2.TYPE_FLASH_SWITCH, false));
                // Passing false keeps these calls from calling notifyFailure and re-entering this
                // listener.
                flashController.turnOffFlash(FlashLightService.this, false);
                flashController.releaseCamera(FlashLightService.this, false);
                Logger.logError("异常关闭");
                EventTracker.logEventWithParam("打开手电筒失败次数", "失败原因", !supported ? "不支持" : "其它应用占用相机");
                if (null != uiHandler) {
                    // The failure usually comes from the worker thread, which has no looper, so
                    // the toast is posted to the main thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!supported) {
                                Toast.makeText(FlashLightService.this, R.string.don_t_support, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FlashLightService.this, R.string.close_other_app, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            handleIntent(intent);
        } else {
            try {
                // A null intent means no command was delivered, as on a system restart. The
                // service then sends itself a bare start intent, which handleIntent ignores
                // because it has no action.
                startFlashService(this);
            } catch (Exception e) {
            }
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * 启动service，并附带参数
     *
     * @param context
     * @param action  Intent 的 Action
     * @param extras  格式：key,value,key,value,key,value... 必须为偶数个
     */
    public static void startWithAction(Context context, String action, String... extras) {
        try {
            Intent intent = new Intent(context, FlashLightService.class);
            intent.setAction(action);
            if (null != extras) {
                try {
                    // Extras are read two at a time, so with an odd count the last key is dropped;
                    // for example, five extras give two pairs.
                    for (int i = 0; i < extras.length / 2; i++) {
                        intent.putExtra(extras[i * 2], extras[i * 2 + 1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Any exception from starting the service is swallowed, so callers get no signal that
            // the start failed.
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    private void handleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if (null != action) {
                Logger.logIfDebug("FlashLightService", "action：" + action);
                int actionIndex;
                // The action string is first turned into an index and the index is acted on next;
                // unknown actions get -1 and do nothing.
                switch (action) {
                    case ACTION_OPEN:
                        actionIndex = 0;
                        break;
                    case ACTION_CLOSE:
                        actionIndex = 1;
                        break;
                    case ACTION_RELEASE:
                        actionIndex = 2;
                        break;
                    case ACTION_MODIFY_TIME:
                        actionIndex = 3;
                        break;
                    case ACTION_ACTIVITY_PAUSE:
                        actionIndex = 4;
                        break;
                    case ACTION_OPEN_NOTIFICATION:
                        actionIndex = 5;
                        break;
                    case ACTION_CLOSE_NOTIFICATION:
                        actionIndex = 6;
                        break;
                    default:
                        actionIndex = -1;
                        break;
                }
                switch (actionIndex) {
                    case 0:
                        // Clearing first drops any command the worker has not taken yet, so only
                        // the latest choice is carried out.
                        commandQueue.clear();
                        commandQueue.offer(1);
                        if (FeatureSettings.isNotificationEnabled()) {
                            NotificationService.sendAction(this, NotificationService.ACTION_OPEN_FLASH_STYLE);
                        }
                        break;
                    case 1:
                        commandQueue.clear();
                        commandQueue.offer(0);
                        if (FeatureSettings.isNotificationEnabled()) {
                            NotificationService.sendAction(this, NotificationService.ACTION_CLOSE_FLASH_STYLE);
                        }
                        break;
                    case 2:
                        commandQueue.clear();
                        commandQueue.offer(2);//释放手电筒
                        if (FeatureSettings.isNotificationEnabled()) {
                            NotificationService.sendAction(this, NotificationService.ACTION_CLOSE_FLASH_STYLE);
                        }
                        break;
                    case 3:
                        // Both extras arrive as strings, and a missing or non-numeric value throws
                        // NumberFormatException, which is caught below. If currentTime parses but
                        // rank does not, the new duration is kept and the old rank stays.
                        flashDuration = Long.parseLong(intent.getStringExtra("currentTime"));
                        flashRank = Integer.parseInt(intent.getStringExtra("rank"));
                        break;
                    case 4:
                        // The camera is released only when the light is off, so a light that is on
                        // stays on through this action.
                        if (!flashOn) {
                            Logger.logIfDebug("qxs", "onPause releaseLight");
                            commandQueue.clear();
                            commandQueue.offer(2);
                        }
                        break;
                    case 5:
                        if (FeatureSettings.isNotificationEnabled()) {
                            NotificationService.sendAction(this, NotificationService.ACTION_OPEN_FLASH_NOTIFICATION, "state", flashOn + "");
                        }
                        break;
                    case 6:
                        if (!FeatureSettings.isNotificationEnabled()) {
                            NotificationService.sendAction(this, NotificationService.ACTION_CLOSE_FLASH_NOTIFICATION);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startFlashService(Context context) {
        Intent intent = new Intent(context, FlashLightService.class);
        context.startService(intent);
    }

    public static void stopFlashService(Context context) {
        context.stopService(new Intent(context, FlashLightService.class));
    }

    private void startWorker() {

        Thread worker = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    try {

                        // Blocks until a command is queued, so the thread sleeps while idle.
                        int command = commandQueue.take();
                        if (command == -1) {
                            // break the thread loop
                            break;
                        }

                        Logger.logIfDebug("ele", command + "");
                        if (command == 1) {
                            // The time is recorded before switching on; it starts the one-hour
                            // limit checked by AutoOffThread.
                            lastOnTime = System.currentTimeMillis();
                            flashOn = true;
                            torchActive = true;
                            flashController.turnOnFlash(FlashLightService.this);
                            EventTracker.logTimedEvent("打开手电筒时间");
                            try {
                                // Wakes AutoOffThread if it is waiting with the light off, so it
                                // starts blink cycles at once.
                                synchronized (lock) {
                                    lock.notify();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (command == 0) {
                            flashOn = false;
                            torchActive = false;
                            // turnOff passes true, so a failure here reaches the failure listener
                            // and its toast.
                            flashController.turnOff(FlashLightService.this);
                            EventTracker.endTimedEvent("打开手电筒时间");
                        } else if (command == 2) {
                            flashOn = false;
                            torchActive = false;
                            flashController.turnOff(FlashLightService.this);
                            // Command 2 also calls stopFlash, which frees the legacy camera;
                            // command 0 only switches the light off.
                            flashController.stopFlash(FlashLightService.this);
                            EventTracker.endTimedEvent("打开手电筒时间");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        worker.start();
    }

    private void cleanup() {
    }

    /**
     * Runs one cycle for AutoOffThread. It turns the light on if it is not already lit and, when
     * flashDuration is set, keeps it on for that many milliseconds and then off for the same time.
     * For example, flashDuration 500 gives 500 ms on and 500 ms off, one blink per second. With 0
     * the light just stays on.
     */
    private void blinkFlash() {
        if (!torchActive) {
            flashController.turnOnFlash(FlashLightService.this);
            if (stopped || !flashOn) {
                // onDestroy or a turn-off ran meanwhile and may have put the light out before this
                // turn-on.
                flashController.releaseCamera(FlashLightService.this, false);
            }
            // Tells subscribers that the light is physically lit, which can differ from the on
            // state held in flashOn.
            EventBus.getDefault().post(new Message2(Message2.TYPE_POWER_INDICATOR, 1));
            torchActive = true;
        }
        if (flashDuration != 0) {
            sleepMillis(flashDuration);
            // The worker may have cleared torchActive during the sleep; in that case the off phase
            // and its second sleep are skipped.
            if (torchActive) {
                flashController.turnOff(FlashLightService.this);
                torchActive = false;
                EventBus.getDefault().post(new Message2(Message2.TYPE_POWER_INDICATOR, 0));
                sleepMillis(flashDuration);
            }
        }

    }

    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the main thread and answers a state query with the on flag, the rank and the blink
     * duration, which the background threads may be changing at that moment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message2 event) {
        if (event == null) {
            return;
        }
        switch (event.kind) {
            case Message2.TYPE_QUERY_FLASH_STATE://请求闪光时间
                EventBus.getDefault().post(new Message2(Message2.TYPE_FLASH_STATE, flashOn, flashRank, flashDuration));
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (FeatureSettings.isNotificationEnabled()) {
            NotificationService.sendAction(this, NotificationService.ACTION_CLOSE_FLASH_STYLE);
        }
        stopped = true;
        // Zeroing the duration means a blinkFlash already running does no further timed sleep, so
        // AutoOffThread gets back to its stopped check sooner.
        flashDuration = 0;

        // turnOffFlash and releaseCamera are passed false so shutdown never triggers the failure
        // listener and its toast. The camera is released also when the light was already off.
        if (flashOn) {
            flashController.turnOffFlash(this, false);
            flashController.releaseCamera(this, false);
            EventTracker.endTimedEvent("打开手电筒时间");
        } else {
            flashController.releaseCamera(this, false);
        }
        flashOn = false;

        try {
            // Wakes AutoOffThread if it is waiting on lock, so it sees stopped and ends.
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // -1 is the worker's stop signal, and it also unblocks take, which the stopped flag
            // alone cannot do.
            commandQueue.offer(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (null != flashController) {
                flashController.unregisterTorchCallback(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            EventBus.getDefault().unregister(this);
            NotificationService.stop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each pass checks the one-hour limit, runs one blink cycle while the light is on, and waits
     * on lock while it is off. Its only pauses are that wait and the sleeps inside blinkFlash.
     */
    private class AutoOffThread extends Thread {

        public void run() {

            while (!stopped) {

                // 3600000 ms is one hour. lastOnTime is not reset here, but flashOn only becomes
                // true again through command 1, which records a new time.
                if (lastOnTime > 0 && (System.currentTimeMillis() - lastOnTime) > 3600000) {//打开超过1小时，自动关闭
                    EventTracker.logEvent("超过1小时自动关闭手电筒次数");
                    flashOn = false;
                    torchActive = false;

                    if (flashController != null) {
                        flashController.turnOffFlash(FlashLightService.this, false);
                    }
                    EventBus.getDefault().post(new Message2(Message2.TYPE_FLASH_SWITCH, false));
                }

                try {
                    if (flashOn) {
                        blinkFlash();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // While the flash is off, this posts the off state and then waits on lock
                    // until a turn-on command or onDestroy wakes it. Both are checked again under
                    // the lock, so a wake-up that came after the first check is not missed.
                    if (!flashOn) {
                        EventBus.getDefault().post(new Message2(Message2.TYPE_POWER_INDICATOR, 0));
                        synchronized (lock) {
                            if (!stopped && !flashOn) lock.wait();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            cleanup();
        }

    }
}
