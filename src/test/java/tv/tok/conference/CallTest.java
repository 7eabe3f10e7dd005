package tv.tok.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.conference.janus.MediaSession;
import tv.tok.conference.janus.TOKJanusPeer;
import tv.tok.conference.janus.TOKWebRTC;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.audio.SoundManifest;
import tv.tok.chat.ChatManager2;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.CallToActionActivity;
import tv.tok.ui.conference.ConferenceService;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.ui.conference.VideoConferenceActivity;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.ui.groupphoto.SummaryActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.AcceptingFriend;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.loginmessage.ClientInfoRequest;
import tv.tok.xmpp.registrationemail.EmailRegistrationRequest;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.room.RoomClaimIq;
import tv.tok.xmpp.room.RoomEvent;
import tv.tok.xmpp.room.RoomInfo;
import tv.tok.xmpp.room.RoomInviteIq;
import tv.tok.xmpp.room.RoomResultIq;
import tv.tok.xmpp.room.RoomRetractIq;
import tv.tok.xmpp.room.RoomReturnIq;

/**
 * Calls and group photos against the stand-ins (XMPP, gateway, HTTP): Bob is this device's signed-in user,
 * Ann his friend on another device, played with a plain Smack connection and her own TOKWebRTC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallTest {

    private Application context;
    private XMPPTCPConnection ann;
    private EmailRegistrationResult annAccount;
    private EmailRegistrationResult bobAccount;
    private TOKWebRTC annMedia;
    private final LinkedBlockingQueue<String> annHeard = new LinkedBlockingQueue<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TokTvConfig.appContext = context;
        TokTvConfig.videoEnabled = true;
        TokTvConfig.packageName = context.getPackageName();
        RecentListManager.init(context);  // as TokTv.onApplicationCreate does
        UserManager.initPictureCache(context);  // and this: avatars go to the app's cache
        // The invite's ringtone, as the media player of this machine knows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://" + TokTvConfig.packageName + "/" + R.raw.tok_invite)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TokTvClient.setInstance(new TokTvClient(context));
        ann = connectAnonymously();
        annAccount = (EmailRegistrationResult) ann.createPacketCollectorAndSend(new EmailRegistrationRequest(UUID.randomUUID() + "@example.com", "Ann", null)).nextResultOrThrow();
        bobAccount = (EmailRegistrationResult) ann.createPacketCollectorAndSend(new EmailRegistrationRequest(UUID.randomUUID() + "@example.com", "Bob", null)).nextResultOrThrow();
        ann.disconnect();
        ann = AcceptingFriend.connect(context, annAccount);

        final boolean[] signedIn = new boolean[1];
        Session.login(context, new Account(TokTvClient.decodeJid(XmppStringUtils.parseLocalpart(bobAccount.getJid())), bobAccount.getPassword(), "email", true, true), new Session.LoginCallback() {
            public void onSuccess() {
                signedIn[0] = true;
            }

            public void onError(Exception error) {
                throw new AssertionError(error);
            }

            public void onWrongCredentials() {
                throw new AssertionError("wrong credentials");
            }
        });
        waitFor(() -> signedIn[0]);
    }

    @After
    public void signOut() throws Exception {
        // A call still on hangs up and the screens close, which leaves the SDK's call state (its count of video
        // screens, its shake listener) as it found it.
        ConferenceManager.endConference(context, ConferenceManager.EndConferenceReason.HANGUP, null);
        waitFor(() -> !ConferenceManager.isInConference());
        for (ActivityController<?> screen : opened) {
            screen.close();
        }
        if (annMedia != null) {
            annMedia.stop();
        }
        ann.disconnect();
        Session.logout(context);
    }

    @Test
    public void aFriendsCallRingsIsAcceptedCarriesBothFeedsAndVideoAndEndsWhenTheCallerHangsUp() throws Exception {
        PacketCollector annEvents = ann.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        RoomInfo room = invite();

        // Bob's device rings with Ann's name; he accepts, which claims the room.
        Intent ringing = waitForActivity(RingtoneActivity.class);
        assertEquals(annAccount.getJid(), ringing.getStringExtra("inviter"));
        accept(ringing);
        final Message[] claim = new Message[1];
        waitFor(() -> (claim[0] = annEvents.pollResult()) != null);
        RoomInfo claimed = ((RoomEvent) claim[0].getExtension("event", "toktv:protocol:room#tokens")).getRoom();
        assertEquals(bobAccount.getJid(), claimed.getClaims()[0].getFrom());

        // Ann joins the gateway with her token: each gets the other's feed.
        joinGateway(room);

        // Ann shares her video: its first frame on Bob's device opens his video screen.
        ShadowChoreographer.setPaused(true);
        annMedia.enqueueVideoPeer();
        VideoConferenceActivity screen = open(VideoConferenceActivity.class, waitForActivity(VideoConferenceActivity.class));

        // Bob taps his own tile, which offers to share: Ann gets his video, and its first frame there tells
        // Bob's device that his video is up.
        waitFor(() -> tileShowing(screen, R.string.toktv_label_shake2video) != null);
        tileShowing(screen, R.string.toktv_label_shake2video).performClick();
        waitFor(() -> annHeard.contains("video from " + bobAccount.getJid()));
        waitFor(ConferenceManager::isMediaReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the screen stays for the countdown of Bob's share", screen.isFinishing());

        // Ann hangs up: Bob's call ends, and his video screen closes.
        ann.sendStanza(new RoomReturnIq(room.getNode(), room.getChannel(), room.getServer()));
        waitFor(() -> !ConferenceManager.isInConference());
        waitFor(screen::isFinishing);
    }

    @Test
    public void aFriendWhoSharedHerVideoAndThenLeavesTheGatewayIsNoLongerListedAsJoined() throws Exception {
        RoomInfo room = invite();
        accept(waitForActivity(RingtoneActivity.class));
        joinGateway(room);
        User annUser = UserManager.getUserByJid(context, annAccount.getJid());

        // Ann shares her video: its first frame on Bob's device asks for his video screen.
        ShadowChoreographer.setPaused(true);
        annMedia.enqueueVideoPeer();
        waitForActivity(VideoConferenceActivity.class);

        // Ann leaves the gateway, which tells Bob's device her feeds are gone: his call no longer lists her.
        annMedia.stop();
        waitFor(() -> !Arrays.asList(ConferenceManager.getJoinedUsers()).contains(annUser));
        assertTrue(ConferenceManager.isInConference());
    }

    @Test
    public void aSoundTileOfTheVideoScreenPlaysInTheRoom() throws Exception {
        RoomInfo room = invite();
        accept(waitForActivity(RingtoneActivity.class));
        joinGateway(room);
        waitFor(() -> SoundManifest.getSounds().length > 0);
        PacketCollector annSounds = ann.createPacketCollector(new StanzaExtensionFilter("sound", "toktv:protocol:room#play"));

        ShadowChoreographer.setPaused(true);
        VideoConferenceActivity screen = open(VideoConferenceActivity.class, new Intent(context, VideoConferenceActivity.class));
        waitFor(() -> screen.findViewById(R.id.toktv_sound_icon) != null);
        tileOf(screen, screen.findViewById(R.id.toktv_sound_icon)).performClick();

        final Message[] played = new Message[1];
        waitFor(() -> (played[0] = annSounds.pollResult()) != null);
        String xml = played[0].toXML().toString();
        assertTrue(xml, Arrays.stream(SoundManifest.getSounds()).anyMatch(sound -> xml.contains("url='" + sound.url + "'")));
    }

    @Test
    public void shakingTheDeviceTwiceInACallSharesVideoWithFriendsWhoCanSeeIt() throws Exception {
        befriendAnn(ExtRosterCapability.TALK_WEBRTC, ExtRosterCapability.TALK_S2V);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        RoomInfo room = invite();
        accept(waitForActivity(RingtoneActivity.class));
        joinGateway(room);

        for (int shake = 0; shake < 2; shake++) {
            Thread.sleep(450);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 0, 0}).build());
        }
        Intent share = waitForActivity(VideoConferenceActivity.class);
        assertTrue(share.getBooleanExtra("shakeOrTap", false));
        ShadowChoreographer.setPaused(true);
        open(VideoConferenceActivity.class, share);
        waitFor(() -> annHeard.contains("video from " + bobAccount.getJid()));
    }

    @Test
    public void mutingTheMicrophoneSwitchesTheCallsLocalAudioTrackOffAndOn() throws Exception {
        RoomInfo room = invite();
        accept(waitForActivity(RingtoneActivity.class));
        joinGateway(room);
        // the local audio track, where the SDK's call keeps it (the overlay's mic button: OverlayTest)
        TOKWebRTC media = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ConferenceManager.class, "mediaSession"), "rtc");
        AudioTrack track = ((MediaSession) ReflectionHelpers.getField(media, "peerManager")).getLocalAudioStream().audioTracks.getFirst();

        ConferenceManager.setMicMuted(true);
        waitFor(() -> !track.enabled());
        ConferenceManager.setMicMuted(false);
        waitFor(track::enabled);
    }

    @Test
    public void theCallToActionScreenFollowsAFriendsJoinAndItsConfirmIsRemembered() throws Exception {
        RoomInfo room = invite();
        accept(waitForActivity(RingtoneActivity.class));
        joinGateway(room);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CallToActionActivity callToAction = open(CallToActionActivity.class, waitForActivity(CallToActionActivity.class));
        callToAction.findViewById(R.id.toktv_confirm).performClick();
        assertTrue(callToAction.isFinishing());
        assertTrue(CallToActionActivity.isDontShowAgain(context));
    }

    @Test
    public void aFriendInvitedToACallHearsTheRingbackClaimsItJoinsAndHearsTheHostHangUp() throws Exception {
        PacketCollector annEvents = ann.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        RoomInfo room = callAnn(annEvents);

        // Bob hears the ringback (four digits of Ann's name, then the tone on a loop) until she answers.
        waitFor(() -> players.stream().anyMatch(player -> player.isLooping() && player.isPlaying()));
        assertEquals(5, players.size());

        // Ann answers on her device: she claims the room and joins the gateway; each gets the other's feed.
        ann.createPacketCollectorAndSend(new RoomClaimIq(UserManager.getUserByJid(context, bobAccount.getJid()), room.getNode(), room.getChannel(), room.getServer())).nextResultOrThrow();
        waitFor(() -> players.stream().allMatch(player -> shadowOf(player).getState() == ShadowMediaPlayer.State.END));
        joinGateway(room);

        // Bob hangs up: Ann hears that he left the room.
        ConferenceManager.endConference(context, ConferenceManager.EndConferenceReason.HANGUP, null);
        final Message[] event = new Message[1];
        waitFor(() -> (event[0] = annEvents.pollResult()) != null);
        assertEquals(bobAccount.getJid(), ((RoomEvent) event[0].getExtension("event", "toktv:protocol:room#tokens")).getRoom().getReturns()[0].getFrom());
    }

    @Test
    public void aFriendWhoDoesNotAnswerIsRetractedAfterNinetySecondsAndTheCallEnds() throws Exception {
        PacketCollector annEvents = ann.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        callAnn(annEvents);
        assertTrue(ConferenceManager.isHosting());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        final Message[] retract = new Message[1];
        waitFor(() -> (retract[0] = annEvents.pollResult()) != null);
        assertEquals(bobAccount.getJid(), ((RoomEvent) retract[0].getExtension("event", "toktv:protocol:room#tokens")).getRoom().getRetracts()[0].getFrom());
        waitFor(() -> !ConferenceManager.isInConference());
    }

    @Test
    public void aRejectedInviteEndsTheRingingAndTellsTheCaller() throws Exception {
        PacketCollector annEvents = ann.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        invite();
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(RingtoneActivity.class, waitForActivity(RingtoneActivity.class)).findViewById(R.id.toktv_ringtone_reject).performClick();

        final Message[] answer = new Message[1];
        waitFor(() -> (answer[0] = annEvents.pollResult()) != null);
        RoomInfo rejected = ((RoomEvent) answer[0].getExtension("event", "toktv:protocol:room#tokens")).getRoom();
        assertEquals(bobAccount.getJid(), rejected.getReturns()[0].getFrom());
        assertEquals(false, ConferenceManager.isInConference());
    }

    @Test
    public void rejectingWithAMessageTellsTheCallerAndOpensAChatWithHer() throws Exception {
        befriendAnn(ExtRosterCapability.TALK_WEBRTC, ExtRosterCapability.CHAT);
        PacketCollector annEvents = ann.createPacketCollector(new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));
        invite();
        open(RingtoneActivity.class, waitForActivity(RingtoneActivity.class)).findViewById(R.id.toktv_ringtone_rejectandchat).performClick();

        final Message[] answer = new Message[1];
        waitFor(() -> (answer[0] = annEvents.pollResult()) != null);
        assertEquals(bobAccount.getJid(), ((RoomEvent) answer[0].getExtension("event", "toktv:protocol:room#tokens")).getRoom().getReturns()[0].getFrom());
        Intent chat = waitForActivity(ChatActivity.class);
        User annUser = UserManager.getUserByJid(context, annAccount.getJid());
        assertEquals(ChatManager2.getPrivateChat(context, annUser, false).getId(), chat.getIntExtra("chatId", -1));
    }

    @Test
    public void whileTheRingingScreenIsAwayANotificationRingsAndItsAcceptTakesTheCall() throws Exception {
        invite();
        ActivityController<RingtoneActivity> screen = Robolectric.buildActivity(RingtoneActivity.class, waitForActivity(RingtoneActivity.class));
        opened.add(screen);
        screen.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        screen.setup().pause().stop();
        waitFor(() -> shadowOf(notifications).getNotification(4199) != null);
        Notification ringing = shadowOf(notifications).getNotification(4199);
        assertEquals(context.getString(R.string.toktv_accept), ringing.actions[0].title.toString());

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ringing.actions[0].actionIntent.send();
        // the room's answer to the claim begins the call, with its service
        waitFor(() -> {
            Intent service = shadowOf(context).getNextStartedService();
            return service != null && service.getComponent().getClassName().equals(ConferenceService.class.getName());
        });
        assertEquals(null, shadowOf(notifications).getNotification(4199));
    }

    @Test
    public void theInCallServiceHoldsItsNotificationForTheLengthOfACall() throws Exception {
        RoomInfo room = invite();
        accept(waitForActivity(RingtoneActivity.class));
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(context).getNextStartedService()) != null);
        assertEquals(ConferenceService.class.getName(), started[0].getComponent().getClassName());
        ConferenceService service = Robolectric.buildService(ConferenceService.class, started[0]).create().startCommand(0, 1).get();
        Notification inCall = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.notification_incall_title), shadowOf(inCall).getContentTitle().toString());

        ann.sendStanza(new RoomReturnIq(room.getNode(), room.getChannel(), room.getServer()));
        waitFor(() -> !ConferenceManager.isInConference());
        assertEquals(ConferenceService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anInviteRetractedWhileRingingLeavesAMissedCallNotification() throws Exception {
        RoomInfo room = invite();
        waitForActivity(RingtoneActivity.class);
        ann.createPacketCollectorAndSend(new RoomRetractIq(UserManager.getUserByJid(context, bobAccount.getJid()), room.getNode(), room.getChannel(), room.getServer())).nextResultOrThrow();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(4200 + SystemNotification.Type.MISSED_INVITE.ordinal()) != null);
    }

    @Test
    public void aGroupPhotoGoesFromTheRequestToTheSummaryScreen() throws Exception {
        ConferenceManager.requestGroupPhoto(context, null);
        Intent request = waitForActivity(GroupPhotoActivity.class);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        GroupPhotoActivity shooting = open(GroupPhotoActivity.class, request);

        // Robolectric's camera takes pictures without data: the test hands over the JPEG a camera would.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shooting.onPictureTaken(jpeg.toByteArray(), null);

        // Bob, who has no picture yet, takes the group photo as his avatar: his friends see it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Session.getCurrentUser().getPicturePath() != null);
        assertTrue(VCardManager.getInstanceFor(ann).loadVCard(bobAccount.getJid()).getAvatar() != null);

        // Uploaded, it is shown in the summary screen with a page to go on to.
        Intent summary = waitForActivity(SummaryActivity.class);
        assertTrue(summary.getStringExtra("image_url").startsWith(request.getStringExtra("serverURL").replace("/groupphoto", "/files/")));
        assertTrue(summary.getStringExtra("message_url").startsWith("http://127.0.0.1:"));
        TokTvConfig.appCodename = "groupphotos";
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.Composer");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter sendsPictures = new IntentFilter(Intent.ACTION_SEND, "image/jpeg");
        sendsPictures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(twitter, sendsPictures);
        SummaryActivity summaryScreen = open(SummaryActivity.class, summary);
        ImageView photo = summaryScreen.findViewById(R.id.toktv_groupphoto);
        waitFor(() -> photo.getDrawable() != null);

        // Bob says yes to saving group photos: this one goes to the pictures.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> TokTvConfig.getPicturesDir(false).list() != null && TokTvConfig.getPicturesDir(false).list().length == 1);

        // He shares it with the share texts of the request: Twitter's to Twitter, the default one to any app.
        ViewGroup shareRow = (ViewGroup) ((ViewGroup) summaryScreen.findViewById(R.id.toktv_sharegrid)).getChildAt(0);
        shareRow.getChildAt(0).performClick();
        Intent tweet = shadowOf(summaryScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(request.getStringExtra("shareText_twitter") + " ", tweet.getStringExtra(Intent.EXTRA_TEXT));
        shareRow.getChildAt(1).performClick();
        Intent share = shadowOf(summaryScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(request.getStringExtra("shareText_default") + " ", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    /** Bob accepts the ringing call, which claims the room; his call starts. */
    private void accept(Intent ringing) throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        open(RingtoneActivity.class, ringing).findViewById(R.id.toktv_ringtone_accept).performClick();
        waitFor(ConferenceManager::isInConference);
    }

    /** Ann joins the gateway with her token; each gets the other's feed. */
    private void joinGateway(RoomInfo room) throws Exception {
        annMedia = new TOKWebRTC();
        annMedia.setContext(context);
        annMedia.setDisplayName("Ann");
        annMedia.setUrl(room.getServer() + room.getPort());
        annMedia.setRoomId(room.getJanus().getToken());
        annMedia.setIceServers(Arrays.asList(room.getJanus().getIceServers()));
        annMedia.setListener(new AnnListener());
        annMedia.start();
        waitFor(() -> Arrays.asList(ConferenceManager.getJoinedUsers()).contains(UserManager.getUserByJid(context, annAccount.getJid())));
        waitFor(() -> annHeard.contains("audio from " + bobAccount.getJid()));
    }

    /** Bob calls Ann, his friend on a device that takes calls; the room as her invite shows it. */
    private RoomInfo callAnn(PacketCollector annEvents) throws Exception {
        befriendAnn(ExtRosterCapability.TALK_WEBRTC);
        User annUser = UserManager.getUserByJid(context, annAccount.getJid());
        ConferenceManager.inviteUsers(context, new User[]{annUser}, null);
        final Message[] invite = new Message[1];
        waitFor(() -> (invite[0] = annEvents.pollResult()) != null);
        waitFor(() -> Arrays.asList(ConferenceManager.getInvitedUsers()).contains(annUser));
        return ((RoomEvent) invite[0].getExtension("event", "toktv:protocol:room#tokens")).getRoom();
    }

    /** Ann (who accepts friend requests) becomes Bob's friend, on a device with the given capabilities. */
    private void befriendAnn(ExtRosterCapability... capabilities) throws Exception {
        ann.createPacketCollectorAndSend(new ClientInfoRequest(Arrays.asList(capabilities), new HashMap<>())).nextResultOrThrow();
        User annUser = UserManager.getUserByJid(context, annAccount.getJid());
        TokTvClient.getInstance().sendFriendRequest(annUser, null);
        User.Capability last = User.Capability.valueOf(capabilities[capabilities.length - 1].name());
        waitFor(() -> annUser.hasCapability(last));
    }

    /** The tile of the video screen that shows the given text, or null. */
    private static View tileShowing(VideoConferenceActivity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewById(R.id.toktv_container).findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : tileOf(screen, found.get(0));
    }

    /** The tile of the video screen that holds the given view. */
    private static View tileOf(VideoConferenceActivity screen, View inner) {
        View tile = inner;
        while (tile.getParent() != screen.findViewById(R.id.toktv_container)) {
            tile = (View) tile.getParent();
        }
        return tile;
    }

    /** Ann calls Bob; the room as she sees it. */
    private RoomInfo invite() throws Exception {
        RoomInviteIq invite = new RoomInviteIq(annAccount.getJid(), new User[]{UserManager.getUserByJid(context, bobAccount.getJid())}, "match", null);
        return ((RoomResultIq) ann.createPacketCollectorAndSend(invite).nextResultOrThrow()).getRooms()[0];
    }

    private XMPPTCPConnection connectAnonymously() throws Exception {
        TokTvEnvironment env = TokTvEnvironment.getInstance(context);
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(env.getXmppHost()).setHost(env.getXmppHost()).setPort(env.getXmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        connection.connect();
        connection.loginAnonymously();
        return connection;
    }

    /** A device keeps the orientation a screen asks for over the recreation it asks for; Robolectric doesn't. */
    private <T extends Activity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        opened.add(controller);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    private Intent waitForActivity(Class<?> activity) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(context).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper's clock runs on as the wait goes, so that screen frames (and the tasks they hold up) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** What Ann's side of the call hears from the gateway. */
    private class AnnListener implements TOKWebRTC.TOKWebRTCListener {
        public void onLocalAudioPublished(TOKWebRTC rtc) {
        }

        public void onLocalAudioUnpublished(TOKWebRTC rtc) {
        }

        public void onAudioStreamAdded(TOKWebRTC rtc, MediaStream stream, TOKJanusPeer peer) {
            annHeard.add("audio from " + peer.getFeedId());
        }

        public void onAudioStreamRemoved(TOKWebRTC rtc, MediaStream stream, TOKJanusPeer peer) {
        }

        public void onVideoStreamAdded(TOKWebRTC rtc, MediaStream stream, TOKJanusPeer peer) {
            annHeard.add("video from " + peer.getFeedId());
        }

        public void onVideoStreamRemoved(TOKWebRTC rtc, MediaStream stream, TOKJanusPeer peer) {
        }

        public void onRemoteVideoAdded(TOKWebRTC rtc, TextureView view, TOKJanusPeer peer) {
        }

        public void onRemoteVideoRemoved(TOKWebRTC rtc, TextureView view, TOKJanusPeer peer) {
        }

        public void onVideoStarted(TOKWebRTC rtc, String by) {
        }

        public void onStateChanged(TOKWebRTC rtc, TOKWebRTC.TOKWebRTCState state) {
        }
    }
}
