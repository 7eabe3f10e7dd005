package tv.tok.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.TokTvConfig;
import tv.tok.TokTvContentProvider;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.HashUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactSearcherTest {

    @Test
    public void findsAKnownUserByNameUnderTheHashOfTheUsername() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TokTvConfig.appContext = app;
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        User user = UserManager.getUserByUsername(app, "ann.searcher");
        UserManager.updateProfile(app, user, "Annabel", "Search", null, null);

        final ContactSearcher.ContactMatch[][] found = {null};
        ContactSearcher searcher = new ContactSearcher();
        searcher.setSearchListener(new ContactSearcher.SearchListener() {
            @Override
            public void onSearchResults(String query, ContactSearcher.ContactMatch[] contacts) {
                found[0] = contacts.length > 0 ? contacts : null;
            }
        });
        for (int i = 0; i < 50 && found[0] == null; i++) {
            searcher.search("annabel");
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(HashUtils.hash("ann.searcher"), found[0][0].getId());
        assertEquals("Annabel Search", found[0][0].getDisplayName());
    }
}
