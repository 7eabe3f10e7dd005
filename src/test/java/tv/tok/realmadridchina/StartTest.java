package tv.tok.realmadridchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.tok.TokTv;
import tv.tok.realmadridchina.ui.activities.MainActivity;

/** The app started as Start starts it (the start without a token: MainActivityTest); needs the stand-ins of stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as Start; also a sandbox of its own, apart from the SDK's static state of other tests
public class StartTest {

    @Test
    public void withATokenTheLauncherStaysWithTheSdkOverlayAndTheLiveMatchOfThePushStandInAndItsFriendsEntryGetsTheContacts() throws Exception {
        AppState.saveToken(RuntimeEnvironment.getApplication(), "token");
        Start device = new Start();
        device.launch();
        TokTv.setUserIdentity("access_token", "token");  // as the sign-in hands it to the SDK
        Activity screen = device.settle(3000);
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toktv_button).getVisibility());
        assertTrue(((ViewGroup) screen.findViewById(R.id.match_commentary_recycler)).getChildCount() > 0);

        // the SDK's friends screen asks for the contacts: the start allows, as its user
        screen.findViewById(R.id.toktv_recentlistbar_friends).performClick();
        Activity friends = device.settle(1000);
        assertEquals(tv.tok.ui.main.MainActivity.class, friends.getClass());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(friends).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.PERMISSION_GRANTED, friends.checkSelfPermission(Manifest.permission.READ_CONTACTS));
    }
}
