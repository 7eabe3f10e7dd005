/*
 * Routes runtime permission requests and delivers their results to callbacks. Each request* method
 * wraps requestPermission and, if the system request is denied, shows an explanatory dialog for
 * that permission whose outcome is passed to the caller's callback. A request that is not already
 * granted queues its callback under the permission name in a shared map guarded by lock. It then
 * asks the system directly on a BaseActivity, or through TokTvPermissionActivity otherwise.
 * dispatchResult, reached directly or through handleActivityResult, takes every callback queued
 * for that permission, runs them, and wakes any thread blocked in waitForPermission.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.BaseActivity;
import tv.tok.TokTvPermissionActivity;
import tv.tok.util.ActivityLauncher;

public class PermissionHelper {

    /**
     * Receives the outcome of a request: dispatchResult calls exactly one of the two methods on
     * each queued callback.
     */
    public static interface PermissionCallback {

        void onGranted();

        void onDenied();
    }

    /**
     * Guards pendingCallbacks, and is also the monitor that waitForPermission waits on and
     * dispatchResult notifies.
     */
    private static final Object lock = new Object();

    /**
     * Several requests for the same permission made before a result arrives share one list, and
     * all of them receive that one result.
     */
    private static final Map<String, List<PermissionCallback>> pendingCallbacks = new HashMap<>();

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void showOnboarding(Activity activity) {
        OnboardingDialog.showIfNeeded(activity);
    }

    /**
     * A null callback is allowed; the request is still made and the dialog still shown, but the
     * outcome is dropped.
     */
    public static void requestCamera(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.CAMERA, new PermissionCallback() {

            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onGranted();
            }

            @Override
            public void onDenied() {
                new CameraPermissionDialog(activity, new PermissionDialog.ResultCallback() {

                    @Override
                    public void onGranted() {
                        if (callback != null)
                            callback.onGranted();
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null)
                            callback.onDenied();
                    }
                }).show();
            }
        });
    }

    /**
     * Works like requestCamera, except that a denial shows IncomingSelfieCameraPermissionDialog
     * instead.
     */
    public static void requestCameraWithRationale(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.CAMERA, new PermissionCallback() {

            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onGranted();
            }

            @Override
            public void onDenied() {
                new IncomingSelfieCameraPermissionDialog(activity, new PermissionDialog.ResultCallback() {

                    @Override
                    public void onGranted() {
                        if (callback != null)
                            callback.onGranted();
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null)
                            callback.onDenied();
                    }
                }).show();
            }
        });
    }

    /**
     * A denial of READ_CONTACTS shows ContactsPermissionDialog, and its outcome is forwarded to
     * the callback.
     */
    public static void requestContacts(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.READ_CONTACTS, new PermissionCallback() {

            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onGranted();
            }

            @Override
            public void onDenied() {
                new ContactsPermissionDialog(activity, new PermissionDialog.ResultCallback() {

                    @Override
                    public void onGranted() {
                        if (callback != null)
                            callback.onGranted();
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null)
                            callback.onDenied();
                    }
                }).show();
            }
        });
    }

    /**
     * A denial of RECORD_AUDIO shows MicrophonePermissionDialog before the outcome is reported.
     */
    public static void requestMicrophone(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.RECORD_AUDIO, new PermissionCallback() {

            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onGranted();
            }

            @Override
            public void onDenied() {
                new MicrophonePermissionDialog(activity, new PermissionDialog.ResultCallback() {

                    @Override
                    public void onGranted() {
                        if (callback != null)
                            callback.onGranted();
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null)
                            callback.onDenied();
                    }
                }).show();
            }
        });
    }

    /**
     * Works like requestMicrophone, except that a denial shows IncomingCallMicPermissionDialog.
     */
    public static void requestMicrophoneWithRationale(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.RECORD_AUDIO, new PermissionCallback() {

            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onGranted();
            }

            @Override
            public void onDenied() {
                new IncomingCallMicPermissionDialog(activity, new PermissionDialog.ResultCallback() {

                    @Override
                    public void onGranted() {
                        if (callback != null)
                            callback.onGranted();
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null)
                            callback.onDenied();
                    }
                }).show();
            }
        });
    }

    /**
     * A denial of WRITE_EXTERNAL_STORAGE shows StoragePermissionDialog before the outcome is
     * reported.
     */
    public static void requestStorage(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {

            @Override
            public void onGranted() {
                if (callback != null)
                    callback.onGranted();
            }

            @Override
            public void onDenied() {
                new StoragePermissionDialog(activity, new PermissionDialog.ResultCallback() {

                    @Override
                    public void onGranted() {
                        if (callback != null)
                            callback.onGranted();
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null)
                            callback.onDenied();
                    }
                }).show();
            }
        });
    }

    static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        // An existing grant is reported synchronously, without queuing anything or asking the
        // system.
        if (hasPermission(activity, permission)) {
            if (callback != null)
                callback.onGranted();
        } else {
            queuePermissionRequest(activity, permission, callback);
        }
    }

    private static void queuePermissionRequest(Activity activity, String permission, PermissionCallback callback) {
        // With a null callback the system request is still made, but nothing is queued to receive
        // its result.
        if (callback != null) {
            synchronized (lock) {
                List<PermissionCallback> callbacks = pendingCallbacks.get(permission);
                if (callbacks == null) {
                    callbacks = new ArrayList<>();
                    pendingCallbacks.put(permission, callbacks);
                }
                callbacks.add(callback);
            }
        }
        // A BaseActivity asks the system directly with request code 0. Any other activity launches
        // TokTvPermissionActivity with the permission name in the "toktv.permission" extra, under
        // request code 0x106a.
        if (activity instanceof BaseActivity) {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, 0);
        } else {
            Intent intent = new Intent(activity, TokTvPermissionActivity.class);
            intent.putExtra("toktv.permission", permission);
            ActivityLauncher.startActivityForResult(activity, intent, 0x106a);
        }
    }

    public static void dispatchResult(String permission, boolean granted) {
        List<PermissionCallback> callbacks;
        synchronized (lock) {
            // Removing the list under the lock and running it outside means a callback can queue a
            // new request for the same permission; that request goes into a fresh list and is not
            // run in this pass.
            callbacks = pendingCallbacks.remove(permission);
        }
        if (callbacks != null) {
            for (PermissionCallback callback : callbacks) {
                if (granted) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
        }
        // Waiting threads are woken after every dispatch, granted or not; each one re-checks the
        // real permission state rather than this result.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void handleActivityResult(int resultCode, Intent data) {
        // Only RESULT_OK counts as granted. Without the "toktv.permission" extra nothing is
        // dispatched, and callbacks queued for that permission stay pending.
        boolean granted = (resultCode == Activity.RESULT_OK);
        String permission = (data != null) ? data.getStringExtra("toktv.permission") : null;
        if (permission != null) {
            dispatchResult(permission, granted);
        }
    }

    /**
     * Blocks the calling thread until the permission is granted. It re-checks only when
     * dispatchResult notifies, and an interrupt ends the wait with InterruptedException. The check
     * is made under the lock, so a result dispatched just after it still wakes the wait.
     */
    public static void waitForPermission(Context context, String permission) throws InterruptedException {
        synchronized (lock) {
            while (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                lock.wait();
            }
        }
    }
}
