package tv.tok.search;

import android.os.Handler;
import android.os.Looper;

import tv.tok.TokTvConfig;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.HashUtils;

/**
 * Finds users to add as friends among the users the SDK knows but is not friends with, by display
 * name. A match is identified by the hash of its username, which the server's search#hash lookup
 * turns back into the username. Results reach the listener on the main thread.
 */
public class ContactSearcher {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface SearchListener {
        void onSearchResults(String query, ContactMatch[] contacts);
    }

    public static class ContactMatch {
        private final String id;
        private final String displayName;
        private final String photoUrl;

        ContactMatch(User user) {
            this.id = HashUtils.hash(user.getUsername());
            this.displayName = user.getDisplayName();
            this.photoUrl = user.getPictureUrl();
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }
    }

    private SearchListener listener;

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public void search(final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                User[] users = UserManager.queryUsers(TokTvConfig.appContext, query,
                        new UserManager.UserSelection[] {UserManager.UserSelection.FRIENDS_NONE},
                        new UserManager.UserSort[] {UserManager.UserSort.DISPLAY_NAME_ASC}, 50);
                final ContactMatch[] matches = new ContactMatch[users.length];
                for (int i = 0; i < users.length; i++) {
                    matches[i] = new ContactMatch(users[i]);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSearchResults(query, matches);
                        }
                    }
                });
            }
        }, "TOK.tv-ContactSearcher").start();
    }
}
