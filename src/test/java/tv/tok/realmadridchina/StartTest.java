package tv.tok.realmadridchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.tok.realmadridchina.ui.activities.MainActivity;

/** The app started as Start starts it (the start without a token: MainActivityTest); needs the stand-ins of stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as Start; also a sandbox of its own, apart from the SDK's static state of other tests
public class StartTest {

    @Test
    public void withATokenTheLauncherStaysWithTheSdkOverlayAndTheLiveMatchOfThePushStandIn() throws Exception {
        AppState.saveToken(RuntimeEnvironment.getApplication(), "token");
        Start device = new Start();
        device.launch();
        Activity screen = device.settle(3000);
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toktv_button).getVisibility());
        assertTrue(((ViewGroup) screen.findViewById(R.id.match_commentary_recycler)).getChildCount() > 0);
    }
}
