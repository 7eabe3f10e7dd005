/*
 * Shows a one-time dialog from which the user can grant camera, microphone and contacts
 * permission, plus location when it is available, all on one screen. showIfNeeded loads the enable
 * flag, the manifest's location permission and the persisted "already shown" flag into static
 * fields on its first call. It then builds the dialog only if an offered permission is still
 * missing, and records in user prefs that the dialog was shown. Tapping a row goes through
 * PermissionHelper.requestPermission: a grant refreshes the rows and closes the dialog once
 * everything is granted, and a denial with no rationale opens the app's system settings page. On
 * dismiss, the share of granted permissions and each granted permission are sent to Analytics.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.util.ColorUtils;
import tv.tok.util.StringUtils;

class OnboardingDialog extends Dialog {

    /**
     * Set from resources on the first showIfNeeded call, and null until then; when it is false,
     * the other static fields are never filled in.
     */
    private static Boolean onboardingEnabled;

    /**
     * Mirrors the user pref "permissions.cumulativeDialogRequested". It stays null while
     * onboarding is disabled, which is harmless because the check at 77 short-circuits on
     * onboardingEnabled first.
     */
    private static Boolean cumulativeShown;

    /**
     * The fine or coarse location permission the manifest requests, whichever appears first in its
     * list; null when it requests neither.
     */
    private static String locationPermission;

    /**
     * Decides whether the location row is shown, whether it is counted in totalPermissions, and
     * whether a missing location grant is a reason to show the dialog.
     */
    private static Boolean locationAvailable;

    /**
     * Either 3 or 4. It is the target grantedCount must reach for the dialog to close itself, and
     * the divisor of the grant percentage sent on dismiss.
     */
    private int totalPermissions = 0;

    /**
     * Reset to zero and counted again on every refreshPermissionState call, so it always reflects
     * the most recent check.
     */
    private int grantedCount = 0;

    private Activity activity;

    /**
     * The orientation in effect when the views were last built; the layout listener compares it
     * with the current one to detect a rotation.
     */
    private int orientation;

    /*package*/ static void showIfNeeded(Activity activity) {
        // The configuration is read once per process, and later calls reuse the static fields.
        if (onboardingEnabled == null) {
            Resources r = activity.getResources();
            onboardingEnabled = r.getBoolean(R.bool.toktv_permissions_dialog_enabled);
            if (onboardingEnabled) {
                // detect what location permission we have, if any.
                PackageManager pm = activity.getPackageManager();
                try {
                    // GET_PERMISSIONS is the flag that fills requestedPermissions; the loop stops
                    // at the first location permission it finds, so if the manifest lists both,
                    // the earlier one wins.
                    PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                    String requestedPermissions[] = packageInfo.requestedPermissions;
                    for (String permission : requestedPermissions) {
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                            break;
                        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    // well, this shouldn't happen.
                }
                // Location is never offered after a geolocation opt-out, or when the manifest requests
                // neither location permission.
                locationAvailable = ((locationPermission != null) &&
                    r.getBoolean(R.bool.toktv_permissions_dialog_location_enabled) && !TokTvConfig.geolocationOptOut);

                SharedPreferences prefs = TokTvConfig.getUserPrefs(activity);
                // Because this flag is persisted, a dialog shown in an earlier launch keeps it
                // from appearing again.
                cumulativeShown = prefs.getBoolean("permissions.cumulativeDialogRequested", false);
            }
        }
        if (onboardingEnabled && !cumulativeShown) {
            boolean camera = PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA);
            boolean microphone = PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO);
            boolean contacts = PermissionHelper.hasPermission(activity, Manifest.permission.READ_CONTACTS);
            // locationPermission is checked for null before it is passed to hasPermission.
            boolean location = ((locationPermission != null) && PermissionHelper.hasPermission(activity, locationPermission));
            // Example: if camera, microphone and contacts are already granted and location is not
            // available, nothing is shown; if location is available but not granted, the dialog
            // appears.
            if (! camera || ! microphone || ! contacts || (locationAvailable && ! location)) {
                OnboardingDialog dialog = new OnboardingDialog(activity);
                dialog.show();
                // The dialog counts as shown as soon as it opens, even if the user cancels it
                // straight away.
                cumulativeShown = true;
                SharedPreferences prefs = TokTvConfig.getUserPrefs(activity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("permissions.cumulativeDialogRequested", true);
                // apply() writes asynchronously, and the static flag set above covers the current
                // process in the meantime.
                editor.apply();
            }
        }
    }

    private OnboardingDialog(Activity activity) {
        super(activity, R.style.TokTv_AppTheme_Translucent);
        this.activity = activity;
        // showIfNeeded sets locationAvailable before it constructs the dialog, so unboxing it here
        // cannot hit null.
        totalPermissions = (locationAvailable ? 4 : 3);
        setupViews();
    }

    /**
     * Called from the constructor and again after a rotation. setContentView replaces the whole
     * layout, so texts, listeners and row states are all bound again to the new views.
     */
    private void setupViews() {
        Resources r = activity.getResources();
        orientation = r.getConfiguration().orientation;
        setContentView(R.layout.toktv_dialog_permissions);

        View root = findViewById(R.id.toktv_root);

        // Results are read by position in this array: 0 is the image, 1 the title and 2 the
        // message. Any attribute the style leaves unset falls back to a built-in resource.
        TypedArray attrs = activity.obtainStyledAttributes(R.style.TokTv_Permission_View_Cumulative, new int[] {
            R.attr.toktvPermissionViewImage_Cumulative,
            R.attr.toktvPermissionViewTitle_Cumulative,
            R.attr.toktvPermissionViewMessage_Cumulative,
        });
        Drawable image = null;
        if (attrs.hasValue(0)) {
            image = attrs.getDrawable(0);
        } else {
            image = ColorUtils.getDrawable(activity, R.drawable.toktv_permission_request_mic);
        }
        if (image != null) {
            ImageView imageView = (ImageView)root.findViewById(R.id.toktv_permissions_image);
            imageView.setImageDrawable(image);
        }
        String title = null;
        if (attrs.hasValue(1)) {
            title = attrs.getString(1);
        } else {
            title = r.getString(R.string.toktv_dialog_permissions_title);
        }
        // An empty title or message leaves whatever text the layout already holds.
        if (! StringUtils.isEmpty(title)) {
            TextView titleView = (TextView)root.findViewById(R.id.toktv_permissions_title);
            titleView.setText(title);
        }
        String message = null;
        if (attrs.hasValue(2)) {
            message = attrs.getString(2);
        } else {
            message = r.getString(R.string.toktv_dialog_permissions_message);
        }
        if (! StringUtils.isEmpty(message)) {
            TextView messageView = (TextView)root.findViewById(R.id.toktv_permissions_message);
            messageView.setText(message);
        }
        // Recycled only after all three values have been read out.
        attrs.recycle();

        // rebuild the views once the orientation has changed
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // setupViews stores the new orientation, so the rebuild runs once per rotation and
                // does not loop. Posting defers it until the current layout callback has returned.
                if (orientation != activity.getResources().getConfiguration().orientation) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setupViews();
                        }
                    });
                }
            }
        });

        findViewById(R.id.toktv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog.cancel() ends in dismiss(), so cancelling still sends the analytics
                // below.
                cancel();
            }
        });
        findViewById(R.id.toktv_permission_cam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissionFor(Manifest.permission.CAMERA);
            }
        });
        findViewById(R.id.toktv_permission_mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissionFor(Manifest.permission.RECORD_AUDIO);
            }
        });
        findViewById(R.id.toktv_permission_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissionFor(Manifest.permission.READ_CONTACTS);
            }
        });
        if (locationAvailable) {
            findViewById(R.id.toktv_permission_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissionFor(locationPermission);
                }
            });
        } else {
            // The hidden row is never wired, and refreshPermissionState skips it as well.
            findViewById(R.id.toktv_permission_location).setVisibility(View.GONE);
        }

        refreshPermissionState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog is shown, so grants made elsewhere (for example in system
        // settings) are reflected in the rows.
        refreshPermissionState();
    }

    /**
     * A granted permission makes its row unclickable, swaps in the granted icon and adds one to
     * grantedCount. A missing one puts the row back to clickable with the normal icon. INVISIBLE
     * keeps both icons' space in the layout.
     */
    private void refreshPermissionState() {
        grantedCount = 0;
        if (PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA)) {
            findViewById(R.id.toktv_permission_cam).setClickable(false);
            findViewById(R.id.toktv_permission_cam_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.toktv_permission_cam_granted_icon).setVisibility(View.VISIBLE);
            grantedCount += 1;
        } else {
            findViewById(R.id.toktv_permission_cam).setClickable(true);
            findViewById(R.id.toktv_permission_cam_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.toktv_permission_cam_granted_icon).setVisibility(View.INVISIBLE);
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            findViewById(R.id.toktv_permission_mic).setClickable(false);
            findViewById(R.id.toktv_permission_mic_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.toktv_permission_mic_granted_icon).setVisibility(View.VISIBLE);
            grantedCount += 1;
        } else {
            findViewById(R.id.toktv_permission_mic).setClickable(true);
            findViewById(R.id.toktv_permission_mic_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.toktv_permission_mic_granted_icon).setVisibility(View.INVISIBLE);
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            findViewById(R.id.toktv_permission_contacts).setClickable(false);
            findViewById(R.id.toktv_permission_contacts_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.toktv_permission_contacts_granted_icon).setVisibility(View.VISIBLE);
            grantedCount += 1;
        } else {
            findViewById(R.id.toktv_permission_contacts).setClickable(true);
            findViewById(R.id.toktv_permission_contacts_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.toktv_permission_contacts_granted_icon).setVisibility(View.INVISIBLE);
        }
        if (locationAvailable) {
            if (PermissionHelper.hasPermission(activity, locationPermission)) {
                findViewById(R.id.toktv_permission_location).setClickable(false);
                findViewById(R.id.toktv_permission_location_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.toktv_permission_location_granted_icon).setVisibility(View.VISIBLE);
                grantedCount += 1;
            } else {
                findViewById(R.id.toktv_permission_location).setClickable(true);
                findViewById(R.id.toktv_permission_location_icon).setVisibility(View.VISIBLE);
                findViewById(R.id.toktv_permission_location_granted_icon).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Uses float division on the count from the last refresh. Example: 2 of 3 gives 0.6667 ×
        // 100 = 66.67, which rounds to 67.
        long grantPercentage = Math.round((grantedCount / (float)totalPermissions) * 100);
        Analytics.track(activity, "User", "PermissionOnboarding", "DialogShown", grantPercentage);
        // Each permission is checked again at dismiss time, apart from the percentage above.
        if (PermissionHelper.hasPermission(activity, Manifest.permission.CAMERA)) {
            Analytics.track(activity, "User", "PermissionOnboarding", "CameraGranted");
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            Analytics.track(activity, "User", "PermissionOnboarding", "MicrophoneGranted");
        }
        if (PermissionHelper.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            Analytics.track(activity, "User", "PermissionOnboarding", "ContactsGranted");
        }
        if (locationAvailable && PermissionHelper.hasPermission(activity, locationPermission)) {
            Analytics.track(activity, "User", "PermissionOnboarding", "LocationGranted");
        }
    }

    private void requestPermissionFor(final String permission) {
        // If the permission is already granted, onGranted runs at once; otherwise it runs after
        // the system result is dispatched.
        PermissionHelper.requestPermission(activity, permission, new PermissionHelper.PermissionCallback() {
            @Override
             public void onGranted() {
                refreshPermissionState();
                // The dialog closes itself only once every offered permission is granted;
                // otherwise it stays open for the remaining rows.
                if (totalPermissions == grantedCount) {
                    dismiss();
                }
            }

            @Override
            public void onDenied() {
                // When no rationale should be shown after a denial, the system will not prompt
                // again, so the settings page is the only way left to grant.
                if (! ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // “never ask again”: show the Settings app, at the app’s detail page.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                    // NEW_TASK opens the settings page in its own task, and EXCLUDE_FROM_RECENTS
                    // keeps that task out of the recent-apps list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    try {
                        activity.startActivity(intent);
                    } catch (Throwable ex) {
                        // ignore
                    }
                }
            }
        });
    }

}
