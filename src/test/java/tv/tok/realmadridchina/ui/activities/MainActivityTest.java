package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.tok.TokTvContentProvider;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.SoldanorService;
import tv.tok.realmadridchina.ui.fragments.home.HomeFragment;
import tv.tok.realmadridchina.ui.fragments.match.MatchFragment;

/**
 * The app's start, with its Application from the manifest and the push-streaming stand-in
 * (stubs/push_server.py) holding a live match.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the package list is part of its key): the SDK and the data service started
// here keep static state and threads, which another start of them, as in TokTvTest, must not meet.
@Config(instrumentedPackages = "tv.tok.realmadridchina.startedsdk")
public class MainActivityTest {

    private static Fragment shownWithin(MainActivity activity, Class<?> type) throws InterruptedException {
        Fragment shown = null;
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(shown) && (!(shown instanceof HomeFragment)
                    || ((LinearLayout) shown.getView().findViewById(R.id.news_container)).getChildCount() > 0))
                break;
        }
        return shown;
    }

    @Test
    public void startsTheSignInFollowsTheLiveMatchAndListsTheNews() throws Exception {
        // What a device does before the first activity: the SDK's provider is created, and the
        // bound data service answers in this process.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        SoldanorService service = Robolectric.setupService(SoldanorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoldanorService.class), service.onBind(null));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // as in SettingsActivityTest: the orientation ToolbarActivity asks for, up front
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MainActivity activity = controller.setup().get();

        // no token yet: the sign-in screen comes up over the main screen
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the stand-in's current match is live with stats: the app jumps to it
        assertTrue(shownWithin(activity, MatchFragment.class) instanceof MatchFragment);
        // the bottom bar's first section goes back home, where the news of the feed are listed
        activity.findViewById(R.id.navigationbar_section_0).performClick();
        Fragment home = shownWithin(activity, HomeFragment.class);
        assertTrue(((LinearLayout) home.getView().findViewById(R.id.news_container)).getChildCount() > 0);
    }
}
