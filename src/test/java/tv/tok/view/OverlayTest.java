package tv.tok.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.audio.SoundManifest;
import tv.tok.conference.ConferenceManager;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.soldanor.SoldanorService;
import tv.tok.session.Session;
import tv.tok.ui.ScreensFixture;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingRequest;
import tv.tok.xmpp.room.RoomClaimIq;
import tv.tok.xmpp.room.RoomEvent;
import tv.tok.xmpp.room.RoomInfo;
import tv.tok.xmpp.vcardupdate.VCardUpdateExtension;

/** The SDK's overlay as the app draws it over its main screen (the app's Application, the stand-ins of stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as StartTest: the carousel decodes its sounds' icons
public class OverlayTest extends ScreensFixture {

    private static final String ADS = "http://127.0.0.1:8090/ads", AD_PAGE = "http://127.0.0.1:8090/web/sponsors.html";

    @Before
    public void aSignedUpDeviceThatTakesCalls() {
        AppState.saveToken(app, "token");  // the app's own sign-in is done: its main screen stays
        TokTvConfig.callsEnabled = true;  // as the SDK's start sets it for a device's ABI
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the data service that the app's screens bind, as a device creates it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoldanorService.class), Robolectric.setupService(SoldanorService.class).onBind(null));
    }

    @After
    public void hangUp() throws Exception {
        ConferenceManager.endConference(app, ConferenceManager.EndConferenceReason.HANGUP, null);
        for (int i = 0; i < 100 && ConferenceManager.isInConference(); i++) {
            idle();
        }
    }

    /** The app's main screen, with the overlay it draws. */
    private Activity appScreen() throws Exception {
        return open(new Intent(app, tv.tok.realmadridchina.ui.activities.MainActivity.class));
    }

    @Test
    public void theRecentListBarShowsAFriendToChatWithAndOpensTheHubsSections() throws Exception {
        User bob = signInWithAFriend();
        Activity screen = appScreen();
        UserItemView friend = firstRecent(screen);
        assertEquals(bob, friend.getUser());
        friend.performClick();
        action(friend, R.string.toktv_action_chat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ((ViewGroup) screen.findViewById(R.id.toktv_recentlistbar_section_call)).getChildAt(0).performClick();  // the user's own item
        assertEquals("me", shadowOf(screen).getNextStartedActivity().getStringExtra("section"));
        screen.findViewById(R.id.toktv_recentlistbar_chats).performClick();
        assertEquals("chats", shadowOf(screen).getNextStartedActivity().getStringExtra("section"));
        screen.findViewById(R.id.toktv_recentlistbar_friends).performClick();
        assertEquals("friends", shadowOf(screen).getNextStartedActivity().getStringExtra("section"));
    }

    @Test
    public void aFriendComingOnlineShowsOnTheAppsScreenThatTheUserOpenedAgain() throws Exception {
        User bob = signInWithAFriend();
        // the user opens the app's screen and leaves it, then opens it again
        ActivityController<?> left = Robolectric.buildActivity(tv.tok.realmadridchina.ui.activities.MainActivity.class);
        left.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // as open() does
        left.setup().pause().stop().destroy();
        Activity screen = appScreen();
        // Bobby's avatar, which the overlay shows: his vCard, and the presence that tells his friends of it
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        VCard card = new VCard();
        card.setAvatar(png.toByteArray(), "image/png");
        VCardManager.getInstanceFor(other).saveVCard(card);
        Presence updated = new Presence(Presence.Type.available);
        updated.addExtension(new VCardUpdateExtension(""));
        other.sendStanza(updated);
        for (int i = 0; i < 100 && bob.getPicturePath() == null; i++) {
            idle();
        }
        other.sendStanza(new Presence(Presence.Type.unavailable));  // then he goes offline
        for (int i = 0; i < 100 && bob.isOnline(); i++) {
            idle();
        }
        // one avatar in 3 s, whichever overlay: a fresh process, as on a device (the sandbox's clock restarts each test)
        ReflectionHelpers.setStaticField(Class.forName("tv.tok.TokTvOverlay"), "lastNotifyTime", 0L);
        other.sendStanza(new Presence(Presence.Type.available));
        for (int i = 0; i < 100 && !bob.isOnline(); i++) {
            idle();
        }
        idle();  // the overlay hears of it
        ViewGroup button = (ViewGroup) screen.findViewById(R.id.toktv_button);
        assertTrue(button.getChildAt(button.getChildCount() - 1) instanceof ButtonView);  // the friend's avatar in the overlay's button
    }

    @Test
    public void aSoundOfTheCarouselPlaysInTheCallThatTheRecentListBarStarted() throws Exception {
        User bob = signInWithAFriend();
        PacketCollector invites = other.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        PacketCollector played = other.createPacketCollector(new StanzaExtensionFilter("sound", "toktv:protocol:room#play"));
        Activity screen = appScreen();
        UserItemView friend = firstRecent(screen);
        friend.performClick();
        action(friend, R.string.toktv_action_call).performClick();
        Stanza invite = null;
        for (int i = 0; i < 100 && invite == null; i++) {
            idle();
            invite = invites.pollResult();
        }
        for (int i = 0; i < 100 && !Arrays.asList(ConferenceManager.getInvitedUsers()).contains(bob); i++) {
            idle();  // the call's room, as the server made it
        }
        RoomInfo room = ((RoomEvent) invite.getExtension("event", "toktv:protocol:room#tokens")).getRoom();
        other.createPacketCollectorAndSend(new RoomClaimIq(Session.getCurrentUser(), room.getNode(), room.getChannel(), room.getServer())).nextResultOrThrow();

        Carousel carousel = (Carousel) screen.findViewById(R.id.toktv_carousel);
        ViewGroup sounds = sounds(carousel);
        // the screen's next frame lays the sounds out (no later frames: the panel that a call opens would ask for the permissions)
        sounds.layout(sounds.getLeft(), sounds.getTop(), sounds.getRight(), sounds.getBottom());
        carousel.draw(new Canvas(Bitmap.createBitmap(carousel.getWidth(), carousel.getHeight(), Bitmap.Config.ARGB_8888)));  // as the screen draws it
        View front = sounds.getChildAt(0);  // the selected sound, in front, drawn last of the sounds
        float[] centre = {front.getWidth() / 2f, front.getHeight() / 2f};
        ((Matrix) ReflectionHelpers.callInstanceMethod(front, "getTransformMatrix")).mapPoints(centre);
        float scale = carousel.getWidth() / (float) sounds.getWidth();
        tap(carousel, centre[0] * scale, centre[1] * scale);
        Stanza sound = null;
        for (int i = 0; i < 100 && sound == null; i++) {
            idle();
            sound = played.pollResult();
        }
        String xml = sound.toXML().toString();
        assertTrue(xml, Arrays.stream(SoundManifest.getSounds()).anyMatch(known -> xml.contains("url='" + known.url + "'")));
    }

    @Test
    public void theCallActionOfTheFriendsListCallsTheFriendFromTheAppsScreenWhoseOverlayMutesAndHangsUp() throws Exception {
        User bob = signInWithAFriend();
        PacketCollector invites = other.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        appScreen();
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "friends"));
        rows(hub, 1).getChildAt(0).findViewById(R.id.toktv_action_call).performClick();
        Activity screen = open(shadowOf(hub).getNextStartedActivity());  // the app's screen again, whose overlay starts the call
        Stanza invite = null;
        for (int i = 0; i < 100 && invite == null; i++) {
            idle();
            invite = invites.pollResult();
        }
        assertTrue(invite != null && ConferenceManager.isHosting());
        for (int i = 0; i < 100 && !Arrays.asList(ConferenceManager.getInvitedUsers()).contains(bob); i++) {
            idle();
        }
        assertTrue(Arrays.asList(ConferenceManager.getInvitedUsers()).contains(bob));

        // the overlay's call controls: the microphone mutes and back, the call ends and the friend hears of it
        screen.findViewById(R.id.toktv_mutemic).performClick();
        assertTrue(ConferenceManager.isMicMuted());
        screen.findViewById(R.id.toktv_mutemic).performClick();
        assertFalse(ConferenceManager.isMicMuted());
        screen.findViewById(R.id.toktv_closecall).performClick();
        Stanza hangUp = null;
        for (int i = 0; i < 100 && hangUp == null; i++) {
            idle();
            hangUp = invites.pollResult();
        }
        assertEquals(Session.getCurrentUser().getJid(), ((RoomEvent) hangUp.getExtension("event", "toktv:protocol:room#tokens")).getRoom().getReturns()[0].getFrom());
        assertFalse(ConferenceManager.isInConference());
        // and the overlay's call is gone: its controls, and the call in the recent-list bar beside the user's own item
        for (int i = 0; i < 20 && screen.findViewById(R.id.toktv_call_controls).getVisibility() != View.GONE; i++) {
            idle();
        }
        assertEquals(View.GONE, screen.findViewById(R.id.toktv_call_controls).getVisibility());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.toktv_recentlistbar_section_call)).getChildCount());
    }

    @Test
    public void aVideoAdPushedToTheUserComesFromTheAdServerPlaysOverTheAppAndLogsItsEvents() throws Exception {
        List<String> logged = advertisingLogs();
        String video = "http://127.0.0.1:8090/video/n1.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        final MediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Activity screen = signedInScreen();
        String id = pushAd("\"type\":\"video\",\"adVideoURL\":\"" + video + "\"");
        for (int i = 0; i < 100 && player[0] == null; i++) {
            idle();
        }
        idle();  // prepared
        // the player knows the video's size, the screen gives its surface: the ad plays over the app's screen
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(player[0], "mOnVideoSizeChangedListener")).onVideoSizeChanged(player[0], 480, 270);
        ViewGroup overpanel = (ViewGroup) screen.findViewById(R.id.toktv_overpanel_area);
        VideoAdView ad = (VideoAdView) overpanel.getChildAt(overpanel.getChildCount() - 1);
        ad.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 270);
        assertTrue(player[0].isPlaying());
        shadowOf(player[0]).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);  // its first frame
        assertTrue(logged.contains("VIDEO_START " + id));
        ad.findViewById(R.id.toktv_video).performClick();
        assertEquals(AD_PAGE, shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        assertTrue(logged.contains("VIDEO_CLICK " + id));
    }

    @Test
    public void aBannerAdPushedToTheUserShowsItsPictureOverTheAppForItsTimeAndOpensItsPage() throws Exception {
        List<String> logged = advertisingLogs();
        Activity screen = signedInScreen();
        String id = pushAd("\"adImgURL\":\"http://127.0.0.1:8090/img/n1A.jpg\",\"adVisualizeFor\":\"8\"");
        View banner = null;
        for (int i = 0; i < 100 && banner == null; i++) {
            idle();
            banner = screen.findViewById(R.id.toktv_ad_iv);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // it slides in
        assertTrue(logged.contains("BANNER_IMPRESSION " + id));
        ((View) banner.getParent()).performClick();
        assertEquals(AD_PAGE, shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        assertTrue(logged.contains("BANNER_CLICK " + id));
    }

    /** The advertising events that the SDK logs through its XMPP client, from now on. */
    private List<String> advertisingLogs() {
        final List<String> logged = new CopyOnWriteArrayList<>();
        client = new TokTvClient(app) {
            @Override
            public void logAdvertising(LogAdvertisingRequest.Event event, String adId) {
                logged.add(event + " " + adId);
                super.logAdvertising(event, adId);
            }
        };
        TokTvClient.setInstance(client);
        return logged;
    }

    /** The app's screen, signed in, with another user who plays the ad server's push. */
    private Activity signedInScreen() throws Exception {
        otherUser("Ads");
        signIn();
        return appScreen();
    }

    /** An ad with the given fields and AD_PAGE as its page, posted to the HTTP stand-in and pushed to the user; its id. */
    private String pushAd(String fields) throws Exception {
        final String id = UUID.randomUUID().toString();
        HttpURLConnection post = (HttpURLConnection) new URL(ADS).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"id\":\"" + id + "\",\"adDestinationURL\":\"" + AD_PAGE + "\"," + fields + "}").getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());
        Message push = new Message(Session.getCurrentUser().getJid());
        push.addExtension(new ExtensionElement() {
            public String getElementName() {
                return "advertising";
            }

            public String getNamespace() {
                return "toktv:protocol:advertising#manual";
            }

            public CharSequence toXML() {
                return "<advertising xmlns='" + getNamespace() + "' serverURL='" + ADS + "' id='" + id + "'/>";
            }
        });
        other.sendStanza(push);
        return id;
    }

    @Test
    public void theFirstOpeningOfThePanelAsksForThePermissionsAtOnceAndARowAsksThroughTheSdk() throws Exception {
        // a fresh process, as on a device: the dialog reads its settings and the user's preference once a process
        ReflectionHelpers.setStaticField(Class.forName("tv.tok.permission.OnboardingDialog"), "onboardingEnabled", null);
        signIn();
        Activity screen = appScreen();
        idle();
        screen.findViewById(R.id.toktv_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // the panel opens
        Dialog onboarding = ShadowDialog.getLatestDialog();
        assertTrue(onboarding.isShowing());
        onboarding.findViewById(R.id.toktv_permission_cam).performClick();
        // the app's screen is no screen of the SDK: the SDK's permission screen asks, and answers through the overlay
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.CAMERA, ask.getStringExtra("toktv.permission"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("toktv.permission", Manifest.permission.CAMERA));
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.toktv_permission_cam_granted_icon).getVisibility());
        assertFalse(onboarding.findViewById(R.id.toktv_permission_cam).isClickable());
    }

    @Test
    public void theCarouselShowsTheSoundsAndItsCentreAsksForAGroupPhoto() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tapTheCarouselsCentre(appScreen());
        assertTrue(starts(GroupPhotoActivity.class));
    }

    @Test
    public void aCameraDeniedOnceIsAskedForAgainFromTheSdksDialogBeforeTheGroupPhoto() throws Exception {
        signIn();
        Activity screen = appScreen();
        tapTheCarouselsCentre(screen);
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_CANCELED, ask);  // denied
        Dialog why = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, why.findViewById(R.id.toktv_permission_appsettings).getVisibility());  // it may still ask
        why.findViewById(R.id.toktv_permission_allow).performClick();
        ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, ask);
        assertFalse(why.isShowing());
        assertTrue(starts(GroupPhotoActivity.class));
    }

    /** Taps the centre of the overlay's carousel, once its sounds are around it. */
    private static void tapTheCarouselsCentre(Activity screen) throws InterruptedException {
        Carousel carousel = (Carousel) screen.findViewById(R.id.toktv_carousel);
        ViewGroup sounds = sounds(carousel);
        ArrayList<View> centre = new ArrayList<>();
        carousel.findViewsWithText(centre, screen.getString(R.string.toktv_group_photo_title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View photo = (View) centre.get(0).getParent();
        float scale = carousel.getWidth() / (float) sounds.getWidth();
        tap(carousel, (photo.getLeft() + photo.getWidth() / 2f) * scale, (photo.getTop() + photo.getHeight() / 2f) * scale);
    }

    /** The carousel's inner view, once the catalogue's sounds are around its centre. */
    private static ViewGroup sounds(Carousel carousel) throws InterruptedException {
        ViewGroup sounds = (ViewGroup) carousel.getChildAt(0);
        for (int i = 0; i < 100 && sounds.getChildCount() < 2; i++) {
            idle();
        }
        assertTrue(sounds.getChildCount() > 1);
        return sounds;
    }

    /** The first item of the overlay's recent-list bar, once there is one. */
    private static UserItemView firstRecent(Activity screen) throws InterruptedException {
        ViewGroup recents = (ViewGroup) screen.findViewById(R.id.toktv_recentlistbar_section_recents);
        for (int i = 0; i < 100 && recents.getChildCount() == 0; i++) {
            idle();
        }
        return (UserItemView) recents.getChildAt(0);
    }

    /** Whether the SDK starts the given screen (the app's context sees each screen started). */
    private boolean starts(Class<? extends Activity> screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The action of a recent-list item that says the given label. */
    private static View action(View item, int label) {
        ArrayList<View> found = new ArrayList<>();
        item.findViewsWithText(found, item.getContext().getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
