package tv.tok.realmadridchina.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTv;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.DataClient;
import tv.tok.realmadridchina.soldanor.DataListener;
import tv.tok.realmadridchina.soldanor.Data;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;
import tv.tok.realmadridchina.soldanor.NewsArticle;
import tv.tok.realmadridchina.soldanor.PlayerCard;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;
import tv.tok.realmadridchina.ui.fragments.news.NewsFragment;
import tv.tok.realmadridchina.ui.fragments.competitions.CompetitionsFragment;
import tv.tok.realmadridchina.ui.fragments.home.HomeFragment;
import tv.tok.realmadridchina.ui.fragments.match.MatchFragment;
import tv.tok.realmadridchina.ui.fragments.playercards.PlayerBioFragment;
import tv.tok.realmadridchina.ui.fragments.playercards.PlayerDetailsFragment;
import tv.tok.realmadridchina.ui.fragments.playercards.PlayerSummaryFragment;
import tv.tok.realmadridchina.ui.sharedviews.NavigationBar;

/**
 * Hosts every content screen in one container. Screen history is kept in backStack rather than the
 * FragmentManager back stack, since no transaction here calls addToBackStack. The invariant is
 * that currentFragment is never in backStack.
 */
public class MainActivity extends BaseActivity {

    private NavigationBar navigationBar;

    private DataClient streamClient;

    private String currentMatchId;

    private Match currentMatch;

    private MatchClient matchSubscription;

    private BaseContentFragment currentFragment;

    private HomeFragment homeFragment;

    /**
     * Oldest screen first, most recent last. The entries are live fragment instances that are
     * shown again on pop, so saveState/restoreState must bracket each replace.
     */
    private final List<BaseContentFragment> backStack = new ArrayList<>();

    public MainActivity() {
        super(R.layout.activity_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks below skip their work when aborted. onStart and onStop use streamClient, which
        // is created only past this check.
        if (isRecreating())
            return;

        // Check if the user needs to login
        if (AppState.getToken(this) == null) {
            // This activity is not finished here, so its setup continues behind the login screen.
            startActivity(new Intent(this, LoginActivity.class));
        }

        // Create the stream client
        streamClient = new DataClient(this, new DataStreamListener());

        // Create the home fragment
        homeFragment = new HomeFragment();
        homeFragment.setListener(new HomeFragment.NewsListener() {
            @Override
            public void onUserInteraction() {
                // no-op
            }

            @Override
            public void onArticleClick(NewsArticle[] articles, int currentPosition) {
                showNewsArticles(articles, currentPosition);
            }

            @Override
            public void onMatchClick(String matchId) {
                showMatch(matchId, false);
            }
        });

        // Create the bottom navigation bar
        navigationBar = (NavigationBar)findViewById(R.id.navigationbar);
        navigationBar.setListener(new NavigationBar.SelectionListener() {
            @Override
            public boolean onSelectionRequested(int index) {
                // Reports false for any index outside 0-3.
                boolean changed = true;
                if (index == 0)
                    showHome();
                else if (index == 1)
                    showMatch(currentMatchId, true);
                else if (index == 2)
                    showTeam();
                else if (index == 3)
                    showCards();
                else
                    changed = false;
                return changed;
            }
        });

        // Show the home screen at launch
        showHome();

        // Notify the Tok TV SDK
        TokTv.onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecreating())
            return;

        // Notify the Tok TV SDK
        TokTv.onActivityDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRecreating())
            return;

        // Clearing the key makes the first onData after connecting count as a change, which opens
        // a fresh match subscription.
        currentMatchId = null;

