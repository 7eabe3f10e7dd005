/*
 * Runs a timed group-photo capture: once camera permission is granted, it opens the first
 * front-facing camera (or camera 0), shows a preview scaled to cover its container, and four
 * seconds later plays a three-two-one animation whose end calls takePicture. The resulting JPEG
 * comes back through onPictureTaken, which decodes and rotates it, crops and scales it to 480x640
 * and may offer it as the user's avatar. It then uploads it in an AsyncTask whose JSON reply
 * decides between opening SummaryActivity with the share texts and finishing with an error toast.
 * The activity, its countdown listeners and the nested CameraPreview share the camera,
 * previewStarted, stopped, displayRotation and preview-size fields. onStop releases the camera and
 * finishes the activity, and the stopped flag keeps a pending countdown or capture from touching a
 * released camera.
 */
package tv.tok.ui.groupphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.audio.SoundPlayer;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.IoUtils;
import tv.tok.util.MultipartUploader;
import tv.tok.util.RandomStrings;
import tv.tok.util.StringUtils;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Registered as the jpeg callback of takePicture, so onPictureTaken receives the compressed
 * capture on the main thread.
 */
public class GroupPhotoActivity extends BaseActivity implements Camera.PictureCallback {

    private static final String logTag = TokTvConfig.logTagPrefix + ".GroupPhotoActivity";

    private ViewGroup previewContainer;
    private ImageView capturedView;

    private OrientationEventListener orientationListener;

    private User user;
    private ProgressBar progressBar;

    private Camera camera;
    private int cameraId;
    /**
     * Degrees (0, 90, 180 or 270) given to setDisplayOrientation; onPictureTaken negates it to
     * turn the captured picture upright.
     */
    private int displayRotation;
    /**
     * Preview dimensions in screen orientation, swapped from the camera's size when
     * displayRotation is 90 or 270; CameraPreview scales its surface from them.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Cleared in onStart and set in onStop; the delayed countdown and the final capture both check
     * it so they do nothing after the activity has stopped.
     */
    private boolean stopped;
    /**
     * Tracks whether startPreview succeeded, so that surfaceChanged starts the preview only once
     * and onStop or surfaceDestroyed stop it only when running.
     */
    private boolean previewStarted;
    /**
     * Ensures openCamera posts the delayed countdown at most once per creation, even if it runs
     * again.
     */
    private boolean countdownScheduled;
    /**
     * True only when the platform shutter sound was switched off in openCamera; the shutter
     * callback then plays the bundled sound instead.
     */
    private boolean shutterSoundDisabled;

    private CameraPreview cameraPreview;

    private Bitmap background;
    /**
     * Generated once per creation and passed to the multipart uploader with the photo.
     */
    private String randomCode;
    private String serverUrl;
    private String title;
    private String shareTextDefault;
    private String shareTextFacebook;
    private String shareTextTwitter;
    private String shareTextInstagram;
    private String shareTextWechat;
    /**
     * Also acts as the marker for saving state: onSaveInstanceState writes the extras only when
     * this is non-null.
     */
    private String photoId;

