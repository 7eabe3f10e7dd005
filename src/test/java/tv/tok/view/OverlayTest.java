package tv.tok.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.conference.ConferenceManager;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.soldanor.SoldanorService;
import tv.tok.session.Session;
import tv.tok.ui.ScreensFixture;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingRequest;

/** The SDK's overlay as the app draws it over its main screen (the app's Application, the stand-ins of stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as StartTest: the carousel decodes its sounds' icons
public class OverlayTest extends ScreensFixture {

    private static final String ADS = "http://127.0.0.1:8090/ads";

    @Before
    public void aSignedUpDeviceThatTakesCalls() {
        AppState.saveToken(app, "token");  // the app's own sign-in is done: its main screen stays
        TokTvConfig.ringtoneEnabled = true;  // as the SDK's start sets it for a device's ABI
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
        ViewGroup recents = (ViewGroup) screen.findViewById(R.id.toktv_recentlistbar_section_recents);
        for (int i = 0; i < 100 && recents.getChildCount() == 0; i++) {
            idle();
        }
        UserItemView friend = (UserItemView) recents.getChildAt(0);
        assertEquals(bob, friend.getUser());
        friend.performClick();
        action(friend, R.string.toktv_action_chat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.toktv_recentlistbar_chats).performClick();
        assertEquals("chats", shadowOf(screen).getNextStartedActivity().getStringExtra("section"));
        screen.findViewById(R.id.toktv_recentlistbar_friends).performClick();
        assertEquals("friends", shadowOf(screen).getNextStartedActivity().getStringExtra("section"));
    }

    @Test
    public void theCallActionOfTheFriendsListCallsTheFriendFromTheAppsScreen() throws Exception {
        User bob = signInWithAFriend();
        PacketCollector invites = other.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        appScreen();
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "friends"));
        rows(hub, 1).getChildAt(0).findViewById(R.id.toktv_action_call).performClick();
        open(shadowOf(hub).getNextStartedActivity());  // the app's screen again, whose overlay starts the call
        Stanza invite = null;
        for (int i = 0; i < 100 && invite == null; i++) {
            idle();
            invite = invites.pollResult();
        }
        assertTrue(invite != null && ConferenceManager.isHosting());
        assertTrue(Arrays.asList(ConferenceManager.getInvitedUsers()).contains(bob));
    }

    @Test
    public void aVideoAdPushedToTheUserComesFromTheAdServerPlaysOverTheAppAndLogsItsEvents() throws Exception {
        final List<String> logged = new CopyOnWriteArrayList<>();
        client = new TokTvClient(app) {
            @Override
            public void logAdvertising(LogAdvertisingRequest.Event event, String adId) {
                logged.add(event + " " + adId);
                super.logAdvertising(event, adId);
            }
        };
        TokTvClient.setInstance(client);
        final String id = UUID.randomUUID().toString(), video = "http://127.0.0.1:8090/video/n1.mp4", page = "http://127.0.0.1:8090/web/sponsors.html";
        HttpURLConnection post = (HttpURLConnection) new URL(ADS).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"id\":\"" + id + "\",\"type\":\"video\",\"adVideoURL\":\"" + video + "\",\"adDestinationURL\":\"" + page + "\"}").getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        final MediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        otherUser("Ads");  // plays the ad server, which pushes the ad to the user
        signIn();
        Activity screen = appScreen();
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
        assertEquals(page, shadowOf(screen).getNextStartedActivity().getStringExtra("url"));
        assertTrue(logged.contains("VIDEO_CLICK " + id));
    }

    /** The action of a recent-list item that says the given label. */
    private static View action(View item, int label) {
        ArrayList<View> found = new ArrayList<>();
        item.findViewsWithText(found, item.getContext().getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
