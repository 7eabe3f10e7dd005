/*
 * Maps the numeric codes of status messages to string resources and turns a Status content into
 * display text. USER parameters are looked up first as a full JID and, if that is rejected as
 * invalid, as a local part, then shown by display name. Other parameters, and users that cannot be
 * resolved, are inserted as their raw value.
 */
package tv.tok.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;

public enum ChatStatusMessage {

	SUBJECT_CHANGE(10, R.string.toktv_chat_status__subject_change),
	SUBJECT_CHANGE_ANONYMOUS(11, R.string.toktv_chat_status__subject_change_anonymous),
	MEMBER_ADDED(20, R.string.toktv_chat_status__member_added),
	MEMBER_REMOVED(21, R.string.toktv_chat_status__member_removed);

	private int code;
	private int resId;

	ChatStatusMessage(int code, int resId) {
		this.code = code;
		this.resId = resId;
	}

	public int getCode() {
		return code;
	}

	public int getResId() {
		return resId;
	}

	public static String render(Context context, Message.Content.Status statusMessage) {
		int code = statusMessage.getCode();
		Message.Content.Status.Param[] params = statusMessage.getParams();
		ChatStatusMessage definition = null;
		// A code that matches no constant, such as 12, leaves definition null and yields the
		// fallback text.
		for (ChatStatusMessage chatStatusMessage : ChatStatusMessage.values()) {
			if (code == chatStatusMessage.code) {
				definition = chatStatusMessage;
			}
		}
		String text;
		if (definition == null) {
			text = "<unsupported status message>";
		} else {
			if (params != null && params.length > 0) {
				Object[] renderedParams = new Object[params.length];
				for (int i = 0; i < params.length; ++i) {
					if (Message.Content.Status.Param.Type.USER.equals(params[i].getType())) {
						User user;
						try {
							user = UserManager.getUserByJid(context, params[i].getValue());
						} catch (InvalidJidException e) {
							try {
								user = UserManager.getUserByLocalPart(context, params[i].getValue());
							} catch (Exception e0) {
								user = null;
							}
						}
						renderedParams[i] = user != null ? user.getDisplayName() : params[i].getValue();
					} else {
						renderedParams[i] = params[i].getValue();
					}
				}
				// The resource's format arguments receive the rendered parameters in array order.
				text = context.getString(definition.getResId(), renderedParams);
			} else {
				text = context.getString(definition.getResId());
			}
		}
		return text;
	}

	/**
	 * Returns only users that resolve, each once, in order of first appearance; returns an empty
	 * array when there are none.
	 */
	public static User[] extractUsers(Context context, Message.Content.Status statusMessage) {
		List<User> users = new ArrayList<User>();
		Message.Content.Status.Param[] params = statusMessage.getParams();
		if (params != null && params.length > 0) {
			for (Message.Content.Status.Param param : params) {
				if (Message.Content.Status.Param.Type.USER.equals(param.getType())) {
					User user;
					try {
						user = UserManager.getUserByJid(context, param.getValue());
					} catch (InvalidJidException e) {
						try {
							user = UserManager.getUserByLocalPart(context, param.getValue());
						} catch (Exception e0) {
							user = null;
						}
					}
					// contains relies on User.equals to drop a user named twice.
					if (user != null && !users.contains(user)) {
						users.add(user);
					}
				}
			}
		}
		return users.toArray(new User[users.size()]);
	}
}
