package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.tok.TokTv;
import tv.tok.TokTvContentProvider;
import tv.tok.model.MatchInfo;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.SoldanorService;
import tv.tok.realmadridchina.ui.fragments.competitions.CompetitionsFragment;
import tv.tok.realmadridchina.ui.fragments.home.HomeFragment;
import tv.tok.realmadridchina.ui.fragments.match.MatchFragment;
import tv.tok.realmadridchina.ui.fragments.match.MatchSummaryView;
import tv.tok.realmadridchina.ui.fragments.news.NewsFragment;
import tv.tok.realmadridchina.ui.fragments.playercards.PlayerBioFragment;
import tv.tok.realmadridchina.ui.fragments.playercards.PlayerDetailsFragment;
import tv.tok.realmadridchina.ui.fragments.playercards.PlayerSummaryFragment;

/**
 * The app's start, with its Application from the manifest and the push-streaming stand-in
 * (stubs/push_server.py) holding a live match; then the screens of the bottom bar, as a user moves through them,
 * and the app's callbacks that the SDK calls.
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

    /** The view in root whose text holds text, or null. */
    private static TextView showing(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = showing(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Runs the app until root shows text; the view showing it. */
    private static TextView shownIn(View root, String text) throws InterruptedException {
        TextView view = null;
        for (long end = System.currentTimeMillis() + 15000; view == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            view = showing(root, text);
        }
        return view;
    }

    /** Taps the view in root showing text (or the clickable view holding it), once it shows. */
    private static void tap(View root, String text) throws InterruptedException {
        View view = shownIn(root, text);
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }

    /** Starts the app's main screen. */
    private static MainActivity start() {
        // What a device does before the first activity: the SDK's provider is created, and the
        // bound data service answers in this process.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        SoldanorService service = Robolectric.setupService(SoldanorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoldanorService.class), service.onBind(null));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // as in SettingsActivityTest: the orientation ToolbarActivity asks for, up front
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    /** The app started as in the first test, once it has jumped to the live match. */
    private static MainActivity startAtTheLiveMatch() throws InterruptedException {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity();   // the sign-in
        shownWithin(activity, MatchFragment.class);
        return activity;
    }

    @Test
    public void startsTheSignInFollowsTheLiveMatchAndListsTheNews() throws Exception {
        MainActivity activity = start();

        // no token yet: the sign-in screen comes up over the main screen
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the stand-in's current match is live with stats: the app jumps to it
        assertTrue(shownWithin(activity, MatchFragment.class) instanceof MatchFragment);
        // the bottom bar's first section goes back home, where the news of the feed are listed
        activity.findViewById(R.id.navigationbar_section_0).performClick();
        Fragment home = shownWithin(activity, HomeFragment.class);
        assertTrue(((LinearLayout) home.getView().findViewById(R.id.news_container)).getChildCount() > 0);
        // a sponsor's page, the debug action of the app bar, and the match bar back to the live match
        home.getView().findViewById(R.id.sponsor_yili).performClick();
        assertEquals(activity.getString(R.string.web_yili), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        shadowOf(activity).clickMenuItem(1000);
        assertEquals(DebugActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        home.getView().findViewById(R.id.matchbar).performClick();
        assertTrue(shownWithin(activity, MatchFragment.class) instanceof MatchFragment);
    }

    @Test
    public void newsPagerShowsTheArticleAndOpensItsImagesInTheGalleryAndItsVideo() throws Exception {
        MainActivity activity = startAtTheLiveMatch();
        activity.findViewById(R.id.navigationbar_section_0).performClick();
        tap(shownWithin(activity, HomeFragment.class).getView(), "皇马主场迎战巴萨");
        View page = shownWithin(activity, NewsFragment.class).getView();
        assertNotNull(shownIn(page, "国家德比前瞻"));

        RecyclerView images = (RecyclerView) page.findViewById(R.id.image_gallery);
        images.getChildAt(0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertArrayEquals(new String[]{"http://127.0.0.1:8090/img/n1A.jpg"}, gallery.getStringArrayExtra("image_urls"));

        // the article's one video plays from its picture
        page.findViewById(R.id.picture).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8090/video/n1.mp4", video.getStringExtra("video_url"));
    }

    @Test
    public void aMatchWithStatsShowsItsTabsAndOneWithoutTheEmptyViewReachedFromItsFixture() throws Exception {
        MainActivity activity = startAtTheLiveMatch();
        View match = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ViewPager tabs = (ViewPager) match.findViewById(R.id.pager);
        tap(match, activity.getString(R.string.match_tab_summary));
        assertEquals(2, tabs.getCurrentItem());
        View summary = null;   // the pager's page of that tab
        for (int i = 0; i < tabs.getChildCount(); i++)
            if (tabs.getChildAt(i) instanceof MatchSummaryView)
                summary = tabs.getChildAt(i);
        assertNotNull(shownIn(summary, "C罗"));
        tap(match, activity.getString(R.string.match_tab_teams));
        assertEquals(0, tabs.getCurrentItem());

        // competitions: standings of La Liga, the fixtures of December 2016, then the finished match without stats
        activity.findViewById(R.id.navigationbar_section_2).performClick();
        View competitions = shownWithin(activity, CompetitionsFragment.class).getView();
        assertNotNull(shownIn(competitions.findViewById(R.id.competition_standings_pager), "皇家马德里"));
        tap(competitions, activity.getString(R.string.competitions_tab_fixtures));
        tap(competitions, "马拉加");
        MatchFragment fixture = (MatchFragment) shownWithin(activity, MatchFragment.class);
        assertEquals("g918880", fixture.getContentId());
        TextView openingTime = shownIn(fixture.getView(), activity.getString(R.string.match_empty_opening_time, ""));
        assertEquals(R.id.match_empty_opening_time, openingTime.getId());
        assertNotNull(shownIn(fixture.getView(), "马拉加"));
    }

    @Test
    public void playerCardsGoFromTheSquadToAPlayersDetailsAndBioAndBack() throws Exception {
        MainActivity activity = startAtTheLiveMatch();
        activity.findViewById(R.id.navigationbar_section_3).performClick();
        tap(shownWithin(activity, PlayerSummaryFragment.class).getView(), "C罗");
        View details = shownWithin(activity, PlayerDetailsFragment.class).getView();
        assertNotNull(shownIn(details, "185"));
        tap(details, activity.getString(R.string.playercards_details_bio));
        assertNotNull(shownIn(shownWithin(activity, PlayerBioFragment.class).getView(), "皇马头号射手"));
        // back through the bar's own history
        activity.onBackPressed();
        assertTrue(shownWithin(activity, PlayerDetailsFragment.class) instanceof PlayerDetailsFragment);
        activity.onBackPressed();
        assertTrue(shownWithin(activity, PlayerSummaryFragment.class) instanceof PlayerSummaryFragment);
    }

    @Test
    public void theSdkGetsTheCurrentMatchAndOpensTheSignInAndTheLogoutOverTheScreen() throws Exception {
        MainActivity activity = startAtTheLiveMatch();
        MatchInfo match = TokTv.getMatchInfoProvider().getMatchInfo();
        assertEquals("g918893", match.matchKey);
        assertEquals("皇家马德里", match.homeName);
        assertEquals("巴塞罗那", match.awayName);
        assertEquals(1, match.homeScore);
        assertTrue(match.showStats);

        TokTv.getSdkListener().onLoginRequested();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TokTv.getSdkListener().onLogoutRequested();
        assertEquals(LogoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
