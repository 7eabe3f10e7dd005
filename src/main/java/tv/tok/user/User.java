/*
 * Holds one user's identity, profile and relationship data in package-private fields, which only
 * code in the tv.tok.user package can set, and exposes them through read-only getters. Equality
 * and hashing rest on the bare jid alone, so two instances with different resources or profile
 * data compare equal when their jid strings match. The display-name getters fall back to the
 * username when no display name is stored. hasCapability treats a null capability list as empty.
 */
package tv.tok.user;

import java.util.Date;
import java.util.List;

/**
 * Represents a user.
 */
public class User {

    /**
     * Capabilities.
     */
    public enum Capability {
        CHAT,
        CHAT_PTT,
        CHAT_SOUNDS,
        CHAT_PICTURES,
        TALK,
        TALK_WEBRTC,
        TALK_S2V,
        PERMANENT
    }

    /**
     * Friendship states.
     */
    public enum FriendStatus {
        NONE,
        BOTH,
        TO,
        FROM,
        BLOCKED,
    }

    // Basic user data.
    int id;
    String username;
    String localPart;
    String fullJid;
    String jid;  // Also used for equality and hashing
    boolean bot;

    // Profile data.
    Date profileTimestamp;
    String firstName;
    String lastName;
    String nickName;
    String displayNameShort;
    String displayNameLong;
    String pictureUrl;
    String picturePath;

    // Relationship data.
    FriendStatus friendStatus;
    boolean online;
    List<Capability> capabilities;

    /**
     * Default constructor.
     */
    User() {
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns localPart, a field separate from username; nothing here derives one from the other.
     */
    public String getEscapedUsername() {
        return localPart;
    }

    /**
     * Returns fullJid, while getJid returns the bare jid that equals and hashCode use.
     */
    public String getJidWithResource() {
        return fullJid;
    }

    public String getJid() {
        return jid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickname() {
        return nickName;
    }

    /**
     * Falls back to username when no short name is stored, so displayNameShort null and username
     * "anna" gives "anna"; returns null only when both are null.
     */
    public String getDisplayNameShort() {
        return displayNameShort != null ? displayNameShort : username;
    }

    public String getDisplayName() {
        return displayNameLong != null ? displayNameLong : username;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public FriendStatus getFriendStatus() {
        return friendStatus;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isBot() {
        return bot;
    }

    /**
     * A null list means no capabilities, so this returns false instead of throwing.
     */
    public boolean hasCapability(Capability capability) {
        return (capabilities != null) && capabilities.contains(capability);
    }

    @Override
    public boolean equals(Object o) {
        boolean b;

        if (this == o) {
            b = true;

        } else if ((o == null) || (getClass() != o.getClass())) {
            // Comparing exact classes rather than using instanceof means a subclass instance never
            // equals a plain User.
            b = false;

        } else {
            final User user = (User) o;

            // Identity is the bare JID only, so the same user on different resources compares
            // equal. jid must be non-null before equals or hashCode is used.
            b = jid.equals(user.jid);
        }

        return b;
    }

    @Override
    public int hashCode() {
        // Uses only jid, matching equals, so users that compare equal also share a hash and behave
        // as one key in hash-based sets and maps.
        return jid.hashCode();
    }

    @Override
    public String toString() {
        // Prints all seventeen fields for logging; null values appear as the text null.
        return "User{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", localPart='" + localPart + '\'' +
                ", fullJid='" + fullJid + '\'' +
                ", jid='" + jid + '\'' +
                ", profileTimestamp=" + profileTimestamp +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", displayNameShort='" + displayNameShort + '\'' +
                ", displayNameLong='" + displayNameLong + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", picturePath='" + picturePath + '\'' +
                ", friendStatus=" + friendStatus +
                ", online=" + online +
                ", bot=" + bot +
                ", capabilities=" + capabilities +
                '}';
    }
}
