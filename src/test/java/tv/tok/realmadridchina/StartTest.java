package tv.tok.realmadridchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.tok.realmadridchina.ui.activities.LoginActivity;
import tv.tok.realmadridchina.ui.activities.MainActivity;

/** The app started as Start starts it: needs the stand-ins of stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as Start; also a sandbox of its own, apart from the SDK's static state of other tests
public class StartTest {

    private final Start device = new Start();

    @Test
    public void withoutATokenTheLauncherGoesToSignIn() throws Exception {
        assertEquals(LoginActivity.class, device.launch().getClass());
    }

    @Test
    public void withATokenTheLauncherShowsTheLiveMatchAndTheNewsOfThePushStandIn() throws Exception {
        AppState.saveToken(RuntimeEnvironment.getApplication(), "token");
        device.launch();
        Activity screen = device.settle(3000);
        assertEquals(MainActivity.class, screen.getClass());
        // the push stand-in's current match is live: the launcher jumps to its commentary
        assertTrue(((ViewGroup) screen.findViewById(R.id.match_commentary_recycler)).getChildCount() > 0);

        Start.tap(screen, screen.getString(R.string.navigation_home));
        assertTrue(((ViewGroup) device.settle(500).findViewById(R.id.news_container)).getChildCount() > 0);
    }
}
