/*
 * Records that a user marked the message with messageId, with the marker's type and time;
 * DISPLAYED is the only type.
 */
package tv.tok.chat;

import java.util.Date;

import tv.tok.user.User;

public class MessageMarker {

	private int id;
	private int messageId;
	private Type type;
	private User user;
	private Date timestamp;

	/**
	 * id has a setter but no getter; it is read only by equals, hashCode and toString.
	 */
	void setId(int id) {
		this.id = id;
	}

	public int getMessageId() {
		return messageId;
	}

	void setMessageId(int messageId) {
		this.messageId = messageId;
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

	public Date getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MessageMarker that = (MessageMarker) o;

		// Markers are equal by id alone.
		if (id != that.id) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		// Prints user with User's own toString, not its JID.
		return "MessageMarker{" +
				"id=" + id +
				", messageId=" + messageId +
				", type=" + type +
				", user=" + user +
				", timestamp=" + timestamp +
				'}';
	}

	public enum Type {
		DISPLAYED
	}
}
