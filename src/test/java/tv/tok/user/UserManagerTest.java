package tv.tok.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.TokTvConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserManagerTest {

    /** The user database's queue runs each change as it comes, without waiting on a queue that holds work. */
    @Test
    public void queuedChangesRunWithoutDelay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TokTvConfig.appContext = context;
        User user = UserManager.getUserByJid(context, "queue@127.0.0.1");
        long start = System.currentTimeMillis();

        for (String name : new String[]{"Ann", "Bob", "Cy"}) {
            UserManager.updateProfile(context, user, name, null, null, null);
            while (!name.equals(user.getFirstName()) && System.currentTimeMillis() - start < 10000) {
                Thread.sleep(10);
            }
        }

        assertEquals("Cy", user.getFirstName());
        assertTrue(System.currentTimeMillis() - start < 2500);
    }
}
