/*
 * Keeps one push-feed session for match data and turns its tables into sorted arrays for client
 * listeners. Clients bind and register listeners through the stub built in onCreate. The first
 * listener starts a connect thread; once a session is open, the data table is subscribed, and its
 * language list decides the language that every other table's item name needs. Each table has its
 * own HandyTableListener, which collects rows by feed key, waits for the snapshot end, then sorts,
 * compares, caches and posts the result to listeners through the main-thread handler. Every shared
 * map, array and flag is read and written while holding lock, and the idle thread also waits on
 * that monitor.
 */
package tv.tok.realmadridchina.soldanor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.HandyTableListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.SubscribedTableKey;
import com.soldanor.ls_client.UpdateInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.AppState;

/**
 * Bound service that keeps one push connection and caches every table it receives, both in memory
 * and through SoldanorCache. It replays the cached values to each new listener and shuts
 * itself down after 60 s without listeners. Shared state is guarded by lock.
 */
public class SoldanorService extends Service {

    /**
     * Per-tournament record: the handler that fills it, the last sorted rows (from the cache or
     * the feed) and the listeners that receive them. While the service runs there is at most one
     * per tournament id, held in the standings map.
     */
    private static class StandingsState {

        private StandingsHandler handler;
        private String tournamentId;
        private boolean subscribed;
        /**
         * Last published rows. They are replayed synchronously to each new listener and stay null
         * until the cache or the feed provides some.
         */
        private StandingsEntry[] standings;
        private List<StandingsListener> listeners = new ArrayList<StandingsListener>();

    }

    /**
     * Everything kept for one match id: five table handlers, the subscription keys the client
     * returned, the last value of each table, and the listeners that receive those values.
     */
    private static class MatchState {

        private String matchId;

        /**
         * Each handler is created once per state and is given this state, so its publish writes
         * results straight into the fields below.
         */
        private MatchHandler matchListener;
        private HomePlayersHandler homePlayersListener;
        private AwayPlayersHandler awayPlayersListener;
        private MatchCommentsHandler commentsListener;
        private MatchEventsHandler eventsListener;

        /**
         * Keys returned by subscribeTable. Each is null while its table is not subscribed, and the
         * unsubscribe helpers test exactly that before calling the client.
         */
        private SubscribedTableKey matchKey;
        private SubscribedTableKey homePlayersKey;
        private SubscribedTableKey awayPlayersKey;
        private SubscribedTableKey commentsKey;
        private SubscribedTableKey eventsKey;

        /**
         * True while the four detail tables (home players, away players, comments, events) are
         * subscribed. MatchHandler flips it when the match row's showStats value changes.
         */
        private boolean statsShown;
        /**
         * True once subscribeMatch succeeded in the current session. connect resets it to false so
         * that a new session subscribes the match again.
         */
        private boolean subscribed;

        /**
         * Latest value of each table. They are loaded from the cache when a listener creates the
         * state, then replaced by the handlers as rows arrive.
         */
        private Match match;
        private MatchPlayer[] homePlayers;
        private MatchPlayer[] awayPlayers;
        private MatchComment[] comments;
        private MatchEvent[] events;

        private List<MatchListener> listeners = new ArrayList<MatchListener>();

    }

    /**
     * running is true between start and stop, and every table handler ignores rows while it is
     * false. connected becomes true once a session is open, and the add-listener methods spawn
     * subscription threads only while it is set.
     */
    private boolean running;
    private boolean connected;

    /**
     * Current push client. It is null before a session opens, after a failed open attempt and
     * after stop.
     */
    private LSClient client;

    /**
     * Keyed by match id and by tournament id. Entries come from listener adds and, for the current
     * match named by the data table, from handleData.
     */
    private Map<String, MatchState> matches;
    private Map<String, StandingsState> standings;

    /**
     * Last known value of each global table. They are loaded from the cache in onCreate and
     * replaced by the publish methods; null means nothing is known yet, and then no replay
     * happens.
     */
    private Data data;
    private News[] news;
    private FixturesEntry[] fixtures;
    private PlayerCard[] playerCards;

    /**
     * Global listener lists. Their sizes also feed listenerCount, which drives starting the
     * connection and the idle shutdown.
     */
    private List<DataListener> dataListeners;
    private List<NewsListener> newsListeners;
    private List<FixturesListener> fixturesListeners;
    private List<PlayerCardsListener> playerCardsListeners;

    private Handler handler;
    private Binder binder;

    /**
     * connectThread runs the open-and-retry loop started by connect. idleThread is the shutdown
     * countdown started when the listener total drops to zero; onListenerAdded interrupts it.
     */
    private Thread connectThread;
    private Thread idleThread;
    /**
     * Guards every field above across binder threads, the connect thread, client callbacks and the
     * idle thread. It is also the monitor the idle thread waits on, and that wait releases it.
     */
    private final Object lock = new Object();

    /**
     * Feed language, chosen once by handleData from the data table's language list. stop does not
     * clear it. Every table except data puts it in its item name, so nothing but data is
     * subscribed while it is null.
     */
    private String language;
    private DataHandler dataTableListener;
    private NewsHandler newsTableListener;
    private FixturesHandler fixturesTableListener;
    /**
     * Non-null only after the fixtures table was subscribed in this session. Listener adds check
     * it to avoid a second subscription, and stop resets it.
     */
    private SubscribedTableKey fixturesKey;

    private PlayerCardsHandler playerCardsTableListener;
    /**
     * Same role as fixturesKey, but for the player cards table.
     */
    private SubscribedTableKey playerCardsKey;

    @Override
    public void onCreate() {

        super.onCreate();

        AppState.logDebug("RMC.LSService", "service created");

        // clean the cache

        SoldanorCache.pruneExpired(this);

        // load cached data

        this.data = SoldanorCache.loadEntry(this, "data", Data.class);

        // The add-listener methods replay these arrays only when they are non-null, so an empty
        // cache simply means no replay.
        this.news = SoldanorCache.loadEntries(this, "news", News.class);

        this.fixtures = SoldanorCache.loadEntries(this, "fixtures", FixturesEntry.class);

        this.playerCards = SoldanorCache.loadEntries(this, "playerCards", PlayerCard.class);

        // initialize fields

        this.running = false;
        // Nothing is connected or running until the first listener arrives; onListenerAdded then
        // calls start.
        this.connected = false;

        this.client = null;

        this.dataListeners = new ArrayList<DataListener>();
        this.newsListeners = new ArrayList<NewsListener>();
        this.fixturesListeners = new ArrayList<FixturesListener>();
        this.playerCardsListeners = new ArrayList<PlayerCardsListener>();

        this.matches = new HashMap<String, MatchState>();
        this.standings = new HashMap<String, StandingsState>();

        // The Handler binds to the looper of the thread running onCreate, which for a service is
        // the main thread, so every posted listener callback runs there.
        this.handler = new Handler();

        // This stub is what onBind returns. Each method takes lock, replays cached values to the
        // new listener on the calling binder thread and then records it. Publishers take the same
        // lock, so no value can be published between the replay and the registration and be
        // missed.
        this.binder = new SoldanorServiceInterface.Stub() {

            @Override
            public void addResultsListener(final DataListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    if (SoldanorService.this.data != null) {

                        // The replay happens inside the lock and before the add; later values
                        // reach this listener only through handler posts from DataHandler.publish.
                        listener.onData(SoldanorService.this.data);
                    }

                    SoldanorService.this.dataListeners.add(listener);

                    // Called after the add, so listenerCount already includes this listener when
                    // it is checked against one.
                    this.onListenerAdded();
                }
            }

            @Override
            public void removeResultsListener(DataListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    SoldanorService.this.dataListeners.remove(listener);

                    // A listener that was never added still leads to onListenerRemoved, which
                    // starts the idle countdown if the total is zero and none is running.
                    this.onListenerRemoved();
                }
            }

