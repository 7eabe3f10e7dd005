package tv.tok.realmadridchina.soldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.soldanor.ls_client.PushStandIn;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.realmadridchina.AppConfig;
import tv.tok.realmadridchina.AppState;

/**
 * Each client of SoldanorService, bound to the service, gets the rows the push stand-in holds,
 * then a row published to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoldanorServiceTest {

    private final String nonce = Long.toString(System.nanoTime());
    private Application app;

    @Before
    public void bindService() throws Exception {
        PushStandIn.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // what Application.onCreate sets
        AppState.config = AppConfig.fromContext(app);
        AppState.language = "zh";
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoldanorService.class), newService());
    }

    private IBinder newService() {
        SoldanorService service = Robolectric.buildService(SoldanorService.class).create().get();
        return service.onBind(new Intent(app, SoldanorService.class));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("no " + what);
    }

    @Test
    public void dataClientGetsDataAndNewListenersGetTheCache() throws Exception {
        final AtomicReference<Data> got = new AtomicReference<>();
        DataListener listener = new DataListener.DataListenerStub() {
            public void onData(Data data) {
                got.set(data);
            }
        };
        DataClient client = new DataClient(app, listener);
        client.connect();
        await("data", () -> got.get() != null);
        assertEquals("g918893", got.get().getCurrentMatchKey());
        assertEquals("zh", got.get().getLanguages()[0]);
        assertEquals("西甲", got.get().getCompetitions()[0].name);

        String current = "{\"item\":\"data\",\"row\":{\"currentOptaMatch\":\"%s\"}}";
        PushStandIn.publish(String.format(current, nonce));
        await("published data", () -> nonce.equals(got.get().getCurrentMatchKey()));
        client.disconnect();

        assertTrue(new File(app.getCacheDir(), "lsdata").list().length > 0);
        got.set(null);
        ((SoldanorServiceInterface) newService()).addResultsListener(listener);
        assertNotNull("cache replayed at once", got.get());
        assertEquals(nonce, got.get().getCurrentMatchKey());
        PushStandIn.publish(String.format(current, "g918893"));
    }

    @Test
    public void serviceReconnectsWhenTheServerEndsTheSession() throws Exception {
        final AtomicReference<Data> got = new AtomicReference<>();
        DataClient client = new DataClient(app, new DataListener.DataListenerStub() {
            public void onData(Data data) {
                got.set(data);
            }
        });
        client.connect();
        await("data", () -> got.get() != null);
        PushStandIn.endSessions();
        Thread.sleep(500);
        String current = "{\"item\":\"data\",\"row\":{\"currentOptaMatch\":\"%s\"}}";
        PushStandIn.publish(String.format(current, nonce));
        await("data after reconnecting", () -> nonce.equals(got.get().getCurrentMatchKey()));
        PushStandIn.publish(String.format(current, "g918893"));
        client.disconnect();
    }

    @Test
    public void newsClientGetsArticlesAndMatchCards() throws Exception {
        final AtomicReference<News[]> got = new AtomicReference<>();
        NewsClient client = new NewsClient(app, new NewsListener.Stub() {
            public void onNews(News[] news) {
                got.set(news);
            }
        });
        client.connect();
        await("news", () -> got.get() != null && got.get().length >= 2);
        NewsArticle article = null;
        NewsMatch match = null;
        for (News news : got.get()) {
            article = "n1".equals(news.newsId) ? (NewsArticle) news : article;
            match = "n2".equals(news.newsId) ? (NewsMatch) news : match;
        }
        assertEquals("皇马主场迎战巴萨", article.title);
        assertEquals("http://127.0.0.1:8090/img/n1A.jpg", article.images[0].imageUrl);
        assertEquals(2, match.homeScore);
        assertEquals("马拉加", match.awayName);

        final int held = got.get().length;
        PushStandIn.publish("{\"item\":\"news_zh\",\"command\":\"ADD\",\"row\":{\"key\":\"" + nonce + "\",\"id\":\"" + nonce
                + "\",\"type\":\"article\",\"timestampUTC\":\"201612111200\",\"data\":\"{\\\"title\\\":\\\"t\\\"}\"}}");
        await("published article", () -> got.get().length == held + 1);
        PushStandIn.publish("{\"item\":\"news_zh\",\"command\":\"DELETE\",\"row\":{\"key\":\"" + nonce + "\"}}");
        await("deleted article", () -> got.get().length == held);
        client.disconnect();
    }

    @Test
    public void fixturesClientGetsFixtures() throws Exception {
        final AtomicReference<FixturesEntry[]> got = new AtomicReference<>();
        FixturesClient client = new FixturesClient(app, new FixturesListener.FixturesListenerStub() {
            public void onFixtures(FixturesEntry[] fixtures) {
                got.set(fixtures);
            }
        });
        client.connect();
        await("fixtures", () -> got.get() != null && got.get().length == 2);
        FixturesEntry last = got.get()[0].matchKey.equals("g918880") ? got.get()[0] : got.get()[1];
        assertEquals("马拉加", last.awayTeamName);
        assertEquals(2, last.homeScore);
        PushStandIn.publish("{\"item\":\"fixtures_zh\",\"command\":\"UPDATE\",\"row\":{\"key\":\"g918893\",\"location\":\"" + nonce + "\"}}");
        await("published fixture", () -> nonce.equals(got.get()[0].location) || nonce.equals(got.get()[1].location));
        client.disconnect();
    }

    @Test
    public void matchClientGetsMatchPlayersCommentsAndEvents() throws Exception {
        final AtomicReference<Match> match = new AtomicReference<>();
        final AtomicReference<MatchPlayer[]> home = new AtomicReference<>();
        final AtomicReference<MatchComment[]> comments = new AtomicReference<>();
        final AtomicReference<MatchEvent[]> events = new AtomicReference<>();
        MatchClient client = new MatchClient(app, "g918893", new MatchListener.MatchListenerAdapter() {
            public void onMatch(Match m) {
                match.set(m);
            }

            public void onHomePlayers(MatchPlayer[] players) {
                home.set(players);
            }

            public void onComments(MatchComment[] c) {
                comments.set(c);
            }

            public void onEvents(MatchEvent[] e) {
                events.set(e);
            }
        });
        client.connect();
        await("match", () -> match.get() != null && home.get() != null && comments.get() != null && events.get() != null);
        assertEquals("巴塞罗那", match.get().awayName);
        assertTrue(match.get().showStats);
        assertEquals("C罗", home.get()[1].lastName);
        assertEquals(2, comments.get().length);
        assertEquals("goal", events.get()[0].type);
        final int held = events.get().length;
        PushStandIn.publish("{\"item\":\"events_g918893_zh\",\"command\":\"ADD\",\"row\":{\"key\":\"" + nonce
                + "\",\"id\":\"" + nonce.substring(nonce.length() - 6) + "\",\"sortabletime\":\"40\",\"time\":\"40'\",\"type\":\"yellow\",\"player1\":\"梅西\",\"side\":\"away\"}}");
        await("published event", () -> events.get().length == held + 1);
        PushStandIn.publish("{\"item\":\"events_g918893_zh\",\"command\":\"DELETE\",\"row\":{\"key\":\"" + nonce + "\"}}");
        await("deleted event", () -> events.get().length == held);
        client.disconnect();
    }

    @Test
    public void matchEventsKeepComingAfterTheServerEndsTheSession() throws Exception {
        final AtomicReference<MatchEvent[]> events = new AtomicReference<>();
        MatchClient client = new MatchClient(app, "g918893", new MatchListener.MatchListenerAdapter() {
            public void onEvents(MatchEvent[] e) {
                events.set(e);
            }
        });
        client.connect();
        await("events", () -> events.get() != null);
        final int held = events.get().length;
        PushStandIn.endSessions();
        Thread.sleep(500);
        // the new session must subscribe the match table, and with it the match's details, again
        PushStandIn.publish("{\"item\":\"events_g918893_zh\",\"command\":\"ADD\",\"row\":{\"key\":\"" + nonce
                + "\",\"id\":\"" + nonce.substring(nonce.length() - 6) + "\",\"sortabletime\":\"41\",\"time\":\"41'\",\"type\":\"yellow\",\"player1\":\"梅西\",\"side\":\"away\"}}");
        await("event published after reconnecting", () -> events.get().length == held + 1);
        PushStandIn.publish("{\"item\":\"events_g918893_zh\",\"command\":\"DELETE\",\"row\":{\"key\":\"" + nonce + "\"}}");
        await("deleted event", () -> events.get().length == held);
        client.disconnect();
    }

    @Test
    public void standingsClientGetsStandings() throws Exception {
        final AtomicReference<StandingsEntry[]> got = new AtomicReference<>();
        StandingsClient client = new StandingsClient(app, "23", new StandingsListener.Stub() {
            public void onStandings(StandingsEntry[] standings) {
                got.set(standings);
            }
        });
        client.connect();
        await("standings", () -> got.get() != null && got.get().length == 2);
        assertEquals("皇家马德里", got.get()[0].team);
        assertEquals(37, got.get()[0].points);
        PushStandIn.publish("{\"item\":\"standings_23_zh\",\"command\":\"UPDATE\",\"row\":{\"key\":\"t178\",\"LogoURL\":\"http://127.0.0.1:8090/" + nonce + "\"}}");
        await("published standing", () -> got.get()[1].logoUrl.endsWith(nonce));
        client.disconnect();
    }

    @Test
    public void playerCardsClientGetsCards() throws Exception {
        final AtomicReference<PlayerCard[]> got = new AtomicReference<>();
        PlayerCardsClient client = new PlayerCardsClient(app, new PlayerCardsListener.Stub() {
            public void onPlayerCards(PlayerCard[] cards) {
                got.set(cards);
            }
        });
        client.connect();
        await("player cards", () -> got.get() != null && got.get().length == 2);
        assertEquals("C罗", got.get()[0].name);
        assertEquals(85, got.get()[0].birthDate.getYear());
        PushStandIn.publish("{\"item\":\"playercards_zh\",\"command\":\"UPDATE\",\"row\":{\"key\":\"pc1\",\"title\":\"" + nonce + "\"}}");
        await("published card", () -> nonce.equals(got.get()[1].title));
        client.disconnect();
    }

    @Test
    public void aPlayerCardWithoutASequenceStillShows() throws Exception {
        final AtomicReference<PlayerCard[]> got = new AtomicReference<>();
        PlayerCardsClient client = new PlayerCardsClient(app, new PlayerCardsListener.Stub() {
            public void onPlayerCards(PlayerCard[] cards) {
                got.set(cards);
            }
        });
        client.connect();
        await("player cards", () -> got.get() != null && got.get().length == 2);
        // only the name is required
        PushStandIn.publish("{\"item\":\"playercards_zh\",\"command\":\"ADD\",\"row\":{\"key\":\"" + nonce + "\",\"name\":\"伊斯科\"}}");
        await("card without a sequence", () -> got.get().length == 3);
        PushStandIn.publish("{\"item\":\"playercards_zh\",\"command\":\"DELETE\",\"row\":{\"key\":\"" + nonce + "\"}}");
        await("deleted card", () -> got.get().length == 2);
        client.disconnect();
    }
}
