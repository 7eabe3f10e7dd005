package tv.tok.realmadridchina.model;

/**
 * The signed-in user as the user service returns it; the token is the app's access token.
 */
public class User {

    private String token;

    public String getToken() {
        return token;
    }
}
