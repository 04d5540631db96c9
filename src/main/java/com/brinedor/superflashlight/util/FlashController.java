/*
 * Switches the device's flash on and off along one of two paths, picked by API level. From Android
 * M it calls CameraManager.setTorchMode on camera id "0" and remembers the result in torchOn.
 * Below M it opens the legacy Camera, sets the torch flash mode and keeps a preview running on an
 * offscreen SurfaceTexture. Every public switching call checks FEATURE_CAMERA_FLASH first. Errors
 * release the legacy camera and are reported through ErrorListener and, for the on and off calls,
 * through FailureListener.
 */
package com.brinedor.superflashlight.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * Controls the device flash light usage
 */
@TargetApi(Build.VERSION_CODES.M)
public class FlashController {
    public static final String MSG_NO_PERMISSION = "CAMERA permission not granted!";
    public static final String MSG_UNAVAILABLE = "Flash Light unavailable!";
    public static final String MSG_NOT_SUPPORTED = "The flash is not supported!";
    private static final String TAG = "PhoneSettingsManager";
    private Camera camera;
    private CameraManager.TorchCallback torchCallback;
    private FailureListener failureListener;
    private ErrorListener errorListener;
    /**
     * Guards against starting the legacy preview twice; it is cleared by releaseCamera, which
     * stops the preview.
     */
    boolean previewStarted = false;
    /**
     * The torch state as last set through this object on the M path; it does not follow changes
     * made by other apps.
     */
    private boolean torchOn = false;
    private CameraManager cameraManager;

    public boolean isFlashSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Change the current flash on->off and off->on
     */
    public void toggleFlash(Context context) {
        try {
            if (!isFlashSupported(context)) {
                notifyError(MSG_NOT_SUPPORTED);
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = getCameraManager(context);
                // The new state is stored only after setTorchMode returns, so if that call throws,
                // torchOn keeps its old value.
                cameraManager.setTorchMode("0", !torchOn);
                torchOn = !torchOn;
            } else {
                if (camera == null) {
                    camera = Camera.open();
                }

                Camera.Parameters params = camera.getParameters();

                // The legacy path decides from the camera's current flash mode; torchOn is neither
                // read nor updated here.
                if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);

                    if (previewStarted) {
                    }
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);

                    if (!previewStarted) {
                        // The preview goes to an offscreen SurfaceTexture, so no view is needed.
                        SurfaceTexture st = new SurfaceTexture(0);
                        camera.setPreviewTexture(st);
                        camera.startPreview();
                        previewStarted = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is reported as MSG_NO_PERMISSION, whether it comes from a missing
            // permission or a camera in use. The camera is released and the field cleared, so the
            // next call opens it again.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
            Log.e(TAG, MSG_UNAVAILABLE);
            notifyError(MSG_NO_PERMISSION);
        }
    }

