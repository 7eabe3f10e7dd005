/*
 * Recent-list entry for a user. Equality and hash follow the wrapped user, which fillFromFriends
 * relies on through contains to skip users already listed. The key's user- prefix keeps it apart
 * from chat keys.
 */
package tv.tok.recent;

import tv.tok.user.User;

public class UserRecentItem extends RecentItem {

    private User user;

    UserRecentItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getKey() {
        return "user-"+user.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserRecentItem that = (UserRecentItem) o;

        return user != null ? user.equals(that.user) : that.user == null;

    }

    @Override
    public int hashCode() {
        return user != null ? user.hashCode() : 0;
    }

}
