package tv.tok.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Locale;

import org.jivesoftware.smackx.vcardtemp.VCardManager;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvConfig;
import tv.tok.chat.ChatManager2;
import tv.tok.session.Session;
import tv.tok.ui.ScreensFixture;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.UserManager;
import tv.tok.util.IoUtils;
import tv.tok.util.PermissionPrefs;

/** The Me tab's avatar and settings and the screens it opens, signed in to the XMPP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeScreensTest extends ScreensFixture {

    @Test
    public void anAvatarPickedFromTheGalleryIsFramedUploadedAndShown() throws Exception {
        otherUser("Bobby");  // who reads the avatar kept on the server
        signIn();
        Activity hub = meTab();
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        choosePicture(hub, 1);  // choose
        ShadowActivity.IntentForResult chooser = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertTrue(pick.filterEquals((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)));
        shadowOf(hub).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(new File(app.getCacheDir(), "pick.jpg")))));

        Activity edit = editor(hub, "gallery");
        edit.findViewById(R.id.toktv_choose).performClick();
        returnTo(hub, edit);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.toktv_picture).getVisibility());
        ((TextView) hub.findViewById(R.id.toktv_firstname)).setText("Ann");  // a name to show, which the server asks for
        shadowOf(hub).clickMenuItem(1000);  // save
        for (int i = 0; i < 100 && Session.getCurrentUser().getPicturePath() == null; i++) {
            idle();
        }
        assertTrue(new File(Session.getCurrentUser().getPicturePath()).exists());
        byte[] kept = VCardManager.getInstanceFor(other).loadVCard(Session.getCurrentUser().getJid()).getAvatar();
        assertEquals(app.getResources().getInteger(R.integer.toktv_profile_picture_side), BitmapFactory.decodeByteArray(kept, 0, kept.length).getWidth());
    }

    @Test
    public void savingNameChangesOneAfterTheOtherKeepsTheAvatarOnTheServer() throws Exception {
        otherUser("Bobby");  // who reads the avatar kept on the server
        signIn();
        Activity hub = meTab();
        String jid = Session.getCurrentUser().getJid();
        UserManager.uploadProfile(app, "Ann", "", Session.getCurrentUser().getNickname(), IoUtils.readBytes(photo(new File(app.getCacheDir(), "kept.jpg"))), null);  // an avatar saved before, as the group photo screen saves one
        for (int i = 0; i < 100 && Session.getCurrentUser().getPicturePath() == null; i++) {
            idle();
        }
        ((TextView) hub.findViewById(R.id.toktv_firstname)).setText("Ana");
        shadowOf(hub).clickMenuItem(1000);  // save
        for (int i = 0; i < 100 && !"Ana".equals(VCardManager.getInstanceFor(other).loadVCard(jid).getFirstName()); i++) {
            idle();
        }
        ((TextView) hub.findViewById(R.id.toktv_lastname)).setText("Lee");
        shadowOf(hub).clickMenuItem(1000);  // saved again straight after, before the app has heard back
        Thread.sleep(1000);  // the answers to both saves are in before the app handles the first
        for (int i = 0; i < 100 && !"Lee".equals(Session.getCurrentUser().getLastName()); i++) {
            idle();
        }
        assertNotNull("the avatar on the server", VCardManager.getInstanceFor(other).loadVCard(jid).getAvatar());
    }

    @Test
    public void anAvatarShotWithTheCameraIsFramedAndCanBeShotAgain() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Activity hub = meTab();
        choosePicture(hub, 0);  // shoot
        ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
        ShootPhotoActivity shoot = (ShootPhotoActivity) open(started.intent);
        shoot.surfaceChanged(null, 0, 480, 640);  // the preview's surface is ready
        shoot.findViewById(R.id.shutter).performClick();
        assertTrue(shoot.isFinishing());
        shadowOf(hub).receiveResult(started.intent, shadowOf(shoot).getResultCode(), shadowOf(shoot).getResultIntent());

        Activity edit = editor(hub, "shoot");  // on the shot of Robolectric's camera: no bytes, a blank picture to its graphics
        assertEquals(View.GONE, edit.findViewById(R.id.toktv_choose).getVisibility());
        edit.findViewById(R.id.toktv_retake).performClick();
        returnTo(hub, edit);
        assertEquals(ShootPhotoActivity.class.getName(), shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withoutTheCameraPermissionTheShootingScreenCloses() throws Exception {
        Activity shoot = open(new Intent(app, ShootPhotoActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(shoot).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shoot.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.toktv_permission_deny).performClick();
        idle();
        assertTrue(shoot.isFinishing());
        assertEquals(app.getString(R.string.toktv_permission_camera_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraPermissionGrantedOnTheShootingScreenLetsTheShutterTakeThePicture() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShootPhotoActivity shoot = (ShootPhotoActivity) open(new Intent(app, ShootPhotoActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(shoot).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);  // the user allows it
        shoot.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        shoot.surfaceChanged(null, 0, 480, 640);  // the preview's surface is ready
        shoot.findViewById(R.id.shutter).performClick();
        assertTrue("the shutter took the picture", shoot.isFinishing());
    }

    @Test
    public void theOrientationChosenOnTheMeTabIsKeptAndAppliedAtTheRestart() throws Exception {
        RuntimeEnvironment.setQualifiers("+large");  // only large screens offer it
        TokTvConfig.getPrefs(app).edit().putString("forcedOrientation", "portrait").apply();
        Activity hub = meTab();
        View orientation = hub.findViewById(R.id.toktv_orientation);
        assertEquals(app.getString(R.string.toktv_profile_action_orientation_landscape), ((TextView) orientation.findViewById(R.id.toktv_orientation_label)).getText().toString());
        orientation.performClick();
        restart();
        assertEquals("landscape", TokTvConfig.getPrefs(app).getString("forcedOrientation", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Robolectric.buildActivity(AboutActivity.class).create().get().getRequestedOrientation());
    }

    @Test
    public void theLanguageChosenOnTheMeTabIsKeptAndAppliedAtTheRestart() throws Exception {
        Locale locale = Locale.getDefault();
        String language = TokTvConfig.language;
        Activity hub = meTab();
        hub.findViewById(R.id.toktv_language).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        restart();
        assertEquals("zh", TokTvConfig.getPrefs(app).getString("app.language", null));
        TokTvConfig.language = null;  // a new process
        try {
            Context started = TokTv.wrapContext(app);
            assertEquals("zh", started.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(locale);
            app.getResources().getConfiguration().setLocale(locale);
            TokTvConfig.language = language;
            TokTvConfig.appContext = app;
        }
    }

    @Test
    public void theChatSoundsSwitchTurnsTheChatSoundsOffAndOn() throws Exception {
        signIn();
        Switch sounds = (Switch) meTab().findViewById(R.id.toktv_chatsounds_switch);
        assertTrue(sounds.isChecked());
        sounds.setChecked(false);
        assertFalse(ChatManager2.isSoundsEnabled(app));
        sounds.setChecked(true);
        assertTrue(ChatManager2.isSoundsEnabled(app));
    }

    @Test
    public void savingGroupPhotosIsKeptOnlyWithTheStoragePermission() throws Exception {
        signIn();
        Activity hub = meTab();
        Switch save = (Switch) hub.findViewById(R.id.toktv_savegroupphoto_switch);
        save.setChecked(true);
        answerStorage(hub, PackageManager.PERMISSION_DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.toktv_permission_deny).performClick();
        idle();
        assertFalse(save.isChecked());
        assertEquals(app.getString(R.string.toktv_permission_storage_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(PermissionPrefs.isGroupPhotoSaveEnabled(app));

        save.setChecked(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorage(hub, PackageManager.PERMISSION_GRANTED);
        assertTrue(PermissionPrefs.isGroupPhotoSaveEnabled(app));  // what the group photo's summary reads
    }

    @Test
    public void theFacebookRowHandsOnToFacebooksScreen() throws Exception {
        signIn();
        TokTvConfig.facebookEnabled = true;  // as TokTv.onApplicationCreate finds the Facebook SDK
        FacebookSdk.sdkInitialize(app);
        Activity hub = meTab();
        hub.findViewById(R.id.toktv_action_facebook).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionsAndCountsTheTapsOnTheLogoDown() throws Exception {
        TokTvConfig.appVersionName = "1.2";
        TokTvConfig.appVersionCode = 12;
        TokTvConfig.sdkVersion = "3.0.9";
        Activity hub = meTab();
        hub.findViewById(R.id.toktv_about).performClick();
        Activity about = open(shadowOf(hub).getNextStartedActivity());
        assertEquals(app.getString(R.string.toktv_about_version, "1.2", "12"), ((TextView) about.findViewById(R.id.toktv_app_version)).getText().toString());
        TextView sdk = (TextView) about.findViewById(R.id.toktv_sdk_version);
        assertTrue(sdk.getText().toString().endsWith("3.0.9"));
        View logo = about.findViewById(R.id.toktv_logo);
        for (int i = 0; i < 7; i++) {
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals(app.getString(R.string.toktv_about_credits, "3"), sdk.getText().toString());
    }

    private Activity meTab() throws Exception {
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "me"));
        idle();
        return hub;
    }

    /** Taps the avatar's camera button and one of the chooser's items. */
    private static void choosePicture(Activity hub, int item) throws InterruptedException {
        hub.findViewById(R.id.toktv_fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** The photo editor the hub opened for a picture of that source. */
    private static Activity editor(Activity hub, String source) throws Exception {
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(source, intent.getStringExtra("picture.source"));
        EditPhotoActivity edit = (EditPhotoActivity) open(intent);
        assertFalse(edit.isFinishing());
        edit.surfaceChanged(null, 0, 480, 640);
        return edit;
    }

    private static void returnTo(Activity hub, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(hub).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static File photo(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void answerStorage(Activity hub, int answer) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = shadowOf(hub).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
        idle();
    }

    /** Confirms the restart the Me tab asks for: the app ends its process there, which the test refuses. */
    private static void restart() throws InterruptedException {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            fail("the app goes on");
        } catch (SecurityException exited) {
            // the alarm that starts the app again is set
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