            @Override
            public void addNewsListener(final NewsListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    if (SoldanorService.this.news != null) {

                        listener.onNews(SoldanorService.this.news);
                    }

                    SoldanorService.this.newsListeners.add(listener);

                    this.onListenerAdded();
                }
            }

            @Override
            public void removeNewsListener(NewsListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    SoldanorService.this.newsListeners.remove(listener);

                    this.onListenerRemoved();
                }
            }

            @Override
            public void addFixturesListener(final FixturesListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    if (SoldanorService.this.fixtures != null) {

                        listener.onFixtures(SoldanorService.this.fixtures);
                    }

                    SoldanorService.this.fixturesListeners.add(listener);

                    // The fixtures table is subscribed only once somebody wants it. Without a
                    // session, or while the key is already set or no language is known, nothing
                    // happens here, and subscribeAll covers it when a session opens.
                    if ((SoldanorService.this.connected) &&
                        (SoldanorService.this.fixturesKey == null) &&
                        (SoldanorService.this.language != null)) {

                        // Subscribing runs on a new thread, which can take the lock only after
                        // this method releases it. It rechecks client, key and language because
                        // stop or another add may run in between. Example: two quick adds both
                        // start threads; the first sets fixturesKey, and the second sees it
                        // non-null and does nothing.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                synchronized (SoldanorService.this.lock) {

                                    if ((SoldanorService.this.client != null) &&
                                        (SoldanorService.this.fixturesKey == null) &&
                                        (SoldanorService.this.language != null)) {

                                        SoldanorService.this.subscribeFixtures(SoldanorService.this.language);
                                    }
                                }
                            }

                        }).start();
                    }

                    this.onListenerAdded();
                }
            }

            @Override
            public void removeFixturesListener(FixturesListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    // The fixtures subscription stays active when this list empties; only stop
                    // clears fixturesKey.
                    SoldanorService.this.fixturesListeners.remove(listener);

                    this.onListenerRemoved();
                }
            }

            @Override
            public void addMatchListener(final String matchId, final MatchListener listener) throws RemoteException {

                // A null or empty match id is ignored without an error and does not count as a
                // listener.
                if ((matchId == null) || (matchId.length() == 0)) {

                    return;
                }

                synchronized (SoldanorService.this.lock) {

                    // Existing state: replay whatever each of the five tables already holds, in
                    // the order match, home players, away players, comments, events, then add the
                    // listener.
                    if (SoldanorService.this.matches.containsKey(matchId)) {

                        final MatchState state = SoldanorService.this.matches.get(matchId);

                        if (state.match != null) {

                            listener.onMatch(state.match);
                        }

                        if (state.homePlayers != null) {

                            listener.onHomePlayers(state.homePlayers);
                        }

                        if (state.awayPlayers != null) {

                            listener.onAwayPlayers(state.awayPlayers);
                        }

                        if (state.comments != null) {

                            listener.onComments(state.comments);
                        }

                        if (state.events != null) {

                            listener.onEvents(state.events);
                        }

                        state.listeners.add(listener);

                    } else {

                        // New state. The handlers must be built before the cached values are
                        // loaded, because MatchHandler's constructor calls reset, which sets
                        // state.match to null and would otherwise wipe the cached match.
                        final MatchState state = new MatchState();

                        state.matchId = matchId;

                        state.matchListener = new MatchHandler(state);
                        state.homePlayersListener = new HomePlayersHandler(state);
                        state.awayPlayersListener = new AwayPlayersHandler(state);
                        state.commentsListener = new MatchCommentsHandler(state);
                        state.eventsListener = new MatchEventsHandler(state);

                        // Cache keys are a table prefix plus the match id, the same keys that
                        // MatchHandler and the detail handlers save under.
                        state.match = SoldanorCache.loadEntry(SoldanorService.this, "match-" + matchId, Match.class);
                        state.homePlayers = SoldanorCache.loadEntries(SoldanorService.this, "matchHomePlayers-" + matchId, MatchPlayer.class);
                        state.awayPlayers = SoldanorCache.loadEntries(SoldanorService.this, "matchAwayPlayers-" + matchId, MatchPlayer.class);
                        state.comments = SoldanorCache.loadEntries(SoldanorService.this, "matchComments-" + matchId, MatchComment.class);
                        state.events = SoldanorCache.loadEntries(SoldanorService.this, "matchEvents-" + matchId, MatchEvent.class);

                        // Starts unsubscribed; either the thread below or subscribeAll in connect
                        // calls subscribeMatch, which sets it to true on success.
                        state.subscribed = false;

                        if (state.match != null) {

                            listener.onMatch(state.match);
                        }

                        if (state.homePlayers != null) {

                            listener.onHomePlayers(state.homePlayers);
                        }

                        if (state.awayPlayers != null) {

                            listener.onAwayPlayers(state.awayPlayers);
                        }

                        if (state.comments != null) {

                            listener.onComments(state.comments);
                        }

                        if (state.events != null) {

                            listener.onEvents(state.events);
                        }

                        state.listeners.add(listener);

                        SoldanorService.this.matches.put(matchId, state);

                        // With a live session and a known language, the match table is subscribed
                        // on a separate thread that rechecks client, subscribed and language under
                        // the lock. Otherwise connect's subscribeAll picks up this state once a
                        // session opens.
                        if ((SoldanorService.this.connected) && (SoldanorService.this.language != null)) {

                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    synchronized (SoldanorService.this.lock) {

                                        if ((SoldanorService.this.client != null) && (!state.subscribed) && (SoldanorService.this.language != null)) {

                                            SoldanorService.this.subscribeMatch(matchId, SoldanorService.this.language, state);
                                        }
                                    }
                                }

                            }).start();
                        }
                    }

                    this.onListenerAdded();
                }
            }

            @Override
            public void removeMatchListener(final String matchId, MatchListener listener) throws RemoteException {

                if ((matchId == null) || (matchId.length() == 0)) {

                    return;
                }

                synchronized (SoldanorService.this.lock) {

                    final MatchState state = SoldanorService.this.matches.get(matchId);

                    // remove returns false for an unknown listener; in that case nothing changes
                    // and the idle countdown is not considered.
                    if ((state != null) && (state.listeners.remove(listener))) {

                        // The state is dropped only when no listener is left and it is not the
                        // current match named by data. Example: with current match "A", the last
                        // listener of "A" leaving keeps the state and its subscriptions; the last
                        // listener of "B" leaving removes "B".
                        if ((state.listeners.size() == 0) &&
                            ((SoldanorService.this.data == null) || (!matchId.equals(SoldanorService.this.data.getCurrentMatchKey())))) {

                            SoldanorService.this.matches.remove(matchId);

                            // The five unsubscribes run off the binder thread. The state has
                            // already left the map, so the thread keeps its own reference. Each
                            // helper skips a table whose key is null, so detail tables that were
                            // never subscribed cost nothing.
                            if ((SoldanorService.this.connected) && (state.subscribed)) {

                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (SoldanorService.this.lock) {

                                            if ((SoldanorService.this.client != null) && (state.subscribed)) {

                                                SoldanorService.this.unsubscribeMatch(state);
                                                SoldanorService.this.unsubscribeHomePlayers(state);
                                                SoldanorService.this.unsubscribeAwayPlayers(state);
                                                SoldanorService.this.unsubscribeMatchComments(state);
                                                SoldanorService.this.unsubscribeMatchEvents(state);
                                            }
                                        }
                                    }

                                }).start();
                            }
                        }

                        this.onListenerRemoved();
                    }
                }
            }

            @Override
            public void addStandingsListener(final String tournamentId, final StandingsListener listener) throws RemoteException {

                if ((tournamentId == null) || (tournamentId.length() == 0)) {

                    return;
                }

                synchronized (SoldanorService.this.lock) {

                    // Standings follow the match pattern: replay cached rows if the state exists;
                    // otherwise create the state from the cache and subscribe when a session and a
                    // language exist.
                    if (SoldanorService.this.standings.containsKey(tournamentId)) {

                        final StandingsState state = SoldanorService.this.standings.get(tournamentId);

                        if (state.standings != null) {

                            listener.onStandings(state.standings);
                        }

                        state.listeners.add(listener);

                    } else {

                        final StandingsState state = new StandingsState();

                        // The handler is given the state so that its publish writes rows and cache
                        // entries under this tournament id.
                        state.handler = new StandingsHandler(state);
                        state.tournamentId = tournamentId;

                        // Cache key is "standings-" plus the tournament id, which is the same key
                        // StandingsHandler.publish writes.
                        state.standings = SoldanorCache.loadEntries(SoldanorService.this, "standings-" + tournamentId, StandingsEntry.class);

                        state.subscribed = false;

                        if (state.standings != null) {

                            listener.onStandings(state.standings);
                        }

                        state.listeners.add(listener);

                        SoldanorService.this.standings.put(tournamentId, state);

                        if ((SoldanorService.this.connected) && (SoldanorService.this.language != null)) {

                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    synchronized (SoldanorService.this.lock) {

                                        if ((SoldanorService.this.client != null) && (!state.subscribed) && (SoldanorService.this.language != null)) {

                                            SoldanorService.this.subscribeStandings(tournamentId, SoldanorService.this.language, state);
                                        }
                                    }
                                }

                            }).start();
                        }
                    }

                    this.onListenerAdded();
                }
            }

            @Override
            public void removeStandingsListener(String tournamentId, StandingsListener listener) throws RemoteException {

                if ((tournamentId == null) || (tournamentId.length() == 0)) {

                    return;
                }

                synchronized (SoldanorService.this.lock) {

                    // The standings state stays in the map after its last listener leaves, so a
                    // later listener for the same tournament gets its rows replayed at once.
                    final StandingsState state = SoldanorService.this.standings.get(tournamentId);

                    if ((state != null) && (state.listeners.remove(listener))) {

                        this.onListenerRemoved();
                    }
                }
            }

            @Override
            public void addPlayerCardsListener(final PlayerCardsListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    if (SoldanorService.this.playerCards != null) {

                        listener.onPlayerCards(SoldanorService.this.playerCards);
                    }

                    SoldanorService.this.playerCardsListeners.add(listener);

                    // Player cards use the same on-demand subscription as fixtures, guarded by
                    // playerCardsKey instead of fixturesKey.
                    if ((SoldanorService.this.connected) &&
                        (SoldanorService.this.playerCardsKey == null) &&
                        (SoldanorService.this.language != null)) {

                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                synchronized (SoldanorService.this.lock) {

                                    if ((SoldanorService.this.client != null) &&
                                        (SoldanorService.this.playerCardsKey == null) &&
                                        (SoldanorService.this.language != null)) {

                                        SoldanorService.this.subscribePlayerCards(SoldanorService.this.language);
                                    }
                                }
                            }

                        }).start();
                    }

                    this.onListenerAdded();
                }
            }

            @Override
            public void removePlayerCardsListener(PlayerCardsListener listener) throws RemoteException {

                synchronized (SoldanorService.this.lock) {

                    SoldanorService.this.playerCardsListeners.remove(listener);

                    this.onListenerRemoved();
                }
            }

            // Runs with the lock held. A total of exactly one means the service just went from
            // zero listeners to one, so a pending idle countdown is cancelled by interrupting it;
            // its interrupted wait returns without stopping anything.
            private void onListenerAdded() {

                if ((this.listenerCount() == 1) && (SoldanorService.this.idleThread != null)) {

                    SoldanorService.this.idleThread.interrupt();
                    SoldanorService.this.idleThread = null;
                }

                // The first listener after creation, or after an idle stop cleared running, starts
                // the connection.
                if (!SoldanorService.this.running) {

                    SoldanorService.this.start();
                }
            }

            // Runs with the lock held. When the total reaches zero and no countdown exists, it
            // starts one; further removals at zero do not start a second.
            private void onListenerRemoved() {

                if ((this.listenerCount() == 0) && (SoldanorService.this.idleThread == null)) {

                    SoldanorService.this.idleThread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            synchronized (SoldanorService.this.lock) {

                                try {

                                    // wait releases lock while it waits, so binder calls and table
                                    // updates keep running during the countdown. An interrupt from
                                    // onListenerAdded ends the thread with nothing stopped.
                                    SoldanorService.this.lock.wait(60000);

                                } catch (InterruptedException e) {

                                    return;
                                }

                                // After the wait this thread holds the lock again. stop drops the
                                // session and all match and standings state, and stopSelf then
                                // asks the system to end the service.
                                if (SoldanorService.this.running) {

                                    SoldanorService.this.stop();
                                }

                                SoldanorService.this.stopSelf();
                            }
                        }
                    });

                    SoldanorService.this.idleThread.start();
                }
            }

            // Sums every listener list, including the lists inside each match and standings state.
            // States kept without listeners, such as the current match or a tournament nobody
            // watches, add zero.
            private int listenerCount() {

                int total = 0;

                total += SoldanorService.this.dataListeners.size();
                total += SoldanorService.this.newsListeners.size();
                total += SoldanorService.this.fixturesListeners.size();
                total += SoldanorService.this.playerCardsListeners.size();

                for (MatchState state: SoldanorService.this.matches.values()) {

                    total += state.listeners.size();
                }

                for (StandingsState state: SoldanorService.this.standings.values()) {

                    total += state.listeners.size();
                }

                return total;
            }

        };
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        AppState.logDebug("RMC.LSService", "service destroyed");
    }

    /**
     * Every bind receives the same stub that onCreate built.
     */
    @Override
    public IBinder onBind(Intent intent) {

        AppState.logDebug("RMC.LSService", "service binded");

        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppState.logDebug("RMC.LSService", "service started");

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just for this start, so the service lives through its bindings.
        return START_NOT_STICKY;
    }

    /**
     * Builds new table handlers so that no rows from an earlier session remain, marks the service
     * running and starts the connect thread, all under the lock.
     */
    private void start() {

        synchronized (SoldanorService.this.lock) {

            this.dataTableListener = new DataHandler();
            this.newsTableListener = new NewsHandler();
            this.fixturesTableListener = new FixturesHandler();
            this.playerCardsTableListener = new PlayerCardsHandler();

            this.running = true;

            // Only the language step has an effect here: data is passed as both old and new value,
            // so the previous and next match keys are equal and handleData skips the match branch.
            if (this.data != null) {

                this.handleData(this.data);
            }

            this.connect();
        }
    }

    /**
     * Flags are cleared first, so any handler checking running ignores late callbacks. Then come
     * the connect thread and client, then the data, news and fixtures handlers, the subscription
     * keys, and every per-match and per-tournament state together with its listeners.
     */
    private void stop() {

        synchronized (SoldanorService.this.lock) {

            this.connected = false;
            this.running = false;

            if (this.connectThread != null) {

                // The interrupt ends the retry loop when it is sleeping between attempts.
                this.connectThread.interrupt();
                this.connectThread = null;
            }

            if (this.client != null) {

                this.client.closeConnection();
                this.client = null;
            }

            this.dataTableListener = null;
            this.newsTableListener = null;
            this.fixturesTableListener = null;

            this.fixturesKey = null;
            this.playerCardsKey = null;

            // Clearing these maps drops their listeners too, so afterwards listenerCount counts
            // only the global lists.
            this.matches.clear();
            this.standings.clear();
        }
    }

    /**
     * Starts a thread that retries openConnection every 10 seconds until it succeeds or the
     * service stops, then subscribes under the lock. ConnectionLogger.onClose calls it again when
     * a session closes while the service is still running.
     */
    private void connect() {

        this.connectThread = new Thread(new Runnable() {

            @Override
            public void run() {

                while (true) {

                    // URL and adapter are read from AppState.config on every attempt, so a changed
                    // config applies from the next retry.
                    ConnectionInfo info = new ConnectionInfo();

                    info.pushServerUrl = AppState.config.getSoldanorUrl();
                    info.adapter = AppState.config.getSoldanorAdapter();

                    try {

                        // client is assigned before openConnection and without the lock; on
                        // failure it is set back to null before the sleep.
                        SoldanorService.this.client = new LSClient();

                        SoldanorService.this.client.openConnection(info, new ConnectionLogger());

                    } catch (Exception e) {

                        Log.w("RMC.LSService", "unable to open light streamer connection", e);

                        SoldanorService.this.client = null;

                        try {

                            // Waits 10 seconds before the next attempt. An interrupt from stop
                            // ends the thread at once.
                            Thread.sleep(10000);

                        } catch (InterruptedException e1) {

                            return;
                        }

                        // If running was cleared during the sleep, the loop ends instead of
                        // retrying.
                        if (!SoldanorService.this.running) {

                            break;
                        }

                        continue;
                    }

                    synchronized (SoldanorService.this.lock) {

                        SoldanorService.this.connected = true;

                        // A new session holds none of the match subscriptions of the one before, so
                        // each match and its detail tables are subscribed again.
                        for (MatchState state: SoldanorService.this.matches.values()) {

                            state.subscribed = false;
                            state.statsShown = false;
                        }

                        // Data is subscribed first because its item needs no language.
                        // subscribeAll then subscribes only if a language is already known, either
                        // from the cached data handled in start or from an earlier data update.
                        SoldanorService.this.subscribeData();

                        SoldanorService.this.subscribeAll();
                    }

                    break;
                }

                // Cleared after a successful open or a stopped loop, so stop has no finished
                // thread to interrupt.
                SoldanorService.this.connectThread = null;
            }
        });

        this.connectThread.start();
    }

    /**
     * Subscribes every table that depends on the language. Match and standings states not yet subscribed, and
     * fixtures or player cards with listeners, are included. The caller holds the lock.
     */
    private void subscribeAll() {

        // With no language yet nothing is subscribed; handleData calls this again once it has
        // picked one.
        if (this.language == null) {

            return;
        }

        // News has no listener check: it is subscribed in every session that has a language.
        this.subscribeNews(this.language);

        for (MatchState state: this.matches.values()) {

            if (!state.subscribed) {

                this.subscribeMatch(state.matchId, this.language, state);
            }
        }

        for (StandingsState state: this.standings.values()) {

            if (!state.subscribed) {

                this.subscribeStandings(state.tournamentId, this.language, state);
            }
        }

        if (this.playerCardsListeners.size() > 0) {

            this.subscribePlayerCards(this.language);
        }

        if (this.fixturesListeners.size() > 0) {

            this.subscribeFixtures(this.language);
        }
    }

    /**
     * Subscribes the single data item in MERGE mode. DataHandler reads currentOptaMatch, languages
     * and competitions by these same names. Any exception from building or subscribing is logged
     * and otherwise ignored.
     */
    private void subscribeData() {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_data);

            String[] fields = new String[5];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "currentOptaMatch";
            fields[3] = "languages";
            fields[4] = "competitions";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "MERGE", fields, true);

            this.client.subscribeTable(info, this.dataTableListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe data table", e);
        }
    }

    /**
     * The item name is a string resource formatted with the language. In COMMAND mode each row
     * carries key and command, which NewsHandler uses to add, update or delete entries. The
     * returned key is not kept.
     */
    private void subscribeNews(final String language) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_news, language);

            String[] fields = new String[6];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "id";
            fields[3] = "type";
            fields[4] = "timestampUTC";
            fields[5] = "data";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            this.client.subscribeTable(info, this.newsTableListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe news table", e);
        }
    }

    /**
     * fixturesKey is set only when subscribeTable returns normally. After an exception it stays
     * null, so a later listener add or a new session tries again.
     */
    private void subscribeFixtures(final String language) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_fixtures, language);

            // FixturesHandler reads each of these fields by name, so a field renamed here must
            // also be renamed there.
            String[] fields = new String[18];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "optaMatch";
            fields[3] = "groupID";
            fields[4] = "matchday";
            fields[5] = "location";
            fields[6] = "competition";
            fields[7] = "kickOffTimeUTC";
            fields[8] = "homeName";
            fields[9] = "homeTeamId";
            fields[10] = "awayName";
            fields[11] = "awayTeamId";
            fields[12] = "homeScore";
            fields[13] = "awayScore";
            fields[14] = "status";
            fields[15] = "localizedStatus";
            fields[16] = "homeLogoURL";
            fields[17] = "awayLogoURL";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            this.fixturesKey = this.client.subscribeTable(info, this.fixturesTableListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe fixtures table", e);
        }
    }

    /**
     * Subscribes only the match row, in MERGE mode. The four detail tables follow when
     * MatchHandler first sees showStats true. subscribed becomes true only after subscribeTable
     * returns without an exception.
     */
    @SuppressLint({ "StringFormatMatches", "StringFormatInvalid" })
    private void subscribeMatch(final String matchId, final String language, final MatchState state) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_match, matchId, language);

            String[] fields = new String[22];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "live";
            fields[3] = "showStats";
            fields[4] = "competition";
            fields[5] = "matchday";
            fields[6] = "stadium";
            fields[7] = "location";
            fields[8] = "timestampUTC";
            fields[9] = "homeName";
            fields[10] = "homeLogoURL";
            fields[11] = "awayName";
            fields[12] = "awayLogoURL";
            fields[13] = "homeScore";
            fields[14] = "awayScore";
            fields[15] = "homeManagerLastName";
            fields[16] = "awayManagerLastName";
            fields[17] = "homeScorers";
            fields[18] = "awayScorers";
            fields[19] = "optaMatch";
            fields[20] = "status";
            fields[21] = "localizedStatus";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "MERGE", fields, true);

            state.matchKey = this.client.subscribeTable(info, state.matchListener, true);

            state.subscribed = true;

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe match table", e);
        }
    }

    /**
     * The key is cleared even when the client throws, so a later call does not try to remove the
     * same key again.
     */
    private void unsubscribeMatch(MatchState state) {

        if (state.matchKey != null) {

            try {

                this.client.unsubscribeTable(state.matchKey);

            } catch (Exception e) {

                Log.e("RMC.LSService", "unable to unsubscribe match table", e);
            }

            state.matchKey = null;
        }
    }

    /**
     * Called from MatchHandler.onUpdate when stats turn on. The item name combines the match id
     * and the language, and the key is kept in homePlayersKey for unsubscribeHomePlayers.
     */
    private void subscribeHomePlayers(final String language, MatchState state) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_homeplayers, state.matchId, language);

            String[] fields = new String[5];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "sequence";
            fields[3] = "jersey";
            fields[4] = "lastName";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            state.homePlayersKey = this.client.subscribeTable(info, state.homePlayersListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe home players table", e);
        }
    }

    /**
     * Same pattern as unsubscribeMatch, for the home players key.
     */
    private void unsubscribeHomePlayers(MatchState state) {

        if (state.homePlayersKey != null) {

            try {

                this.client.unsubscribeTable(state.homePlayersKey);

            } catch (Exception e) {

                Log.e("RMC.LSService", "unable to unsubscribe home players table", e);
            }

            state.homePlayersKey = null;
        }
    }

    /**
     * Mirror of subscribeHomePlayers for the away lineup, keeping its key in awayPlayersKey.
     */
    private void subscribeAwayPlayers(final String language, MatchState state) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_awayplayers, state.matchId, language);

            String[] fields = new String[5];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "sequence";
            fields[3] = "jersey";
            fields[4] = "lastName";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            state.awayPlayersKey = this.client.subscribeTable(info, state.awayPlayersListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe away players table", e);
        }
    }

    /**
     * Same pattern as unsubscribeMatch, for the away players key.
     */
    private void unsubscribeAwayPlayers(MatchState state) {

        if (state.awayPlayersKey != null) {

            try {

                this.client.unsubscribeTable(state.awayPlayersKey);

            } catch (Exception e) {

                Log.e("RMC.LSService", "unable to unsubscribe away players table", e);
            }

            state.awayPlayersKey = null;
        }
    }

    /**
     * Comment rows carry id and sortabletime, which MatchCommentsHandler uses for ordering and
     * validation.
     */
    @SuppressLint("StringFormatMatches")
    private void subscribeMatchComments(final String language, MatchState state) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_comments, state.matchId, language);

            String[] fields = new String[6];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "id";
            fields[3] = "sortabletime";
            fields[4] = "time";
            fields[5] = "description";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            state.commentsKey = this.client.subscribeTable(info, state.commentsListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe matchComments table", e);
        }
    }

    private void unsubscribeMatchComments(MatchState state) {

        if (state.commentsKey != null) {

            try {

                this.client.unsubscribeTable(state.commentsKey);

            } catch (Exception e) {

                Log.e("RMC.LSService", "unable to unsubscribe matchComments table", e);
            }

            state.commentsKey = null;
        }
    }

    /**
     * Event rows carry id and sortabletime for ordering, and both players with their ids and the
     * side for display.
     */
    @SuppressLint("StringFormatMatches")
    private void subscribeMatchEvents(final String language, MatchState state) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_events, state.matchId, language);

            String[] fields = new String[11];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "id";
            fields[3] = "sortabletime";
            fields[4] = "time";
            fields[5] = "type";
            fields[6] = "player1";
            fields[7] = "player1ID";
            fields[8] = "player2";
            fields[9] = "player2ID";
            fields[10] = "side";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            state.eventsKey = this.client.subscribeTable(info, state.eventsListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe matchEvents table", e);
        }
    }

    private void unsubscribeMatchEvents(MatchState state) {

        if (state.eventsKey != null) {

            try {

                this.client.unsubscribeTable(state.eventsKey);

            } catch (Exception e) {

                Log.e("RMC.LSService", "unable to unsubscribe matchEvents table", e);
            }

            state.eventsKey = null;
        }
    }

    /**
     * Rows arrive through the state's own handler, so each tournament fills only its own state and
     * cache key. The returned key is not kept.
     */
    private void subscribeStandings(final String tournamentId, final String language, StandingsState state) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_standings, tournamentId, language);

            // Standings field names start with a capital letter, unlike the other tables;
            // StandingsHandler reads them with exactly this spelling.
            String[] fields = new String[15];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "Team";
            fields[3] = "Id";
            fields[4] = "LogoURL";
            fields[5] = "Position";
            fields[6] = "GroupID";
            fields[7] = "Played";
            fields[8] = "Won";
            fields[9] = "Drawn";
            fields[10] = "Lost";
            fields[11] = "For";
            fields[12] = "Against";
            fields[13] = "Points";
            fields[14] = "Qualify";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            this.client.subscribeTable(info, state.handler, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe standings table", e);
        }
    }

    /**
     * Same pattern as subscribeFixtures: playerCardsKey is set only when subscribeTable returns
     * normally.
     */
    private void subscribePlayerCards(final String language) {

        try {

            String[] items = new String[1];

            items[0] = this.getString(R.string.soldanor_table_playercards, language);

            String[] fields = new String[19];

            fields[0] = "key";
            fields[1] = "command";
            fields[2] = "sequence";
            fields[3] = "jersey";
            fields[4] = "fullname";
            fields[5] = "name";
            fields[6] = "role";
            fields[7] = "birthplace";
            fields[8] = "birthdate";
            fields[9] = "age";
            fields[10] = "height";
            fields[11] = "weight";
            fields[12] = "playedinseason";
            fields[13] = "goalsscored";
            fields[14] = "goalsconceded";
            fields[15] = "thumb";
            fields[16] = "image";
            fields[17] = "title";
            fields[18] = "description";

            ExtendedTableInfo info = new ExtendedTableInfo(items, "COMMAND", fields, true);

            this.playerCardsKey = this.client.subscribeTable(info, this.playerCardsTableListener, true);

        } catch (Exception e) {

            Log.e("RMC.LSService", "unable to subscribe player cards table", e);
        }
    }

    /**
     * Called under lock from start and from DataHandler.publish. It picks the language while none
     * is set, then compares the current match key of the stored data with that of newData and
     * moves the current-match state when they differ.
     */
    private void handleData(Data newData) {

        // Language selection runs only while no language is set; once a language is chosen, later
        // data never changes it.
        if (this.language == null) {

            String selectedLanguage = null;

            String[] languages = newData.getLanguages();

            if (languages != null) {

                // Case-insensitive match against AppState.language, keeping the feed's own
                // spelling. Example: AppState.language "ZH" with list ["en","zh"] gives "zh"; the
                // list ["en","es"] falls back to "en", the first entry; a null or empty list
                // leaves language null.
                for (String language: languages) {

                    if (language.equalsIgnoreCase(AppState.language)) {

                        selectedLanguage = language;
                        break;
                    }
                }
            }

            if (selectedLanguage != null) {

                this.language = selectedLanguage;

            } else if (languages != null && languages.length > 0) {

                this.language = languages[0];
            }

            // A language may now exist, so everything that depends on it is subscribed.
            this.subscribeAll();
        }

        String previousMatchKey = null;

        if (this.data != null) {

            previousMatchKey = this.data.getCurrentMatchKey();
        }

        String nextMatchKey = newData.getCurrentMatchKey();

        // TextUtils.equals treats two nulls as equal, so having no current match both before and
        // after changes nothing.
        if (!TextUtils.equals(previousMatchKey, nextMatchKey)) {

            if ((previousMatchKey != null) && (this.matches.containsKey(previousMatchKey))) {

                final MatchState state = this.matches.get(previousMatchKey);

                // The old current match is dropped only if nobody listens to it; otherwise its
                // state stays on as an ordinary listened match.
                if (state.listeners.size() == 0) {

                    this.matches.remove(previousMatchKey);

                    this.unsubscribeMatch(state);
                    this.unsubscribeHomePlayers(state);
                    this.unsubscribeAwayPlayers(state);
                    this.unsubscribeMatchComments(state);
                    this.unsubscribeMatchEvents(state);
                }
            }

            // A new current match gets a state even without listeners, so its tables are cached
            // ahead of any client. An existing state, meaning some client already listens, is
            // reused as it is. Nothing is loaded from the cache here.
            if ((nextMatchKey != null) && (!this.matches.containsKey(nextMatchKey))) {

                final MatchState state = new MatchState();

                state.matchId = nextMatchKey;

                state.matchListener = new MatchHandler(state);
                state.homePlayersListener = new HomePlayersHandler(state);
                state.awayPlayersListener = new AwayPlayersHandler(state);
                state.commentsListener = new MatchCommentsHandler(state);
                state.eventsListener = new MatchEventsHandler(state);

                state.subscribed = false;

                SoldanorService.this.matches.put(nextMatchKey, state);

                // Without a language the new state waits for subscribeAll.
                if (SoldanorService.this.language != null) {

                    this.subscribeMatch(nextMatchKey, SoldanorService.this.language, state);
                }
            }
        }
    }

    /**
     * Logs session events. Only onClose acts, by starting a new connect thread while the service
     * is running.
     */
    private class ConnectionLogger implements ConnectionListener {

        @Override
        public void onSessionStarted(boolean isPolling) {

            AppState.logDebug("RMC.LSService", "onSessionStarted " + isPolling);
        }

        @Override
        public void onNewBytes(long bytes) {

        }

        @Override
        public void onFailure(PushConnException e) {

            AppState.logDebugWithError("RMC.LSService", "onFailure", e);
        }

        @Override
        public void onFailure(PushServerException e) {

            AppState.logDebugWithError("RMC.LSService", "onFailure", e);
        }

        @Override
        public void onEnd(int cause) {

            AppState.logDebug("RMC.LSService", "onEnd " + cause);
        }

        @Override
        public void onDataError(PushServerException e) {

            AppState.logDebugWithError("RMC.LSService", "onDataError", e);
        }

        @Override
        public void onConnectionEstablished() {

            AppState.logDebug("RMC.LSService", "onConnectionEstablished");
        }

        @Override
        public void onClose() {

            AppState.logDebug("RMC.LSService", "onClose");

            // A close that arrives after stop, with running false, does not reconnect.
            if (SoldanorService.this.running) {

                SoldanorService.this.connect();
            }
        }

        @Override
        public void onActivityWarning(boolean warningOn) {

            AppState.logDebug("RMC.LSService", "onActivityWarning " + warningOn);
        }
    }

    /**
     * Turns each data row into a Data value and publishes it. Unlike the COMMAND-mode handlers it
     * has no snapshot gating, so every update that differs from the stored value is published at
     * once.
     */
    private class DataHandler implements HandyTableListener {

        /**
         * Under the lock: skip a value equal to the stored one, then store it, cache it, let
         * handleData react, and post it to each listener. The try inside each runnable means an
         * exception from one listener is logged instead of escaping on the main thread.
         */
        private void publish(final Data newData) {

            synchronized (SoldanorService.this.lock) {

                if (newData.equals(SoldanorService.this.data)) {

                    return;
                }

                SoldanorService.this.data = newData;

                SoldanorCache.saveEntry(SoldanorService.this, "data", SoldanorService.this.data);

                SoldanorService.this.handleData(newData);

                for (DataListener l: SoldanorService.this.dataListeners) {

                    final DataListener listener = l;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onData(newData);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "DataHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "DataHandler.onSnapshotEnd");
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "DataHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "DataHandler.onUnsubscrAll");
        }

        /**
         * Reads only three fields. currentOptaMatch becomes null when it is missing or blank.
         */
        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            AppState.logDebug("RMC.LSService", "DataHandler.onUpdate");

            if (!SoldanorService.this.running) {

                return;
            }

            String currentOptaMatch = SoldanorService.trimToNull(update.getNewValue("currentOptaMatch"));

            List<String> languages = new ArrayList<String>();

            String languagesString = SoldanorService.trimToNull(update.getNewValue("languages"));

            // Languages arrive as a JSON array of strings. Empty entries are skipped, and the rest
            // are trimmed and kept in first-seen order without duplicates. Example: ["en","en
            // ","zh"] gives ["en","zh"]. Invalid JSON keeps what was collected before the error
            // and logs it.
            if (languagesString != null) {

                try {

                    JSONArray jsonLanguages = new JSONArray(languagesString);

                    for (int i = 0; i < jsonLanguages.length(); i ++) {

                        String language = jsonLanguages.getString(i);

                        if (TextUtils.isEmpty(language)) {

                            continue;
                        }

                        language = language.trim();

                        if (languages.contains(language)) {

                            continue;
                        }

                        languages.add(language);
                    }

                } catch (JSONException e) {

                    AppState.logDebugWithError("RMC.LSService", "invalid json language list: " + languages, e);
                }
            }

            List<Competition> competitions = new ArrayList<Competition>();

            String competitionsString = SoldanorService.trimToNull(update.getNewValue("competitions"));

            if (competitionsString != null) {

                try {

                    JSONArray jsonCompetitions = new JSONArray(competitionsString);

                    for (int i = 0; i < jsonCompetitions.length(); i ++) {

                        // A non-object element throws and ends the loop, keeping the items already
                        // added. A non-blank localized_name entry for AppState.language replaces
                        // the plain name. Example: language "it" with
                        // {"code":"X","name":"Cup","localized_name":{"it":"Coppa"}} gives code X
                        // and name Coppa.
                        JSONObject jsonCompetition = jsonCompetitions.getJSONObject(i);

                        if (jsonCompetition == null) {

                            continue;
                        }

                        String competitionCode = SoldanorService.trimToNull(jsonCompetition.optString("code"));
                        String competitionName = SoldanorService.trimToNull(jsonCompetition.optString("name"));

                        JSONObject localizedCompetitionNames = jsonCompetition.optJSONObject("localized_name");

                        if (localizedCompetitionNames != null) {

                            String localizedCompetitionName = SoldanorService.trimToNull(localizedCompetitionNames.optString(AppState.language));

                            if (localizedCompetitionName != null) {

                                competitionName = localizedCompetitionName;
                            }
                        }

                        if ((competitionCode == null) || (competitionName == null)) {

                            AppState.logDebug("RMC.LSService", "invalid json competition item, missing code or name: " + jsonCompetition);
                            continue;
                        }

                        Competition competition = new Competition(competitionCode, competitionName);

                        // Duplicates according to Competition.equals are skipped, so the first
                        // occurrence wins.
                        if (competitions.contains(competition)) {

                            continue;
                        }

                        competitions.add(competition);
                    }

                } catch (JSONException e) {

                    AppState.logDebugWithError("RMC.LSService", "invalid json competition list: " + competitionsString, e);
                }
            }

            String[] languagesArray = null;
            Competition[] competitionsArray = null;

            // Empty lists become null arrays, so Data never holds an empty language or competition
            // array, and handleData's null check covers both cases.
            if (languages.size() > 0) languagesArray = languages.toArray(new String[languages.size()]);
            if (competitions.size() > 0) competitionsArray = competitions.toArray(new Competition[competitions.size()]);

            this.publish(new Data(currentOptaMatch, languagesArray, competitionsArray));
        }
    }

    /**
     * Collects news rows of type article or match, keyed by feed key. entries and loading are
     * volatile because client callbacks write them and reset replaces the map.
     */
    private class NewsHandler implements HandyTableListener {

        private volatile Map<String, News> entries;
        /**
         * True from reset until the snapshot ends. While it is true, row changes are stored but
         * not published, so a snapshot of n rows publishes once instead of n times.
         */
        private volatile boolean loading;

        private NewsHandler() {

            this.reset();
        }

        /**
         * Also runs on onUnsubscrAll, so a resubscription starts a new snapshot with an empty map.
         */
        private void reset() {

            this.entries = new HashMap<String, News>();
            this.loading = true;
        }

        /**
         * Sorts, compares with the last published array, and only on a change replaces news, saves
         * it to the cache and posts it. Each runnable captures the array published in this call,
         * so a later publish does not change what an earlier post delivers.
         */
        private void publish() {

            synchronized (SoldanorService.this.lock) {

                News[] sorted = this.sortedNews();

                if (!this.isChanged(sorted)) {

                    return;
                }

                SoldanorService.this.news = sorted;

                SoldanorCache.saveEntries(SoldanorService.this, "news", SoldanorService.this.news);

                for (NewsListener l: SoldanorService.this.newsListeners) {

                    final NewsListener listener = l;

                    final News[] news = SoldanorService.this.news;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onNews(news);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Selection sort by date, newest first. A null date counts as 0 ms, so undated entries end
         * up last. Example: entries at 12:00, with no date and at 10:00, in any map order, come
         * out as 12:00, 10:00, undated.
         */
        private News[] sortedNews() {

            int n = this.entries.size();
            News[] news = new News[n];

            int i = 0;

            for (News m: this.entries.values()) {

                news[i++] = m;
            }

            for (i = 0; i < n - 1; i ++) {

                int min = i;

                for (int j = i + 1; j < n; j ++) {

                    long jDate = news[j].date != null ? news[j].date.getTime() : 0;
                    long minDate = news[min].date != null ? news[min].date.getTime() : 0;

                    if (jDate > minDate) {

                        min = j;
                    }
                }

                if (min != i) {

                    News t = news[i];
                    news[i] = news[min];
                    news[min] = t;
                }
            }

            return news;
        }

        /**
         * Compares element by element with equals against the last published array. A null array
         * means nothing has been published yet, so the first result always counts as a change,
         * even when it is empty.
         */
        private boolean isChanged(News[] sorted) {

            if (SoldanorService.this.news == null) {

                return true;
            }

            if (sorted.length != SoldanorService.this.news.length) {

                return true;
            }

            for (int i = 0, l = SoldanorService.this.news.length; i < l; i ++) {

                if (!SoldanorService.this.news[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "NewsHandler.onRawUpdatesLost " + updatesLost);
        }

        /**
         * Ends loading and publishes the whole snapshot at once; it is ignored after the service
         * has stopped.
         */
        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "NewsHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "NewsHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "NewsHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "NewsHandler.onUpdate " + command + " " + key);

            // Rows without a command or key are dropped, and so are all rows once running is
            // false.
            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            // A DELETE publishes only if the key existed and the snapshot is over.
            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                // Rows whose type is neither article nor match are not stored; the publish at the
                // end then finds no change.
                String type = SoldanorService.trimToNull(update.getNewValue("type"));

                if ("article".equals(type)) {

                    NewsArticle article = new NewsArticle();
                    article.newsId = SoldanorService.trimToNull(update.getNewValue("id"));
                    article.date = SoldanorService.parseDateTime(SoldanorService.trimToNull(update.getNewValue("timestampUTC")));

                    String data = SoldanorService.trimToNull(update.getNewValue("data"));

                    // A parse error keeps the fields already read; the checks after the try decide
                    // whether the row is kept.
                    if ((data != null) && (data.length() > 0)) try {

                        JSONObject dataObject = new JSONObject(data);

                        article.title = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "title", null));
                        article.subtitle = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "subtitle", null));
                        article.url = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "url", null));

                        // Only http or https image URLs are kept. The big one wins over the small
                        // one, and buildImageUrl rewrites its width parameter to suit this screen.
                        String imgURLBig = SoldanorService.httpUrlOrNull(SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "imgURLBig", null)));
                        String imgURLSmall = SoldanorService.httpUrlOrNull(SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "imgURLSmall", null)));
                        article.pictureUrl = SoldanorService.buildImageUrl(SoldanorService.this, imgURLBig, imgURLSmall);

                        article.content = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "content", null));

                        // Images with a blank thumbnail or url are skipped. A missing or null
                        // images value leaves images null rather than an empty array; videos below
                        // follow the same rule.
                        if (!dataObject.isNull("images")) {

                            List<NewsArticle.Image> imagesList = new ArrayList<NewsArticle.Image>();
                            JSONArray imagesArray = dataObject.getJSONArray("images");

                            for (int i = 0; i < imagesArray.length(); i ++) {

                                JSONObject imageObject = imagesArray.getJSONObject(i);

                                String thumbUrl = imageObject.isNull("thumbnail") ? null : imageObject.optString("thumbnail");
                                String imageUrl = imageObject.isNull("url") ? null : imageObject.optString("url");

                                if ((TextUtils.isEmpty(thumbUrl)) || (TextUtils.isEmpty(imageUrl))) {

                                    continue;
                                }

                                NewsArticle.Image image = new NewsArticle.Image();

                                image.thumbUrl = thumbUrl;
                                image.imageUrl = imageUrl;

                                imagesList.add(image);
                            }

                            article.images = imagesList.toArray(new NewsArticle.Image[imagesList.size()]);

                        } else {

                            article.images = null;
                        }

                        if (!dataObject.isNull("videos")) {

                            List<NewsArticle.Video> videosList = new ArrayList<NewsArticle.Video>();
                            JSONArray videosArray = dataObject.getJSONArray("videos");

                            for (int i = 0; i < videosArray.length(); i ++) {

                                JSONObject videoObject = videosArray.getJSONObject(i);

                                String thumbUrl = videoObject.isNull("thumbnail") ? null : videoObject.optString("thumbnail");
                                String videoUrl = videoObject.isNull("url") ? null : videoObject.optString("url");

                                if ((TextUtils.isEmpty(thumbUrl)) || (TextUtils.isEmpty(videoUrl))) {

                                    continue;
                                }

                                NewsArticle.Video video = new NewsArticle.Video();

                                video.thumbUrl = thumbUrl;
                                video.videoUrl = videoUrl;

                                videosList.add(video);
                            }

                            article.videos = videosList.toArray(new NewsArticle.Video[videosList.size()]);

                        } else {

                            article.videos = null;
                        }

                    } catch (JSONException e) {

                        // IGNORE
                    }

                    // An article needs an id and a title. A rejected row leaves any earlier entry
                    // under the same key in place and publishes nothing.
                    if ((article.newsId == null) || (article.title == null)) {

                        return;
                    }

                    this.entries.put(key, article);

                } else if ("match".equals(type)) {

                    NewsMatch match = new NewsMatch();
                    match.newsId = SoldanorService.trimToNull(update.getNewValue("id"));
                    match.date = SoldanorService.parseDateTime(SoldanorService.trimToNull(update.getNewValue("timestampUTC")));

                    String data = SoldanorService.trimToNull(update.getNewValue("data"));

                    if ((data != null) && (data.length() > 0)) try {

                        JSONObject dataObject = new JSONObject(data);

                        match.matchKey = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "optaMatch", null));
                        match.homeName = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "homeName", null));
                        match.awayName = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "awayName", null));
                        match.homeLogoUrl = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "homeLogoURL", null));
                        match.awayLogoUrl = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "awayLogoURL", null));

                        match.timestampUtc = SoldanorService.parseDateTime(SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "timestampUTC", null)));

                        match.status = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "status", null));
                        match.localizedStatus = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "localizedStatus", null));

                        // Without a localized status from the feed, MatchStatus supplies text for
                        // the raw status.
                        if(TextUtils.isEmpty(match.localizedStatus)) {
                            match.localizedStatus = MatchStatus.getStatusText(SoldanorService.this.getBaseContext(), match.status);
                        }

                        // A missing score defaults to "-1", so parseInt yields -1 for it.
                        match.homeScore = SoldanorService.parseInt(SoldanorService.optStringOr(dataObject, "homeScore", "-1"));
                        match.awayScore = SoldanorService.parseInt(SoldanorService.optStringOr(dataObject, "awayScore", "-1"));

                        match.imgUrl = SoldanorService.trimToNull(SoldanorService.optStringOr(dataObject, "imgURL", null));

                    } catch (JSONException e) {

                        // IGNORE
                    }

                    // A match row needs an id, both team names and a parsed timestamp.
                    if ((match.newsId == null) || (match.homeName == null) || (match.awayName == null) ||
                            (match.timestampUtc == null)) {

                        return;
                    }

                    this.entries.put(key, match);
                }

                // Reached for both ADD and UPDATE, including rows of unknown type that stored
                // nothing.
                if (!this.loading) {

                    this.publish();
                }
            }
        }
    }

    /**
     * Same collect, snapshot and publish cycle as NewsHandler, for fixture rows sorted by kick-off
     * time.
     */
    private class FixturesHandler implements HandyTableListener {

        private volatile Map<String, FixturesEntry> entries;
        private volatile boolean loading;

        private FixturesHandler() {

            this.reset();
        }

        private void reset() {

            this.entries = new HashMap<String, FixturesEntry>();
            this.loading = true;
        }

        private void publish() {

            synchronized (SoldanorService.this.lock) {

                FixturesEntry[] sorted = this.sortedFixtures();

                if (!this.isChanged(sorted)) {

                    return;
                }

                SoldanorService.this.fixtures = sorted;

                SoldanorCache.saveEntries(SoldanorService.this, "fixtures", SoldanorService.this.fixtures);

                for (FixturesListener l: SoldanorService.this.fixturesListeners) {

                    final FixturesListener listener = l;
                    final FixturesEntry[] fixtures = SoldanorService.this.fixtures;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onFixtures(fixtures);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Selection sort by kickOffTimeUTC, earliest first. A null time would count as 0, but
         * onUpdate never stores an entry without one.
         */
        private FixturesEntry[] sortedFixtures() {

            int n = this.entries.size();
            FixturesEntry[] fixtures = new FixturesEntry[n];

            int i = 0;

            for (FixturesEntry r: this.entries.values()) {

                fixtures[i++] = r;
            }

            for (i = 0; i < n - 1; i ++) {

                int min = i;

                for (int j = i + 1; j < n; j ++) {

                    long jDate = fixtures[j].kickOffTimeUTC != null ? fixtures[j].kickOffTimeUTC.getTime() : 0;
                    long minDate = fixtures[min].kickOffTimeUTC != null ? fixtures[min].kickOffTimeUTC.getTime() : 0;

                    if (jDate < minDate) {

                        min = j;
                    }
                }

                if (min != i) {

                    FixturesEntry t = fixtures[i];
                    fixtures[i] = fixtures[min];
                    fixtures[min] = t;
                }
            }

            return fixtures;
        }

        private boolean isChanged(FixturesEntry[] sorted) {

            if (SoldanorService.this.fixtures == null) {

                return true;
            }

            if (sorted.length != SoldanorService.this.fixtures.length) {

                return true;
            }

            for (int i = 0, l = SoldanorService.this.fixtures.length; i < l; i ++) {

                if (!SoldanorService.this.fixtures[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "FixturesHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "FixturesHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "FixturesHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "FixturesHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "FixturesHandler.onUpdate " + command + " " + key);

            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                FixturesEntry fixture = new FixturesEntry();

                // matchday passes through formatMatchday, so a purely numeric value becomes the
                // localized match-day text.
                fixture.matchKey = SoldanorService.trimToNull(update.getNewValue("optaMatch"));
                fixture.matchDay = SoldanorService.formatMatchday(SoldanorService.this, SoldanorService.trimToNull(update.getNewValue("matchday")));
                fixture.location = SoldanorService.trimToNull(update.getNewValue("location"));
                fixture.competition = SoldanorService.trimToNull(update.getNewValue("competition"));

                fixture.kickOffTimeUTC = SoldanorService.parseDateTime(SoldanorService.trimToNull(update.getNewValue("kickOffTimeUTC")));

                fixture.homeTeamName = SoldanorService.trimToNull(update.getNewValue("homeName"));
                fixture.awayTeamName = SoldanorService.trimToNull(update.getNewValue("awayName"));

                fixture.homeTeamLogoURL = SoldanorService.trimToNull(update.getNewValue("homeLogoURL"));
                fixture.awayTeamLogoURL = SoldanorService.trimToNull(update.getNewValue("awayLogoURL"));

                fixture.homeTeamId = SoldanorService.trimToNull(update.getNewValue("homeTeamId"));
                fixture.awayTeamId = SoldanorService.trimToNull(update.getNewValue("awayTeamId"));

                String homeScore = SoldanorService.trimToNull(update.getNewValue("homeScore"));
                String awayScore = SoldanorService.trimToNull(update.getNewValue("awayScore"));

                // A missing score becomes 0, while a non-numeric one drops the whole row without
                // touching the earlier entry.
                try {

                    if (homeScore != null) {

                        fixture.homeScore = Integer.parseInt(homeScore);

                    } else {

                        fixture.homeScore = 0;
                    }

                    if (awayScore != null) {

                        fixture.awayScore = Integer.parseInt(awayScore);

                    } else {

                        fixture.awayScore = 0;
                    }

                } catch (Exception e) {

                    return;
                }

                fixture.status = SoldanorService.trimToNull(update.getNewValue("status"));
                fixture.localizedStatus = SoldanorService.trimToNull(update.getNewValue("localizedStatus"));

                if(TextUtils.isEmpty(fixture.localizedStatus)) {
                    fixture.localizedStatus = MatchStatus.getStatusText(SoldanorService.this.getBaseContext(), fixture.status);
                }

                // A fixture is kept only with status, kick-off time and both team names;
                // localizedStatus was already filled before this check.
                if ((fixture.status == null) || (fixture.kickOffTimeUTC == null) || (fixture.homeTeamName == null) || (fixture.awayTeamName == null)) {

                    return;
                }

                this.entries.put(key, fixture);

                if (!this.loading) {

                    this.publish();
                }
            }
        }
    }

    /**
     * Same collect, snapshot and publish cycle for player cards, which are ordered by their
     * sequence number.
     */
    private class PlayerCardsHandler implements HandyTableListener {

        private volatile Map<String, PlayerCard> entries;
        private volatile boolean loading;
        /**
         * Birth dates arrive as two-digit day, two-digit month and four-digit year separated by
         * slashes. Locale.US makes parsing independent of the device locale.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        private PlayerCardsHandler() {

            this.reset();
        }

        private void reset() {

            this.entries = new HashMap<String, PlayerCard>();
            this.loading = true;
        }

        private void publish() {

            synchronized (SoldanorService.this.lock) {

                PlayerCard[] sorted = this.sortedPlayerCards();

                if (!this.isChanged(sorted)) {

                    return;
                }

                SoldanorService.this.playerCards = sorted;

                SoldanorCache.saveEntries(SoldanorService.this, "playerCards", SoldanorService.this.playerCards);

                for (PlayerCardsListener l: SoldanorService.this.playerCardsListeners) {

                    final PlayerCardsListener listener = l;

                    final PlayerCard[] playerCards = SoldanorService.this.playerCards;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onPlayerCards(playerCards);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Arrays.sort on objects is stable, so cards with an equal sequence keep the map's
         * iteration order.
         */
        private PlayerCard[] sortedPlayerCards() {

            int n = this.entries.size();
            PlayerCard[] playerCards = new PlayerCard[n];

            int i = 0;

            for (PlayerCard r: this.entries.values()) {

                playerCards[i++] = r;
            }

            Arrays.sort(playerCards, new Comparator<PlayerCard>() {

                @Override
                public int compare(PlayerCard lhs, PlayerCard rhs) {

                    if (lhs.sequence < rhs.sequence) {

                        return -1;

                    } else if (lhs.sequence > rhs.sequence) {

                        return 1;

                    } else {

                        return 0;
                    }
                }

            });

            return playerCards;
        }

        private boolean isChanged(PlayerCard[] sorted) {

            if (SoldanorService.this.playerCards == null) {

                return true;
            }

            if (sorted.length != SoldanorService.this.playerCards.length) {

                return true;
            }

            for (int i = 0, l = SoldanorService.this.playerCards.length; i < l; i ++) {

                if (!SoldanorService.this.playerCards[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "PlayerCardsHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "PlayerCardsHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "PlayerCardsHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "PlayerCardsHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "PlayerCardsHandler.onUpdate " + command + " " + key);

            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                PlayerCard playerCard = new PlayerCard();

                // A bad or missing sequence keeps the PlayerCard's initial value instead of
                // dropping the card.
                try {

                    playerCard.sequence = SoldanorService.parseInt(update.getNewValue("sequence"));

                } catch (NumberFormatException e) {

                    // IGNORE
                }
                playerCard.jersey = SoldanorService.trimToNull(update.getNewValue("jersey"));
                playerCard.fullName = SoldanorService.trimToNull(update.getNewValue("fullname"));
                playerCard.name = SoldanorService.trimToNull(update.getNewValue("name"));
                playerCard.role = SoldanorService.trimToNull(update.getNewValue("role"));
                playerCard.birthPlace = SoldanorService.trimToNull(update.getNewValue("birthplace"));

                String birthDate = SoldanorService.trimToNull(update.getNewValue("birthdate"));

                // An unparsable birth date becomes null; the card is still kept.
                if (birthDate != null) try {

                    playerCard.birthDate = this.dateFormat.parse(birthDate);

                } catch (ParseException e) {

                    playerCard.birthDate = null;
                }

                playerCard.age = SoldanorService.trimToNull(update.getNewValue("age"));
                playerCard.height = SoldanorService.trimToNull(update.getNewValue("height"));
                playerCard.weight = SoldanorService.trimToNull(update.getNewValue("weight"));

                playerCard.playedInSeason = SoldanorService.trimToNull(update.getNewValue("playedinseason"));
                playerCard.goalsScored = SoldanorService.trimToNull(update.getNewValue("goalsscored"));
                playerCard.goalsConceded = SoldanorService.trimToNull(update.getNewValue("goalsconceded"));

                playerCard.thumbUrl = SoldanorService.trimToNull(update.getNewValue("thumb"));
                playerCard.imageUrl = SoldanorService.trimToNull(update.getNewValue("image"));

                playerCard.title = SoldanorService.trimToNull(update.getNewValue("title"));
                playerCard.description = SoldanorService.trimToNull(update.getNewValue("description"));

                // name is the only required field; every other field may be null.
                if (playerCard.name == null) {

                    return;
                }

                this.entries.put(key, playerCard);

                if (!this.loading) {

                    this.publish();
                }
            }
        }
    }

    /**
     * One per tournament, bound to its StandingsState. Rows are keyed by feed key and published
     * grouped by GroupID and ordered by position, with each row's qualification band marked in
     * qualifyType.
     */
    private class StandingsHandler implements HandyTableListener {

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "StandingsHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "StandingsHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "StandingsHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "StandingsHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "StandingsHandler.onUpdate " + command + " " + key);

            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                StandingsEntry e = new StandingsEntry();

                // Any missing or non-numeric numeric field makes parseInt throw, and the whole row
                // is dropped.
                try {

                    e.group = SoldanorService.trimToNull(update.getNewValue("GroupID"));

                    e.position = SoldanorService.parseInt(update.getNewValue("Position"));

                    e.id = SoldanorService.trimToNull(update.getNewValue("Id"));

                    e.team = SoldanorService.trimToNull(update.getNewValue("Team"));
                    e.logoUrl = SoldanorService.trimToNull(update.getNewValue("LogoURL"));

                    e.played = SoldanorService.parseInt(update.getNewValue("Played"));
                    e.won = SoldanorService.parseInt(update.getNewValue("Won"));
                    e.drawn = SoldanorService.parseInt(update.getNewValue("Drawn"));
                    e.lost = SoldanorService.parseInt(update.getNewValue("Lost"));
                    e.scored = SoldanorService.parseInt(update.getNewValue("For"));
                    e.against = SoldanorService.parseInt(update.getNewValue("Against"));
                    e.points = SoldanorService.parseInt(update.getNewValue("Points"));

                    e.qualify = SoldanorService.trimToNull(update.getNewValue("Qualify"));

                    // qualifyType starts at 0 and is assigned later in sortedEntries.
                    e.qualifyType = 0;

                } catch (Exception ex) {

                    return;
                }

                // Team is the only required text field.
                if (e.team == null) {

                    return;
                }

                this.entries.put(key, e);

                if (!this.loading) {

                    this.publish();
                }
            }
        }

        private Map<String, StandingsEntry> entries;
        private StandingsState state;
        private boolean loading;

        private StandingsHandler(StandingsState state) {

            this.state = state;

            this.reset();
        }

        private void reset() {

            this.entries = new HashMap<String, StandingsEntry>();
            this.loading = true;
        }

        /**
         * Like the other publishers, but it writes into the tournament's state and cache key and
         * posts the same sorted array to every listener.
         */
        private void publish() {

            synchronized (SoldanorService.this.lock) {

                final StandingsEntry[] sorted = this.sortedEntries();

                if (!this.isChanged(sorted)) {

                    return;
                }

                this.state.standings = sorted;

                SoldanorCache.saveEntries(SoldanorService.this, "standings-" + this.state.tournamentId, this.state.standings);

                for (StandingsListener l: this.state.listeners) {

                    final StandingsListener listener = l;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onStandings(sorted);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Builds the groups, sorts each by position, marks qualification bands and concatenates
         * the groups in name order. The output array has exactly one slot per row, since each row
         * lands in exactly one group.
         */
        private StandingsEntry[] sortedEntries() {

            StandingsEntry[] entries = new StandingsEntry[this.entries.size()];

            List<String> groups = new ArrayList<String>();
            Map<String, List<StandingsEntry>> groupedEntries = new HashMap<String, List<StandingsEntry>>();

            for (StandingsEntry e: this.entries.values()) {

                // Rows without a group go into the "" group, which sorts before any named group.
                String group = e.group != null ? e.group : "";
                List<StandingsEntry> list;

                if (!groups.contains(group)) {

                    list = new ArrayList<StandingsEntry>();

                    // keep the group names in ascending order
                    int k = groups.size();

                    // The insertion point is the first existing name that sorts after the new one.
                    // Example: groups arriving as B, A and null give [B], then [A, B], then ["",
                    // A, B].
                    for (int j = 0; j < k; j ++) {

                        if (group.compareTo(groups.get(j)) < 0) {

                            k = j;
                            break;
                        }
                    }

                    groups.add(k, group);
                    groupedEntries.put(group, list);

                } else {

                    list = groupedEntries.get(group);
                }

                list.add(e);
            }

            int i = 0;

            for (String group: groups) {

                List<StandingsEntry> list = groupedEntries.get(group);

                // Selection sort by position, lowest first, within the group; rows with equal
                // positions keep no defined order.
                for (int j = 0, n = list.size(); j < n - 1; j ++) {

                    StandingsEntry a = list.get(j);

                    int min = j;
                    StandingsEntry minEntry = a;

                    for (int k = j + 1; k < n; k ++) {

                        StandingsEntry b = list.get(k);

                        if (b.position < minEntry.position) {

                            min = k;
                            minEntry = b;
                        }
                    }

                    if (min != j) {

                        StandingsEntry tmp = list.get(j);

                        list.set(j, minEntry);
                        list.set(min, tmp);
                    }
                }

                // Top bands: walking down from the first row, the first row gets 1 and each change
                // of the qualify text adds 1. The first empty qualify ends the walk.
                for (int j = 0, n = list.size(); j < n; j ++) {

                    StandingsEntry entry = list.get(j);

                    if (TextUtils.isEmpty(entry.qualify)) {

                        break;
                    }

                    if (j == 0) {

                        entry.qualifyType = 1;

                    } else if (TextUtils.equals(entry.qualify, list.get(j - 1).qualify)) {

                        entry.qualifyType = list.get(j - 1).qualifyType;

                    } else {

                        entry.qualifyType = list.get(j - 1).qualifyType + 1;
                    }
                }

                // Bottom bands: walking up from the last row, rows still at 0 with a qualify value
                // get -1, and each change of text subtracts 1. The walk stops at an empty qualify
                // or at a row the top pass set. Example: CL, CL, EL, empty, REL, REL gives 1, 1,
                // 2, 0, -1, -1.
                for (int j = list.size() - 1; j >= 0; j --) {

                    StandingsEntry entry = list.get(j);

                    if (entry.qualifyType != 0) {

                        break;
                    }

                    if (TextUtils.isEmpty(entry.qualify)) {

                        break;
                    }

                    if (j == list.size() - 1) {

                        entry.qualifyType = -1;

                    } else if (TextUtils.equals(entry.qualify, list.get(j + 1).qualify)) {

                        entry.qualifyType = list.get(j + 1).qualifyType;

                    } else {

                        entry.qualifyType = list.get(j + 1).qualifyType - 1;
                    }
                }

                for (StandingsEntry entry: list) {

                    entries[i ++] = entry;
                }
            }

            return entries;
        }

        private boolean isChanged(StandingsEntry[] sorted) {

            if (this.state.standings == null) {

                return true;
            }

            if (sorted.length != this.state.standings.length) {

                return true;
            }

            for (int i = 0, l = this.state.standings.length; i < l; i ++) {

                if (!this.state.standings[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Shared collect and publish logic for the two lineup tables. Subclasses decide which state
     * field and cache key hold the result and which listener method receives it.
     */
    private abstract class MatchPlayersHandler implements HandyTableListener {

        private Map<String, MatchPlayer> entries;
        /**
         * Package-private so that the subclasses can reach the match state.
         */
        MatchState state;
        private boolean loading;

        private MatchPlayersHandler(MatchState state) {

            this.state = state;

            this.reset();
        }

        private void reset() {

            this.entries = new HashMap<String, MatchPlayer>();
            this.loading = true;
        }

        private void publish() {

            synchronized (SoldanorService.this.lock) {

                final MatchPlayer[] sorted = this.sortedPlayers();

                if (!this.isChanged(sorted)) {

                    return;
                }

                this.storePlayers(sorted);

                for (MatchListener l: this.state.listeners) {

                    final MatchListener listener = l;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

						    	MatchPlayersHandler.this.dispatch(listener, sorted);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Sorted by sequence, lowest first. The sort is stable, so equal sequences keep the map's
         * order.
         */
        private MatchPlayer[] sortedPlayers() {

            MatchPlayer[] players = new MatchPlayer[this.entries.size()];

            int i = 0;

            for (MatchPlayer m: this.entries.values()) {

                players[i ++] = m;
            }

            Arrays.sort(players, new Comparator<MatchPlayer>() {

                @Override
                public int compare(MatchPlayer lhs, MatchPlayer rhs) {

                    if (lhs.sequence < rhs.sequence) {

                        return -1;

                    } else if (lhs.sequence > rhs.sequence) {

                        return 1;

                    } else {

                        return 0;
                    }
                }

            });

            return players;
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "MatchPlayersHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchPlayersHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchPlayersHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "MatchPlayersHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "MatchPlayersHandler.onUpdate " + command + " " + key);

            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                MatchPlayer player = new MatchPlayer();

                try {

                    // A missing or non-numeric sequence drops the row; jersey and lastName may be
                    // null.
                    player.sequence = SoldanorService.parseInt(update.getNewValue("sequence"));
                    player.jersey = SoldanorService.trimToNull(update.getNewValue("jersey"));
                    player.lastName = SoldanorService.trimToNull(update.getNewValue("lastName"));

                } catch (Exception e) {

                    return;
                }

                this.entries.put(key, player);

                if (!this.loading) {

                    this.publish();
                }
            }
        }

        /**
         * dispatch runs on the main thread inside each posted runnable. storePlayers and isChanged
         * run under the lock inside publish.
         */
        protected abstract void dispatch(MatchListener listener, MatchPlayer[] sorted) throws RemoteException;
        protected abstract void storePlayers(MatchPlayer[] sorted);
        protected abstract boolean isChanged(MatchPlayer[] sorted);

    }

    /**
     * Stores lineups into homePlayers under the cache key "matchHomePlayers-" plus the match id,
     * and sends them through onHomePlayers.
     */
    private class HomePlayersHandler extends MatchPlayersHandler {

        private HomePlayersHandler(MatchState state) {

            super(state);
        }

        @Override
        protected void dispatch(MatchListener listener, MatchPlayer[] sorted) throws RemoteException {

            listener.onHomePlayers(sorted);
        }

        @Override
        protected void storePlayers(MatchPlayer[] sorted) {

            this.state.homePlayers = sorted;

            SoldanorCache.saveEntries(SoldanorService.this, "matchHomePlayers-" + this.state.matchId, this.state.homePlayers);
        }

        @Override
        protected boolean isChanged(MatchPlayer[] sorted) {

            if (this.state.homePlayers == null) {

                return true;
            }

            if (sorted.length != this.state.homePlayers.length) {

                return true;
            }

            for (int i = 0, l = this.state.homePlayers.length; i < l; i ++) {

                if (!this.state.homePlayers[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Stores lineups into awayPlayers under the cache key "matchAwayPlayers-" plus the match id,
     * and sends them through onAwayPlayers.
     */
    private class AwayPlayersHandler extends MatchPlayersHandler {

        private AwayPlayersHandler(MatchState state) {

            super(state);
        }

        @Override
        protected void dispatch(MatchListener listener, MatchPlayer[] sorted) throws RemoteException {

            listener.onAwayPlayers(sorted);
        }

        @Override
        protected void storePlayers(MatchPlayer[] sorted) {

            this.state.awayPlayers = sorted;

            SoldanorCache.saveEntries(SoldanorService.this, "matchAwayPlayers-" + this.state.matchId, this.state.awayPlayers);
        }

        @Override
        protected boolean isChanged(MatchPlayer[] sorted) {

            if (this.state.awayPlayers == null) {

                return true;
            }

            if (sorted.length != this.state.awayPlayers.length) {

                return true;
            }

            for (int i = 0, l = this.state.awayPlayers.length; i < l; i ++) {

                if (!this.state.awayPlayers[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Same collect, snapshot and publish cycle for one match's comments, with the newest comment
     * first.
     */
    private class MatchCommentsHandler implements HandyTableListener {

        private Map<String, MatchComment> entries;
        private MatchState state;
        private boolean loading;

        private MatchCommentsHandler(MatchState state) {

            this.state = state;

            this.reset();
        }

        private void reset() {

            this.entries = new HashMap<String, MatchComment>();
            this.loading = true;
        }

        private void publish() {

            synchronized (SoldanorService.this.lock) {

                final MatchComment[] sorted = this.sortedComments();

                if (!this.isChanged(sorted)) {

                    return;
                }

                this.state.comments = sorted;

                SoldanorCache.saveEntries(SoldanorService.this, "matchComments-" + this.state.matchId, this.state.comments);

                for (MatchListener l: this.state.listeners) {

                    final MatchListener listener = l;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                // The runnable reads state.comments when it runs, not the array
                                // sorted in this publish call.
                                listener.onComments(MatchCommentsHandler.this.state.comments);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Newest first: a larger sortableTime comes first, then a larger id. Example: (90,5),
         * (45,7), (90,6) gives (90,6), (90,5), (45,7).
         */
        private MatchComment[] sortedComments() {

            MatchComment[] comments = new MatchComment[this.entries.size()];

            int i = 0;

            for (MatchComment m: this.entries.values()) {

                comments[i ++] = m;
            }

            Arrays.sort(comments, new Comparator<MatchComment>() {

                @Override
                public int compare(MatchComment lhs, MatchComment rhs) {

                    if (lhs.sortableTime > rhs.sortableTime) {

                        return -1;

                    } else if (lhs.sortableTime < rhs.sortableTime) {

                        return 1;

                    } else if (lhs.id > rhs.id) {

                        return -1;

                    } else if (lhs.id < rhs.id) {

                        return 1;

                    } else {

                        return 0;
                    }
                }

            });

            return comments;
        }

        private boolean isChanged(MatchComment[] sorted) {

            if (this.state.comments == null) {

                return true;
            }

            if (sorted.length != this.state.comments.length) {

                return true;
            }

            for (int i = 0, l = this.state.comments.length; i < l; i ++) {

                if (!this.state.comments[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "MatchCommentsHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchCommentsHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchCommentsHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "MatchCommentsHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "MatchCommentsHandler.onUpdate " + command + " " + key);

            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                MatchComment comment = new MatchComment();

                // A missing or non-numeric id becomes 0, and an id of 0 rejects the row below.
                try {

                    comment.id = SoldanorService.parseLong(update.getNewValue("id"));

                } catch (Exception e) {

                    comment.id = 0;
                }

                comment.time = SoldanorService.trimToNull(update.getNewValue("time"));
                comment.sortableTime = SoldanorService.parseInt(update.getNewValue("sortabletime"));
                comment.description = SoldanorService.trimToNull(update.getNewValue("description"));

                // A comment is kept only with a non-zero id and a description.
                if ((comment.id == 0) || (comment.description == null)) {

                    return;
                }

                this.entries.put(key, comment);

                if (!this.loading) {

                    this.publish();
                }
            }
        }

    }

    /**
     * Same cycle as comments, but events are sorted oldest first.
     */
    private class MatchEventsHandler implements HandyTableListener {

        private Map<String, MatchEvent> entries;
        private MatchState state;
        private boolean loading;

        private MatchEventsHandler(MatchState state) {

            this.state = state;

            this.reset();
        }

        private void reset() {

            this.entries = new HashMap<String, MatchEvent>();
            this.loading = true;
        }

        private void publish() {

            synchronized (SoldanorService.this.lock) {

                final MatchEvent[] sorted = this.sortedEvents();

                if (!this.isChanged(sorted)) {

                    return;
                }

                this.state.events = sorted;

                SoldanorCache.saveEntries(SoldanorService.this, "matchEvents-" + this.state.matchId, this.state.events);

                for (MatchListener l: this.state.listeners) {

                    final MatchListener listener = l;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onEvents(MatchEventsHandler.this.state.events);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Sorted by sortableTime, earliest first, then by id. Example: (45,7), (10,3), (45,2)
         * gives (10,3), (45,2), (45,7).
         */
        private MatchEvent[] sortedEvents() {

            MatchEvent[] events = new MatchEvent[this.entries.size()];

            int i = 0;

            for (MatchEvent m: this.entries.values()) {

                events[i ++] = m;
            }

            Arrays.sort(events, new Comparator<MatchEvent>() {

                @Override
                public int compare(MatchEvent lhs, MatchEvent rhs) {

                    if (lhs.sortableTime < rhs.sortableTime) {

                        return -1;

                    } else if (lhs.sortableTime > rhs.sortableTime) {

                        return 1;

                    } else if (lhs.id < rhs.id) {

                        return -1;

                    } else if (lhs.id > rhs.id) {

                        return 1;

                    } else {

                        return 0;
                    }
                }

            });

            return events;
        }

        private boolean isChanged(MatchEvent[] sorted) {

            if (this.state.events == null) {

                return true;
            }

            if (sorted.length != this.state.events.length) {

                return true;
            }

            for (int i = 0, l = this.state.events.length; i < l; i ++) {

                if (!this.state.events[i].equals(sorted[i])) {

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "MatchEventsHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchEventsHandler.onSnapshotEnd");

            if (SoldanorService.this.running) {

                this.loading = false;
                this.publish();
            }
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchEventsHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "MatchEventsHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            String command = SoldanorService.trimToNull(update.getNewValue("command"));
            String key = SoldanorService.trimToNull(update.getNewValue("key"));

            AppState.logDebug("RMC.LSService", "MatchEventsHandler.onUpdate " + command + " " + key);

            if ((!SoldanorService.this.running) || (command == null) || (key == null)) {

                return;
            }

            if (command.equals("DELETE")) {

                if (this.entries.remove(key) != null) {

                    if (!this.loading) {

                        this.publish();
                    }
                }

            } else if ("UPDATE".equals(command) || "ADD".equals(command)) {

                MatchEvent event = new MatchEvent();

                try {

                    event.id = SoldanorService.parseLong(update.getNewValue("id"));

                } catch (Exception e) {

                    event.id = 0;
                }

                event.time = SoldanorService.trimToNull(update.getNewValue("time"));

                event.sortableTime = SoldanorService.parseInt(update.getNewValue("sortabletime"));

                event.type = SoldanorService.trimToNull(update.getNewValue("type"));

                event.player1 = SoldanorService.trimToNull(update.getNewValue("player1"));
                event.player1Id = SoldanorService.trimToNull(update.getNewValue("player1ID"));

                event.player2 = SoldanorService.trimToNull(update.getNewValue("player2"));
                event.player2Id = SoldanorService.trimToNull(update.getNewValue("player2ID"));

                event.side = SoldanorService.trimToNull(update.getNewValue("side"));

                // An event needs a non-zero id and a type.
                if ((event.id == 0) || (event.type == null)) {

                    return;
                }

                this.entries.put(key, event);

                if (!this.loading) {

                    this.publish();
                }
            }
        }

    }

    /**
     * Handles the single-row MERGE table for one match. Each update is published at once without
     * snapshot gating, and its showStats value switches the four detail tables on or off.
     */
    private class MatchHandler implements HandyTableListener {

        private MatchState state;

        private MatchHandler(MatchState state) {

            this.state = state;

            this.reset();
        }

        /**
         * Clears the match value in the shared state. addMatchListener depends on building this
         * handler before it loads the cache.
         */
        private void reset() {

            this.state.match = null;
        }

        /**
         * Skips a value equal to the stored one. Otherwise it stores the value, caches it under
         * "match-" plus the id, and posts the new value to every listener of this match.
         */
        private void publishMatch(final Match match) {

            synchronized (SoldanorService.this.lock) {

                if (match.equals(this.state.match)) {

                    return;
                }

                this.state.match = match;

                SoldanorCache.saveEntry(SoldanorService.this, "match-" + this.state.matchId, this.state.match);

                for (MatchListener l: this.state.listeners) {

                    final MatchListener listener = l;

                    SoldanorService.this.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {

                                listener.onMatch(match);

                            } catch (Throwable e) {

                                Log.e("RMC.LSService", "unhandled listener exception", e);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onRawUpdatesLost(int itemPos, String itemName, int updatesLost) {

            AppState.logDebug("RMC.LSService", "MatchHandler.onRawUpdatesLost " + updatesLost);
        }

        @Override
        public void onSnapshotEnd(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchHandler.onSnapshotEnd");
        }

        @Override
        public void onUnsubscr(int itemPos, String itemName) {

            AppState.logDebug("RMC.LSService", "MatchHandler.onUnsubscr");
        }

        @Override
        public void onUnsubscrAll() {

            AppState.logDebug("RMC.LSService", "MatchHandler.onUnsubscrAll");

            this.reset();
        }

        @Override
        public void onUpdate(int itemPos, String itemName, UpdateInfo update) {

            AppState.logDebug("RMC.LSService", "MatchHandler.onUpdate");

            if (!SoldanorService.this.running) {

                return;
            }

            Match match = new Match();

            match.matchKey = SoldanorService.trimToNull(update.getNewValue("optaMatch"));

            // live and showStats are true only for the exact text "true".
            match.live = SoldanorService.parseBoolean(update.getNewValue("live"));
            match.status = SoldanorService.trimToNull(update.getNewValue("status"));
            match.localizedStatus = SoldanorService.trimToNull(update.getNewValue("localizedStatus"));
            match.showStats = SoldanorService.parseBoolean(update.getNewValue("showStats"));

            match.competition = SoldanorService.trimToNull(update.getNewValue("competition"));
            match.matchDay = SoldanorService.formatMatchday(SoldanorService.this, SoldanorService.trimToNull(update.getNewValue("matchday")));
            match.stadium = SoldanorService.trimToNull(update.getNewValue("stadium"));

            match.datetime = SoldanorService.parseDateTime(SoldanorService.trimToNull(update.getNewValue("timestampUTC")));

            match.homeName = SoldanorService.trimToNull(update.getNewValue("homeName"));
            match.homeLogoURL = SoldanorService.trimToNull(update.getNewValue("homeLogoURL"));

            match.awayName = SoldanorService.trimToNull(update.getNewValue("awayName"));
            match.awayLogoURL = SoldanorService.trimToNull(update.getNewValue("awayLogoURL"));

            // A missing or non-numeric score becomes 0 here, unlike news match rows, which use -1.
            try {

                match.homeScore = SoldanorService.parseInt(update.getNewValue("homeScore"));

            } catch (NumberFormatException e) {

                match.homeScore = 0;
            }

            try {

                match.awayScore = SoldanorService.parseInt(update.getNewValue("awayScore"));

            } catch (NumberFormatException e) {

                match.awayScore = 0;
            }

            match.homeManagerLastName = SoldanorService.trimToNull(update.getNewValue("homeManagerLastName"));
            match.awayManagerLastName = SoldanorService.trimToNull(update.getNewValue("awayManagerLastName"));

            match.homeScorers = SoldanorService.trimToNull(update.getNewValue("homeScorers"));
            match.awayScorers = SoldanorService.trimToNull(update.getNewValue("awayScorers"));

            // Published before the stats switch, so listeners see the new match row before any
            // detail rows arrive.
            this.publishMatch(match);

            // statsShown makes this react to changes only: the detail tables are subscribed on the
            // first showStats true and unsubscribed on the first false after that, not on every
            // update. connect resets statsShown, so a new session subscribes them again.
            if (match.showStats) {

                if (!this.state.statsShown) {

                    this.state.statsShown = true;

                    SoldanorService.this.subscribeHomePlayers(SoldanorService.this.language, this.state);
                    SoldanorService.this.subscribeAwayPlayers(SoldanorService.this.language, this.state);
                    SoldanorService.this.subscribeMatchComments(SoldanorService.this.language, this.state);
                    SoldanorService.this.subscribeMatchEvents(SoldanorService.this.language, this.state);
                }

            } else {

                if (this.state.statsShown) {

                    this.state.statsShown = false;

                    SoldanorService.this.unsubscribeHomePlayers(this.state);
                    SoldanorService.this.unsubscribeAwayPlayers(this.state);
                    SoldanorService.this.unsubscribeMatchComments(this.state);
                    SoldanorService.this.unsubscribeMatchEvents(this.state);
                }
            }
        }

    }

    /**
     * All-digit text goes through the numeric_match_day resource; anything else is returned
     * unchanged. Example: "12" is formatted through the resource, while "Final" stays "Final"; a
     * sign or an inner space also makes the text non-numeric.
     */
    private static String formatMatchday(Context context, String text) {

        if (text == null) {

            return null;
        }

        boolean numeric = true;

        for (int i = 0, l = text.length(); i < l; i ++) {

            if ("0123456789".indexOf(text.charAt(i)) == -1) {

                numeric = false;
                break;
            }
        }

        if (numeric) {

            return context.getString(R.string.numeric_match_day, text);

        } else {

            return text;
        }
    }

    /**
     * Returns the default whenever getString throws, which covers a missing key.
     */
    private static String optStringOr(JSONObject object, String key, String defaultValue) {

        try {

            return object.getString(key);

        } catch (JSONException e) {

            return defaultValue;
        }
    }

	/**
	 * Maps null, empty and whitespace-only text to null and otherwise returns the trimmed text;
	 * almost every feed value passes through it.
	 */
	private static String trimToNull(String text) {

		if (text == null) {

			return null;

		} else {

			text = text.trim();

			if (text.length() == 0) {

				return null;

			} else {

				return text;
			}
		}
	}

	/**
	 * Throws NumberFormatException for null or blank input as well as for non-numeric text, so the
	 * callers' catch blocks also cover missing fields. Example: " 7 " gives 7.
	 */
	private static int parseInt(String text) throws NumberFormatException {

        text = SoldanorService.trimToNull(text);

        if (text == null) {

            throw new NumberFormatException("input string is null or empty");
        }

        return Integer.parseInt(text);
    }

    /**
     * Same contract as parseInt, for ids that may exceed the int range.
     */
    private static long parseLong(String text) throws NumberFormatException {

        text = SoldanorService.trimToNull(text);

        if (text == null) {

            throw new NumberFormatException("input string is null or empty");
        }

        return Long.parseLong(text);
    }

	/**
	 * Case-sensitive: only "true" after trimming counts as true, while "TRUE", "1" or null give
	 * false.
	 */
	private static boolean parseBoolean(String text) {

        text = SoldanorService.trimToNull(text);

		return text != null && ("true".equals(text));
	}

    /**
     * Parses twelve digits (year, month, day, hour, minute) as UTC. A new SimpleDateFormat per
     * call keeps the non-thread-safe formatter out of shared state across callback threads.
     * Unparsable text is logged and gives null.
     */
    private static Date parseDateTime(String text) {

        if (text == null) {

            return null;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;

        try {

            date = format.parse(text);

        } catch (ParseException e) {

            Log.w("RMC.LSService", "unable to parse main feed datetime field with value " + text, e);
        }

        return date;
    }

    /**
     * Returns the URL only when it is http or https, and null otherwise.
     */
    private static String httpUrlOrNull(String url) {

        return (url == null) || (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) ? null : url;
    }

    /**
     * Prefers the big URL, falls back to the small one, and returns null when both are null.
     */
    private static String buildImageUrl(Context context, String bigUrl, String smallUrl) {

        String url;

        if (bigUrl != null) {

            url = bigUrl;

        } else {

            if (smallUrl == null) {

                return null;
            }

            url = smallUrl;
        }

        int width;

        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

        // The target width is the display's shorter side, capped at 800 px. Example: 1080×1920
        // gives 800, and 720×1280 gives 720.
        width = Math.min(size.x, size.y);

        if (width > 800) {

            width = 800;
        }

        // Only the first width= parameter directly after ? or & is rewritten, and the following &
        // is kept. Example with width 720: "?size=2&width=1200&h=5" becomes
        // "?size=2&width=720&h=5"; a URL without width= is returned unchanged.
        Matcher matcher = Pattern.compile("([?&])width=(\\d+)((&*)|$)").matcher(url);

        if (matcher.find()) {

            url = matcher.replaceFirst(matcher.group(1) + "width=" + width + matcher.group(3));
        }

        return url;
    }

}
