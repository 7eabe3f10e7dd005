package tv.tok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.tok.R;
import tv.tok.session.Session;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/** A friend request from another user of the XMPP stand-in, accepted or rejected on the screen in front. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FriendRequestPromptTest extends ScreensFixture {

    /** A name no other test gives: requests of other users may still wait in the shared queue. */
    private final String name = "Dora " + System.nanoTime();
    private final List<Presence.Type> answers = new CopyOnWriteArrayList<>();
    private Activity hub;
    private User dora;

    /** Dora asks Ann, on her Friends tab, to be friends: the prompt that comes up. */
    private AlertDialog doraAsks() throws Exception {
        dora = UserManager.getUserByJid(app, otherUser(name));
        signIn();
        hub = open(new Intent(app, MainActivity.class).putExtra("section", "friends"));
        other.addAsyncStanzaListener(stanza -> answers.add(((Presence) stanza).getType()), StanzaTypeFilter.PRESENCE);
        Presence request = new Presence(Presence.Type.subscribe);
        request.setTo(Session.getCurrentUser().getJid());
        other.sendStanza(request);
        String asked = app.getString(R.string.toktv_friend_request_prompt_message, name);
        for (int i = 0; i < 100 && !(ShadowAlertDialog.getLatestAlertDialog() != null && asked.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())); i++) {
            idle();
        }
        assertEquals(asked, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void acceptedMakesFriendsListedOnTheFriendsTab() throws Exception {
        doraAsks().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(texts(rows(hub, 1).getChildAt(0)).contains("'" + name + "'"));
        assertEquals(User.FriendStatus.BOTH, dora.getFriendStatus());
        assertTrue(answers.contains(Presence.Type.subscribed));
        assertEquals(1, prompts());  // asked once: no second prompt for the same request
    }

    /** How many times Ann was asked for Dora's friendship. */
    private long prompts() {
        String asked = app.getString(R.string.toktv_friend_request_prompt_message, name);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && asked.equals(shadowOf((AlertDialog) d).getMessage().toString())).count();
    }

    @Test
    public void aFriendWhoAcceptsAnnsRequestIsNotPutToHerAsANewRequest() throws Exception {
        dora = UserManager.getUserByJid(app, otherUser(name));  // she accepts: subscribed, then subscribe back
        signIn();
        hub = open(new Intent(app, MainActivity.class).putExtra("section", "friends"));
        client.sendFriendRequest(dora, null);
        assertTrue(texts(rows(hub, 1).getChildAt(0)).contains("'" + name + "'"));
        for (int i = 0; i < 20; i++) {
            idle();  // the refreshes her answers brought
        }
        assertEquals(User.FriendStatus.BOTH, dora.getFriendStatus());
        assertEquals(0, prompts());
    }

    @Test
    public void rejectedMakesNoFriends() throws Exception {
        doraAsks().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        for (int i = 0; i < 100 && !(answers.contains(Presence.Type.unsubscribed) && User.FriendStatus.NONE.equals(dora.getFriendStatus())); i++) {
            idle();
        }
        assertTrue(answers.contains(Presence.Type.unsubscribed));
        assertEquals(User.FriendStatus.NONE, dora.getFriendStatus());
    }
}