    /**
     * Lights the flash and leaves it on. Unlike toggleFlash, it calls the failure listener both
     * when the flash is unsupported and when anything throws, so the caller can reset its own
     * state.
     */
    public void turnOnFlash(Context context) {
        try {

            if (!isFlashSupported(context)) {
                notifyError(MSG_NOT_SUPPORTED);
                notifyFailure();
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = getCameraManager(context);
                cameraManager.setTorchMode("0", true);
                torchOn = true;
            } else {
                if (camera == null) {
                    camera = Camera.open();
                }

                Camera.Parameters params = camera.getParameters();

                if (params == null) {
                    return;
                }

                // The legacy camera is already in torch mode, so there is nothing to do and the
                // preview is not touched.
                if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                    return;
                }

                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                if (!previewStarted) {
                    SurfaceTexture st = new SurfaceTexture(0);
                    camera.setPreviewTexture(st);
                    camera.startPreview();
                    previewStarted = true;
                }
            }
        } catch (Exception e) {
            // The listener runs before the camera is released, on the caller's thread.
            notifyFailure();
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
            Log.e(TAG, MSG_UNAVAILABLE);
            notifyError(MSG_NO_PERMISSION);
        }

    }

    private void notifyFailure() {
        if (failureListener != null) {
            failureListener.onFailure();
        }
    }

    /**
     * Turn off the flash
     */
    public void turnOff(Context context) {
        // Always passes true, so any failure reaches the failure listener.
        turnOffFlash(context, true);
    }

    /**
     * Turns the flash off without releasing the camera. needNotify decides only whether
     * FailureListener is called; ErrorListener always is. On the legacy path, a released camera is
     * opened again just to read and clear its flash mode.
     */
    public void turnOffFlash(Context context, boolean needNotify) {
        try {
            if (!isFlashSupported(context)) {
                notifyError(MSG_NOT_SUPPORTED);//不支持手电筒
                if (needNotify) {
                    notifyFailure();
                }
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = getCameraManager(context);
                cameraManager.setTorchMode("0", false);
                torchOn = false;
            } else {
                if (camera == null) {
                    camera = Camera.open();
                }

                Camera.Parameters params = camera.getParameters();

                if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    return;
                }
            }

        } catch (Exception e) {
            if (needNotify) {
                notifyFailure();
            }
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
            Log.e(TAG, MSG_UNAVAILABLE);
            notifyError(MSG_NO_PERMISSION);
        }
    }

    public void stopFlash(Context context) {
        releaseCamera(context, true);
    }

    /**
     * Switches the flash off and, on the legacy path, stops the preview and frees the camera so
     * the next call opens a fresh one. On the M path there is no camera object, so this only turns
     * the torch off. previewStarted is cleared first, even if the rest fails.
     */
    public void releaseCamera(Context context, boolean needNotify) {
        previewStarted = false;
        try {
            if (!isFlashSupported(context)) {
                notifyError(MSG_NOT_SUPPORTED);
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = getCameraManager(context);
                cameraManager.setTorchMode("0", false);
                torchOn = false;
            } else {
                if (camera == null) {
                    camera = Camera.open();
                }

                // A second null check covers Camera.open returning null, which it does on devices
                // without a back-facing camera.
                if (camera == null) {
                    return;
                }

                Camera.Parameters params = camera.getParameters();

                if (params != null && Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
                // The preview is stopped before release, and the field is nulled so later calls
                // open the camera again.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
            Log.e(TAG, MSG_UNAVAILABLE);
            notifyError(MSG_NO_PERMISSION);
        }
    }

    /**
     * The callback only logs torch changes and unavailability; nothing else acts on them.
     */
    private void createTorchCallback() {
        torchCallback = new CameraManager.TorchCallback() {

            @Override
            public void onTorchModeUnavailable(String cameraId) {
                super.onTorchModeUnavailable(cameraId);
                Logger.logError("cameraId = " + cameraId + " onTorchModeUnavailable");
            }

            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                Logger.logError("cameraId = " + cameraId + " onTorchModeChanged enabled = " + enabled);
            }
        };
    }

    /**
     * Register a callback to be invoked when the torch mode
     * of any torch has changed.<br/>
     * Only valid on Android M or higher.
     *
     * @param context use this method to register a TorchCallback
     */
    public void registerTorchCallback(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = getCameraManager(context);
                if (null == cameraManager) {
                    return;
                }
                createTorchCallback();
                // A null handler makes the callbacks run on the calling thread's looper.
                cameraManager.registerTorchCallback(torchCallback, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unregister a callback to be invoked when the torch mode
     * of any torch has changed.<br/>
     * Only valid on Android M or higher.
     *
     * @param context use this method to unregister the TorchCallback
     */
    public void unregisterTorchCallback(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager = getCameraManager(context);
                // There is nothing to remove if registration never created a callback.
                if (null == cameraManager || null == torchCallback) {
                    return;
                }
                cameraManager.unregisterTorchCallback(torchCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFailureListener(FailureListener flashFailedListener) {
        failureListener = flashFailedListener;
    }

    /**
     * On M it reports the cached torchOn. Below M it asks the camera for its flash mode, opening
     * the camera if needed. Any exception returns false after freeing the legacy camera.
     */
    public boolean isFlashOn(Context context) {
        try {
            if (!isFlashSupported(context)) {
                notifyError(MSG_NOT_SUPPORTED);
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return torchOn;
            } else {
                if (camera == null) {
                    camera = Camera.open();
                }
                return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
            }
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            camera = null;
            e.printStackTrace();
            Log.e(TAG, MSG_UNAVAILABLE);
            return false;
        }
    }

    /**
     * Caches the CameraManager in the field, taken from the application context; below Lollipop it
     * stays null.
     */
    private CameraManager getCameraManager(Context context) {
        if (null == cameraManager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            }
        }
        return cameraManager;
    }

    /**
     * Does nothing when no ErrorListener is set.
     */
    private void notifyError(String message) {
        if (errorListener != null)
            errorListener.onError(message);
    }

    /**
     * Notify if blitz fails
     */
    public interface FailureListener {
        /**
         * Called on whatever thread made the failing call.
         */
        public void onFailure();
    }

    /**
     * Notifies if an error occurs
     */
    public interface ErrorListener {
        public void onError(String message);
    }

}
