/*
 * Hosts the match screen and chooses its body from the match state: a MatchStatsView when
 * showStats is set, otherwise a MatchEmptyView. onCreateView opens a MatchClient subscription for
 * the content id, and its listener's onMatch calls updateContent, which swaps the child view and
 * publishes the match to AppState.currentMatch. The visible flag, set in onStart and cleared in
 * onStop, tells updateContent whether to start a new child or stop a removed one, so children
 * follow the fragment's lifecycle.
 */
package tv.tok.realmadridchina.ui.fragments.match;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import tv.tok.Analytics;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;

public class MatchFragment extends BaseContentFragment {

    private Context context;
    private String matchKey;
    /**
     * Created only for a non-empty content id; each child view opens its own MatchClient for the
     * same key.
     */
    private MatchClient subscription;

    /**
     * True between onStart and onStop. While false, a newly added child is left unstarted and a
     * removed one is not stopped again, because onStop already stopped it.
     */
    private boolean visible;

    /**
     * Compared by equals against each pushed match so that duplicate pushes do not rebuild the
     * body.
     */
    private Match match = null;

    private RelativeLayout root;
    private MatchStatsView statsView;
    private MatchEmptyView emptyView;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.match_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        matchKey = getContentId();
        if (!TextUtils.isEmpty(matchKey))
            subscription = new MatchClient(context, matchKey, new MatchFragmentListener());

        root = (RelativeLayout) inflater.inflate(R.layout.fragment_match, container, false);

        // With no match yet this adds no child. After a view is recreated, a match kept in the
        // field rebuilds the matching child here.
        updateContent();

        Bundle args = getArguments();
        // The screen is tracked only when the arguments flag this as the main match.
        if (args != null && args.getBoolean("is_main_match")) {
            Analytics.trackScreen(context, "Match Area");
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        visible = true;

        // Children start before the fragment's own subscription connects; onStop disconnects first
        // and then stops the children.
        if (statsView != null)
            statsView.start();
        if (emptyView != null)
            emptyView.start();
        if (subscription != null)
            subscription.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        visible = false;

        if (subscription != null)
            subscription.disconnect();
        if (statsView != null)
            statsView.stop();
        if (emptyView != null)
            emptyView.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the child references keeps onStart and onStop from reaching views of the
        // destroyed hierarchy.
        statsView = null;
        emptyView = null;
    }

    private void updateContent() {
        AppState.currentMatch = match;

        // A null match leaves the current child in place; only a non-null match can switch between
        // the two views.
        if (match != null) {
            if (match.showStats) {
                // The outgoing view is stopped only if it was started, that is while visible, and
                // is then dropped so onStart does not reconnect it.
                if (emptyView != null) {
                    if (visible)
                        emptyView.stop();

                    root.removeView(emptyView);
                    emptyView = null;
                }

                // A view is built only when missing, so repeated matches with the same showStats
                // keep the existing view and its state.
                if (statsView == null) {
                    statsView = new MatchStatsView(context, matchKey);
                    if (visible)
                        statsView.start();
                    root.addView(statsView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                if (statsView != null) {
                    if (visible)
                        statsView.stop();

                    root.removeView(statsView);
                    statsView = null;
                }

                if (emptyView == null) {
                    emptyView = new MatchEmptyView(context, matchKey);
                    if (visible)
                        emptyView.start();
                    root.addView(emptyView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            }
        }
    }

    // region Subscription
    private class MatchFragmentListener extends MatchListener.Stub {

        @Override
        public void onHomePlayers(MatchPlayer[] homePlayers) throws RemoteException {
        }

        @Override
        public void onAwayPlayers(MatchPlayer[] awayPlayers) throws RemoteException {
        }

        @Override
        public void onComments(MatchComment[] matchComments) throws RemoteException {
        }

        @Override
        public void onEvents(MatchEvent[] matchEvents) throws RemoteException {
        }

        @Override
        public void onMatch(Match match) throws RemoteException {
            // Only a match unequal to the stored one reaches updateContent.
            boolean matchModified = MatchFragment.this.match == null || !MatchFragment.this.match.equals(match);
            if (matchModified) {
                MatchFragment.this.match = match;
                updateContent();
            }
        }
    }
    // endregion

}
