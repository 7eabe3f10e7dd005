/*
 * Holds one chat's state: its numeric id, whether it is a private or a group chat, the user and
 * group details, and message counters and timestamps. The setters are package-private, so only
 * code in tv.tok.chat fills these objects, while code elsewhere can only read them.
 */
package tv.tok.chat;

import java.util.Date;

import tv.tok.user.User;

public class Chat {

	private int id;
	private Type type;
	private User user;
	private String groupId;
	private String groupSubject;
	private String groupPictureUrl;
	private String groupPicturePath;
	private String groupPassword;
	private boolean groupLeft;
	/**
	 * Both timestamps are java.util.Date objects and read as null until set.
	 */
	private Date timestamp;
	/**
	 * Plain counters on the record; nothing in this class keeps them in step with stored messages.
	 */
	private int messages;
	private int unread;
	private Date lastMessageTimestamp;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	public User getUser() {
		return user;
	}

	void setUser(User user) {
		this.user = user;
	}

	public String getGroupId() {
		return groupId;
	}

	void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupSubject() {
		return groupSubject;
	}

	void setGroupSubject(String groupSubject) {
		this.groupSubject = groupSubject;
	}

	public String getGroupPictureUrl() {
		return groupPictureUrl;
	}

	void setGroupPictureUrl(String groupPictureUrl) {
		this.groupPictureUrl = groupPictureUrl;
	}

	public String getGroupPicturePath() {
		return groupPicturePath;
	}

	void setGroupPicturePath(String groupPicturePath) {
		this.groupPicturePath = groupPicturePath;
	}

	public String getGroupPassword() {
		return groupPassword;
	}

	void setGroupPassword(String groupPassword) {
		this.groupPassword = groupPassword;
	}

	public boolean isGroupLeft() {
		return groupLeft;
	}

	void setGroupLeft(boolean groupLeft) {
		this.groupLeft = groupLeft;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public int getMessages() {
		return messages;
	}

	void setMessages(int messages) {
		this.messages = messages;
	}

	public int getUnread() {
		return unread;
	}

	void setUnread(int unread) {
		this.unread = unread;
	}

	public Date getLastMessageTimestamp() {
		return lastMessageTimestamp;
	}

	void setLastMessageTimestamp(Date lastMessageTimestamp) {
		this.lastMessageTimestamp = lastMessageTimestamp;
	}

	/**
	 * Equality depends only on id, so two separately loaded instances for the same chat are equal
	 * and collapse into one in hash sets, even if their other fields differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Chat chat = (Chat) o;

		if (id != chat.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same id-only basis as equals, keeping the two consistent.
		return id;
	}

	@Override
	public String toString() {
		// Prints the user as its JID rather than the whole User object.
		return "Chat{" +
				"id=" + id +
				", type=" + type +
				", user='" + (user != null ? user.getJid() : null) + '\'' +
				", groupId='" + groupId + '\'' +
				", groupSubject='" + groupSubject + '\'' +
				", groupPictureUrl='" + groupPictureUrl + '\'' +
				", groupPicturePath='" + groupPicturePath + '\'' +
				", groupPassword='" + groupPassword + '\'' +
				", groupLeft=" + groupLeft +
				", timestamp=" + timestamp +
				", messages=" + messages +
				", unread=" + unread +
				", lastMessageTimestamp=" + lastMessageTimestamp +
				'}';
	}

	public enum Type {
		PRIVATE, GROUP
	}
}
