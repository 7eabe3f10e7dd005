/*
 * Runs a full-screen overlay added to the host activity that shows a floating social button, a
 * panel that slides up from the bottom (carousel, recent-contacts bar, call controls) and an
 * "overpanel" strip just above the panel for short-lived content: group photo previews, banner ads
 * and video ads. startTracking registers listeners with the session, login, chat, conference, ads
 * and group photo managers, and stopTracking removes them. Those callbacks funnel into
 * refreshBadge, refreshRecentList, refreshCallState and refreshVisibility. Moves of the panel,
 * overpanel and button go through a single lock: runExclusive, then an animation, then
 * releaseLock, with waiting tasks queued in pendingTasks. layoutAll computes target rectangles and
 * applyLayout snaps the views to them. Overpanel content is kept one at a time by adBusy, and
 * later requests retry every second.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.ads.Ad;
import tv.tok.ads.AdRequest;
import tv.tok.ads.AdsManager;
import tv.tok.audio.SoundPlayer;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.conference.ConferenceManager;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.net.HttpBitmapLoader;
import tv.tok.onboarding.ActionHighlighter;
import tv.tok.onboarding.OnboardingState;
import tv.tok.permission.PermissionHelper;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Session;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.ColorUtils;
import tv.tok.util.StringUtils;
import tv.tok.util.VibrationUtils;
import tv.tok.view.ButtonView;
import tv.tok.view.Carousel;
import tv.tok.view.ImageView;
import tv.tok.view.RecentListBar;
import tv.tok.view.ScrollView;
import tv.tok.view.VideoAdView;
import tv.tok.view.anim.AnimationGroup;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.MoveAnimation;
import tv.tok.view.anim.PopIn;
import tv.tok.view.anim.PopOut;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingRequest;

/**
 * The only constructor takes an Activity, so the lint check for the standard view constructors is
 * suppressed.
 */
@SuppressLint("ViewConstructor")
class TokTvOverlay extends FrameLayout {

	private static final String TAG = TokTvConfig.logTagPrefix + ".TokTvOverlay";

	/**
	 * Lets showProgress and hideProgress hop onto the UI thread when they are called from another
	 * thread.
	 */
	protected static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Static, so it is shared by every overlay instance. Holds the elapsedRealtime deadline before
	 * which friend-online notifications are dropped.
	 */
	private static long lastNotifyTime = 0;

	/**
	 * Added to the engine in startTracking and removed in stopTracking.
	 */
	private final TokTvEngine.LoginListener registrationListener = new RegistrationListener();

	private Activity activity;

	/**
	 * Starts as the orientation at construction. The scroller's layout listener updates it when
	 * the orientation differs, and the panel is then rebuilt.
	 */
	private boolean landscape;
	/**
	 * True when the screen size class is LARGE or bigger. Set once; together with landscape it
	 * picks the fixed ad width and disables the call-control slide animations.
	 */
	private boolean largeScreen;

	/**
	 * True only between startTracking and stopTracking. When false, visibility changes are applied
	 * without fades and notification sounds are not played.
	 */
	private boolean attached;
	/**
	 * Set by deferVisibilityUpdate while detached. It forces shouldShowButton to false until
	 * startTracking clears it.
	 */
	private boolean showPending;
	/**
	 * When true, unread chat messages alone are enough to keep the button visible.
	 */
	private boolean forceVisibleWhenUnread;

	/**
	 * Invisible view positioned by the style attributes. The collapsed button copies its location
	 * plus padding in layoutButton.
	 */
	private View placeholder;
	private RelativeLayout button;
	private View background;
	private ActionHighlighter highlighter;
	private FrameLayout panel;
	/**
	 * Strip that sits directly above the panel. It holds the group photo preview or the current ad
	 * while panelShown is true.
	 */
	private RelativeLayout overpanel;
	/**
	 * Clickable only while expanded; a tap outside the panel content then collapses the overlay.
	 */
	private RelativeLayout scrollable;
	private ScrollView scroller;

	/**
	 * Vertical gap kept between the button and the top of the panel or overpanel when the button
	 * rides above them.
	 */
	private float buttonMargin;

	/**
	 * Target rectangles in overlay coordinates, recomputed by layoutAll. containerRect is the
	 * scroller's size with a zero origin.
	 */
	private FloatRect containerRect;
	private FloatRect buttonRect;
	private FloatRect panelRect;
	private FloatRect overpanelRect;

	/**
	 * busy and pendingTasks form a one-at-a-time lock for position animations. The list also
	 * serves as the monitor guarding busy.
	 */
	private boolean busy;
	private final List<Runnable> pendingTasks;

	/**
	 * Set while overpanel content is shown so the button stays visible for its whole duration.
	 */
	private boolean forceShown;

	/**
	 * True from an expand or collapse request until its animation ends. It keeps the button
	 * visible during the transition.
	 */
	private boolean opening;
	private boolean expanded;
	/**
	 * True while a friend's avatar temporarily replaces the button handle, so only one avatar is
	 * shown at a time.
	 */
	private boolean notifying;

	/**
	 * Last conference state seen by refreshCallState, so call controls are shown or hidden only on
	 * transitions.
	 */
	private boolean inCall;

	/**
	 * True while the overpanel is slid in; the button is then placed above the overpanel.
	 */
	private boolean panelShown;

	/**
	 * Guards the overpanel so only one preview or ad is shown at a time. Other show requests retry
	 * every 1000 ms until it is cleared.
	 */
	private boolean adBusy;
	/**
	 * While non-null, tapping the button runs this instead of toggling the panel. The ad code sets
	 * it to dismiss the current ad.
	 */
	private Runnable pendingClick;

	/**
	 * Ad requests waiting to be shown, in arrival order. Every access synchronizes on the list.
	 */
	private final List<AdRequest> adQueue;

	private Carousel carousel;
	private RecentListBar recentList;
	private View callControls;
	private ImageView videoButton;

	private ImageView muteMicButton;

	/**
	 * The video ad currently bound or shown, or null when there is none.
	 */
	private VideoAdView adView;

	/**
	 * Non-null while a loader dialog is up, so repeated showProgress calls do not stack dialogs.
	 */
	private ProgressDialog progressDialog;

	private Session.SessionListener userListener = new UserListener();
	private UserManager.OnlineListener onlineListener;

	/**
	 * Cached by refreshBadge and read by shouldShowButton.
	 */
	private int unreadCount = 0;
	private ChatListener chatListener = new ChatListener();
	private ConferenceManager.ConferenceListener conferenceCallback = new ConferenceListener();
	private GroupPhotoManager.BackgroundListener shareCallback = new ShareCallback();
	private TokTvEngine registrationManager = TokTvEngine.getInstance();
	private AdsManager.AdListener adListener = new AdQueueListener();

	/**
	 * Builds the view tree, styles and positions the button, and adds the overlay to the
	 * activity's content at full size, starting invisible. Listeners are only connected later by
	 * startTracking.
	 */
	public TokTvOverlay(Activity activity) {
		super(activity);

		this.activity = activity;

		Resources res = getResources();
		Configuration cfg = res.getConfiguration();

		landscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
		largeScreen = (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		forceVisibleWhenUnread = getResources().getBoolean(R.bool.toktv_force_button_visibility_when_unread_messages);

		attached = false;
		showPending = false;

		busy = false;
		pendingTasks = new ArrayList<Runnable>();

		forceShown = false;

		opening = false;
		expanded = false;
		notifying = false;

		inCall = false;

		panelShown = false;

		adBusy = false;
		pendingClick = null;
		adQueue = new ArrayList<AdRequest>();

		LayoutInflater.from(this.activity).inflate(R.layout.toktv_overlay, this, true);
		applyOverlayPadding();

		placeholder = findViewById(R.id.toktv_button_closed_placeholder);
		// Margins are applied to the placeholder rather than the button; layoutButton later copies
		// the placeholder's position onto the button.
		positionButton(placeholder);

		button = (RelativeLayout) findViewById(R.id.toktv_button);
		styleButton(button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While an ad is shown, a tap dismisses it instead of toggling. It is posted, so
				// it runs after the click handling returns.
				if (pendingClick != null) {
					post(pendingClick);
				} else {
					// The analytics value is 1 when the tap happened while a friend avatar was on
					// the button, 0 otherwise.
					Analytics.track(activity, "User", "Social Button", "Tap", (notifying ? 1L : 0));
					toggle();
				}
			}

		});
		// Hidden until refreshVisibility decides it should appear.
		button.setVisibility(INVISIBLE);
		buttonMargin = res.getDimension(R.dimen.toktv_button_def_margin);

