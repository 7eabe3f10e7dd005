package tv.tok.session;

/**
 * The credentials of the signed-in user, kept by Session in the user prefs.
 */
public class Account {

    public String username;
    public String password;
    public String provider;
    /** the server generated the password; the user has not set one of their own yet */
    public boolean passwordHasBeenGenerated;
    public boolean passwordCanBeChanged;

    public Account() {
    }

    public Account(String username, String password, String provider, boolean passwordHasBeenGenerated, boolean passwordCanBeChanged) {
        this.username = username;
        this.password = password;
        this.provider = provider;
        this.passwordHasBeenGenerated = passwordHasBeenGenerated;
        this.passwordCanBeChanged = passwordCanBeChanged;
    }

    public String getName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean canChangePassword() {
        return passwordCanBeChanged;
    }

    /**
     * True while the password is the generated one, so the profile offers to set one.
     */
    public boolean isPasswordMissing() {
        return passwordHasBeenGenerated;
    }
}
