package tv.tok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.tok.R;
import tv.tok.ui.addfriends.AddFriendsActivity;
import tv.tok.ui.groupphoto.SummaryActivity;
import tv.tok.ui.web.WebActivity;

/** The SDK's screens that ScreensTest leaves out, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OtherScreensTest extends ScreensFixture {

    /** The device's address book: contacts with their phone numbers and e-mail addresses, in the columns the contacts provider gives. */
    public static class DeviceContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER, is_user_profile INTEGER)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data4 TEXT)");
            db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
            db.execSQL("INSERT INTO contacts VALUES (1, 'Carl Lopez', NULL, 1, 0), (2, 'Dora Ruiz', NULL, 0, 0), (3, 'Me', NULL, 1, 1)");
            db.execSQL("INSERT INTO phones VALUES (1, 1, '+15551234567'), (2, 3, '+15550000000')");
            db.execSQL("INSERT INTO emails VALUES (1, 1, 'Carl@Example.com'), (2, 2, 'dora@example.com')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addFriendsListsTheDeviceContactsWithAPhoneAndInvitesOneBySms() throws Exception {
        signIn();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ComponentName messaging = new ComponentName("com.example.messaging", "com.example.messaging.Compose");
        shadowOf(packages).addActivityIfNotPresent(messaging);
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        sms.addDataScheme("sms");
        shadowOf(packages).addIntentFilterForActivity(messaging, sms);

        Activity add = open(new Intent(app, AddFriendsActivity.class));
        RecyclerView list = rows(add, 2);  // the section, then Carl: Dora has no phone, Me is the profile
        assertEquals("'Carl Lopez'", texts(list.getChildAt(1).findViewById(R.id.toktv_displayname)));
        list.getChildAt(1).findViewById(R.id.toktv_action_addfriend).performClick();
        AlertDialog addresses = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, addresses.getListView().getCount());  // the e-mail address, then the phone number
        shadowOf(addresses).clickOnItem(1);
        addresses.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent invite = shadowOf(add).getNextStartedActivity();
        assertEquals("sms", invite.getScheme());
        assertEquals("+1 555-123-4567", invite.getData().getSchemeSpecificPart());
        assertTrue(invite.getStringExtra("sms_body").contains(app.getString(R.string.toktv_app_download_url)));
    }

    @Test
    public void theWebScreenShowsTheAdsPageLetsTheUserLeaveOnceLoadedAndHandsOnToTheBrowser() throws Exception {
        String page = "http://127.0.0.1:8090/web/sponsors.html";
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");  // the device's browser
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, launcher);
        Activity screen = open(new Intent(app, WebActivity.class).putExtra("url", page).putExtra("analytics_category", "Advertising")
                .putExtra("analytics_action_loaded", "PageLoaded").putExtra("analytics_label", "ad"));  // as the video ad opens it
        WebView view = (WebView) screen.findViewById(R.id.toktv_webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        WebViewClient engine = shadowOf(view).getWebViewClient();
        engine.onPageStarted(view, page, null);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());  // not while the page loads
        engine.onPageFinished(view, page);
        assertTrue(engine.shouldOverrideUrlLoading(view, "http://127.0.0.1:8090/web/privacy.html"));
        assertEquals("http://127.0.0.1:8090/web/privacy.html", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).clickMenuItem(1000);  // open in the browser
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());  // the page itself, not the browser's home screen
        assertEquals(browser, opened.resolveActivity(app.getPackageManager()));
        assertEquals(page, opened.getDataString());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPageThatDoesNotLoadLetsTheUserLeaveAfterFifteenSeconds() throws Exception {
        Activity web = open(new Intent(app, WebActivity.class).putExtra("url", "http://127.0.0.1:1/"));
        WebView view = (WebView) web.findViewById(R.id.toktv_webview);
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://127.0.0.1:1/", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void leavingTheGroupPhotosSummaryShowsItsMessagePageUntilItsButtonIsTapped() throws Exception {
        String message = "http://127.0.0.1:8090/web/sponsors.html";
        ActivityController<SummaryActivity> summary = Robolectric.buildActivity(SummaryActivity.class, new Intent(app, SummaryActivity.class)
                .putExtra("image_url", "http://127.0.0.1:8090/img/n1A.jpg").putExtra("message_url", message).putExtra("title", "Derby"));
        summary.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        summary.setup().pause().stop().destroy();
        Activity page = open(shadowOf(summary.get()).getNextStartedActivity());
        assertEquals(message, shadowOf((WebView) page.findViewById(R.id.toktv_webview)).getLastLoadedUrl());
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.findViewById(R.id.toktv_button).performClick();
        assertTrue(page.isFinishing());
    }
}