		highlighter = (ActionHighlighter) button.findViewById(R.id.toktv_button_highlighter);

		background = findViewById(R.id.toktv_background);
		background.setVisibility(INVISIBLE);

		panel = (FrameLayout) findViewById(R.id.toktv_panel);
		panel.setVisibility(INVISIBLE);

		buildPanel();

		overpanel = (RelativeLayout) findViewById(R.id.toktv_overpanel_area);
		overpanel.setVisibility(VISIBLE);

		containerRect = new FloatRect(0, 0, 0, 0);

		scrollable = (RelativeLayout) findViewById(R.id.toktv_scrollable);
		scrollable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!expanded || busy) {
					return;
				}
				collapse();
			}

		});
		// Stays non-clickable while collapsed so taps reach whatever is under the overlay area;
		// animateExpand turns it on.
		scrollable.setClickable(false);

		scroller = (ScrollView) findViewById(R.id.toktv_scroller);
		// Orientation changes are detected here, since onConfigurationChanged is empty. This
		// listener also keeps the layout in step with the scroller's size.
		scroller.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				boolean orientationChanged = false;
				Resources res = getResources();
				Configuration cfg = res.getConfiguration();
				// Runs only while attached. The panel is re-inflated so its views come from the
				// resources of the new configuration.
				if (landscape != (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) && attached) {
					landscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;

					panel.setVisibility(INVISIBLE);
					panel.removeAllViews();
					buildPanel();

					// Re-picks the ad width for the new orientation: the fixed ad width in
					// landscape or on large screens, full width otherwise.
					if (adView != null) {
						RelativeLayout.LayoutParams p;
						if (landscape || largeScreen) {
							p = new RelativeLayout.LayoutParams(Math.round(res.getDimension(R.dimen.toktv_ad_width)), RelativeLayout.LayoutParams.WRAP_CONTENT);
						} else {
							p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						}
						p.addRule(RelativeLayout.CENTER_IN_PARENT);
						adView.setLayoutParams(p);
					}

					// Refreshes are posted so they run against the freshly inflated panel views
					// after this layout callback returns.
					post(new Runnable() {

						@Override
						public void run() {
							refreshRecentList();
							refreshCallState();
							refreshVisibility();

							if (expanded) {
								runOnboardingPrompts();
							}
						}

					});

					orientationChanged = true;
				}

				// Unchanged bounds with no orientation change leave nothing to relayout.
				if (l == oldLeft && t == oldTop && r == oldRight && b == oldBottom && !orientationChanged) {
					return;
				}
				// For example, l=0, t=0, r=1080, b=1920 gives width 1080 and height 1920.
				containerRect = new FloatRect(0, 0, r - l, b - t);

				post(new Runnable() {

					@Override
					public void run() {
						// Skipped while busy, because an animation owns the view positions;
						// releaseLock relayouts once it finishes.
						synchronized (pendingTasks) {
							if (!busy) {
								layoutAll();
								applyLayout();
							}
						}
					}

				});
			}

		});
		scroller.setTouchTraversable(true);

		// applyLayout makes the overlay visible once the first positions are computed.
		setVisibility(INVISIBLE);

		this.activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the panel content and wires its listeners. It runs at construction and again after
	 * removeAllViews on an orientation change, so the carousel, recent list, call control and
	 * button fields are replaced each time.
	 */
	private void buildPanel() {
		activity.getLayoutInflater().inflate(R.layout.toktv_overlay_panel, panel, true);

		carousel = (Carousel) panel.findViewById(R.id.toktv_carousel);
		carousel.setListener(new Carousel.CarouselListener() {

			@Override
			public void onInteraction() {

			}

			@Override
			public void onCenterTapped() {
				openPhotoShare();
			}

			@Override
			public void onSoundSelected(String url) {
				playSocial(url);
			}

		});

		recentList = (RecentListBar) panel.findViewById(R.id.toktv_recentlistbar);
		recentList.setListener(new RecentListListener());

		callControls = panel.findViewById(R.id.toktv_call_controls);
		// Restores the call-control state, because a fresh inflation loses the previous
		// visibility.
		callControls.setVisibility(inCall ? View.VISIBLE : View.GONE);

		View closeCall = callControls.findViewById(R.id.toktv_closecall);
		closeCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loader stays up until endConference reports success or failure.
				showProgress();
				ConferenceManager.endConference(activity, ConferenceManager.EndConferenceReason.HANGUP, new ConferenceManager.EndConferenceCallback() {

					@Override
					public void onSuccess() {
						hideProgress();
					}

					@Override
					public void onFailure(Exception e) {
						hideProgress();
						Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
					}

				});
			}

		});

		muteMicButton = (ImageView) callControls.findViewById(R.id.toktv_mutemic);
		muteMicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the mute state and swaps background, tint and icon together, using the
				// same look refreshCallState applies.
				if (ConferenceManager.isMicMuted()) {
					ConferenceManager.setMicMuted(false);
					muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_bg);
					muteMicButton.setTokTvColorFilter(ColorUtils.resolveColor(activity, R.color.toktv_action_mic_fg));
					muteMicButton.setImageResource(R.drawable.toktv_action_mic);
				} else {
					ConferenceManager.setMicMuted(true);
					muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_muted_bg);
					muteMicButton.setTokTvColorFilter(ColorUtils.resolveColor(activity, R.color.toktv_action_mic_muted_fg));
					muteMicButton.setImageResource(R.drawable.toktv_action_mic_muted);
				}
			}
		});

		videoButton = (ImageView) callControls.findViewById(R.id.toktv_video);

		videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
				// Pattern with no initial delay and one 1000 ms pulse; -1 means no repeat.
				v.vibrate(new long[]{0, 1000}, -1);

				ConferenceManager.startVideoShare(activity, false);
			}
		});
	}

	/**
	 * Connects the overlay to the managers and marks it attached. The posted block then runs once
	 * on the UI thread to bring the badge, recent list, call state and visibility up to date. It
	 * also drains ads and exclusive tasks queued while detached and acts on a call request carried
	 * by the activity's intent.
	 */
	public void startTracking() {
		registrationManager.addListener(registrationListener);
		registrationManager.attach(activity, true);

		UserManager.addOnlineListener(onlineListener = new UserManager.OnlineListener() {
			@Override
			public void onOnlineChanged(User user, boolean online) {
				// Only mutual friends (status BOTH) coming online can trigger the avatar
				// notification.
				if (online) {
					final User.FriendStatus friendStatus = user.getFriendStatus();
					if (User.FriendStatus.BOTH.equals(friendStatus)) {
						maybeShowFriendNotification(user);
					}
				}
			}
		});

		TokTvClient.getInstance().attach(this);

		OnboardingState.getInstance().load(activity);
		Session.addListener(userListener, false);
		AdsManager.getInstance().setListener(adListener);
		ChatManager2.addChatObserver(chatListener);
		ConferenceManager.addListener(conferenceCallback, false);
		GroupPhotoManager.addListener(shareCallback);

		attached = true;
		showPending = false;

		post(new Runnable() {

			@Override
			public void run() {
				refreshBadge();

				refreshRecentList();
				refreshCallState();

				refreshVisibility();

				if (expanded) {
					runOnboardingPrompts();
				}

				// Ads queued while detached are offered now, and a position animation queued
				// earlier is resumed.
				showNextAd();
				runNextPending();

				handleIncomingIntent();
			}

		});
	}

	/**
	 * Clears attached first, then removes every listener registered in startTracking and detaches
	 * from the engine and client.
	 */
	public void stopTracking() {
		attached = false;

		if (adView != null) {
			adView.release();
		}

		ConferenceManager.removeListener(conferenceCallback);
		ChatManager2.removeChatObserver(chatListener);
		GroupPhotoManager.removeListener(shareCallback);
		AdsManager.getInstance().removeListener(adListener);
		Session.removeListener(userListener);
		UserManager.removeOnlineListener(onlineListener);

		registrationManager.detach(activity);
		registrationManager.removeListener(registrationListener);

		TokTvClient.getInstance().detach(this);

		OnboardingState.getInstance().markRefreshed();
	}

	public void onStop() {
		// Dismisses any loader so it does not outlive the stopped activity.
		hideProgressDialog();
	}

	/**
	 * Returns true when it consumed the request. An expanded recent-list item is closed first;
	 * only if none was open does the whole panel collapse. Nothing happens while an animation
	 * holds the lock.
	 */
	public boolean collapseIfExpanded() {
		if (busy || !expanded) {
			return false;
		}

		if (!recentList.closeExpandedItem()) {
			collapse();
		}

		return true;
	}

	/**
	 * Request code 4201 is consumed with no action, 4202 is passed to PermissionHelper, and any
	 * other code is reported as not consumed.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean consumed = true;
		switch (requestCode) {
			case 4201:
				break;

			case 4202:
				PermissionHelper.handleActivityResult(resultCode, data);
				break;

			default:
				consumed = false;
				break;
		}

		return consumed;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * Only acts while detached. Setting showPending makes shouldShowButton false, so the views
	 * hide without fades; startTracking clears the flag.
	 */
	void deferVisibilityUpdate() {
		if (!attached) {
			showPending = true;
			refreshVisibility();
		}
	}

	/**
	 * && binds tighter than ||, so unread messages count only together with
	 * forceVisibleWhenUnread. For example, with no logging, call, forcing or transition, 3 unread
	 * messages and the flag set, the button shows; with the flag off it stays hidden.
	 */
	private boolean shouldShowButton() {
		return !showPending && (TokTv.isLoggingEnabled() || opening || expanded || panelShown || unreadCount > 0 && forceVisibleWhenUnread || ConferenceManager.isInConference() || forceShown);
	}

	/**
	 * Acts only on a real change, and the refresh is posted rather than run inline.
	 */
	private void setForceShown(boolean shown) {
		if (forceShown != shown) {
			forceShown = shown;
			post(new Runnable() {
				@Override
				public void run() {
					refreshVisibility();
				}
			});
		}
	}

	/**
	 * A per-side margin attribute overrides the general margin, and a non-negative entry from
	 * TokTv.getFirstPosition (left, top, right, bottom) overrides both. For example, margin 16
	 * with first position {-1, 40, -1, -1} gives padding 16, 40, 16, 16.
	 */
	private void applyOverlayPadding() {
		int[] attrs = new int[] {
				R.attr.toktvOverlayMargin,
				R.attr.toktvOverlayMarginLeft,
				R.attr.toktvOverlayMarginTop,
				R.attr.toktvOverlayMarginRight,
				R.attr.toktvOverlayMarginBottom
			};

		TypedArray a = activity.obtainStyledAttributes(R.style.TokTv_Overlay, attrs);

		int allMargins = Math.round(a.getDimension(0, 0));
		int left = Math.round(a.getDimension(1, allMargins));
		int top = Math.round(a.getDimension(2, allMargins));
		int right = Math.round(a.getDimension(3, allMargins));
		int bottom = Math.round(a.getDimension(4, allMargins));
		a.recycle();

		int[] configuredPosition = TokTv.getFirstPosition();

		setPadding(
			configuredPosition[0] >= 0 ? configuredPosition[0] : left,
			configuredPosition[1] >= 0 ? configuredPosition[1] : top,
			configuredPosition[2] >= 0 ? configuredPosition[2] : right,
			configuredPosition[3] >= 0 ? configuredPosition[3] : bottom
		);
	}

	private void styleButton(View btn) {
		int[] attrs = new int[] { R.attr.toktvButtonBackground, R.attr.toktvButtonIcon, R.attr.toktvButtonColorFilter };
		TypedArray a = activity.obtainStyledAttributes(R.style.TokTv_Button, attrs);
		// ORing in 0xFF000000 forces the color opaque whatever alpha the theme supplies.
		int background = a.getColor(0, 0xFFFFFFFF) | 0xFF000000;
		int icon = a.getInteger(1, 1);
		Integer iconColor = a.hasValue(2) ? a.getColor(2, 0xFFFFFFFF) | 0xFF000000 : null;
		a.recycle();

		GradientDrawable buttonBg = (GradientDrawable) ColorUtils.getDrawable(activity, R.drawable.toktv_button_bg);
		GradientDrawable buttonBorder = (GradientDrawable) ColorUtils.getDrawable(activity, R.drawable.toktv_button_border);

		buttonBg.setColor(background);

		int r = (background >> 16) & 0xFF;
		int g = (background >> 8) & 0xFF;
		int b = background & 0xFF;
		// The weights sum to 1, so lum ranges from 0 to 1. For example, 0xFF202020 gives 32/255,
		// about 0.125, which is below 0.5, so a translucent white border is chosen.
		float lum = 0.213f * r / 255 + 0.715f * g / 255 + 0.072f * b / 255;

		buttonBorder.setColor(lum < 0.5 ? 0x33FFFFFF : 0x33000000);

		android.widget.ImageView border = (android.widget.ImageView) btn.findViewById(R.id.toktv_button_border);
		border.setImageDrawable(buttonBorder);

		android.widget.ImageView bg = (android.widget.ImageView) btn.findViewById(R.id.toktv_button_background);
		bg.setImageDrawable(buttonBg);

		android.widget.ImageView iconView = (android.widget.ImageView) btn.findViewById(R.id.toktv_button_icon);
		// Icon style 2 picks the second drawable; any other value, including the default 1, picks
		// the first.
		if (icon == 2) {
			iconView.setImageResource(R.drawable.toktv_button_style_2);
		} else {
			iconView.setImageResource(R.drawable.toktv_button_style_1);
		}

		// Tinting happens only when the theme sets the color attribute, using MULTIPLY over the
		// icon.
		if (iconColor != null) {
			iconView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY));
		}
	}

	/**
	 * Aligns the view inside its RelativeLayout parent and sets its padding from theme attributes
	 * and the TokTv overrides.
	 */
	private void positionButton(View btn) {
		int[] attrs = new int[] {
				R.attr.toktvButtonPosition,
				R.attr.toktvButtonMargin,
				R.attr.toktvButtonMarginLeft,
				R.attr.toktvButtonMarginTop,
				R.attr.toktvButtonMarginRight,
				R.attr.toktvButtonMarginBottom
			};

		TypedArray a = activity.obtainStyledAttributes(R.style.TokTv_Button, attrs);

		// The default 770 is 0x0302: the low byte 2 falls to the centered branch and the second
		// byte 3 aligns to the bottom, so the button is centered horizontally at the bottom.
		int pos = a.getInteger(0, 770);
		int allMargins = Math.round(a.getDimension(1, 0));
		int left = Math.round(a.getDimension(2, allMargins));
		int top = Math.round(a.getDimension(3, allMargins));
		int right = Math.round(a.getDimension(4, allMargins));
		int bottom = Math.round(a.getDimension(5, allMargins));
		a.recycle();

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// low byte: horizontal alignment, second byte: vertical alignment (1 = start, 3 = end, otherwise center)
		int horizontalAlignment = pos & 0xFF;
		int verticalAlignment = (pos & 0xFF00) >> 8;

		// Positive entries replace the theme's horizontal and vertical alignment codes.
		int[] overriddenRules = TokTv.getThirdPosition();
		if (overriddenRules[0] > 0) {
			horizontalAlignment = overriddenRules[0];
		}
		if (overriddenRules[1] > 0) {
			verticalAlignment = overriddenRules[1];
		}

		switch (horizontalAlignment) {
			case 1:
				p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;

			case 3:
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;

			default:
				p.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
		}

		switch (verticalAlignment) {
			case 1:
				p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;

			case 3:
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;

			default:
				p.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
		}

		// Non-negative entries replace the per-side padding, the same way applyOverlayPadding
		// treats its overrides.
		overriddenRules = TokTv.getSecondPosition();
		btn.setPadding(
			overriddenRules[0] >= 0 ? overriddenRules[0] : left,
			overriddenRules[1] >= 0 ? overriddenRules[1] : top,
			overriddenRules[2] >= 0 ? overriddenRules[2] : right,
			overriddenRules[3] >= 0 ? overriddenRules[3] : bottom
		);

		btn.setLayoutParams(p);
	}

	/**
	 * Order matters: the overpanel is placed from panelRect and the button from both earlier
	 * rectangles.
	 */
	private void layoutAll() {
		layoutPanel();
		layoutOverpanel();
		layoutButton();
	}

	/**
	 * When expanded, the panel's top is the container height minus its height. Otherwise it starts
	 * at the container's bottom edge, off screen. For example, with container height 1920 and
	 * panel height 600, the top is 1320 expanded and 1920 collapsed.
	 */
	private void layoutPanel() {
		float width = panel.getWidth();
		float height = panel.getHeight();
		float top = expanded ? containerRect.height - height : containerRect.height;

		panelRect = new FloatRect(0, top, width, height);
	}

	private void layoutOverpanel() {
		float width = overpanel.getWidth();
		float height = overpanel.getHeight();
		// Sits directly on top of the panel. With an overpanel height of 200, the top is 1120
		// expanded and 1720 collapsed, so the overpanel stays at the screen bottom when collapsed.
		float top = panelRect.top - height;

		overpanelRect = new FloatRect(0, top, width, height);
	}

	private void layoutButton() {
		float width = button.getWidth();
		float height = button.getHeight();
		float top;
		float left;

		// panelShown takes priority over expanded. For example, with width 1080, button width 120
		// and overpanel top 1120, the button is at left 480 and top 1000 minus buttonMargin.
		if (panelShown) {
			left = (containerRect.width - width) / 2;
			top = overpanelRect.top - height - buttonMargin;
		} else if (expanded) {
			left = (scroller.getWidth() - width) / 2;
			top = panelRect.top - height - buttonMargin;
		} else {
			// The collapsed spot is the placeholder's origin plus its padding, which carries the
			// configured margins.
			left = placeholder.getX() + placeholder.getPaddingLeft();
			top = placeholder.getY() + placeholder.getPaddingTop();
		}

		buttonRect = new FloatRect(left, top, width, height);
	}

	/**
	 * Snaps the views to the computed targets without animation and makes the overlay visible.
	 */
	private void applyLayout() {
		panel.setX(panelRect.left);
		panel.setY(panelRect.top);
		overpanel.setX(overpanelRect.left);
		overpanel.setY(overpanelRect.top);
		button.setX(buttonRect.left);
		button.setY(buttonRect.top);
		setVisibility(VISIBLE);
	}

	/**
	 * Briefly swaps the button's handle for the friend's avatar, then swaps back after 5 seconds.
	 * Nothing happens if the button is hidden, a call is active or the friend is not in the recent
	 * list.
	 */
	private void maybeShowFriendNotification(final User user) {
		if (!shouldShowButton() || ConferenceManager.isInConference() || !RecentListManager.containsUser(user)) {
			return;
		}

		long t = SystemClock.elapsedRealtime();
		// Throttle: an accepted call sets a deadline 3000 ms ahead. For example, a call at 10000
		// ms sets 13000, a call at 12000 ms is dropped without moving the deadline, and one at
		// 13500 ms proceeds.
		if (lastNotifyTime > t) {
			return;
		}
		lastNotifyTime = t + 3000;

		if (notifying) {
			return;
		}

		notifying = true;

		// Without a stored picture or a decodable file there is nothing to show, so notifying is
		// cleared again.
		String avatar = user.getPicturePath();
		if (avatar == null) {
			notifying = false;
			return;
		}

		final Bitmap bitmap = BitmapFactory.decodeFile(avatar);
		if (bitmap == null) {
			notifying = false;
			return;
		}

		final View handle = button.findViewById(R.id.toktv_button_handle);
		final ButtonView picture = new ButtonView(activity);

		final Runnable hide = new Runnable() {

			@Override
			public void run() {
				// Cross-fades back when the button is on screen; otherwise it swaps instantly,
				// since a fade on a hidden view is not needed.
				if (button.getVisibility() == View.VISIBLE) {
					AnimationGroup g = new AnimationGroup();
					g.add(FadeIn.create(handle));
					g.add(FadeOut.create(picture));
					g.addEndListener(new AnimationGroup.OnGroupEndListener() {

						@Override
						public void onEnd(AnimationGroup group) {
							button.removeView(picture);
							notifying = false;
						}

					});
					g.start();
				} else {
					handle.setVisibility(View.VISIBLE);
					button.removeView(picture);
					notifying = false;
				}
			}

		};

		picture.setPicture(bitmap);
		picture.setVisibility(INVISIBLE);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);

		button.addView(picture, p);

		if (button.getVisibility() == VISIBLE) {
			FadeIn.create(picture).start();
			FadeOut.create(handle).start();
		} else {
			handle.setVisibility(INVISIBLE);
			picture.setVisibility(VISIBLE);
		}

		postDelayed(hide, 5000);
		if (attached) {
			SoundPlayer.playResource(TokTvConfig.appContext, 1, R.raw.toktv_notify);
		}
	}

	/**
	 * Runs the task at once if the lock is free, otherwise queues it. Each task must eventually
	 * call releaseLock, which every animate method does from its end listener; otherwise the
	 * queued tasks never run.
	 */
	private void runExclusive(Runnable task) {
		synchronized (pendingTasks) {
			if (busy) {
				pendingTasks.add(task);
				return;
			}

			busy = true;
		}

		// Runs outside the monitor, so the animation setup does not hold the list lock.
		task.run();
	}

	/**
	 * Frees the lock, then on the next loop snaps every view to its computed target and starts the
	 * next queued task.
	 */
	private void releaseLock() {
		synchronized (pendingTasks) {
			busy = false;
		}

		post(new Runnable() {

			@Override
			public void run() {
				layoutAll();
				applyLayout();
				runNextPending();
			}

		});
	}

	/**
	 * Takes the lock on behalf of the oldest queued task before posting it, so the posted task
	 * runs as the lock holder.
	 */
	private void runNextPending() {
		synchronized (pendingTasks) {
			if (!busy && pendingTasks.size() > 0) {
				busy = true;
				post(pendingTasks.remove(0));
			}
		}
	}

	private void runOnboardingPrompts() {
		carousel.refresh();
		recentList.refreshHighlight();

		OnboardingState onboard = OnboardingState.getInstance();
		// The group photo prompt appears once; marking it shown stops later expands from repeating
		// it.
		if (onboard.shouldShowGroupPhotoPrompt()) {
			showGroupPhotoPreview(false, null, false);
			onboard.markGroupPhotoPromptShown();
		}
	}

	private void stopCarousel() {
		carousel.deactivate();
		recentList.clearHighlight();
	}

	/**
	 * Sets opening before the animation so shouldShowButton keeps the button visible during it.
	 * The animation itself waits for the lock.
	 */
	void expand() {
		if (expanded) {
			return;
		}

		opening = true;
		refreshVisibility();
		highlighter.stop();

		runExclusive(new Runnable() {

			@Override
			public void run() {
				animateExpand();
			}

		});
	}

	private void animateExpand() {
		// expanded is set before layoutAll so the targets are the expanded positions.
		expanded = true;

		refreshBadge();

		scroller.setTouchTraversable(false);
		scrollable.setClickable(true);

		layoutAll();

		int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

		AnimationGroup group = new AnimationGroup();
		group.add(FadeIn.create(background).setDuration(duration).setInterpolator(new LinearInterpolator()));

		// Each view moves by the difference between its target and its current position. For
		// example, a panel at y 1920 with target 1320 moves by -600, and zero differences are
		// skipped.
		float dx = panelRect.left - panel.getX();
		float dy = panelRect.top - panel.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(panel, dx, dy).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()));
		}

		dx = overpanelRect.left - overpanel.getX();
		dy = overpanelRect.top - overpanel.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(overpanel, dx, dy).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()));
		}

		dx = buttonRect.left - button.getX();
		dy = buttonRect.top - button.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(button, dx, dy).setDuration(duration).setInterpolator(new DecelerateInterpolator()));
		}

		group.addEndListener(new AnimationGroup.OnGroupEndListener() {

			@Override
			public void onEnd(AnimationGroup g) {
				// Completion clears opening, frees the lock, then runs the permission onboarding
				// and prompts on the opened panel.
				opening = false;
				refreshVisibility();

				releaseLock();

				PermissionHelper.showOnboarding(activity);
				runOnboardingPrompts();

				Analytics.trackScreen(activity, "Social Panel");
			}

		});
		group.start();
	}

	/**
	 * The carousel and highlights stop before the panel slides away.
	 */
	void collapse() {
		if (!expanded) {
			return;
		}

		opening = true;
		refreshVisibility();
		stopCarousel();

		runExclusive(new Runnable() {

			@Override
			public void run() {
				animateCollapse();
			}

		});
	}

	/**
	 * Mirror of animateExpand: expanded is cleared first so layoutAll yields the collapsed
	 * positions, and touch handling is restored to its collapsed state.
	 */
	private void animateCollapse() {
		expanded = false;

		refreshBadge();

		scroller.setTouchTraversable(true);
		scrollable.setClickable(false);

		layoutAll();

		int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

		AnimationGroup group = new AnimationGroup();
		group.add(FadeOut.create(background).setDuration(duration).setInterpolator(new LinearInterpolator()));

		float dx = panelRect.left - panel.getX();
		float dy = panelRect.top - panel.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(panel, dx, dy).setDuration(duration).setInterpolator(new DecelerateInterpolator()));
		}

		dx = overpanelRect.left - overpanel.getX();
		dy = overpanelRect.top - overpanel.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(overpanel, dx, dy).setDuration(duration).setInterpolator(new DecelerateInterpolator()));
		}

		dx = buttonRect.left - button.getX();
		dy = buttonRect.top - button.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(button, dx, dy).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()));
		}

		group.addEndListener(new AnimationGroup.OnGroupEndListener() {

			@Override
			public void onEnd(AnimationGroup g) {
				opening = false;
				refreshVisibility();

				releaseLock();
			}

		});
		group.start();
	}

	void toggle() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}

	/**
	 * The controls become visible at once. The panel, overpanel and button are animated only when
	 * expanded in portrait on a non-large screen; otherwise no move is run.
	 */
	private void showCallControls() {
		callControls.setVisibility(VISIBLE);

		if (!expanded || landscape || largeScreen) {
			return;
		}

		runExclusive(new Runnable() {

			@Override
			public void run() {
				animateCallControlsIn();
			}

		});
	}

	/**
	 * Moves the panel, overpanel and button linearly to freshly computed targets and frees the
	 * lock at the end.
	 */
	private void animateCallControlsIn() {
		layoutAll();

		int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

		AnimationGroup group = new AnimationGroup();

		float dx = panelRect.left - panel.getX();
		float dy = panelRect.top - panel.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(panel, dx, dy).setDuration(duration).setInterpolator(new LinearInterpolator()));
		}

		dx = overpanelRect.left - overpanel.getX();
		dy = overpanelRect.top - overpanel.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(overpanel, dx, dy).setDuration(duration).setInterpolator(new LinearInterpolator()));
		}

		dx = buttonRect.left - button.getX();
		dy = buttonRect.top - button.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(button, dx, dy).setDuration(duration).setInterpolator(new LinearInterpolator()));
		}

		group.addEndListener(new AnimationGroup.OnGroupEndListener() {

			@Override
			public void onEnd(AnimationGroup g) {
				releaseLock();
			}

		});
		group.start();
	}

	/**
	 * Outside the animated case the controls simply go GONE at once.
	 */
	private void hideCallControls() {
		if (!expanded || landscape || largeScreen) {
			callControls.setVisibility(GONE);
			return;
		}

		runExclusive(new Runnable() {

			@Override
			public void run() {
				animateCallControlsOut();
			}

		});
	}

	private void animateCallControlsOut() {
		layoutAll();

		int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);
		// The controls stay visible until the end, so layoutAll still measures the panel with
		// them. Adding their height shifts each target down by the space they will free. For
		// example, a panel resting at 1200 with 150-high controls moves by +150.
		float height = callControls.getHeight();

		AnimationGroup group = new AnimationGroup();

		float dx = panelRect.left - panel.getX();
		float dy = panelRect.top - panel.getY() + height;
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(panel, dx, dy).setDuration(duration).setInterpolator(new LinearInterpolator()));
		}

		dx = overpanelRect.left - overpanel.getX();
		dy = overpanelRect.top - overpanel.getY() + height;
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(overpanel, dx, dy).setDuration(duration).setInterpolator(new LinearInterpolator()));
		}

		dx = buttonRect.left - button.getX();
		dy = buttonRect.top - button.getY() + height;
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(button, dx, dy).setDuration(duration).setInterpolator(new LinearInterpolator()));
		}

		group.addEndListener(new AnimationGroup.OnGroupEndListener() {

			@Override
			public void onEnd(AnimationGroup g) {
				callControls.setVisibility(GONE);
				releaseLock();
			}

		});
		group.start();
	}

	/**
	 * Does nothing if the overpanel is already shown, and onDone is not run in that case.
	 */
	private void slideInOverpanel(final Runnable onDone) {
		if (panelShown) {
			return;
		}

		runExclusive(new Runnable() {
			@Override
			public void run() {
				slideInOverpanelAnimated(onDone);
			}
		});
	}

	/**
	 * panelShown is set before layoutAll so the button target lies above the overpanel. The
	 * overpanel starts one overlay width to the right and slides left by the same width, ending at
	 * x 0, its resting left.
	 */
	private void slideInOverpanelAnimated(final Runnable onDone) {
		panelShown = true;
		highlighter.stop();

		layoutAll();

		overpanel.setVisibility(VISIBLE);
		overpanel.setX(getWidth());
		overpanel.setY(overpanelRect.top);

		int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

		AnimationGroup group = new AnimationGroup();
		group.add(new MoveAnimation(overpanel, -getWidth(), 0).setDuration(duration).setInterpolator(new DecelerateInterpolator()));

		float dx = buttonRect.left - button.getX();
		float dy = buttonRect.top - button.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(button, dx, dy).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()));
		}

		group.addEndListener(new AnimationGroup.OnGroupEndListener() {

			@Override
			public void onEnd(AnimationGroup g) {
				refreshVisibility();
				releaseLock();

				// onDone runs after the lock is freed, so it can queue further exclusive work.
				if (onDone != null) {
					onDone.run();
				}
			}

		});
		group.start();
	}

	/**
	 * Skipped unless the button should show and the overpanel is shown; onDone is then not run.
	 */
	private void slideOutOverpanel(final Runnable onDone) {
		if (!shouldShowButton() || !panelShown) {
			return;
		}

		runExclusive(new Runnable() {
			@Override
			public void run() {
				slideOutOverpanelAnimated(onDone);
			}
		});
	}

	/**
	 * Slides the overpanel off to the left while the button returns to its normal target.
	 */
	private void slideOutOverpanelAnimated(final Runnable onDone) {
		panelShown = false;
		layoutAll();

		int duration = getResources().getInteger(R.integer.toktv_overlay_toggle_duration);

		AnimationGroup group = new AnimationGroup();
		group.add(new MoveAnimation(overpanel, -getWidth(), 0).setDuration(duration).setInterpolator(new AccelerateInterpolator()));

		float dx = buttonRect.left - button.getX();
		float dy = buttonRect.top - button.getY();
		if (dx != 0 || dy != 0) {
			group.add(new MoveAnimation(button, dx, dy).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()));
		}

		group.addEndListener(new AnimationGroup.OnGroupEndListener() {

			@Override
			public void onEnd(AnimationGroup g) {
				refreshVisibility();
				// After hiding, the overpanel is put back at its resting spot so the next slide-in
				// or layout starts from there.
				overpanel.setVisibility(INVISIBLE);
				overpanel.setX(overpanelRect.left);
				overpanel.setY(overpanelRect.top);
				releaseLock();

				if (onDone != null) {
					onDone.run();
				}
			}

		});
		group.start();
	}

	/**
	 * Shows a preview of the group photo background in the overpanel for 5 seconds after it slides
	 * in. If another overpanel item is active, it retries every 1000 ms with the same arguments.
	 */
	private void showGroupPhotoPreview(final boolean playSound, final String audio, final boolean vibrate) {
		if (adBusy) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					showGroupPhotoPreview(playSound, audio, vibrate);
				}

			}, 1000);
			return;
		}

		adBusy = true;

		int size = Math.round(getResources().getDimension(R.dimen.toktv_groupphoto_preview_width));
		final Bitmap bm = GroupPhotoManager.loadBackground(activity, size);
		// No background means nothing to preview, so the guard is released at once.
		if (bm == null) {
			adBusy = false;
			return;
		}

		highlighter.stop();
		setForceShown(true);

		final View view = activity.getLayoutInflater().inflate(R.layout.toktv_overlay_groupphoto_preview, overpanel, false);

		android.widget.ImageView iv = (android.widget.ImageView) view.findViewById(R.id.toktv_groupphoto_preview_iv);
		iv.setImageBitmap(bm);

		// Slides the preview out, then removes the view, releases the guard, recycles the bitmap
		// and stops forcing the button visible.
		final Runnable hideRunnable = new Runnable() {

			@Override
			public void run() {
				slideOutOverpanel(new Runnable() {
					@Override
					public void run() {
						refreshVisibility();

						overpanel.removeView(view);
						adBusy = false;
						bm.recycle();
						setForceShown(false);
					}
				});
			}

		};

		final Runnable showRunnable = new Runnable() {
			@Override
			public void run() {
				// Sound and vibration only while attached. A non-empty audio path plays that file;
				// otherwise the bundled sound is used.
				if (attached) {
					if (playSound) {
						if (!StringUtils.isEmpty(audio)) {
							SoundPlayer.playFile(activity, 1, audio);
						} else {
							SoundPlayer.playResource(activity, 1, R.raw.toktv_newgpbg);
						}
					}
					if (vibrate) {
						VibrationUtils.vibrateUnlessSilent(activity);
					}
				}
				postDelayed(hideRunnable, 5000);
			}
		};

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.track(activity, "User", "Social Button", "Tap", 2L);

				openPhotoShare();

				// Cancels the pending auto-hide and hides immediately, so the hide runs once.
				removeCallbacks(hideRunnable);
				hideRunnable.run();
			}

		});

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);

		overpanel.addView(view, p);

		post(new Runnable() {
			@Override
			public void run() {
				slideInOverpanel(showRunnable);
			}
		});
	}

	/**
	 * Shows a banner ad in the overpanel for the ad's visualizeFor seconds. For example, 8 gives
	 * an 8000 ms timer. Once it is shown, tapping the social button dismisses it.
	 */
	private void showAdBanner(final AdRequest request, final Ad.BannerAd banner, final Bitmap bitmap) {
		if (adBusy) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					showAdBanner(request, banner, bitmap);
				}

			}, 1000);
			return;
		}

		adBusy = true;
		highlighter.stop();
		setForceShown(true);

		final View view = LayoutInflater.from(activity).inflate(R.layout.toktv_ad_banner, overpanel, false);

		android.widget.ImageView iv = (android.widget.ImageView) view.findViewById(R.id.toktv_ad_iv);
		iv.setImageBitmap(bitmap);

		// Clearing pendingClick returns the button to toggling. After the slide-out, the bitmap
		// goes back to HttpBitmapLoader and the next queued ad is tried.
		final Runnable hideAd = new Runnable() {
			@Override
			public void run() {
				pendingClick = null;
				slideOutOverpanel(new Runnable() {
					@Override
					public void run() {
						overpanel.removeView(view);
						HttpBitmapLoader.release(bitmap);

						setForceShown(false);
						adBusy = false;

						showNextAd();
					}
				});
			}
		};

		final Runnable showAd = new Runnable() {
			@Override
			public void run() {
				pendingClick = new Runnable() {

					@Override
					public void run() {
						hideAd.run();
						Analytics.track(activity, "User", "Social Button", "Tap", 3L);
					}

				};

				String audio = StringUtils.sanitize(banner.getSoundUrl());
				if (!StringUtils.isEmpty(audio)) {
					SoundPlayer.playCached(activity, 1, audio);
				}

				postDelayed(hideAd, banner.getVisualizeFor() * 1000L);
				VibrationUtils.vibrateUnlessSilent(activity);

				// The impression is recorded when the banner is on screen, not when it is queued.
				Analytics.track(activity, "Advertising", "Display", request.getAdId(), false);
				TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.BANNER_IMPRESSION, request.getAdId());
			}
		};

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = banner.getDestinationUrl();
				// A banner without a destination ignores taps.
				if (StringUtils.isEmpty(url)) {
					return;
				}

				// removeCallbacks returns true only if the timed hide was still pending, so a
				// banner already on its way out is not hidden twice.
				if (removeCallbacks(hideAd)) {
					post(hideAd);
				}

				Intent i = new Intent(activity, WebActivity.class);
				i.putExtra("url", url);
				i.putExtra("analytics_category", "Advertising");
				i.putExtra("analytics_action_loaded", "PageLoaded");
				i.putExtra("analytics_action_failed", "PageFailed");
				i.putExtra("analytics_label", request.getAdId());
				ActivityLauncher.launch(activity, i);

				Analytics.track(activity, "Advertising", "Click", request.getAdId(), false);
				TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.BANNER_CLICK, request.getAdId());
			}

		});

		Resources res = activity.getResources();
		RelativeLayout.LayoutParams p;
		if (landscape || largeScreen) {
			p = new RelativeLayout.LayoutParams(Math.round(res.getDimension(R.dimen.toktv_ad_width)), RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else {
			p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		p.addRule(RelativeLayout.CENTER_IN_PARENT);

		overpanel.addView(view, p);

		post(new Runnable() {
			@Override
			public void run() {
				slideInOverpanel(showAd);
			}
		});
	}

	/**
	 * Binds a video ad view and reacts to its lifecycle. It is added to the overpanel when ready,
	 * slid in once playback starts, and slid out when dismissed or released.
	 */
	private void showAdVideo(final AdRequest request, final Ad.VideoAd video) {
		if (adBusy) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					showAdVideo(request, video);
				}

			}, 1000);
			return;
		}

		adBusy = true;

		adView = new VideoAdView(getContext());

		// After the slide-out the view is removed, released and dropped. The next ad is tried only
		// if still attached.
		final Runnable hideAd = new Runnable() {
			@Override
			public void run() {
				pendingClick = null;
				slideOutOverpanel(new Runnable() {
					@Override
					public void run() {
						setForceShown(false);
						if (adView != null) {
							overpanel.removeView(adView);
							adView.release();
							adView = null;
						}

						adBusy = false;

						if (attached) {
							showNextAd();
						}
					}
				});
			}
		};

		final Runnable showAd = new Runnable() {
			@Override
			public void run() {
				pendingClick = new Runnable() {

					@Override
					public void run() {
						hideAd.run();
						// A user close is logged to the server and analytics before the generic
						// button-tap event.
						TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_CLOSE, request.getAdId());
						Analytics.track(getContext(), "Advertising", "AdVideoUserClose", request.getAdId(), false);
						Analytics.track(activity, "User", "Social Button", "Tap", 3L);
					}

				};

				VibrationUtils.vibrateUnlessSilent(activity);
			}
		};

		adView.bind(request, video, new VideoAdView.VideoAdListener() {

			// shown records whether playback started, so dismissal knows whether there is an
			// overpanel to slide out; finished makes only the first of onDismissed and onReleased
			// take effect.
			private boolean shown = false;
			private boolean finished = false;

			@Override
			public void onReady() {
				// An expired ad is discarded without being shown, and the queue moves on.
				if (video.isExpired()) {
					adView.release();
					adBusy = false;

					showNextAd();
				} else {
					highlighter.stop();
					setForceShown(true);

					Resources res = activity.getResources();
					RelativeLayout.LayoutParams p;
					if (landscape || largeScreen) {
						p = new RelativeLayout.LayoutParams(Math.round(res.getDimension(R.dimen.toktv_ad_width)), RelativeLayout.LayoutParams.WRAP_CONTENT);
					} else {
						p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					}
					p.addRule(RelativeLayout.CENTER_IN_PARENT);

					overpanel.addView(adView, p);
					// Parks the overpanel one width to the right at its resting top, ready for the
					// slide-in in onStarted.
					post(new Runnable() {
						@Override
						public void run() {
							layoutAll();

							overpanel.setVisibility(VISIBLE);
							overpanel.setX(getWidth());
							overpanel.setY(overpanelRect.top);
							requestLayout();
						}
					});
				}
			}

			@Override
			public void onStarted() {
				shown = true;
				post(new Runnable() {
					@Override
					public void run() {
						slideInOverpanel(showAd);
					}
				});
			}

			@Override
			public void onDismissed() {
				if (finished) {
					return;
				}

				finished = true;

				// If it never appeared, only the guard needs releasing before trying the next ad.
				if (shown) {
					post(hideAd);
				} else {
					adBusy = false;
					showNextAd();
				}
			}

			@Override
			public void onReleased() {
				if (finished) {
					return;
				}

				finished = true;

				if (shown) {
					post(hideAd);
				} else {
					adBusy = false;
					showNextAd();
				}
			}

		});
	}

	/**
	 * Pops requests until it finds one that has not expired, or returns when the queue is empty.
	 * The request is dequeued even while adBusy is set and then waits in the show method's retry
	 * loop.
	 */
	private void showNextAd() {
		AdRequest request;
		synchronized (adQueue) {
			do {
				if (adQueue.size() == 0) {
					return;
				}
				request = adQueue.remove(0);
			} while (request.isExpired());
		}

		final Resources res = activity.getResources();

		int size;
		// Large screens use the fixed ad width. Others use the display's shorter side: 1080 for a
		// 1080x1920 display.
		if (largeScreen) {
			size = Math.round(res.getDimension(R.dimen.toktv_ad_width));
		} else {
			Point p = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(p);
			size = Math.min(p.x, p.y);
		}

		Ad ad = request.getAd();
		if (ad instanceof Ad.BannerAd) {
			final AdRequest bannerRequest = request;
			final Ad.BannerAd banner = (Ad.BannerAd) ad;
			HttpBitmapLoader.load(activity, banner.getImageUrl(), size, size, new HttpBitmapLoader.BitmapCallback() {

				@Override
				public void onBitmap(String url, final Bitmap bitmap) {
					// The loader's callback is posted onto the UI thread before touching views.
					post(new Runnable() {

						@Override
						public void run() {
							showAdBanner(bannerRequest, banner, bitmap);
						}

					});
				}

				@Override
				public void onFailure(String url) {
					Log.e("View", "unable to load bitmap at URL: " + url);

					// A failed image skips that ad and tries the next one.
					post(new Runnable() {

						@Override
						public void run() {
							showNextAd();
						}

					});
				}

			});
		} else if (ad instanceof Ad.VideoAd) {
			showAdVideo(request, (Ad.VideoAd) ad);
		}
	}

	private void playSocial(String audio) {
		if (audio != null) {
			ConferenceManager.playSound(audio, null);
			Analytics.track(activity, "Social", "Play", audio, null);
		}
	}

	/**
	 * Requests camera permission first; only when it is granted is the group photo requested with
	 * a loader shown.
	 */
	private void openPhotoShare() {
		PermissionHelper.requestCamera(activity, new PermissionHelper.PermissionCallback() {

			@Override
			public void onGranted() {
				OnboardingState.getInstance().markGroupPhotoActionDone();
				showProgress();

				Analytics.track(activity, "Social", "Photo", null, null);

				ConferenceManager.requestGroupPhoto(activity, new ConferenceManager.GroupPhotoCallback() {
					@Override
					public void onSuccess() {
						hideProgress();
					}

					@Override
					public void onFailure(Exception e) {
						hideProgress();
						Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onDenied() {
				Toast.makeText(activity, R.string.toktv_permission_camera_missing, Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Screen analytics fire only when the button goes from hidden to shown. The overpanel follows
	 * the button but only while panelShown. The welcome highlighter runs only for a visible,
	 * attached, collapsed button with no overpanel content.
	 */
	void refreshVisibility() {
		boolean shown = shouldShowButton();

		if (shown && button.getVisibility() != VISIBLE) {
			Analytics.trackScreen(activity, "Social Button");
		}

		animateVisibility(button, shown);
		animateVisibility(panel, shown);
		animateVisibility(overpanel, shown && panelShown);
		requestLayout();

		if (shown && attached && !expanded && !panelShown && OnboardingState.getInstance().shouldShowWelcome()) {
			highlighter.start();
		} else {
			highlighter.stop();
		}
	}

	/**
	 * Applies the state instantly when detached or already in the wanted state, otherwise fades.
	 * Any visibility other than VISIBLE counts as hidden here.
	 */
	void animateVisibility(final View view, boolean shown) {
		boolean rendered = view.getVisibility() == VISIBLE;
		if (!attached || rendered == shown) {
			view.setVisibility(shown ? VISIBLE : INVISIBLE);
		} else if (shown) {
			FadeIn.create(view).start();
		} else {
			FadeOut.create(view).start();
		}
	}

	/**
	 * The badge text changes only when there are unread messages. The badge hides while expanded
	 * and pops in or out only on a change.
	 */
	private void refreshBadge() {
		unreadCount = ChatManager2.getTotalUnread(activity);
		TextView badge = (TextView) button.findViewById(R.id.toktv_button_badge);

		boolean shown = false;
		if (unreadCount > 0) {
			badge.setText(String.valueOf(unreadCount));
			shown = true;
		}

		shown = shown && !expanded;

		if (badge.getVisibility() == VISIBLE) {
			if (!shown) {
				PopOut.create(badge).start();
			}
		} else if (shown) {
			PopIn.create(badge).start();
		}
	}

	/**
	 * Login in progress takes priority; otherwise a missing user or an inactive session counts as
	 * not registered.
	 */
	private void refreshRecentList() {
		if (TokTvEngine.getInstance().isLoginInProgress()) {
			recentList.setRegistrationStatus(RecentListBar.RegistrationStatus.REGISTERING, null);
		} else {
			User me = Session.getCurrentUser();
			if (me == null || !Session.isLoggedIn()) {
				recentList.setRegistrationStatus(RecentListBar.RegistrationStatus.NOT_REGISTERED, null);
			} else {
				recentList.setRegistrationStatus(RecentListBar.RegistrationStatus.REGISTERED, me);
			}
		}
	}

	/**
	 * Syncs the panel with the conference. Controls and keep-screen-on change only on transitions
	 * of inCall. Mic visuals, the video button and invite statuses are refreshed on every call.
	 */
	private void refreshCallState() {
		if (ConferenceManager.isInConference()) {
			if (!inCall) {
				inCall = true;
				showCallControls();
				callControls.setKeepScreenOn(true); // keep screen on during a call
			}

			boolean hosting = ConferenceManager.isHosting();
			recentList.setCall(hosting);

			if (ConferenceManager.isMicMuted()) {
				muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_muted_bg);
				muteMicButton.setTokTvColorFilter(ColorUtils.resolveColor(activity, R.color.toktv_action_mic_muted_fg));
				muteMicButton.setImageResource(R.drawable.toktv_action_mic_muted);
			} else {
				muteMicButton.setBackgroundResource(R.drawable.toktv_action_mic_bg);
				muteMicButton.setTokTvColorFilter(ColorUtils.resolveColor(activity, R.color.toktv_action_mic_fg));
				muteMicButton.setImageResource(R.drawable.toktv_action_mic);
			}

			// showVideoButton when there is other participant
			if (ConferenceManager.getJoinedUsers().length > 0) {
				showVideoButton();
			} else {
				hideVideoButton();
			}

			if (hosting) {
				// Each invited user is marked CONNECTED if found among the joined users, otherwise
				// WAITING.
				for (User invited : ConferenceManager.getInvitedUsers()) {
					RecentListBar.UserStatus status = RecentListBar.UserStatus.WAITING;
					for (User connected : ConferenceManager.getJoinedUsers()) {
						if (connected.equals(invited)) {
							status = RecentListBar.UserStatus.CONNECTED;
							break;
						}
					}
					recentList.addInvite(invited, status);
					recentList.updateInviteStatus(invited, status);
				}
			} else {
				for (User connected : ConferenceManager.getJoinedUsers()) {
					recentList.addInvite(connected, RecentListBar.UserStatus.CONNECTED);
					recentList.updateInviteStatus(connected, RecentListBar.UserStatus.CONNECTED);
				}
			}

			// Each refresh while collapsed in a call schedules an expand in 500 ms; expand ignores
			// the extra ones once expanded.
			if (!expanded) {
				postDelayed(new Runnable() {

					@Override
					public void run() {
						expand();
					}

				}, 500);
			}
		} else {
			recentList.clearCall();

			if (inCall) {
				inCall = false;
				hideCallControls();
				callControls.setKeepScreenOn(false);
			}
		}
	}

	/**
	 * Appears only when video is enabled, popping in while attached and showing instantly
	 * otherwise.
	 */
	private void showVideoButton() {
		if (TokTvConfig.videoEnabled && videoButton.getVisibility() != View.VISIBLE) {
			if (attached) {
				PopIn.create(videoButton).start();
			} else {
				videoButton.setVisibility(VISIBLE);
			}
		}
	}

	private void hideVideoButton() {
		if (videoButton.getVisibility() == View.VISIBLE) {
			// INVISIBLE keeps the button's space in the controls row.
			videoButton.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Reads a call request from the activity's intent. A single "toktv.user" takes priority over
	 * the "toktv.users" array. The extras are removed so the same intent does not start the call
	 * again on the next startTracking.
	 */
	private void handleIncomingIntent() {
		Intent i = activity.getIntent();
		if (!"call".equals(i.getStringExtra("toktv.action"))) {
			return;
		}

		i.removeExtra("toktv.action");

		String jid = StringUtils.toJid(StringUtils.sanitize(i.getStringExtra("toktv.user")));
		if (jid != null) {
			i.removeExtra("toktv.user");
			User user = null;
			try {
				user = UserManager.getUserByJid(activity, jid);
			} catch (InvalidJidException ex) {
				Log.e(TAG, "invalid jid detected", ex);
			}
			// A JID that does not resolve to a user starts nothing.
			if (user != null) {
				startConference(new User[] { user });
			}
		} else {
			String[] jids = i.getStringArrayExtra("toktv.users");
			if (jids != null && jids.length > 0) {
				i.removeExtra("toktv.users");

                List<User> contacts = new ArrayList<User>();
				for (String id : jids) {
					User contact = null;
					try {
						contact = UserManager.getUserByJid(activity, id);
					} catch (InvalidJidException ex) {
						Log.e(TAG, "invalid jid detected", ex);
						continue;
					}
					// From the array, only mutual friends are invited, and invalid JIDs are
					// skipped. An empty result starts nothing after the permission check.
					if (contact.getFriendStatus() == User.FriendStatus.BOTH) {
						contacts.add(contact);
					}
				}

                final User[] invited = contacts.toArray(new User[contacts.size()]);
				startConference(invited);
			}
		}
	}

	private void startConference(final User[] users) {
		// Does nothing when callsEnabled is false, including the permission request.
		if (!TokTvConfig.callsEnabled) {
			return;
		}

		// With permission, a new call is started when there is none. If this user is hosting one,
		// the users are added to it; a guest in a call invites no one.
		PermissionHelper.requestMicrophone(activity, new PermissionHelper.PermissionCallback() {

			@Override
			public void onGranted() {
				if (users != null && users.length > 0) {
					if (!ConferenceManager.isInConference()) {
						showProgress();
						ConferenceManager.inviteUsers(activity, users, new ConferenceManager.StartCallback() {

							@Override
							public void onSuccess() {
								hideProgress();
								refreshCallState();
							}

							@Override
							public void onFailure(Exception e) {
								hideProgress();
								Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
							}

						});
					} else if (ConferenceManager.isHosting()) {
						showProgress();
						ConferenceManager.inviteToConference(activity, users, new ConferenceManager.InviteCallback() {

							@Override
							public void onSuccess() {
								hideProgress();
								refreshCallState();
							}

							@Override
							public void onFailure(Exception e) {
								hideProgress();
								Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
							}

						});
					}
				}
			}

			@Override
			public void onDenied() {
				Toast.makeText(activity, R.string.toktv_permission_recordaudio_missing, Toast.LENGTH_LONG).show();
			}

		});
	}

	private void openChat(int chatId) {
		ChatActivity.open(activity, chatId);
	}

	protected void showProgress() {
		// Runs directly on the UI thread, otherwise posts to it.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			showProgressDialog();
		} else {
			MAIN_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					showProgressDialog();
				}

			});
		}
	}

	private void showProgressDialog() {
		if (progressDialog == null) {
			// The field is set before show, so a show that throws still leaves a dialog for
			// hideProgressDialog to clear.
			progressDialog = new LoaderDialog(activity);
			try {
				progressDialog.show();
			} catch (Throwable ignored) {
			}
		}
	}

	protected void hideProgress() {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			hideProgressDialog();
		} else {
			MAIN_HANDLER.post(new Runnable() {

				@Override
				public void run() {
					hideProgressDialog();
				}

			});
		}
	}

	/**
	 * The field is cleared even if dismiss throws, so the next showProgress creates a new dialog.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Throwable ignored) {
			}
			progressDialog = null;
		}
	}

	/**
	 * Every login stage refreshes the same three views.
	 */
	private class RegistrationListener extends TokTvEngine.LoginListener {

		@Override
		public void onLoginStarted() {
			refreshRecentList();
			refreshBadge();
			refreshVisibility();
		}

		@Override
		public void onLoginSucceeded() {
			refreshRecentList();
			refreshBadge();
			refreshVisibility();
		}

		@Override
		public void onLoginFailed() {
			refreshRecentList();
			refreshBadge();
			refreshVisibility();
		}

	}

	private class UserListener implements Session.SessionListener {

		@Override
		public void onUserChanged(User user) {
			refreshRecentList();
			refreshBadge();
			refreshVisibility();
		}

		/**
		 * Logging out also collapses the panel.
		 */
		@Override
		public void onLoggedOut() {
			refreshRecentList();
			refreshBadge();
			refreshVisibility();

			collapse();
		}

	}

	private class ChatListener implements ChatManager2.ChatObserver {

		@Override
		public void onChatChanged(Chat chat) {
			refreshBadge();
			refreshVisibility();
		}

	}

	private class RecentListListener implements RecentListBar.Listener {

		/**
		 * Shows a loader and ends any active call first. Logout proceeds whether the hang-up
		 * succeeds or fails, and the loader is dismissed when the remote logout completes.
		 */
		@Override
		public void onLogout() {
			Analytics.track(activity, "User", "Logout", null, null);

			final ProgressDialog dialog = new LoaderDialog(activity);
			dialog.show();

			final Runnable done = new Runnable() {

				@Override
				public void run() {
					Session.logoutRemote(activity, new Session.LogoutCallback() {

						@Override
						public void onComplete() {
							dialog.dismiss();
						}

					});
				}

			};

			if (ConferenceManager.isInConference()) {
				ConferenceManager.endConference(TokTvConfig.appContext, ConferenceManager.EndConferenceReason.HANGUP, new ConferenceManager.EndConferenceCallback() {

					@Override
					public void onSuccess() {
						done.run();
					}

					@Override
					public void onFailure(Exception e) {
						Log.e(TAG, "unable to complete end conference operation", e);
						done.run();
					}

				});
			} else {
				done.run();
			}
		}

		@Override
		public void onMeClicked() {
			// The three navigation entries open the same activity and differ only in the "section"
			// extra.
			Intent i = new Intent(activity, MainActivity.class);
			i.putExtra("showBack", true);
			i.putExtra("section", "me");
			ActivityLauncher.launch(activity, i);
		}

		@Override
		public void onChatsClicked() {
			Intent i = new Intent(activity, MainActivity.class);
			i.putExtra("showBack", true);
			i.putExtra("section", "chats");
			ActivityLauncher.launch(activity, i);
		}

		@Override
		public void onFriendsClicked() {
			Intent i = new Intent(activity, MainActivity.class);
			i.putExtra("showBack", true);
			i.putExtra("section", "friends");
			ActivityLauncher.launch(activity, i);
		}

		@Override
		public void onCallUser(User user) {
			startConference(new User[] { user });
		}

		@Override
		public void onCancelInvite(User user) {
			showProgress();
			ConferenceManager.retractInvite(activity, user, new ConferenceManager.HangupCallback() {

				@Override
				public void onSuccess() {
					hideProgress();
				}

				@Override
				public void onFailure(Exception e) {
					hideProgress();
					Toast.makeText(activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
				}

			});
		}

		@Override
		public void onChatWithUser(User user) {
			ChatActivity.openPrivateChat(activity, user);
		}

		@Override
		public void onChatClicked(int user) {
			openChat(user);
		}

	}

	private class ConferenceListener extends ConferenceManager.EmptyConferenceListener {

		@Override
		public void onConferenceUpdated(boolean hosting, User[] joined) {
			refreshCallState();
			refreshVisibility();
		}

		@Override
		public void onMediaStopped() {
			refreshCallState();
			refreshVisibility();
		}

		@Override
		public void onUserJoined(User user) {
			refreshCallState();
		}

		/**
		 * Removes the entry only; no call-state refresh follows.
		 */
		@Override
		public void onUserLeft(User user) {
			recentList.removeInvite(user);
		}

		/**
		 * Only the host tracks invite statuses, so the status updates are skipped for guests.
		 */
		@Override
		public void onUserUpdated(User user) {
			if (ConferenceManager.isHosting()) {
				recentList.updateInviteStatus(user, RecentListBar.UserStatus.CONNECTED);
			}

			refreshCallState();
		}

		@Override
		public void onUserRemoved(User user) {
			if (ConferenceManager.isHosting()) {
				recentList.updateInviteStatus(user, RecentListBar.UserStatus.WAITING);
			}

			refreshCallState();
		}

	}

	/**
	 * Position is left and top, but the other two fields are width and height rather than right
	 * and bottom.
	 */
	private class FloatRect {

		float left;
		float top;

		float width;
		float height;

		FloatRect(float l, float t, float w, float h) {
			left = l;
			top = t;

			width = w;
			height = h;
		}

	}

	private class ShareCallback implements GroupPhotoManager.BackgroundListener {

		@Override
		public void onBackgroundChanged(boolean playSound, String audio, boolean vibrate) {
			showGroupPhotoPreview(playSound, audio, vibrate);
		}

	}

	private class AdQueueListener implements AdsManager.AdListener {

		/**
		 * Runs on the UI thread, appends the request and tries to show it. The list monitor is
		 * reentrant, so showNextAd may lock it again.
		 */
		@Override
		public void onAdReady(final AdRequest request) {
			post(new Runnable() {

				@Override
				public void run() {
					synchronized (adQueue) {
						adQueue.add(request);
						showNextAd();
					}
				}

			});
		}

	}

}
