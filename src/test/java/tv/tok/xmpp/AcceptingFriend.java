package tv.tok.xmpp;

import android.content.Context;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;

import tv.tok.TokTvEnvironment;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;

/** Tests' other user: signed in to the XMPP stand-in on its own connection, it accepts every friend request. */
public class AcceptingFriend {

    public static XMPPTCPConnection connect(Context context, EmailRegistrationResult account) throws Exception {
        TokTvEnvironment env = TokTvEnvironment.getInstance(context);
        final XMPPTCPConnection friend = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(env.getXmppHost()).setHost(env.getXmppHost()).setPort(env.getXmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(XmppStringUtils.parseLocalpart(account.getJid()), account.getPassword()).build());
        // The friend accepts as the SDK does: subscribed, then subscribe back.
        friend.addAsyncStanzaListener(stanza -> {
            Presence request = (Presence) stanza;
            if (request.getType() == Presence.Type.subscribe) {
                Presence subscribed = new Presence(Presence.Type.subscribed);
                subscribed.setTo(request.getFrom());
                Presence subscribe = new Presence(Presence.Type.subscribe);
                subscribe.setTo(request.getFrom());
                friend.sendStanza(subscribed);
                friend.sendStanza(subscribe);
            }
        }, StanzaTypeFilter.PRESENCE);
        friend.connect();
        friend.login();
        return friend;
    }
}