        // Connect to the data stream
        streamClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isRecreating())
            return;

        // Disconnect the data stream
        streamClient.disconnect();
        // The match subscription is owned by this activity. Clearing both it and the key lets the
        // next onStart rebuild them from the stream.
        if (matchSubscription != null) {
            matchSubscription.disconnect();
            matchSubscription = null;
        }
        currentMatchId = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isRecreating())
            return;

        // Notify the Tok TV SDK
        TokTv.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isRecreating())
            return;

        // Notify the Tok TV SDK
        TokTv.onActivityPause(this);
    }

    @Override
    public void onBackPressed() {
        // Notify the Tok TV SDK
        if (!TokTv.onActivityBackPressed(this))
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Notify the Tok TV SDK
        TokTv.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Notify the Tok TV SDK
        TokTv.onActivityConfigurationChanged(this, newConfig);
    }

    /**
     * Show the home screen.
     */
    private void showHome() {
        // homeFragment is a single instance. If it is already in the history, this pops back to it
        // instead of pushing it a second time.
        if (currentFragment != homeFragment && !popToFragment(HomeFragment.class, null))
            showFragment(homeFragment);
    }

    /**
     * Show news article details.
     * @param articles news articles to show.
     * @param currentPosition initial article position.
     */
    private void showNewsArticles(NewsArticle[] articles, int currentPosition) {
        // Only a NewsFragment directly on top is reused. Older ones in the history are not
        // searched.
        if (!(currentFragment instanceof NewsFragment)) {
            NewsFragment newsFragment = new NewsFragment();
            newsFragment.setArticles(articles, currentPosition);
            showFragment(newsFragment);
        }
    }

    /**
     * Show the detail of a match.
     * @param matchId match content id.
     * @param isMainMatch whether the match is the current main match.
     */
    private void showMatch(String matchId, boolean isMainMatch) {
        // A null id becomes "" so that the arguments, the comparison and popToFragment all use the
        // same key.
        if (matchId == null)
            matchId = "";
        // Does nothing if this match is already shown. Otherwise it returns to an earlier screen
        // for the same match, and only then pushes a new one.
        if (!(currentFragment instanceof MatchFragment) ||
                !TextUtils.equals(matchId, ((MatchFragment) currentFragment).getContentId())) {
            if (!popToFragment(MatchFragment.class, matchId)) {
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putString("contentId", matchId);
                // The flag is fixed when the fragment is created. A screen reached by popping
                // keeps the flag it was created with.
                fragmentArgs.putBoolean("is_main_match", isMainMatch);

                MatchFragment matchFragment = new MatchFragment();
                matchFragment.setArguments(fragmentArgs);
                showFragment(matchFragment);
            }
        }
    }

    /**
     * Show the competitions page.
     */
    private void showTeam() {
        // Matches by class with a null content id, so any earlier competitions screen is reused.
        if (!(currentFragment instanceof CompetitionsFragment) && !popToFragment(CompetitionsFragment.class, null)) {
            CompetitionsFragment competitionsFragment = new CompetitionsFragment();
            competitionsFragment.setListener(new CompetitionsFragment.CompetitionsListener() {
                @Override
                public void onContentSelected(String contentId) {
                    showMatch(contentId, false);
                }
            });
            showFragment(competitionsFragment);
        }
    }

    /**
     * Show the player card summary.
     */
    private void showCards() {
        if (!(currentFragment instanceof PlayerSummaryFragment) && !popToFragment(PlayerSummaryFragment.class, null)) {
            PlayerSummaryFragment summaryFragment = new PlayerSummaryFragment();
            summaryFragment.setListener(new PlayerSummaryFragment.SelectionListener() {
                @Override
                public void onPlayerSelected(PlayerCard[] playerCards, int index) {
                    showCardGallery(playerCards, index);
                }
            });
            showFragment(summaryFragment);
        }
    }

    /**
     * Show the player card gallery.
     * @param playerCards player cards.
     * @param currentIndex current card index.
     */
    private void showCardGallery(PlayerCard[] playerCards, int currentIndex) {
        // Any earlier gallery with a null content id is returned to, whatever cards it was created
        // with.
        if (!(currentFragment instanceof PlayerDetailsFragment) && !popToFragment(PlayerDetailsFragment.class, null)) {
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putParcelableArray("playerCards", playerCards);
            fragmentArgs.putInt("currentCardIndex", currentIndex);

            PlayerDetailsFragment detailsFragment = new PlayerDetailsFragment();
            detailsFragment.setArguments(fragmentArgs);
            detailsFragment.setListener(new PlayerDetailsFragment.PlayerCardListener() {
                @Override
                public void onCardClick(PlayerCard card) {
                    showCardDetail(card);
                }
            });
            showFragment(detailsFragment);
        }
    }

    /**
     * Show the player bio details.
     */
    private void showCardDetail(PlayerCard card) {
        // Bio screens are keyed by the card's hash code in decimal, e.g. 12345 gives "12345". Two
        // cards with equal hash codes count as the same screen.
        String contentId = String.valueOf(card.hashCode());
        if (!(currentFragment instanceof PlayerBioFragment)
                || !TextUtils.equals(contentId, currentFragment.getContentId())) {
            if (!popToFragment(PlayerBioFragment.class, contentId)) {
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putString("contentId", contentId);
                fragmentArgs.putParcelable("playerCard", card);

                PlayerBioFragment cardFragment = new PlayerBioFragment();
                cardFragment.setArguments(fragmentArgs);
                showFragment(cardFragment);
            }
        }
    }

    /**
     * Show a fragment and add the previous one to the back stack.
     * @param fragment fragment to show.
     */
    private void showFragment(BaseContentFragment fragment) {
        // Get the fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The transaction is not added to the FragmentManager back stack; history lives in
        // backStack.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Animate the transition
        BaseContentFragment previousFragment = null;
        if (currentFragment != null) {
            previousFragment = currentFragment;

            // Save the state of the fragment
            previousFragment.saveState();

            // Set the animation transition
            transaction.setCustomAnimations(R.anim.view_fade_in, R.anim.view_fade_out);
        }

        // Update the fragment holder
        transaction.replace(R.id.fragment_container, fragment);

        // Commit the view
        boolean committed = false;
        // commit() throws IllegalStateException once the activity state has been saved. In that
        // case currentFragment, backStack and the bars are left untouched.
        try {
            transaction.commit();
            currentFragment = fragment;
            committed = true;
        } catch (IllegalStateException e) {
            // Ignore
        }
        if (!committed)
            return;

        // Show the back button if needed
        final ActionBarController actionBar = getAppBar();
        if (previousFragment != null) {
            // The previous screen is pushed only after a successful commit, so backStack always
            // matches what was actually shown.
            backStack.add(previousFragment);
            actionBar.setNavigationListener(new BackListener() {
                @Override
                public void run() {
                    goBack();
                }
            });
        } else
            actionBar.resetNavigation();

        // Update the fragment indicator, if needed
        actionBar.setTitle(currentFragment.getTitle(this));
        actionBar.setMenuActions(currentFragment.getTabs(this));
        actionBar.setElevation(currentFragment.getAppBarElevation(this));

        // Update the navigation bar
        updateNavigationBar();
    }

    /**
     * Go to the previous fragment.
     * @return true if the previous fragment was shown.
     */
    private boolean goBack() {
        return popBackStack(1);
    }

    /**
     * Go back by the given number of fragments.
     * @param pop the number of pops to do.
     * @return true if poped successfully.
     */
    private boolean popBackStack(int pop) {
        // Ensure that we can go back
        int nBack = backStack.size();
        // pop must be at least 1: with 0, get(nBack) would be out of range. A pop count larger
        // than the history changes nothing.
        if (nBack < pop)
            return false;

        // Get the fragment to return to
        BaseContentFragment fragment = backStack.get(nBack-pop);

        // Get the fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Animate the transition
        transaction.setCustomAnimations(R.anim.view_fade_in, R.anim.view_fade_out);

        // Update the fragment holder
        transaction.replace(R.id.fragment_container, fragment);

        // Commit the view
        boolean committed = false;
        try {
            transaction.commit();
            currentFragment = fragment;
            committed = true;
        } catch (IllegalStateException e) {
            // Ignore
        }
        if (!committed)
            return false;

        // Reattach the previous fragment
        currentFragment.restoreState();

        // Show the back button if needed
        final ActionBarController actionBar = getAppBar();
        // nBack > pop means entries remain below the target after removal, so back stays
        // available.
        if (nBack > pop) {
            actionBar.setNavigationListener(new BackListener() {
                @Override
                public void run() {
                    goBack();
                }
            });
        } else
            actionBar.resetNavigation();

        // Update the fragment indicator, if needed
        actionBar.setTitle(currentFragment.getTitle(this));
        actionBar.setMenuActions(currentFragment.getTabs(this));
        actionBar.setElevation(currentFragment.getAppBarElevation(this));

        // Remove the fragment to return to
        for (int i=nBack-1; i>=nBack-pop; --i)
            backStack.remove(i);

        // Update the navigation bar
        updateNavigationBar();
        return true;
    }

    /**
     * Pops fragments until the given fragment is reached.
     * @param fragmentClass fragment type to pop to.
     * @param contentId content id of the fragment to pop to.
     * @return true if popping was successful.
     */
    private boolean popToFragment(Class<? extends BaseContentFragment> fragmentClass, String contentId) {
        // Count the number of backs to do
        int backToFragment = 0;
        // Searches from the top, so the nearest match wins. backToFragment counts entries from the
        // top, including the match; a match second from the top gives 2.
        for (int i = backStack.size() - 1; i >= 0; --i) {
            ++backToFragment;
            BaseContentFragment fragment = backStack.get(i);
            // Needs exact class equality, so subclasses do not match. TextUtils.equals treats two
            // nulls as equal.
            if (fragmentClass.equals(fragment.getClass()) && TextUtils.equals(contentId, fragment.getContentId())) {
                return popBackStack(backToFragment);
            }
        }
        return false;
    }


    /**
     * Update the navigation bar controls.
     */
    private void updateNavigationBar() {
        // Tab 1 is selected only for the live current match. Other matches opened from home or
        // competitions leave no tab selected (-1).
        if (currentFragment == homeFragment)
            navigationBar.setSelectedIndex(0);
        else if (currentFragment instanceof MatchFragment &&
                currentMatchId != null && currentMatchId.equals(currentFragment.getContentId()))
            navigationBar.setSelectedIndex(1);
        else if (currentFragment instanceof CompetitionsFragment)
            navigationBar.setSelectedIndex(2);
        else if (currentFragment instanceof PlayerSummaryFragment ||
                currentFragment instanceof PlayerDetailsFragment ||
                currentFragment instanceof PlayerBioFragment)
            navigationBar.setSelectedIndex(3);
        else
            navigationBar.setSelectedIndex(-1);
    }

    /**
     * Keeps exactly one match subscription, for the current match key. Null data counts as no
     * current match.
     */
    private class DataStreamListener extends DataListener.DataListenerStub {

        @Override
        public void onData(Data data) throws RemoteException {
            // Ключа за текущиj мач
            String p = currentMatchId;
            String n = data != null ? data.getCurrentMatchKey() : null;
            if (!TextUtils.equals(p, n)) {
                // A subscription exists only while a key is set. The first key after start has
                // nothing to disconnect.
                if (p != null && matchSubscription != null) {
                    // Премахваме вече слушания поток
                    matchSubscription.disconnect();
                    matchSubscription = null;
                }

                // Set the new match id
                currentMatchId = n;
                if (currentMatchId != null) {
                    // A new subscription is created for each distinct key. No subscription is
                    // created when the key becomes null.
                    matchSubscription = new MatchClient(MainActivity.this, currentMatchId, new MatchStreamListener());
                    matchSubscription.connect();
                }
            }
        }
    }

    private class MatchStreamListener extends MatchListener.MatchListenerAdapter {

        @Override
        public void onMatch(Match match) throws RemoteException {
            // Update live status
            if (match.live) {
                // Jumps to the match screen only when the match becomes live: showStats set,
                // previously unknown or not live, and not already on screen. Later live updates do
                // not navigate again.
                if (currentMatchId != null && match.showStats &&
                        (currentMatch == null || !currentMatch.live) &&
                        !(currentFragment instanceof MatchFragment &&
                                currentMatchId.equals(currentFragment.getContentId())))
                    showMatch(currentMatchId, true);
                // The screen stays on while the match is live. The first non-live update clears
                // this.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Update the match
            currentMatch = match;
        }

        /**
         * Only the live status is used here; player, comment and event updates are ignored.
         */
        @Override
        public void onHomePlayers(MatchPlayer[] players) throws RemoteException {}

        @Override
        public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {}

        @Override
        public void onComments(MatchComment[] comments) throws RemoteException {}

        @Override
        public void onEvents(MatchEvent[] events) throws RemoteException {}
    }
}
