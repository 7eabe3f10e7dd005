/*
 * Shows the home screen: a match bar for the current match and a scrolling list of news cards,
 * laid out horizontally in landscape and vertically otherwise. A DataClient reports the current
 * match key. When that key changes, DataListener replaces the MatchClient, whose MatchListener
 * fills the match bar and shows or hides the go-to-match button. NewsClient delivers the news
 * array, which is stored under lock and rebuilt into card views by showNews. Scroll and layout
 * changes drive a parallax shift on each card's NewsPreviewPicture. Clicks and touches go to the
 * NewsListener set by the host, and the clients connect in onStart and disconnect in onStop.
 */
package tv.tok.realmadridchina.ui.fragments.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.tok.Analytics;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.DataClient;
import tv.tok.realmadridchina.soldanor.Data;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchPlayer;
import tv.tok.realmadridchina.soldanor.MatchStatus;
import tv.tok.realmadridchina.soldanor.News;
import tv.tok.realmadridchina.soldanor.NewsArticle;
import tv.tok.realmadridchina.soldanor.NewsClient;
import tv.tok.realmadridchina.soldanor.NewsMatch;
import tv.tok.realmadridchina.ui.activities.BaseActivity;
import tv.tok.realmadridchina.ui.animation.FadeInAnimation;
import tv.tok.realmadridchina.ui.animation.FadeOutAnimation;
import tv.tok.realmadridchina.ui.activities.DebugActivity;
import tv.tok.realmadridchina.ui.activities.WebActivity;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;
import tv.tok.realmadridchina.ui.sharedviews.HorizontalScrollView;
import tv.tok.realmadridchina.ui.sharedviews.MatchBar;
import tv.tok.realmadridchina.ui.sharedviews.VerticalScrollView;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

public class HomeFragment extends BaseContentFragment {

	/**
	 * Guards the news array, which is written from NewsListListener callbacks and read while
	 * building views and handling clicks.
	 */
	private final Object lock = new Object();

	private Context context;
	private SimpleDateFormat dateFormat;

	/**
	 * Reports the current match key; recreated with each view and connected only between onStart
	 * and onStop.
	 */
	private DataClient matchSubscription;
	/**
	 * Subscription to the current match's details; null until DataListener receives a key, and
	 * replaced whenever that key changes.
	 */
	private MatchClient urlSubscription;
	private NewsClient newsSubscription;

	private View gotoMatchButton;
	private MatchBar matchBar;
	private HorizontalScrollView horizontalScroll;
	private VerticalScrollView verticalScroll;
	private LinearLayout newsContainer;
	private View newsLoader;
	private NewsListener listener;

	private boolean landscape;
	/**
	 * Card views from the last showNews call, spacers excluded; the parallax updates walk over
	 * these.
	 */
	private View[] newsItems;
	/**
	 * Key of the match currently subscribed to, passed on when the match bar is clicked.
	 */
	private String matchUrl;
	private Match currentMatch;
	private News[] news;
	/**
	 * Scroll offset along the active axis, saved in onPause and restored in onResume.
	 */
	private int scrollPosition;
	/**
	 * Tracks the button state so the fade animation runs only on a real change.
	 */
	private boolean gotoMatchVisible;


	@Override
	public String getTitle(Context context) {
		return null;
	}

	@Override
	public BaseActivity.MenuAction[] getTabs(Context context) {
		// Only with debug enabled is there a tab, which opens DebugActivity; otherwise no tabs are
		// returned.
		if (AppState.config.isDebugEnabled()) {
			return new BaseActivity.MenuAction[] {
					new BaseActivity.MenuAction(R.drawable.ic_debug_white_36dp, R.string.debug, true, new BaseActivity.BackListener() {
						@Override
						public void run() {
							startActivity(new Intent(HomeFragment.this.context, DebugActivity.class));
						}
					}),
			};
		}
		return null;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getContext();

		// Match dates on cards follow the app's language setting, not the device locale.
		this.dateFormat = new SimpleDateFormat(context.getString(R.string.match_date_time_format), new Locale(AppState.language));

		// Only fills in an empty array, so news kept from an earlier view of this fragment
		// survives while the first render can still show the loader.
		synchronized (lock) {
			if (news == null)
				news = new News[0];
		}
	}


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The new layout starts with the flag cleared, so setGotoMatchVisible(false) below starts
		// no animation while true fades the button in.
		gotoMatchVisible = false;
		matchSubscription = new DataClient(context, new DataListener());
		newsSubscription = new NewsClient(context, new NewsListListener());

