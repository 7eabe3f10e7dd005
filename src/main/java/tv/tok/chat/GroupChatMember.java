/*
 * Records one user's membership in the group chat identified by chatId, with an ADMIN or MEMBER
 * role; the setters are package-private.
 */
package tv.tok.chat;

import tv.tok.user.User;

public class GroupChatMember {

	private int id;
	private int chatId;
	private User user;
	private Role role;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public int getChatId() {
		return chatId;
	}

	void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public User getUser() {
		return user;
	}

	void setUser(User user) {
		this.user = user;
	}

	public Role getRole() {
		return role;
	}

	void setRole(Role role) {
		this.role = role;
	}

	/**
	 * Equality ignores id and compares chat, user and role, so the same user in the same chat with
	 * a different role is a different member.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GroupChatMember that = (GroupChatMember) o;

		if (chatId != that.chatId) return false;
		if (!user.equals(that.user)) return false;
		if (role != that.role) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals.
		int result = chatId;
		result = 31 * result + user.hashCode();
		result = 31 * result + role.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "GroupChatMember{" +
				"id=" + id +
				", chatId=" + chatId +
				", user='" + (user != null ? user.getJid() : null) + '\'' +
				", role=" + role +
				'}';
	}

	public enum Role {
		ADMIN, MEMBER
	}
}
