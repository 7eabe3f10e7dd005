package tv.tok.xmpp;

import tv.tok.user.User;

/**
 * A member of a group chat room, as listed by the room's affiliation lists: owners and admins
 * have the ADMIN role, members the MEMBER role.
 */
public class MUCUser {
    public enum Role {
        ADMIN,
        MEMBER
    }

    private final User user;
    private final Role role;

    MUCUser(User user, Role role) {
        this.user = user;
        this.role = role;
    }

    public User getUser() {
        return user;
    }

    public Role getRole() {
        return role;
    }
}
