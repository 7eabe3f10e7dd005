package tv.tok.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.audio.SoundManifest;
import tv.tok.audio.SoundPlayer;
import tv.tok.session.Session;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.ChatManager2Test;
import tv.tok.ui.ScreensFixture;
import tv.tok.ui.chatmanagement.GroupChatOptionsActivity;
import tv.tok.ui.chatmanagement.NewChatActivity;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.xmpp.attachment.AttachmentElement;
import tv.tok.xmpp.chatmarkers.ChatMarkerDisplayed;

/** The chat screen and the new-chat screen, opened as the SDK opens them, against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ChatManager2Test.MediaScanner.class)
public class ChatScreenTest extends ScreensFixture {

    private PacketCollector received;

    private int chatId;

    /** The device's media scanner, which a camera intent's output file is handed to: the file keeps its address. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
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

    /** A send still waiting for its answer on the main looper would hold the chat's send queue for the next tests. */
    @After
    public void awaitTheSends() throws InterruptedException {
        for (int i = 0; i < 100 && chatId != 0 && ChatManager2.getLastMessage(app, chatId) != null && ChatManager2.getLastMessage(app, chatId).getStatus() == tv.tok.chat.Message.Status.WIP; i++) {
            idle();
        }
    }

    /** The chat screen of the signed-in user with his friend Bobby; what Bobby receives goes to {@link #received}. */
    private Activity chatWithBobby() throws Exception {
        User bob = signInWithAFriend();
        TokTvConfig.appCodename = "toktv-test";  // as the SDK's start names it
        received = other.createPacketCollector(new StanzaTypeFilter(Message.class));
        chatId = ChatManager2.getPrivateChat(app, bob, true).getId();
        return open(new Intent(app, ChatActivity.class).putExtra("chatId", chatId));
    }

    /** The next message Bobby receives with a body or an attachment. */
    private Message nextReceived() throws Exception {
        Message message = null;
        for (int i = 0; i < 100 && (message == null || (message.getBody() == null && message.getExtension("attachment", "toktv:protocol:attachments") == null)); i++) {
            idle();
            message = received.pollResult();
        }
        return message;
    }

    private static ListView messages(Activity chat, int count) throws InterruptedException {
        ListView list = (ListView) chat.findViewById(R.id.toktv_chat_message_list);
        for (int i = 0; i < 100 && list.getCount() != count; i++) {
            idle();
        }
        assertEquals(count, list.getCount());
        return list;
    }

    @Test
    public void anEmojiOfThePanelGoesIntoTheEditorAndIsSent() throws Exception {
        Activity chat = chatWithBobby();
        chat.findViewById(R.id.toktv_chat_emoji).performClick();
        GridView emojis = (GridView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(1);
        emojis.performItemClick(null, 0, 0);
        String emoji = ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).getText().toString();
        assertTrue(emoji.length() > 0);
        chat.findViewById(R.id.toktv_chat_send).performClick();
        assertEquals(emoji, nextReceived().getBody());
    }

    @Test
    public void pickingAFriendOnTheNewChatScreenOpensTheChatWithHim() throws Exception {
        User bob = signInWithAFriend();
        Activity newChat = open(new Intent(app, NewChatActivity.class));
        rows(newChat, 1).getChildAt(0).performClick();
        Intent chat = shadowOf(newChat).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ChatManager2.getPrivateChat(app, bob, false).getId(), chat.getIntExtra("chatId", -1));
        assertEquals(bob.getNickname(), ((TextView) open(chat).findViewById(R.id.toktv_actionbar_title)).getText().toString());
    }

    @Test
    public void theMenuOfAPrivateChatDeletesIt() throws Exception {
        Activity chat = chatWithBobby();
        menu(chat, R.string.toktv_action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !chat.isFinishing(); i++) {
            idle();
        }
        assertTrue(chat.isFinishing());
        assertEquals(null, ChatManager2.getChatById(app, chatId));
    }

    @Test
    public void theMenuOfAGroupOpensItsOptionsClearsLeavesThenDeletes() throws Exception {
        signIn();
        Chat group = newGroup();
        Intent intent = new Intent(app, ChatActivity.class).putExtra("chatId", group.getId());
        Activity chat = open(intent);
        menu(chat, R.string.toktv_action_groupoptions);
        assertEquals(GroupChatOptionsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).setText("Hala Madrid");
        chat.findViewById(R.id.toktv_chat_send).performClick();
        messages(chat, 1);
        menu(chat, R.string.toktv_action_clearhistory);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !chat.isFinishing(); i++) {
            idle();
        }
        assertEquals(null, ChatManager2.getLastMessage(app, group.getId()));

        chat = open(intent);
        menu(chat, R.string.toktv_action_leavegroupchat);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && chat.findViewById(R.id.toktv_chat_editor_area).isShown(); i++) {
            idle();
        }
        assertTrue(ChatManager2.getChatById(app, group.getId()).isGroupLeft());
        assertTrue(chat.findViewById(R.id.toktv_chat_disabled_editor_message).isShown());

        menu(chat, R.string.toktv_action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !chat.isFinishing(); i++) {
            idle();
        }
        assertEquals(null, ChatManager2.getChatById(app, group.getId()));
    }

    @Test
    public void theCallOfTheMenuHandsTheFriendOrTheGroupsFriendsToTheHostsScreenForTheCall() throws Exception {
        User bob = signInWithAFriend();
        TokTvConfig.callsEnabled = true;  // as the SDK's start sets it
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TokTvEngine.getInstance().attach(host, true);  // as the host's overlay does
        Activity chat = open(new Intent(app, ChatActivity.class).putExtra("chatId", ChatManager2.getPrivateChat(app, bob, true).getId()));
        menu(chat, R.string.toktv_action_call);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(Activity.class.getName(), call.getComponent().getClassName());
        assertEquals("call", call.getStringExtra("toktv.action"));
        assertEquals(bob.getJid(), call.getStringExtra("toktv.user"));
        assertTrue(chat.isFinishing());

        // a group's admin calls its members who are his friends
        Chat group = newGroup();
        ChatManager2.addGroupMember(app, group, bob, null);
        for (int i = 0; i < 100 && ChatManager2.getGroupMember(app, group.getId(), bob) == null; i++) {
            idle();
        }
        chat = open(new Intent(app, ChatActivity.class).putExtra("chatId", group.getId()));
        menu(chat, R.string.toktv_action_call);
        assertEquals(Arrays.asList(bob.getJid()), Arrays.asList(shadowOf(chat).getNextStartedActivity().getStringArrayExtra("toktv.users")));
        TokTvEngine.getInstance().detach(host);
        TokTvConfig.callsEnabled = false;
    }

    @Test
    public void theDetailsOfASentMessageShowWhenTheFriendSawIt() throws Exception {
        Activity chat = chatWithBobby();
        ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).setText("Hala Madrid");
        chat.findViewById(R.id.toktv_chat_send).performClick();
        Message sent = nextReceived();
        Message displayed = new Message(sent.getFrom(), Message.Type.chat);
        displayed.addExtension(new ChatMarkerDisplayed(sent.getStanzaId()));
        other.sendStanza(displayed);
        int id = ChatManager2.getLastMessage(app, chatId).getId();
        for (int i = 0; i < 100 && ChatManager2.getMessage(app, id).getDelivery() != tv.tok.chat.Message.Delivery.OUT_DISPLAYED; i++) {
            idle();
        }
        View sections = details(chat, 0, app.getString(R.string.toktv_chat_message_marker_displayed));
        assertTrue(texts(sections).contains("'" + app.getString(R.string.toktv_chat_message_marker_sent) + "'"));
    }

    @Test
    public void theDetailsOfAGroupMessageListWhoSawIt() throws Exception {
        User bob = signInWithAFriend();
        Chat group = newGroup();
        chatId = group.getId();
        ChatManager2.addGroupMember(app, group, bob, null);
        for (int i = 0; i < 100 && ChatManager2.getGroupMember(app, chatId, bob) == null; i++) {
            idle();
        }
        MultiUserChat room = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(group.getGroupId());
        room.join("Bobby");
        received = other.createPacketCollector(MessageTypeFilter.GROUPCHAT);  // not the invitation, which has a body too
        Activity chat = open(new Intent(app, ChatActivity.class).putExtra("chatId", chatId));
        ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).setText("Hala Madrid");
        chat.findViewById(R.id.toktv_chat_send).performClick();
        Message displayed = room.createMessage();
        String pid = nextReceived().getStanzaId();
        displayed.addExtension(new ChatMarkerDisplayed(pid));
        room.sendMessage(displayed);
        View sections = details(chat, positionOf(chat, pid), "Bobby");
        assertTrue(texts(sections).contains("'" + app.getString(R.string.toktv_chat_message_marker_displayed_by) + "'"));
    }

    /** The position of the message with that pid in the chat's list, once it is listed (the group's notices are listed by time too). */
    private static int positionOf(Activity chat, String pid) throws InterruptedException {
        ListView list = (ListView) chat.findViewById(R.id.toktv_chat_message_list);
        for (int i = 0; i < 100; i++) {
            for (int position = 0; position < list.getCount(); position++) {
                Cursor row = (Cursor) list.getItemAtPosition(position);
                if (pid.equals(row.getString(row.getColumnIndex("pid")))) {
                    return position;
                }
            }
            idle();
        }
        return -1;
    }

    /** The details of the message at that position of the chat, once they show the given text; their sections. */
    private View details(Activity chat, int position, String shown) throws Exception {
        cell(chat, position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // details
        Activity details = open(shadowOf(chat).getNextStartedActivity());
        View sections = details.findViewById(R.id.toktv_chat_message_sections);
        for (int i = 0; i < 100 && !texts(sections).contains("'" + shown + "'"); i++) {
            idle();
            sections.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            sections.layout(0, 0, 480, 800);
        }
        assertTrue(texts(sections), texts(sections).contains("'" + shown + "'"));
        return sections;
    }

    @Test
    public void aPictureFromTheCameraIsUploadedSentAndShown() throws Exception {
        Activity chat = chatWithBobby();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Intent camera = attach(chat, R.id.toktv_view_chat_attachmentpanel_action_camera, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Uri output = ((Intent) camera.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(output.getPath()).getParentFile().isDirectory());  // the camera app can write there
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);  // the camera app wrote the picture
        sendsThePicture(chat, picture(new File(output.getPath())));
    }

    @Test
    public void aPictureFromTheGalleryIsSentItsUploadRetriedAndTheFriendsPictureDownloaded() throws Exception {
        Activity chat = chatWithBobby();
        Intent gallery = attach(chat, R.id.toktv_view_chat_attachmentpanel_action_gallery, new Intent(Intent.ACTION_PICK).setType("image/*"));
        File picture = picture(new File(app.getCacheDir(), "goal.png"));
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AttachmentElement sent = sendsThePicture(chat, picture);

        // a failed upload: its button sends it again
        failLastMessage();
        View upload = null;
        for (int i = 0; i < 50 && (upload == null || !upload.isShown()); i++) {
            idle();
            upload = cell(chat, 0).findViewById(R.id.toktv_chat_attachment_upload);
        }
        upload.performClick();
        assertTrue(nextReceived().getExtension("attachment", "toktv:protocol:attachments") != null);
        lastSendDone();

        // Bobby sends it back: it is downloaded and shown
        tv.tok.chat.Message received = fromBobby(sent);
        assertTrue(new File(Uri.parse(((tv.tok.chat.Message.Content.PictureContent) received.getContent()).getLocalUrl()).getPath()).length() > 0);
        messages(chat, 2);
        assertTrue(cell(chat, 1) instanceof ChatCell_Picture);

        // a failed download: its button fetches it again
        ChatManager2.failMessage(app, received);
        for (int i = 0; i < 50 && !cell(chat, 1).findViewById(R.id.toktv_chat_attachment_download).isShown(); i++) {
            idle();
        }
        cell(chat, 1).findViewById(R.id.toktv_chat_attachment_download).performClick();
        for (int i = 0; i < 100 && ChatManager2.getMessage(app, received.getId()).getStatus() != tv.tok.chat.Message.Status.OK; i++) {
            idle();
        }
        assertEquals(tv.tok.chat.Message.Status.OK, ChatManager2.getMessage(app, received.getId()).getStatus());
    }

    @Test
    public void aFriendsPictureWithALinkOpensItsPage() throws Exception {
        Activity chat = chatWithBobby();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);  // received pictures are saved
        String page = "http://127.0.0.1:8090/web/sponsors.html";
        fromBobby(new AttachmentElement(new AttachmentElement.ImageAttachment("http://127.0.0.1:8090/sounds/goal.png", page, 64, 64, null)));
        View picture = null;
        for (int i = 0; i < 100 && (picture == null || !picture.hasOnClickListeners()); i++) {
            idle();  // the picture loads into its cell
            picture = cell(chat, 0).findViewById(R.id.toktv_chat_cell_picture_pv);
        }
        picture.performClick();
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));
    }

    /** Bobby sends that attachment; the message once received (its media downloaded). */
    private tv.tok.chat.Message fromBobby(AttachmentElement attachment) throws Exception {
        Message message = new Message(Session.getCurrentUser().getJid(), Message.Type.chat);
        message.addExtension(attachment);
        other.sendStanza(message);
        tv.tok.chat.Message last = null;
        for (int i = 0; i < 100 && (last == null || last.getDirection() != tv.tok.chat.Message.Direction.IN || last.getStatus() != tv.tok.chat.Message.Status.OK); i++) {
            idle();
            last = ChatManager2.getLastMessage(app, chatId);
        }
        assertEquals(tv.tok.chat.Message.Direction.IN, last.getDirection());
        return last;
    }

    /** Opens the attachment panel and taps the action that starts the given app (as a device has one); the intent started. */
    private Intent attach(Activity chat, int action, Intent handled) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.pictures";
        handler.activityInfo.name = "Pictures";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, handler);
        chat.findViewById(R.id.toktv_chat_attachment).performClick();
        idle();
        chat.findViewById(action).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(handled.getAction(), ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        return started.intent;
    }

    private static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture waits in the editor; sent, it reaches Bobby from the HTTP stand-in and its cell shows; its attachment. */
    private AttachmentElement sendsThePicture(Activity chat, File picture) throws Exception {
        for (int i = 0; i < 50 && !chat.findViewById(R.id.toktv_chat_attach_picture).isShown(); i++) {
            idle();
        }
        chat.findViewById(R.id.toktv_chat_send).performClick();
        AttachmentElement attachment = nextReceived().getExtension("attachment", "toktv:protocol:attachments");
        AttachmentElement.ImageAttachment image = (AttachmentElement.ImageAttachment) attachment.getContent();
        assertEquals(40, image.getWidth());
        assertTrue(image.getSrc().startsWith("http://127.0.0.1:8090/"));
        assertTrue(cell(chat, 0) instanceof ChatCell_Picture);
        return attachment;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the picture's pixels
    public void aPictureTurnedUpsideDownIsShownTurned() throws Exception {
        Bitmap halves = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        int[] blue = new int[20 * 30];
        Arrays.fill(blue, Color.BLUE);
        halves.setPixels(blue, 0, 20, 20, 0, 20, 30);  // the right half
        File file = new File(app.getCacheDir(), "upside-down.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder loads = new StringBuilder();
        ChatPictureView view = pictureIn(open(new Intent(app, Activity.class)), loads);
        view.setImage(Uri.fromFile(file), 40, 30, 180);
        layOut(view);
        for (int i = 0; i < 100 && loads.length() == 0; i++) {
            idle();
        }
        assertEquals("loaded ", loads.toString());
        Bitmap shown = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(10, 15));  // the right half, turned to the left
        assertEquals(Color.RED, shown.getPixel(30, 15));
    }

    @Test
    public void aPictureSetAfterAnotherGetsOnlyItsOwnLoad() throws Exception {
        StringBuilder loads = new StringBuilder();
        ChatPictureView view = pictureIn(open(new Intent(app, Activity.class)), loads);
        view.setImage(Uri.fromFile(picture(new File(app.getCacheDir(), "first.png"))), 40, 30, 0);
        layOut(view);  // its load starts
        for (int i = 0; i < 100 && !mainQueue().contains(ChatPictureView.class.getName()); i++) {
            Thread.sleep(50);  // until its picture waits for the main thread
        }
        assertTrue(mainQueue().contains(ChatPictureView.class.getName()));
        view.clear();
        view.setImage(Uri.fromFile(new File(app.getCacheDir(), "deleted.png")), 40, 30, 0);  // a picture no longer there
        layOut(view);
        for (int i = 0; i < 100 && loads.indexOf("failed") < 0; i++) {
            idle();
        }
        assertEquals("failed ", loads.toString());
    }

    /** A picture view on the host's screen, whose loads are written in loads. */
    private static ChatPictureView pictureIn(Activity host, final StringBuilder loads) {
        ChatPictureView view = new ChatPictureView(host);
        host.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setListener(new ChatPictureView.Listener() {
            public void onLoaded() {
                loads.append("loaded ");
            }

            public void onFailed() {
                loads.append("failed ");
            }
        });
        return view;
    }

    /** The messages waiting for the main thread, as the looper dumps them. */
    private static String mainQueue() {
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(queue::append, "");
        return queue.toString();
    }

    /** Lays the view out at its picture's size, as its screen does: a picture set starts loading. */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void aSoundOfTheCatalogueIsSentAndPlaysFromItsCell() throws Exception {
        Activity chat = chatWithBobby();
        for (int i = 0; i < 100 && SoundManifest.getSounds().length == 0; i++) {
            idle();
        }
        chat.findViewById(R.id.toktv_chat_attachment).performClick();  // the storage is asked for first
        assertEquals(null, chat.findViewById(R.id.toktv_view_chat_attachmentpanel_sounds));
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        RecyclerView sounds = (RecyclerView) chat.findViewById(R.id.toktv_view_chat_attachmentpanel_sounds);
        sounds.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        sounds.layout(0, 0, 480, 100);
        sounds.getChildAt(0).performClick();
        idle();
        chat.findViewById(R.id.toktv_chat_send).performClick();
        AttachmentElement attachment = nextReceived().getExtension("attachment", "toktv:protocol:attachments");
        String url = ((AttachmentElement.SoundAttachment) attachment.getContent()).getSoundUrl();
        assertTrue(url, Arrays.stream(SoundManifest.getSounds()).anyMatch(sound -> sound.url.equals(url)));

        // its cell plays it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (int i = 0; i < 100 && !cell(chat, 0).findViewById(R.id.toktv_chat_attachment_sound_play).isShown(); i++) {
            idle();
        }
        cell(chat, 0).findViewById(R.id.toktv_chat_attachment_sound_play).performClick();
        assertTrue(cell(chat, 0).findViewById(R.id.toktv_chat_attachment_sound_stop).isShown());
        SoundPlayer.stopPlayback(4);
    }

    @Test
    public void aVoiceRecordingIsSentAndTheFriendsVoicePlays() throws Exception {
        Activity chat = chatWithBobby();
        View ptt = chat.findViewById(R.id.toktv_chat_ptt);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));  // the microphone is asked for first
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Files.write(((ChatAudioRecorderView) chat.findViewById(R.id.toktv_chat_attach_ptt)).getRecordingFile().toPath(), new byte[] {1, 2, 3, 4});  // what the microphone gave
        chat.findViewById(R.id.toktv_chat_send).performClick();
        AttachmentElement attachment = nextReceived().getExtension("attachment", "toktv:protocol:attachments");
        assertTrue(((AttachmentElement.AudioAttachment) attachment.getContent()).getLength() >= 2000);

        // Bobby's voice: downloaded, its cell plays it
        lastSendDone();
        String voice = ((tv.tok.chat.Message.Content.AudioContent) fromBobby(attachment).getContent()).getLocalPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
        messages(chat, 2);
        for (int i = 0; i < 50 && !cell(chat, 1).findViewById(R.id.toktv_chat_attachment_audio_play).isShown(); i++) {
            idle();  // the cell of the downloaded voice
        }
        cell(chat, 1).findViewById(R.id.toktv_chat_attachment_audio_play).performClick();
        assertTrue(SoundPlayer.isPlaying(4, voice));
        assertTrue(cell(chat, 1).findViewById(R.id.toktv_chat_attachment_audio_stop).isShown());
        SoundPlayer.stopPlayback(4);
    }

    @Test
    public void aFailedMessageIsSentAgainByATapOnItsCell() throws Exception {
        Activity chat = chatWithBobby();
        ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).setText("Hala Madrid");
        chat.findViewById(R.id.toktv_chat_send).performClick();
        nextReceived();
        failLastMessage();
        for (int i = 0; i < 50 && !texts(cell(chat, 0)).contains(app.getString(R.string.toktv_chat_status_error)); i++) {
            idle();
        }
        cell(chat, 0).performClick();
        assertEquals("Hala Madrid", nextReceived().getBody());
    }

    @Test
    public void aSwipeShowsTheOlderMessages() throws Exception {
        User bob = signInWithAFriend();
        Chat chat = ChatManager2.getPrivateChat(app, bob, true);
        for (int i = 0; i < 101; i++) {
            ChatManager2.receiveTextMessage(app, "m" + i + UUID.randomUUID(), null, bob, new Date(1000000 + i), "goal " + i, true);
        }
        Activity screen = open(new Intent(app, ChatActivity.class).putExtra("chatId", chat.getId()));
        messages(screen, 100);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.toktv_chat_message_swipe_refresh_layout);
        swipe.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");  // what a pull down calls
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        messages(screen, 101);
        assertFalse(swipe.isRefreshing());
    }

    /** The last message of the chat, once its send is done, fails as a send does that could not reach the server. */
    private void failLastMessage() throws InterruptedException {
        lastSendDone();
        ChatManager2.failMessage(app, ChatManager2.getLastMessage(app, chatId));
    }

    private void lastSendDone() throws InterruptedException {
        for (int i = 0; i < 100 && ChatManager2.getLastMessage(app, chatId).getStatus() != tv.tok.chat.Message.Status.OK; i++) {
            idle();
        }
    }

    /** The message cell at that position of the chat screen's list, laid out. */
    private static View cell(Activity chat, int position) throws InterruptedException {
        ListView list = (ListView) chat.findViewById(R.id.toktv_chat_message_list);
        for (int i = 0; i < 100 && list.getCount() <= position; i++) {
            idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the item of the screen's menu that has that title. */
    private void menu(Activity screen, int title) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                shadowOf(screen).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        }
        throw new AssertionError("no " + app.getString(title) + " in the menu");
    }
}
