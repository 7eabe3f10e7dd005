/*
 * Models one chat message: its identifiers, owning chat, sender, direction, status and delivery
 * state, plus a payload. The payload is one of the nested Content subclasses, and the Type enum
 * lists the same five kinds. A Status payload carries a code and parameters that ChatStatusMessage
 * renders into text. The setters are package-private, so only code in tv.tok.chat builds messages.
 */
package tv.tok.chat;

import java.util.Arrays;
import java.util.Date;

import tv.tok.user.User;

public class Message {

	private int id;
	private String pid;
	/**
	 * Refers to the owning Chat by its id, not by object reference.
	 */
	private int chatId;
	private User user;
	private Direction direction;
	private Date timestamp;
	private Status status;
	private Delivery delivery;
	/**
	 * Its getter is package-private as well, so this count is not part of the public API.
	 */
	private int recipientsCount;
	private Type type;
	private Content content;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	void setPid(String pid) {
		this.pid = pid;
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

	public Direction getDirection() {
		return direction;
	}

	void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Status getStatus() {
		return status;
	}

	void setStatus(Status status) {
		this.status = status;
	}

	public Delivery getDelivery() {
		return delivery;
	}

	void setDelivery(Delivery delivery) {
		this.delivery = delivery;
	}

	int getRecipientsCount() {
		return recipientsCount;
	}

	void setRecipientsCount(int recipientsCount) {
		this.recipientsCount = recipientsCount;
	}

	public Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	public Content getContent() {
		return content;
	}

	void setContent(Content content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "Message{" +
				"id=" + id +
				", pid='" + pid + '\'' +
				", chatId=" + chatId +
				", user='" + (user != null ? user.getJid() : null) + '\'' +
				", direction=" + direction +
				", timestamp=" + timestamp +
				", status=" + status +
				", status=" + status +
				", delivery=" + delivery +
				", recipientsCount=" + recipientsCount +
				", type=" + type +
				", content=" + content +
				'}';
	}

	/**
	 * Besides OUT and IN, direction can also be STATUS, a third value that callers must handle.
	 */
	public enum Direction {
		STATUS, OUT, IN
	}

	/**
	 * Progress of the message itself, held separately from delivery.
	 */
	public enum Status {
		WIP, OK, ERROR
	}

	/**
	 * Five states; the OUT_ and IN_ prefixes split them into groups of two and three.
	 */
	public enum Delivery {
		OUT_NO_ACK, OUT_DISPLAYED, IN_NO_ACK, IN_DISPLAYED_PENDING, IN_DISPLAYED_NOTIFIED
	}

	public enum Type {
		STATUS, TEXT, PICTURE, SOUND, AUDIO
	}

	/**
	 * Abstract base with no members of its own; code that needs the fields must cast to the
	 * concrete subclass.
	 */
	public static abstract class Content {

		public static class TextContent extends Content {

			private String text;

			public String getText() {
				return text;
			}

			/**
			 * This setter is public, unlike those of the picture, sound and audio payloads.
			 */
			public void setText(String text) {
				this.text = text;
			}

			@Override
			public String toString() {
				return "Text{" +
						"text='" + text + '\'' +
						'}';
			}
		}

		public static class PictureContent extends Content {

			/**
			 * The local and remote copies of the picture are described separately, each with its
			 * own URL and dimensions.
			 */
			private String localUrl;
			/**
			 * Integer rather than int, so a dimension or rotation can be absent (null).
			 */
			private Integer localWidth;
			private Integer localHeight;
			private Integer localRotation;
			private String remoteUrl;
			private Integer remoteWidth;
			private Integer remoteHeight;
			/**
			 * Raw thumbnail bytes, held inline with the message.
			 */
			private byte[] thumbnailData;
			private String linkUrl;

			public String getLocalUrl() {
				return localUrl;
			}

			void setLocalUrl(String localUrl) {
				this.localUrl = localUrl;
			}

			public Integer getLocalWidth() {
				return localWidth;
			}

			void setLocalWidth(Integer localWidth) {
				this.localWidth = localWidth;
			}

			public Integer getLocalHeight() {
				return localHeight;
			}

			void setLocalHeight(Integer localHeight) {
				this.localHeight = localHeight;
			}

			public Integer getLocalRotation() {
				return localRotation;
			}

			void setLocalRotation(Integer localRotation) {
				this.localRotation = localRotation;
			}

			public String getRemoteUrl() {
				return remoteUrl;
			}

			void setRemoteUrl(String remoteUrl) {
				this.remoteUrl = remoteUrl;
			}

			public Integer getRemoteWidth() {
				return remoteWidth;
			}

			void setRemoteWidth(Integer remoteWidth) {
				this.remoteWidth = remoteWidth;
			}

			public Integer getRemoteHeight() {
				return remoteHeight;
			}

			void setRemoteHeight(Integer remoteHeight) {
				this.remoteHeight = remoteHeight;
			}

			public byte[] getThumbnailData() {
				return thumbnailData;
			}

			void setThumbnailData(byte[] thumbnailData) {
				this.thumbnailData = thumbnailData;
			}

			public String getLinkUrl() {
				return linkUrl;
			}

			void setLinkUrl(String linkUrl) {
				this.linkUrl = linkUrl;
			}

			@Override
			public String toString() {
				// Prints every thumbnail byte through Arrays.toString, so the output grows with
				// the thumbnail's size.
				return "Picture{" +
						"localUrl='" + localUrl + '\'' +
						", localWidth=" + localWidth +
						", localHeight=" + localHeight +
						", localRotation=" + localRotation +
						", remoteUrl='" + remoteUrl + '\'' +
						", remoteWidth=" + remoteWidth +
						", remoteHeight=" + remoteHeight +
						", linkUrl=" + linkUrl +
						", thumbnailData=" + Arrays.toString(thumbnailData) +
						'}';
			}
		}

		public static class SoundContent extends Content {

			private String iconUrl;
			private String soundUrl;
			private String name;
			private String author;

			public String getIconUrl() {
				return iconUrl;
			}

			void setIconUrl(String iconUrl) {
				this.iconUrl = iconUrl;
			}

			public String getSoundUrl() {
				return soundUrl;
			}

			void setSoundUrl(String soundUrl) {
				this.soundUrl = soundUrl;
			}

			public String getName() {
				return name;
			}

			void setName(String name) {
				this.name = name;
			}

			public String getAuthor() {
				return author;
			}

			void setAuthor(String author) {
				this.author = author;
			}

			@Override
			public String toString() {
				return "Sound{" +
						"iconUrl='" + iconUrl + '\'' +
						", soundUrl='" + soundUrl + '\'' +
						", name='" + name + '\'' +
						", author='" + author + '\'' +
						'}';
			}
		}

		public static class AudioContent extends Content {

			private String localPath;
			private String remoteUrl;
			private String type;
			/**
			 * A primitive long, so an unset duration reads as 0.
			 */
			private long duration;

			public String getLocalPath() {
				return localPath;
			}

			void setLocalPath(String localPath) {
				this.localPath = localPath;
			}

			public String getRemoteUrl() {
				return remoteUrl;
			}

			void setRemoteUrl(String remoteUrl) {
				this.remoteUrl = remoteUrl;
			}

			public String getType() {
				return type;
			}

			void setType(String type) {
				this.type = type;
			}

			public long getDuration() {
				return duration;
			}

			void setDuration(long duration) {
				this.duration = duration;
			}

			@Override
			public String toString() {
				return "Audio{" +
						"localPath='" + localPath + '\'' +
						", remoteUrl='" + remoteUrl + '\'' +
						", type='" + type + '\'' +
						", duration=" + duration +
						'}';
			}
		}

		/**
		 * Carries no text itself: code selects a ChatStatusMessage resource and params fill its
		 * format arguments, so an unknown code renders as the fallback text.
		 */
		public static class Status extends Content {

			private int code;
			/**
			 * May be null or empty; ChatStatusMessage then formats the resource without arguments.
			 */
			private Param[] params;

			public int getCode() {
				return code;
			}

			public void setCode(int code) {
				this.code = code;
			}

			public Param[] getParams() {
				return params;
			}

			public void setParams(Param[] params) {
				this.params = params;
			}

			@Override
			public String toString() {
				return "Status{" +
						"code=" + code +
						", params=" + Arrays.toString(params) +
						'}';
			}

			/**
			 * One argument of a status message; its value is shown as is when TEXT and looked up
			 * as a user when USER.
			 */
			public static class Param {

				private Type type;
				private String value;

				public Type getType() {
					return type;
				}

				void setType(Type type) {
					this.type = type;
				}

				public String getValue() {
					return value;
				}

				void setValue(String value) {
					this.value = value;
				}

				@Override
				public String toString() {
					return "Param{" +
							"type=" + type +
							", value='" + value + '\'' +
							'}';
				}

				/**
				 * When rendered, USER values are tried as a JID first and then as a local part.
				 */
				public enum Type {
					TEXT, USER
				}
			}
		}
	}
}