		// Orientation decides which scroll view is looked up and used by every scroll, parallax
		// and restore path below.
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_home, container, false);
		matchBar = (MatchBar)layout.findViewById(R.id.matchbar);
		gotoMatchButton = layout.findViewById(R.id.gotomatch_action);
		newsLoader = layout.findViewById(R.id.news_loader);
		newsContainer = (LinearLayout)layout.findViewById(R.id.news_container);

		if (landscape) {
			horizontalScroll = (HorizontalScrollView)layout.findViewById(R.id.news_scroll_h);
			horizontalScroll.setOnScrollListener(new HorizontalScrollView.OnScrollListener() {
				@Override
				public void onScrollChanged(HorizontalScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					updateHorizontalParallax(scrollX);
				}
			});
		} else {
			verticalScroll = (VerticalScrollView)layout.findViewById(R.id.news_scroll_v);
			verticalScroll.setOnScrollListener(new VerticalScrollView.OnScrollListener() {
				@Override
				public void onScrollChanged(VerticalScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					updateVerticalParallax(scrollY);
				}
			});
		}

		// Any touch on the screen is reported as user interaction; returning false leaves the
		// event to the child views.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					listener.onUserInteraction();
				}
				return false;
			}
		});

		matchBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the match needs a known key, a received match and a match that allows
				// stats.
				if (matchUrl != null && currentMatch != null && currentMatch.showStats) {
					listener.onMatchClick(matchUrl);
				}
			}
		});

		// Item positions and sizes are only valid after layout, so the parallax is re-applied
		// whenever the cards are laid out again.
		newsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v , int left , int top , int right , int bottom , int oldLeft , int oldTop , int oldRight , int oldBottom) {
				if (landscape)
					updateHorizontalParallax(horizontalScroll.getScrollX());
				else
					updateVerticalParallax(verticalScroll.getScrollY());
			}
		});

		// A match held from a previous view fills the new bar at once instead of waiting for the
		// next onMatch.
		if (currentMatch != null) {
			matchBar.setMatch(currentMatch);
			setGotoMatchVisible(currentMatch.showStats);
		} else {
			setGotoMatchVisible(false);
		}

		layout.findViewById(R.id.sponsorbar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), WebActivity.class);
				intent.putExtra("url", getString(R.string.web_sponsors));
				startActivity(intent);
			}
		});

		layout.findViewById(R.id.sponsor_yili).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), WebActivity.class);
				intent.putExtra("url", getString(R.string.web_yili));
				startActivity(intent);
			}
		});

		// Renders the news already held; on a first creation this is the empty array, which shows
		// the loader.
		synchronized (lock) {
			if (news != null)
				showNews(news);
		}

		Analytics.trackScreen(context, "Home");

		return layout;
	}

	/**
	 * Fades the go-to-match button in or out only when the requested state differs from the
	 * tracked one.
	 */
	private void setGotoMatchVisible(boolean visible) {
		if (visible != gotoMatchVisible) {
			gotoMatchVisible = visible;
			if (gotoMatchVisible)
				new FadeInAnimation(gotoMatchButton, R.anim.view_fade_in).start();
			else
				new FadeOutAnimation(gotoMatchButton, R.anim.view_fade_out).start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The match subscription exists only after a key has arrived, so it is reconnected only
		// then.
		if (urlSubscription != null)
			urlSubscription.connect();
		matchSubscription.connect();
		newsSubscription.connect();
	}

	@Override
	public void onStop() {
		super.onStop();
		matchSubscription.disconnect();
		if (urlSubscription != null)
			urlSubscription.disconnect();
		newsSubscription.disconnect();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (landscape) {
			// Posting waits until the scroll view is laid out, so the saved offset can be applied
			// and the parallax recomputed for it.
			horizontalScroll.post(new Runnable() {
				@Override
				public void run() {
					horizontalScroll.scrollTo(scrollPosition, 0);
					updateHorizontalParallax(scrollPosition);
				}
			});
		} else {
			verticalScroll.post(new Runnable() {
				@Override
				public void run() {
					verticalScroll.scrollTo(0, scrollPosition);
					updateVerticalParallax(scrollPosition);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (landscape)
			scrollPosition = horizontalScroll.getScrollX();
		else
			scrollPosition = verticalScroll.getScrollY();
	}


	public void setListener(NewsListener listener) {
		this.listener = listener;
	}


	/**
	 * Rebuilds the card list from scratch. Each entry that createNewsView can render becomes a
	 * card with a click handler, and a divider-sized spacer is added between consecutive cards. An
	 * empty array shows the loader instead of cards. Afterwards the scroll is reset to the start.
	 */
	private void showNews(News[] items) {

		newsContainer.removeAllViews();

		int count = items.length;
		if (count > 0) {
			newsLoader.setVisibility(View.GONE);
		} else {
			newsLoader.setVisibility(View.VISIBLE);
		}

		View itemView;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Divider thickness in pixels, used as the spacer's width in landscape and as its height
		// otherwise.
		int rounded = Math.round(getResources().getDimension(R.dimen.newslist_item_divider));

		List<View> childViews = new ArrayList<>();

		for (int i = 0; i < count; ++i) {
			itemView = createNewsView(inflater, items[i]);
			if (itemView != null) {
				// The index is the position in items, so it stays aligned with news even when
				// entries that cannot be rendered are skipped.
				final int index = i;
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onNewsClicked(index);
					}
				});

				newsContainer.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				childViews.add(itemView);

				// Spacer between items
				if (i < count - 1) {
					if (landscape)
						newsContainer.addView(new View(context), new LinearLayout.LayoutParams(rounded, ViewGroup.LayoutParams.MATCH_PARENT));
					else
						newsContainer.addView(new View(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rounded));
				}
			}
		}
		newsItems = childViews.toArray(new View[childViews.size()]);

		if (landscape)
			horizontalScroll.scrollTo(0, 0);
		else
			verticalScroll.scrollTo(0, 0);
	}


	/**
	 * Picks a card layout by runtime type; any other News subtype yields null and is left out of
	 * the list.
	 */
	private View createNewsView(LayoutInflater inflater, News item) {
		if (item instanceof NewsArticle)
			return createArticleView(inflater, (NewsArticle)item);

		if (item instanceof NewsMatch)
			return createMatchView(inflater, (NewsMatch)item);

		return null;
	}

	private View createArticleView(LayoutInflater inflater, NewsArticle item) {
		// Passing a new FrameLayout as the root attaches the card to it, so the returned view is
		// that FrameLayout wrapping the card.
		View view = inflater.inflate(R.layout.fragment_home_newslist_item_article, new FrameLayout(context));

		NewsPreviewPicture pictureView = (NewsPreviewPicture)view.findViewById(R.id.picture);
		pictureView.setPictureURL(item.pictureUrl);

		TextView titleView = (TextView)view.findViewById(R.id.titleOverlay);
		titleView.setText(orEmpty(item.title));

		return view;
	}

	private View createMatchView(LayoutInflater inflater, NewsMatch item) {

		View view = inflater.inflate(R.layout.fragment_home_newslist_item_match, new FrameLayout(context));

		NewsPreviewPicture pictureView = (NewsPreviewPicture)view.findViewById(R.id.picture);
		pictureView.setPictureResource(R.drawable.newslist_item_match_bg);

		WebImageView homeImageView = (WebImageView) view.findViewById(R.id.newslist_item_match_home_logo);
		homeImageView.setImageUrl(item.homeLogoUrl);

		WebImageView awayImageView = (WebImageView) view.findViewById(R.id.newslist_item_match_away_logo);
		awayImageView.setImageUrl(item.awayLogoUrl);

		TextView homeNameView = (TextView)view.findViewById(R.id.newslist_item_match_home_team_name);
		TextView awayNameView = (TextView)view.findViewById(R.id.newslist_item_match_away_team_name);
		homeNameView.setText(orEmpty(item.homeName));
		awayNameView.setText(orEmpty(item.awayName));

		TextView timeDateView = (TextView)view.findViewById(R.id.newslist_item_match_date_time);
		TextView statusView = (TextView)view.findViewById(R.id.newslist_item_match_status);

		View resultView = view.findViewById(R.id.newslist_item_match_result_container);

		// Before kick-off the card shows the formatted start time; after that it shows the
		// localized status and, when available, the score.
		if (MatchStatus.isPreMatch(item.status)) {
			timeDateView.setText(item.timestampUtc != null ? dateFormat.format(item.timestampUtc) : "");
			statusView.setVisibility(View.GONE);
			resultView.setVisibility(View.GONE);
		} else {
			// The score block appears only when both scores are zero or more.
			if (item.homeScore >= 0 && item.awayScore >= 0) {
				TextView homeScoreView = (TextView)view.findViewById(R.id.newslist_item_match_home_score);
				TextView awayScoreView = (TextView)view.findViewById(R.id.newslist_item_match_away_score);

				homeScoreView.setText(String.valueOf(item.homeScore));
				awayScoreView.setText(String.valueOf(item.awayScore));
				resultView.setVisibility(View.VISIBLE);
			} else {
				resultView.setVisibility(View.GONE);
			}

			timeDateView.setVisibility(View.GONE);
			statusView.setText(orEmpty(item.localizedStatus));
		}

		return view;
	}


	/**
	 * An article click passes the listener every article in news order, along with the clicked
	 * one's position among them. For example, with [match, articleA, articleB], clicking articleB
	 * at index 2 gives the list [articleA, articleB] and index 1. A match opens only when it has a
	 * key and is past the pre-match state.
	 */
	private void onNewsClicked(int index) {
		synchronized (lock) {
			News item = news[index];

			if (item instanceof NewsArticle) {
				List<NewsArticle> list = new ArrayList<>();
				int articleIndex = -1;
				for (News news2 : news) {
					if (news2 instanceof NewsArticle) {
						// Compares identity, not equals, so equal duplicate articles resolve to
						// the one actually clicked.
						if (news2 == item)
							articleIndex = list.size();
						list.add((NewsArticle)news2);
					}
				}
				if (articleIndex != -1) {
					if (listener != null)
						listener.onArticleClick(list.toArray(new NewsArticle[list.size()]), articleIndex);
				}

			} else if (item instanceof NewsMatch) {
				NewsMatch type = (NewsMatch)item;
				if (type.matchKey != null && !MatchStatus.isPreMatch(type.status)) {
					if (listener != null)
						listener.onMatchClick(type.matchKey);
				}
			}
		}
	}

	/**
	 * Does nothing until the scroll view has a width and cards exist. A picture is hidden once its
	 * card lies more than one card width beyond either edge. Otherwise itemPos + itemWidth,
	 * running from 0 (card just off the left) to viewWidth + itemWidth (just off the right), maps
	 * to a factor from 1 down to -1. For example, viewWidth 1000, itemWidth 500 and itemPos 250
	 * give 1 - 2*750/1500 = 0 for a centred card. The negated factor goes to the picture.
	 */
	private void updateHorizontalParallax(int scrollX) {
		int viewWidth = horizontalScroll.getWidth();
		if (viewWidth > 0 && newsItems != null) {
			NewsPreviewPicture pictureView;
			int itemWidth;
			float itemPos;
			for (View item : newsItems) {
				pictureView = (NewsPreviewPicture)item.findViewById(R.id.picture);
				if (pictureView != null) {
					itemWidth = item.getWidth();
					itemPos = item.getX() - scrollX;
					if (itemPos + itemWidth < -itemWidth || itemPos > viewWidth + itemWidth) {
						pictureView.setPictureVisible(false);
					} else {
						// Map the item position within the viewport to a factor in [-1, 1]
						float factor = 1f - 2f * (itemPos + itemWidth) / (viewWidth + itemWidth) * 1f;
						if (factor < -1)
							factor = -1;
						else if (factor > 1)
							factor = 1;
						pictureView.setPictureVisible(true);
						pictureView.setParallaxFactor(-factor);
					}
				}
			}
		}
	}

	/**
	 * Same mapping as the horizontal version, along the vertical axis. For example, viewHeight
	 * 800, itemHeight 400 and a card top at -400 (just scrolled off the top) give 1 - 2*0/1200 =
	 * 1, so the picture receives -1.
	 */
	private void updateVerticalParallax(int scrollY) {
		int viewHeight = verticalScroll.getHeight();
		if (viewHeight > 0 && newsItems != null) {
			NewsPreviewPicture pictureView;
			int itemHeight;
			float itemPos;
			for (View item : newsItems) {
				pictureView = (NewsPreviewPicture)item.findViewById(R.id.picture);
				if (pictureView != null) {
					itemHeight = item.getHeight();
					itemPos = item.getY() - scrollY;
					if (itemPos + itemHeight < -itemHeight || itemPos > viewHeight + itemHeight) {
						pictureView.setPictureVisible(false);
					} else {
						// Map the item position within the viewport to a factor in [-1, 1]
						float factor = 1f - 2f * (itemPos + itemHeight) / (viewHeight + itemHeight) * 1f;
						if (factor < -1)
							factor = -1;
						else if (factor > 1)
							factor = 1;
						pictureView.setPictureVisible(true);
						pictureView.setParallaxFactor(-factor);
					}
				}
			}
		}
	}


	/**
	 * Switches the match subscription when the current match key changes. An equal key, including
	 * both null, returns early. Otherwise the old MatchClient is disconnected and dropped, and for
	 * a non-null key a new one is created and connected.
	 */
	private class DataListener extends tv.tok.realmadridchina.soldanor.DataListener.DataListenerStub {
		@Override
		public void onData(Data data) throws RemoteException {
			// Holds the previous key, compared against the newly reported one.
			String newUrl = matchUrl;
			String matchKey = data != null ? data.getCurrentMatchKey() : null;

			if (TextUtils.equals(newUrl, matchKey))
				return;

			// The current match changed: switch the match subscription
			if (newUrl != null && urlSubscription != null) {
				urlSubscription.disconnect();
				urlSubscription = null;
			}
			matchUrl = matchKey;
			if (matchKey != null) {
				urlSubscription = new MatchClient(context, matchKey, new MatchListener());
				urlSubscription.connect();
			}
		}
	}

	/**
	 * Applies a match only when it differs from the held one, updating the bar, the button and the
	 * app-wide current match; player, comment and event updates are ignored here.
	 */
	private class MatchListener extends tv.tok.realmadridchina.soldanor.MatchListener.Stub {
		@Override
		public void onMatch(Match match) throws RemoteException {
			if (currentMatch == null || !currentMatch.equals(match)) {
				currentMatch = match;
				matchBar.setMatch(match);
				setGotoMatchVisible(match.showStats);
				AppState.currentMatch = match;
			}
		}

		@Override
		public void onHomePlayers(MatchPlayer[] players) throws RemoteException {}

		@Override
		public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {}

		@Override
		public void onComments(MatchComment[] comments) throws RemoteException {}

		@Override
		public void onEvents(MatchEvent[] events) throws RemoteException {}
	}

	private class NewsListListener extends tv.tok.realmadridchina.soldanor.NewsListener.Stub {
		@Override
		public void onNews(News[] items) throws RemoteException {

			// Only rebuild the list when the received news differ
			boolean changed = news == null || items.length != news.length;
			if (!changed) {
				// Equal length with equal entries in order means no rebuild, which also keeps the
				// scroll position that showNews would reset.
				for (int i = 0, l = news.length; i < l; ++i) {
					if (!news[i].equals(items[i])) {
						changed = true;
						break;
					}
				}
			}

			if (changed) {
				synchronized (lock) {
					news = items;
					// Without a view the array is still stored, and onCreateView renders it later.
					if (isAdded() && newsContainer != null)
						showNews(news != null ? news : new News[0]);
				}
			}
		}
	}


	private String orEmpty(String text) {
		return text == null ? "" : text;
	}


	/**
	 * Callbacks for the host: any touch on the screen, opening a match by key, and opening an
	 * article from the full article list at a given position.
	 */
	public interface NewsListener {
		void onUserInteraction();
		void onMatchClick(String matchKey);
		void onArticleClick(NewsArticle[] list, int index);
	}

}