    public GroupPhotoActivity() {
        super(R.layout.toktv_activity_group_photo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not forwarded to the superclass; the branch below reads the values
        // from it directly instead.
        super.onCreate(null);
        // A saved bundle wins over the intent, so values survive recreation; the keys match those
        // written in onSaveInstanceState and forwarded to SummaryActivity.
        if (savedInstanceState != null) {
            photoId = savedInstanceState.getString("id");
            serverUrl = savedInstanceState.getString("serverURL");
            this.title = savedInstanceState.getString("title");
            shareTextDefault = savedInstanceState.getString("shareText_default");
            shareTextFacebook = savedInstanceState.getString("shareText_facebook");
            shareTextTwitter = savedInstanceState.getString("shareText_twitter");
            shareTextInstagram = savedInstanceState.getString("shareText_instagram");
            shareTextWechat = savedInstanceState.getString("shareText_wechat");
        } else {
            photoId = getIntent().getStringExtra("id");
            serverUrl = getIntent().getStringExtra("serverURL");
            this.title = getIntent().getStringExtra("title");
            shareTextDefault = getIntent().getStringExtra("shareText_default");
            shareTextFacebook = getIntent().getStringExtra("shareText_facebook");
            shareTextTwitter = getIntent().getStringExtra("shareText_twitter");
            shareTextInstagram = getIntent().getStringExtra("shareText_instagram");
            shareTextWechat = getIntent().getStringExtra("shareText_wechat");
        }

        // The background, views, user and orientation listener are set up only when isRecreating()
        // is false; onStart and onStop test the same flag.
        if (!isRecreating()) {
            Point p = new Point();
            getWindowManager().getDefaultDisplay().getSize(p);
            int dw = p.x;
            int dh = p.y;
            // The loader is passed half of the longer screen side; a null result leaves the
            // background view unchanged.
            Bitmap b = GroupPhotoManager.loadBackground(this, Math.max(dw, dh) / 2);
            if (b != null) {
                int w = b.getWidth();
                int h = b.getHeight();
                float targetRatio = (float) dw / dh;
                float currentRatio = (float) w / h;
                // crop the background to the screen aspect ratio unless it is already close enough
                if (Math.abs(targetRatio - currentRatio) < 0.2f) {
                    background = b;
                } else {
                    int cropWidth, cropHeight;
                    // The crop keeps the full dimension on the side that is short for the screen
                    // ratio and trims the other one, centred. For example, on a 1080x1920 screen
                    // (ratio 0.5625) a 540x540 image (ratio 1.0) differs by 0.4375, so it is
                    // cropped: cropHeight is 540, cropWidth is round(540 * 0.5625) = 304, and x =
                    // (540 - 304) / 2 = 118, y = 0.
                    if (targetRatio > currentRatio) {
                        cropWidth = w;
                        cropHeight = Math.round(cropWidth / targetRatio);
                    } else {
                        cropHeight = h;
                        cropWidth = Math.round(cropHeight * targetRatio);
                    }
                    int x = (w - cropWidth) / 2;
                    int y = (h - cropHeight) / 2;
                    // The clamps and the min-style size arguments below keep the rectangle inside
                    // the source bitmap so createBitmap does not throw.
                    if (x < 0)
                        x = 0;
                    if (y < 0)
                        y = 0;
                    background = Bitmap.createBitmap(b, x, y,
                            cropWidth > w - x ? w - x : cropWidth, cropHeight > h - y ? h - y
                                    : cropHeight);
                    // createBitmap can return the source itself when the region covers it
                    // entirely, so the source is recycled only when a distinct copy was made.
                    if (background != b) {
                        b.recycle();
                    }
                }
            }
            randomCode = RandomStrings.generate(10);
            // A null user (not logged in) leaves the name label empty, skips the avatar prompt and
            // omits the user field from the upload.
            user = Session.isLoggedIn() ? Session.getCurrentUser() : null;
            progressBar = (ProgressBar) findViewById(R.id.toktv_progressbar);
            ImageView bgView = (ImageView) findViewById(R.id.toktv_groupphoto_bg);
            if (background != null) {
                bgView.setImageBitmap(background);
            }

            TextView date = (TextView) findViewById(R.id.toktv_date);
            TextView time = (TextView) findViewById(R.id.toktv_time);
            TextView name = (TextView) findViewById(R.id.toktv_name);

            Date now = new Date();
            String formattedDate = DateFormat.format("EEEE d MMMM", now).toString()
                    .toLowerCase(Locale.getDefault());
            date.setText(formattedDate);

            if (DateFormat.is24HourFormat(this)) {
                time.setText(DateFormat.format("k:mm", now));
            } else {
                time.setText(DateFormat.format("h:mm a", now));
            }

            name.setText(StringUtils.nullToEmpty(user != null ? user.getDisplayName() : null));

            previewContainer = (ViewGroup) findViewById(R.id.toktv_preview_container);
            // Each sensor update recomputes the camera rotation from the current display rotation
            // and calls setDisplayOrientation only when the value changed; until openCamera has
            // set camera it does nothing. It is enabled in onStart and disabled in onStop.
            orientationListener = new OrientationEventListener(this) {

                @Override
                public void onOrientationChanged(int orientation) {
                    if (camera != null) {
                        int newRotation = getCameraRotation(GroupPhotoActivity.this, cameraId);
                        if (newRotation != displayRotation) {
                            displayRotation = newRotation;
                            camera.setDisplayOrientation(displayRotation);
                        }
                    }
                }
            };
            // Reset here so the first openCamera after creation schedules the countdown.
            countdownScheduled = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cropped background shown by the background view; it is loaded only once per
        // creation.
        if (background != null) {
            background.recycle();
            background = null;
        }
    }

    private void startCountdown() {
        // The countdown is posted four seconds after the camera opens, so the activity may have
        // stopped by then; in that case nothing starts.
        if (!stopped) {
            ImageView three = (ImageView) findViewById(R.id.toktv_number_three);
            ImageView two = (ImageView) findViewById(R.id.toktv_number_two);
            ImageView one = (ImageView) findViewById(R.id.toktv_number_one);

            // Each digit gets its own Animation instance because each needs its own listener to
            // chain to the next digit.
            Animation threeAnim = AnimationUtils
                    .loadAnimation(this, R.anim.toktv_group_photo_number_fade_out);
            Animation twoAnim = AnimationUtils.loadAnimation(this,
                    R.anim.toktv_group_photo_number_fade_out);
            Animation oneAnim = AnimationUtils.loadAnimation(this,
                    R.anim.toktv_group_photo_number_fade_out);

            // Three fades, then starts two; two fades, then starts one; one has no successor, so
            // its end fires the finish callback that takes the picture.
            FadeOutListener threeFade = new FadeOutListener(three, twoAnim, two);
            FadeOutListener twoFade = new FadeOutListener(two, oneAnim, one);
            FadeOutListener oneFade = new FadeOutListener(one, null, null);
            oneFade.setFinishCallback(new CountdownCallback() {

                @Override
                public void onFinished() {
                    // The camera is null after onStop released it, so both checks are needed
                    // before takePicture.
                    if (!stopped && camera != null) {
                        try {
                            camera.takePicture(new Camera.ShutterCallback() {

                                @Override
                                public void onShutter() {
                                    // Plays the bundled shutter sound only when the system shutter
                                    // sound was turned off in openCamera, so exactly one
                                    // shutter sound is heard either way.
                                    if (shutterSoundDisabled) {
                                        SoundPlayer.playResource(
                                                GroupPhotoActivity.this,
                                                1,
                                                R.raw.toktv_camera_shutter);
                                    }
                                }
                            }, null, GroupPhotoActivity.this);
                        } catch (Throwable t) {
                            // A takePicture failure ends the session with a general error toast
                            // rather than leaving the user on a frozen countdown.
                            Log.e(logTag, "unable to take picture", t);
                            Toast.makeText(GroupPhotoActivity.this,
                                    R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
            });

            threeAnim.setAnimationListener(threeFade);
            twoAnim.setAnimationListener(twoFade);
            oneAnim.setAnimationListener(oneFade);
            // The countdown sound plays on channel 1, the same channel onStop silences with
            // stopPlayback(1).
            SoundPlayer.playResource(this, 1, R.raw.toktv_countdown);
            // Only the first animation is started here; the listeners start the rest in sequence.
            three.startAnimation(threeAnim);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Negating the display rotation undoes the orientation applied to the preview; a null
        // result means the bytes could not be decoded.
        Bitmap bitmap = decodeRotated(data, -displayRotation);
        if (bitmap == null) {
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > 0 && height > 0) {
                // Pictures that are not exactly 480x640 are centre-cropped to 3:4 and scaled onto
                // a new 480x640 bitmap. For example, 720x1280 (ratio 0.5625 < 0.75) keeps width
                // 720, takes height round(720 / 0.75) = 960 and offsets dy = (1280 - 960) / 2 =
                // 160. A 1200x1600 picture is already 3:4, so the whole frame is scaled down.
                if (width != 480 || height != 640) {
                    float targetRatio = 3f / 4f;
                    float currentRatio = (float) width / height;
                    int cropWidth, cropHeight;
                    if (currentRatio < targetRatio) {
                        cropWidth = width;
                        cropHeight = Math.round(cropWidth / targetRatio);
                    } else {
                        cropHeight = height;
                        cropWidth = Math.round(cropHeight * targetRatio);
                    }
                    int dx = (width - cropWidth) / 2;
                    int dy = (height - cropHeight) / 2;
                    int rWidth = 480;
                    int rHeight = 640;
                    Bitmap b = Bitmap.createBitmap(rWidth, rHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);
                    canvas.drawBitmap(bitmap, new Rect(dx, dy, dx + cropWidth, dy + cropHeight),
                            new Rect(0, 0, rWidth, rHeight), null);
                    // The decoded picture is recycled once copied; from here on only the 480x640
                    // bitmap is used.
                    bitmap.recycle();
                    bitmap = b;
                }
                try {
                    // Stopping the preview freezes the screen on the capture; a failure only
                    // prints a stack trace because the picture is already in hand.
                    camera.stopPreview();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The still is shown in the overlay view added on top of the preview in
                // openCamera, and the live preview is hidden.
                capturedView.setImageBitmap(bitmap);
                capturedView.setVisibility(View.VISIBLE);
                cameraPreview.setVisibility(View.GONE);
                final Bitmap avatarBitmap = bitmap;
                // The avatar prompt appears only for a logged-in user with neither a picture URL
                // nor a picture path, and only if the "don't ask again" preference is unset.
                if (user != null &&
                        user.getPictureUrl() == null &&
                        user.getPicturePath() == null) {
                    final SharedPreferences preferences = TokTvConfig.getUserPrefs(this);
                    if (!preferences.getBoolean("groupphoto.useasavatar.dontaskagain", false)) {
                        // The dialog is not cancelable, so exactly one of its three buttons runs,
                        // and each of them ends by uploading the photo.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.toktv_usegroupphotoasavatar_confirm);
                        builder.setPositiveButton(R.string.toktv_yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The avatar is built from a scaled copy, so avatarBitmap
                                        // stays valid for the upload that follows.
                                        updateAvatar(user, avatarBitmap);
                                        uploadGroupPhoto(avatarBitmap, serverUrl, photoId, user, randomCode,
                                                title);
                                    }
                                });
                        builder.setNegativeButton(R.string.toktv_no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        uploadGroupPhoto(avatarBitmap, serverUrl, photoId, user, randomCode,
                                                title);
                                    }
                                });
                        builder.setNeutralButton(R.string.toktv_dontaskagain,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Stores the opt-out so later captures go straight to the
                                        // upload.
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean(
                                                "groupphoto.useasavatar.dontaskagain", true);
                                        editor.apply();
                                        uploadGroupPhoto(avatarBitmap, serverUrl, photoId, user, randomCode,
                                                title);
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                        // Returning here leaves the upload to the dialog buttons; falling through
                        // would upload the photo twice.
                        return;
                    }
                    uploadGroupPhoto(avatarBitmap, serverUrl, photoId, user, randomCode, title);
                } else {
                    uploadGroupPhoto(avatarBitmap, serverUrl, photoId, user, randomCode, title);
                }
            } else {
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void updateAvatar(User user, Bitmap bitmap) {
        byte[] data;
        try {
            float w1 = bitmap.getWidth();
            float h1 = bitmap.getHeight();
            // The bitmap is scaled so it covers a side x side square, then centred. For example,
            // with a 480x640 photo and a side of 240, scale = max(0.5, 0.375) = 0.5, giving
            // 240x320, which is moved up by (320 - 240) / 2 = 40.
            int side = getResources().getInteger(R.integer.toktv_profile_picture_side);
            float scale;
            scale = Math.max(side / w1, side / h1);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(-((w1 * scale - side) / 2), -((h1 * scale - side) / 2));

            Paint transparent = new Paint();
            transparent.setColor(Color.TRANSPARENT);
            Bitmap src = bitmap;
            // Only the new square bitmap is recycled below; the caller's photo is left intact for
            // the upload.
            bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(0, 0, side, side, transparent);
            canvas.drawBitmap(src, matrix, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The square is encoded as JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            IoUtils.closeQuietly(stream);
            bitmap.recycle();

            data = stream.toByteArray();
        } catch (Throwable t) {
            Log.e(logTag, "unexpected error while converting picture to avatar", t);
            return;
        }
        // Sends the existing first name, last name and username unchanged, with only the picture
        // data changed.
        UserManager.uploadProfile(this, user.getFirstName(), user.getLastName(),
                user.getUsername(), data, null);
    }

    /**
     * Shows the progress bar, compresses and uploads in the background, and on the main thread
     * turns the server's JSON reply into either SummaryActivity or an error toast, finishing this
     * activity in both cases.
     */
    private void uploadGroupPhoto(final Bitmap bitmap, final String serverUrl,
            final String photoId,
            final User userTo, final String randomCode,
            final String pictureTitle) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Runs only if the task is cancelled, in place of onPostExecute, so the bitmap is
                // still released.
                bitmap.recycle();
            }

            @Override
            protected String doInBackground(Void... params) {
                ByteArrayOutputStream stream = null;
                byte[] data;
                try {
                    stream = new ByteArrayOutputStream();
                    // JPEG quality 80 here, lower than the avatar's 100; a compression failure
                    // returns null, which onPostExecute treats as a server error.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                } catch (Exception e) {
                    Log.e(logTag, "unable to compress picture in JPEG format", e);
                    return null;
                } finally {
                    IoUtils.closeQuietly(stream);
                }
                // The form fields are id, user (only when a user is present), version "v2" and
                // upload "Upload", sent with the JPEG bytes.
                Properties multipartParams = new Properties();
                multipartParams.put("id", photoId);
                if (userTo != null) {
                    multipartParams.put("user", userTo.getId());
                }
                multipartParams.put("version", "v2");
                multipartParams.put("upload", "Upload");
                data = stream.toByteArray();
                try {
                    // Returns the response text, or null after logging if the upload throws.
                    return MultipartUploader.upload(serverUrl, multipartParams, randomCode,
                            "image/jpeg", data);
                } catch (Exception e) {
                    Log.e(logTag, "unable to upload picture data", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (capturedView != null) {
                    // The overlay is cleared before the bitmap is recycled so the view never draws
                    // a recycled bitmap.
                    capturedView.setImageDrawable(null);
                }
                bitmap.recycle();
                progressBar.setVisibility(View.INVISIBLE);
                boolean gotError;
                // A null result, a reply that is not JSON or a missing groupPhotoURL all set
                // gotError; messageURL is optional. Whenever gotError stays false, groupPhoto is
                // non-null, so each path either opens the summary or shows the toast and finishes.
                if (result != null) {
                    gotError = false;
                    JSONObject object;
                    try {
                        object = new JSONObject(result);
                    } catch (JSONException e) {
                        object = null;
                        gotError = true;
                    }
                    String groupPhoto = null;
                    String message = null;
                    if (object != null) {
                        try {
                            groupPhoto = object.getString("groupPhotoURL");
                        } catch (JSONException e) {
                            gotError = true;
                        }
                        if (!gotError) {
                            message = object.optString("messageURL", null);
                        }
                    }
                    if (groupPhoto != null) {
                        Intent intent = new Intent(GroupPhotoActivity.this, SummaryActivity.class);
                        intent.putExtra("image_url", groupPhoto);
                        // An empty messageURL is treated like a missing one and not passed on.
                        if (message != null && message.length() > 0) {
                            intent.putExtra("message_url", message);
                        }
                        intent.putExtra("title", pictureTitle);
                        intent.putExtra("shareText_default", shareTextDefault);
                        intent.putExtra("shareText_facebook", shareTextFacebook);
                        intent.putExtra("shareText_twitter", shareTextTwitter);
                        intent.putExtra("shareText_instagram", shareTextInstagram);
                        intent.putExtra("shareText_wechat", shareTextWechat);
                        ActivityLauncher.launch(GroupPhotoActivity.this, intent);
                        finish();
                        return;
                    }
                } else {
                    gotError = true;
                }
                if (gotError) {
                    Toast.makeText(GroupPhotoActivity.this,
                            R.string.toktv_group_photo_server_unreachable,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Extras are saved only once an id is known; onCreate reads them back under the same keys.
        if (photoId != null) {
            outState.putString("id", photoId);
            outState.putString("serverURL", serverUrl);
            outState.putString("title", title);
            outState.putString("shareText_default", shareTextDefault);
            outState.putString("shareText_facebook", shareTextFacebook);
            outState.putString("shareText_twitter", shareTextTwitter);
            outState.putString("shareText_instagram", shareTextInstagram);
            outState.putString("shareText_wechat", shareTextWechat);
        }
    }

    private void openCamera() {

        // The camera setup is skipped when a camera is already open; the preview views and the
        // countdown handling below still run.
        if (camera == null) {
            int cid = 0;
            try {
                // Picks the first front-facing camera; without one, cid stays 0.
                for (int i = 0, l = Camera.getNumberOfCameras(); i < l; i++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cid = i;
                        break;
                    }
                }
                // Camera.open throws when the camera is in use or unavailable; that and a null
                // camera both end the activity with a toast.
                camera = Camera.open(cid);
                if (camera == null)
                    throw new Exception("camera is null");
            } catch (Exception e) {
                Log.e(logTag, "unable to open camera", e);
                Toast.makeText(this, "unable to open camera", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            shutterSoundDisabled = false;
            // Turning off the platform shutter sound needs API 17 and a camera that reports
            // canDisableShutterSound; the shutter callback then plays the bundled sound.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cid, info);
                    if (info.canDisableShutterSound) {
                        camera.enableShutterSound(false);
                        shutterSoundDisabled = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cameraId = cid;
            displayRotation = getCameraRotation(this, cameraId);

            // Preview and picture sizes are chosen separately, each aiming at 3:4 near 480x640 for
            // the current rotation.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = chooseSize(parameters.getSupportedPreviewSizes(),
                    parameters.getPreviewSize(), displayRotation);
            Camera.Size pictureSize = chooseSize(parameters.getSupportedPictureSizes(),
                    parameters.getPictureSize(), displayRotation);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            // Focus, antibanding and white balance modes are set only when listed as supported.
            if (supportsMode(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (supportsMode(parameters.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_AUTO)) {
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            }
            if (supportsMode(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
            // If the camera rejects the combined parameters, the failure is only printed and the
            // camera keeps its previous settings.
            try {
                camera.setParameters(parameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            camera.setDisplayOrientation(displayRotation);
            // Camera sizes are in sensor orientation, so at 90 or 270 degrees width and height
            // swap. For example, a 640x480 preview gives previewWidth 480 and previewHeight 640.
            if (displayRotation == 90 || displayRotation == 270) {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            } else {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }
        }

        // New preview and overlay views are created on every call; the overlay is added second so
        // it sits above the preview once the picture is shown.
        cameraPreview = new CameraPreview(this);
        capturedView = new ImageView(this);
        capturedView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        capturedView.setVisibility(View.GONE);

        previewContainer.addView(cameraPreview);
        previewContainer.addView(capturedView);
        if (!countdownScheduled) {
            countdownScheduled = true;
            // The countdown starts four seconds after the first successful camera open, giving the
            // group time to pose.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    startCountdown();
                }
            }, 4000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRecreating()) {
            // Cleared before the permission request so the countdown and capture are allowed
            // again.
            stopped = false;
            PermissionHelper.requestCameraWithRationale(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // The permission result can arrive after the activity began finishing, so the
                    // camera is opened only while it is still live.
                    if (!isFinishing()) {
                        openCamera();
                    }
                }

                @Override
                public void onDenied() {
                    if (!isFinishing()) {
                        Toast.makeText(GroupPhotoActivity.this,
                                R.string.toktv_permission_camera_missing,
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            });
            // Starts the rotation updates that keep the preview upright while the device turns.
            orientationListener.enable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isRecreating()) {
            stopped = true;
            // Silences channel 1, used by the countdown and shutter sounds.
            SoundPlayer.stopPlayback(1);
            if (cameraPreview != null) {
                // Removing both views lets the next openCamera add fresh ones without duplicates.
                previewContainer.removeView(cameraPreview);
                cameraPreview = null;
            }
            if (capturedView != null) {
                previewContainer.removeView(capturedView);
                capturedView = null;
            }
            orientationListener.disable();
            // Teardown order is cancel focus, stop the preview if it is running, detach the
            // surface, release; each step swallows its own failure so the remaining steps still
            // run.
            if (camera != null) {
                try {
                    camera.cancelAutoFocus();
                } catch (Throwable t) {
                }
                if (previewStarted) {
                    try {
                        camera.stopPreview();
                    } catch (Throwable t) {
                    }
                    previewStarted = false;
                }
                try {
                    camera.setPreviewDisplay(null);
                } catch (Throwable t) {
                }
                try {
                    camera.release();
                } catch (Throwable t) {
                }
                camera = null;
            }
            // Stopping always ends the session, so a later start never resumes a half-finished
            // capture.
            if (!isFinishing()) {
                finish();
            }
        }
    }

    // Display orientation for the camera, taking the screen rotation and front-facing mirroring into account
    private static int getCameraRotation(Activity context, int cameraId) {
        // The display rotation is turned into degrees; any value other than 90, 180 or 270 counts
        // as 0.
        int rotation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        switch (context.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        // For a front camera, the sum of sensor and display angles is negated to account for
        // mirroring. For example, sensor 270 and display 0 give (270 + 0) % 360 = 270, then (360 -
        // 270) % 360 = 90. For a back camera with sensor 90 and display 90, the result is (90 - 90
        // + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + rotation) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            rotation = (info.orientation - rotation + 360) % 360;
        }
        return rotation;
    }

    // Picks the size closest to 480x640 (swapped for landscape), by aspect ratio first and then by area
    private static Camera.Size chooseSize(List<Camera.Size> sizes, Camera.Size fallback,
            int givenRotation) {
        Camera.Size bestSize;
        int targetWidth = 640;
        int targetHeight = 480;
        // With fewer than two candidates there is nothing to choose, so the camera's current size
        // is returned unchanged.
        if (sizes != null && sizes.size() >= 2) {
            // At 0 or 180 degrees the target becomes 480x640 (height 640, width 640 * 3 / 4). At
            // 90 or 270 it stays 640x480, because sizes are in sensor orientation, which the
            // rotation turns upright.
            if (givenRotation % 180 == 0) {
                targetHeight = targetWidth;
                targetWidth = targetHeight * 3 / 4;
            }
            bestSize = sizes.get(0);
            float bestCost = Math.abs(((float) targetWidth / targetHeight) -
                    ((float) bestSize.width / bestSize.height));
            int bestDiff = Math.abs(targetWidth * targetHeight - bestSize.width * bestSize.height);
            for (int i = 1; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                float cost = Math.abs(((float) targetWidth / targetHeight) -
                        ((float) size.width / size.height));
                int diff = Math.abs(targetWidth * targetHeight - size.width * size.height);
                // A better ratio match always wins, and an equal ratio is broken by closer area.
                // For example, with target 640x480, 1280x720 has ratio cost 0.444 and loses to
                // 800x600, which has cost 0 and area difference 172800. That in turn loses to
                // 640x480, which has cost 0 and difference 0.
                if ((cost < bestCost) || (cost == bestCost && diff < bestDiff)) {
                    bestCost = cost;
                    bestDiff = diff;
                    bestSize = size;
                }
            }
        } else {
            bestSize = fallback;
        }
        return bestSize;
    }

    private static boolean supportsMode(List<String> list, String mode) {
        // A null list, which the camera returns for unsupported features, counts as unsupported.
        return list != null && list.contains(mode);
    }

    // Decodes and rotates the picture, retrying once after an OutOfMemoryError
    private Bitmap decodeRotated(byte[] data, int rotation) {
        Bitmap bitmap = null;
        // At most two attempts: an OutOfMemoryError triggers a garbage collection and one retry,
        // and a second error is rethrown. An undecodable buffer yields null, which the caller
        // handles.
        for (int i = 0; i < 2; i++) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (rotation != 0 && bitmap != null) {
                    Bitmap original = bitmap;
                    bitmap = rotateBitmap(bitmap, rotation);
                    // The unrotated bitmap is recycled only when rotation produced a distinct
                    // copy.
                    if (bitmap != original) {
                        original.recycle();
                    }
                }
                break;
            } catch (OutOfMemoryError e) {
                System.gc();
                if (i == 1) {
                    throw e;
                }
            }
        }
        return bitmap;
    }

    private Bitmap rotateBitmap(Bitmap source, int rotation) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        // Rotating about the centre with createBitmap yields a bitmap sized to the rotated bounds,
        // so a 90-degree turn swaps width and height; filtering smooths the resampled pixels.
        matrix.postRotate(rotation, w / 2f, h / 2f);
        source = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
        return source;
    }

    /**
     * Called by the last FadeOutListener when the final digit has faded, to trigger the capture.
     */
    private interface CountdownCallback {

        void onFinished();
    }

    // Shows one countdown number, then starts the next one or fires the finish callback
    private class FadeOutListener implements Animation.AnimationListener {

        private View currentView;
        /**
         * Both are null for the last digit, which instead uses finishCallback.
         */
        private Animation nextAnimation;
        private View nextView;
        private CountdownCallback finishCallback;

        private FadeOutListener(View view, Animation nextAnimation, View nextView) {
            this.nextAnimation = nextAnimation;
            this.currentView = view;
            this.nextView = nextView;
        }

        private void setFinishCallback(CountdownCallback finishCallback) {
            this.finishCallback = finishCallback;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The digit is shown only while its fade runs.
            currentView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            currentView.setVisibility(View.GONE);
            // Chaining from the end of one animation to the start of the next keeps the digits
            // strictly one after another.
            if (nextAnimation != null && nextView != null) {
                nextView.startAnimation(nextAnimation);
            } else if (finishCallback != null) {
                finishCallback.onFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    // Hosts the camera preview surface, scaled to cover the whole container
    public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

        /**
         * childWidth and childHeight are the surface's size; they start at 100 until
         * surfaceCreated computes the real ones.
         */
        private SurfaceHolder surfaceHolder;
        private SurfaceView surfaceView;
        private int childWidth;
        private int childHeight;

        public CameraPreview(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            surfaceView = new SurfaceView(context);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            addView(surfaceView);
            childWidth = 100;
            childHeight = 100;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The surface is centred and may be larger than the container, so its overflow on one
            // axis is cut off, giving a cover fit. For example, a 1080x1500 container with a
            // 1125x1500 child gets x = (1080 - 1125) / 2 = -22.
            int x = (r - l - childWidth) / 2;
            int y = (b - t - childHeight) / 2;
            int w = x + childWidth;
            int h = y + childHeight;
            surfaceView.layout(x, y, w, h);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            int dw = getWidth();
            int dh = getHeight();
            // The larger scale factor makes the preview cover the container without distortion.
            // For example, 1080x1500 with a 480x640 preview gives scale max(2.25, 2.34375) =
            // 2.34375, so the child is 1125x1500. This relies on openCamera having set
            // previewWidth and previewHeight before adding this view.
            float scale = Math.max((float) dw / previewWidth, (float) dh / previewHeight);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
            invalidate();
            requestLayout();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The preview is attached and started on the first surface change; a failure leaves
            // previewStarted false, so a later change retries.
            if (camera != null && !previewStarted) {
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    previewStarted = true;
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the preview is stopped and detached here; the camera itself stays open until
            // onStop releases it.
            if (camera != null) {

                if (previewStarted) {
                    try {
                        camera.stopPreview();
                    } catch (Throwable t) {
                    }
                    previewStarted = false;
                }
                try {
                    camera.setPreviewDisplay(null);
                } catch (Throwable t) {
                }
            }
        }
    }
}
