/*
 * Holds the app's one voice and video conference as static state behind a single lock, and drives
 * it from incoming room requests, local invites and events from one shared JanusController media
 * session registered in the static block. An incoming request waits in pendingRequest until an
 * invite prompt or the front ConflictResolver accepts it, which leads to claimConference or
 * joinWithUsers; inviteUsers instead asks the server for a new room. Each start path sets
 * inConference and a fresh ConferenceState, then connects media in beginConference, and
 * endConference tears everything down again. Listener events and early refusals are posted to the
 * main looper through mainHandler.
 */
package tv.tok.conference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.MatchInfoProvider;
import tv.tok.TokTv;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.TokTvEnvironment;
import tv.tok.audio.RingbackPlayer;
import tv.tok.audio.SoundPlayer;
import tv.tok.model.MatchInfo;
import tv.tok.onboarding.ActionLogger;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.CallToActionActivity;
import tv.tok.ui.conference.ConferenceService;
import tv.tok.ui.conference.VideoConferenceActivity;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.user.User;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.groupphoto.GroupPhotoElement;
import tv.tok.xmpp.groupphoto.GroupPhotoIq;
import tv.tok.xmpp.groupphoto.ShareTexts;
import tv.tok.xmpp.room.RoomInfo;
import tv.tok.xmpp.room.RoomResultIq;

public class ConferenceManager
{
	private static final String _TAG = TokTvConfig.logTagPrefix + ".ConferenceManager";

	/**
	 * Main-looper handler. Every listener event, the early callback refusals, the no-answer timers
	 * and the call-to-action delay go through it, so they run on the UI thread in post order.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One media session for the process, shared by every conference: beginConference connects it
	 * and endConference disconnects it, and its listener in the static block feeds user and video
	 * events into this class.
	 */
	@SuppressLint("StaticFieldLeak")
	private static final tv.tok.conference.JanusController mediaSession = new tv.tok.conference.JanusController();
	/**
	 * Guards all the static state below. Java monitors are reentrant, so code already holding it,
	 * such as the media callbacks calling endConference, can call the other locked methods.
	 */
	private static final Object lock = new Object();
	/**
	 * Registered listeners, newest first because addListener inserts at index 0.
	 */
	private static final List<ConferenceListener> listeners = new ArrayList<ConferenceListener>();
	/**
	 * Newest first; only the entry at index 0 is ever asked to resolve a pending request.
	 */
	private static final List<ConflictResolver> conflictResolvers = new ArrayList<ConflictResolver>();
	/**
	 * Remote videos currently shown, kept so addListener can replay them to a late listener;
	 * cleared whenever a conference ends or fails to start.
	 */
	private static final List<PublishedVideo> publishedVideos = new ArrayList<PublishedVideo>();
	/**
	 * At most one pending no-answer timer per invited user, looked up through User's equals and
	 * hashCode as HashMap keys.
	 */
	private static final Map<User, Runnable> noAnswerTimeouts = new HashMap<User, Runnable>();

	/**
	 * Ringback played to the host while invites are unanswered; at most one exists, created by
	 * startRinger and released by stopRinger.
	 */
	@SuppressLint("StaticFieldLeak")
	private static RingbackPlayer ringer = null;

	/**
	 * inConference and conference are set and cleared together on every shown path, so code that
	 * has checked inConference may dereference conference.
	 */
	private static boolean inConference = false;
	private static ConferenceState conference = null;
	/**
	 * At most one incoming request waits here for a decision; another arrival while this is set,
	 * or while a conference is active, is turned away with sendCancel.
	 */
	private static PendingRequest pendingRequest = null;

	/**
	 * Invite prompt for the current JoinRequest; set in joinConference and dropped once the user
	 * answers or the request is cancelled.
	 */
	@SuppressLint("StaticFieldLeak")
	private static tv.tok.conference.ConferenceInviteManager starter = null;

	/**
	 * publishing tells whether local video is being sent; mediaReady drops to false on each start
	 * or stop and returns to true on the media session's onReady; autoStartScheduled lets the
	 * call-to-action timer be posted at most once per conference.
	 */
	private static boolean publishing = false;
	private static boolean mediaReady = false;
	private static boolean autoStartScheduled = false;

	/**
	 * Registered once at class load, so these handlers serve every conference; each checks
	 * inConference under the lock and ignores events that arrive while no conference is active.
	 */
	static
	{
		mediaSession.addListener(new tv.tok.conference.JanusController.Listener()
		{
			@Override
			public void onUserJoined(User user)
			{
				synchronized (lock) {
					if (ConferenceManager.inConference)
					{
						// Listeners hear of the join here only on the claiming side; when hosting,
						// onUserJoined is sent by onUserJoinedConference, inviteToConference and
						// joinWithUsers instead.
						if (!ConferenceManager.conference.hosting) {
							ConferenceManager.notifyUserJoined(user);
						}
						ConferenceManager.conference.joinedUsers.add(user);
						// With video enabled, the first media join posts the call-to-action 5000
						// ms later; it shows only if the conference is still active and no
						// VideoConferenceActivity is open when the timer fires.
						if (TokTvConfig.videoEnabled && !autoStartScheduled)
						{
							autoStartScheduled = true;

							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (inConference && VideoConferenceActivity.getActiveCount() == 0) {
										showCallToAction(TokTvConfig.appContext);
									}
								}
							}, 5000);
						}
						ConferenceManager.notifyUserUpdated(user);
					}
				}
			}

			@Override
			public void onUserLeft(User user)
			{
				synchronized (lock) {
					if (ConferenceManager.inConference)
					{
						// The joined list is updated and onUserRemoved sent for every media leave,
						// while onUserLeft is added only on the claiming side, mirroring
						// onUserJoined above.
						ConferenceManager.conference.joinedUsers.remove(user);
						ConferenceManager.notifyUserRemoved(user);
						if (!ConferenceManager.conference.hosting) {
							ConferenceManager.notifyUserLeft(user);
						}
					}
				}
			}

			@Override
			public void onMuteChanged(boolean muted)
			{
				synchronized (lock) {
					// Any mute change from the media session ends the conference: true is handled
					// as a lost connection (DISCONNECTED, which skips returning the room, plus an
					// error toast) and false as a plain HANGUP.
					if (ConferenceManager.inConference) {
						ConferenceManager.endConference(TokTvConfig.appContext, muted? EndConferenceReason.DISCONNECTED : EndConferenceReason.HANGUP, null);
						if (muted) {
							Toast.makeText(TokTvConfig.appContext, R.string.toktv_mumble_connection_error, Toast.LENGTH_LONG).show();
						}
					}
				}
			}

			@Override
			public void onVideoJoined(User user, TextureView remoteView)
			{
				TokTvConfig.logDebug(_TAG, "onVideoPublished: " + user);
				synchronized (lock)
				{
					if (!ConferenceManager.inConference) {
						return;
					}
					// The video is recorded before listeners are told, so a listener added later
					// still receives it through addListener's replay.
					PublishedVideo video = new PublishedVideo();
					video.user = user;
					video.view = remoteView;
					ConferenceManager.publishedVideos.add(video);
					ConferenceManager.notifyVideoPublished(user, remoteView);
				}
				// The viewer is opened outside the lock. Without a foreground activity from the
				// engine, the view's own context is used and FLAG_ACTIVITY_NEW_TASK is added so
				// the launch works from a non-activity context.
				Context context = TokTvEngine.getInstance().getActivity();
				Intent intent;
				if (context != null) {
					intent = new Intent(context, VideoConferenceActivity.class);
				}
				else
				{
					intent = new Intent(remoteView.getContext(), VideoConferenceActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// publishVideo false opens the screen as a viewer of the remote stream rather than
				// as a publisher.
				intent.putExtra("publishVideo", false);
				intent.putExtra("timestamp", SystemClock.elapsedRealtime());
				ActivityLauncher.launch(context != null ? context : remoteView.getContext(), intent);
			}

			@Override
			public void onVideoLeft(User user, TextureView remoteView)
			{
				TokTvConfig.logDebug(_TAG, "onVideoUnpublished: " + user);
				synchronized (lock) {
					if (ConferenceManager.inConference) {
						PublishedVideo video = null;
						// A match needs equal users, or both null, plus the very same view
						// instance; an event with no matching entry is dropped without notifying
						// anyone.
						for (PublishedVideo candidate : ConferenceManager.publishedVideos) {
							if (user == null) {
								if (candidate.user == null && candidate.view == remoteView) {
									video = candidate;
									break;
								}
							}
							else
							{
								if (user.equals(candidate.user) && candidate.view == remoteView)
								{
									video = candidate;
									break;
								}
							}
						}
						if (video != null)
						{
							ConferenceManager.publishedVideos.remove(video);
							ConferenceManager.notifyVideoUnpublished(user, remoteView);
						}
					}
				}
			}

			@Override
			public void onReady()
			{
				synchronized (lock) {
					if (ConferenceManager.inConference)
					{
						// Set even when not publishing; isMediaReady still requires publishing to
						// be true as well.
						mediaReady = true;
						notifyMediaReady();
					}
				}
			}
		});
	}

	/**
	 * Adds a listener once, at the front. With notify set during a conference, the invitee list
	 * and every recorded video are replayed; the replay goes through the notify helpers, so all
	 * registered listeners, not only the new one, receive those events again.
	 */
	public static void addListener(ConferenceListener listener, boolean notify)
	{
		synchronized (lock)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(0, listener);
				if (notify && inConference)
				{
					User[] users = conference.invitedUsers.toArray(new User[conference.invitedUsers.size()]);
					notifyConferenceUpdated(conference.hosting, users);
					for (PublishedVideo video : publishedVideos) {
						notifyVideoPublished(video.user, video.view);
					}
				}
			}
		}
	}

	public static void removeListener(ConferenceListener listener)
	{
		synchronized (lock) {
			listeners.remove(listener);
		}
	}

	/**
	 * Called with the lock held. Turns an unanswered invite prompt into a missed-invite
	 * notification and drops it; with no prompt it does nothing.
	 */
	private static void cancelStarter()
	{
		if (starter != null)
		{
			starter.showMissedInviteNotification();
			starter = null;
		}
	}

	/**
	 * The newest resolver goes first. A waiting request is handed over here only when the list
	 * grows from empty to one; otherwise queueJoin and startGroupConference dispatch to index 0
	 * themselves when they create a request.
	 */
	public static void addConflictResolver(Context context, ConflictResolver resolver)
	{
		synchronized (lock)
		{
			if (!conflictResolvers.contains(resolver))
			{
				conflictResolvers.add(0, resolver);

				if (conflictResolvers.size() == 1)
				{
					ConferenceManager.dispatchPendingRequest(context, resolver);
				}
			}
		}
	}

	public static void removeConflictResolver(ConflictResolver resolver)
	{
		synchronized (lock) {
			conflictResolvers.remove(resolver);
		}
	}

	/**
	 * Handles an incoming invite to someone else's room. A repeat for the active conference is
	 * ignored; while busy the new room is handed back with sendCancel; otherwise the request is
	 * parked and a ConferenceInviteManager prompt asks the user. For example, an invite to room B
	 * while in room A returns B and leaves A running.
	 */
	public static void joinConference(final Context context, final User user, final String roomId, final String channel, final String serverUrl, final String serverId, final String token, final boolean mixed, final String[] iceServers)
	{
		synchronized (lock)
		{
			if (!inConference || conference == null || !conference.sessionId.equals(roomId) || !conference.channelId.equals(serverId))
			{
				// Busy case: clearing pendingRequest here also discards any earlier request that
				// was still waiting.
				if (inConference || pendingRequest != null)
				{
					sendCancel(roomId, serverUrl, serverId);
					pendingRequest = null;
				}
				else
				{
					final JoinRequest request = new JoinRequest();
					request.user = user;
					request.roomId = roomId;
					request.channelId = channel;
					request.serverId = serverId;
					request.serverUrl = serverUrl;
					request.token = token;
					request.mixed = mixed;
					request.iceServers = iceServers;
					pendingRequest = request;

					starter = new tv.tok.conference.ConferenceInviteManager(context);
					starter.setInviter(user);
					// Each handler acts only while this request is still the pending one, so a
					// prompt answered after the request was retracted or cancelled does nothing.
					starter.setListener(new tv.tok.conference.ConferenceInviteManager.InviteListener() {
						public void onAccept()
						{
							if (pendingRequest == request)
							{
								claimConference(context, request.user, request.roomId, request.channelId, request.serverUrl, request.serverId, request.token, request.mixed, request.iceServers);

								// After claiming, the app is brought forward using the engine's
								// stored intent. If there is none, the launch intent of the
								// package named by TokTvConfig.packageName is used, and nothing
								// happens when that package has no launch intent.
								Intent intent = TokTvEngine.getInstance().getIntent();
								if (intent != null)
								{
									Activity activity = TokTvEngine.getInstance().getActivity();
									if (activity != null)
									{
										activity.startActivity(intent);
									}
									else
									{
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
									}
								}
								else
								{
									PackageManager manager = context.getPackageManager();
									Intent startIntent = manager.getLaunchIntentForPackage(TokTvConfig.packageName);
									if (startIntent != null)
									{
										context.startActivity(startIntent);
									}
								}
								pendingRequest = null;
								starter = null;
							}
						}

						public void onReject()
						{
							if (pendingRequest == request)
							{
								sendCancel(request.roomId, request.serverUrl, request.serverId);
								pendingRequest = null;
								starter = null;
							}
						}

						public void onRejectWithMessage()
						{
							if (pendingRequest == request)
							{
								sendCancel(request.roomId, request.serverUrl, request.serverId);
								// The room is handed back first, then a private chat with the
								// inviter is opened.
								ChatActivity.openPrivateChat(context, user);
								pendingRequest = null;
								starter = null;
							}
						}
					});
					starter.start();
				}
			}
		}
	}

	/**
	 * Same gating as joinConference, but the request becomes a ClaimRequest decided by the front
	 * ConflictResolver instead of a prompt; with no resolver registered it waits until
	 * addConflictResolver adds the first one.
	 */
	public static void queueJoin(Context context, User user, String roomId, String channel, String serverUrl, String serverId, String token, boolean mixed, String[] iceServers)
	{
		synchronized (lock)
		{
			if (!inConference || conference == null || !conference.sessionId.equals(roomId) || !conference.channelId.equals(serverId))
			{
				if (inConference || pendingRequest != null)
				{
					sendCancel(roomId, serverUrl, serverId);
					pendingRequest = null;
				}
				else
				{
					ClaimRequest request = new ClaimRequest();
					request.user = user;
					request.roomId = roomId;
					request.channelId = channel;
					request.serverId = serverId;
					request.serverUrl = serverUrl;
					request.token = token;
					request.mixed = mixed;
					request.iceServers = iceServers;
					pendingRequest = request;

					if (conflictResolvers.size() > 0)
					{
						dispatchPendingRequest(context, conflictResolvers.get(0));
					}
				}
			}
		}
	}

	/**
	 * Handles a request to host a group room. One naming the active conference goes to
	 * joinWithUsers; otherwise the same busy check as joinConference applies, and an idle client
	 * parks an InviteRequest for the front resolver.
	 */
	public static void startGroupConference(Context context, User[] users, String roomId, String channel, String serverUrl, String serverId, String token, boolean mixed, String[] iceServers)
	{
		synchronized (lock)
		{
			if (inConference && conference != null && conference.sessionId.equals(roomId) && conference.channelId.equals(serverId))
			{
				joinWithUsers(context, users, roomId, channel, serverUrl, serverId, token, mixed, iceServers);
			}
			else
			{
				if (inConference || pendingRequest != null)
				{
					sendCancel(roomId, serverUrl, serverId);
					pendingRequest = null;
				}
				else
				{
					InviteRequest request = new InviteRequest();
					request.users = users;
					request.roomId = roomId;
					request.channelId = channel;
					request.serverId = serverId;
					request.serverUrl = serverUrl;
					request.token = token;
					request.mixed = mixed;
					request.iceServers = iceServers;
					pendingRequest = request;

					if (conflictResolvers.size() > 0)
					{
						dispatchPendingRequest(context, conflictResolvers.get(0));
					}
				}
			}
		}
	}

	/**
	 * The inviter withdrew the room. A matching active conference ends as RETRACTED, which skips
	 * returnRoom; a matching parked request is dropped and its prompt becomes a missed-invite
	 * notification. Matching compares roomId with conference.sessionId and serverId with
	 * conference.channelId.
	 */
	public static void retractConference(Context context, String roomId, String serverId)
	{
		synchronized (lock)
		{
			if (inConference && conference != null && conference.sessionId.equals(roomId) && conference.channelId.equals(serverId))
			{
				endConference(context, EndConferenceReason.RETRACTED, null);
			}
			else if (pendingRequest != null && pendingRequest.roomId.equals(roomId) && pendingRequest.serverId.equals(serverId))
			{
				cancelStarter();
				pendingRequest = null;
			}
		}
	}

	/**
	 * A remote invitee accepted: its no-answer timer is cancelled and the single ringback stops,
	 * so the first acceptance silences ringing for the whole group.
	 */
	public static void onUserJoinedConference(User user, String roomId, String serverId)
	{
		synchronized (lock)
		{
			if (inConference && conference != null && conference.sessionId.equals(roomId) && conference.channelId.equals(serverId))
			{
				cancelNoAnswerTimeout(user);
				stopRinger();
				ConferenceManager.notifyUserJoined(user);
			}
		}
	}

	/**
	 * Drops an invitee locally, with no server retract; removing the last one ends the conference
	 * as NO_USERS_LEFT, which does return the room.
	 */
	public static void removeInvitedUser(Context context, User user, String roomId, String serverId)
	{
		synchronized (lock)
		{
			if (inConference && conference != null && conference.sessionId.equals(roomId) && conference.channelId.equals(serverId))
			{
				conference.invitedUsers.remove(user);
				ConferenceManager.notifyUserLeft(user);
				if (conference.invitedUsers.size() == 0)
				{
					ConferenceManager.endConference(context, EndConferenceReason.NO_USERS_LEFT, null);
				}
			}
		}
	}

	/**
	 * Drops the parked request and turns any open invite prompt into a missed-invite notification;
	 * the second check covers a prompt still set when no request is pending.
	 */
	public static void cancelPendingRequests()
	{
		synchronized (lock)
		{
			if (pendingRequest != null)
			{
				cancelStarter();
				pendingRequest = null;
			}
			if (starter != null)
			{
				starter.showMissedInviteNotification();
				starter = null;
			}
		}
	}

	/**
	 * Starts or restarts a 90000 ms (90 s) timer for one invitee; any earlier timer for the same
	 * user is cancelled first, so only one can fire. On expiry a failure sound plays and the
	 * invite is retracted with NO_ANSWER, which ends the conference once the server confirms and
	 * no invitee is left.
	 */
	private static void scheduleNoAnswerTimeout(final Context context, final User user)
	{
		synchronized (lock)
		{
			cancelNoAnswerTimeout(user);

			Runnable runnable = new Runnable() {
				@Override
				public void run()
				{
					synchronized (lock)
					{
						SoundPlayer.playResource(context, 1, R.raw.toktv_failure);
						retractUserInvite(context, user, EndConferenceReason.NO_ANSWER, null);
					}
				}
			};
			noAnswerTimeouts.put(user, runnable);
			mainHandler.postDelayed(runnable, 90000);
		}
	}

	/**
	 * Removes and unposts the user's timer; a user with no timer is a no-op.
	 */
	private static void cancelNoAnswerTimeout(User user)
	{
		synchronized (lock)
		{
			Runnable runnable = noAnswerTimeouts.remove(user);
			if (runnable != null)
			{
				mainHandler.removeCallbacks(runnable);
			}
		}
	}

	/**
	 * Every timer is unposted before the map is cleared, so none can fire after teardown.
	 */
	private static void cancelAllTimeouts()
	{
		synchronized (lock)
		{
			for (Runnable runnable : noAnswerTimeouts.values()) {
				mainHandler.removeCallbacks(runnable);
			}
			noAnswerTimeouts.clear();
		}
	}

	/**
	 * Only one ringback plays at a time: a call while one exists keeps the first, otherwise a
	 * RingbackPlayer is created for the given user's username and started.
	 */
	private static void startRinger(Context context, User user)
	{
		if (ringer == null)
		{
			ringer = new RingbackPlayer(context, user.getUsername(), 4);
			ringer.start();
		}
	}

	private static void stopRinger()
	{
		if (ringer != null)
		{
			ringer.stop();
			ringer = null;
		}
	}

	public static boolean isInConference()
	{
		synchronized (lock)
		{
			return inConference;
		}
	}

	/**
	 * Reads conference only after inConference is true, relying on the two being set together.
	 */
	public static boolean isHosting()
	{
		synchronized (lock)
		{
			return inConference && conference.hosting;
		}
	}

	/**
	 * Returns a fresh array, empty outside a conference, so callers can iterate without holding
	 * lock.
	 */
	public static User[] getInvitedUsers()
	{
		synchronized (lock)
		{
			return inConference ? conference.invitedUsers.toArray(new User[conference.invitedUsers.size()]) : new User[0];
		}
	}

	public static User[] getJoinedUsers()
	{
		synchronized (lock)
		{
			return inConference ? conference.joinedUsers.toArray(new User[conference.joinedUsers.size()]) : new User[0];
		}
	}

	public static boolean isMicMuted()
	{
		synchronized (lock)
		{
			return inConference && mediaSession.isMuted();
		}
	}

	public static void setMicMuted(boolean muted)
	{
		synchronized (lock)
		{
			if (inConference) {
				mediaSession.setMuted(muted);
			}
		}
	}

	/**
	 * Opens the video screen to publish local video, only during a conference with at least one
	 * joined user. It refuses with a toast when video is disabled locally or no joined user has
	 * TALK_S2V; one capable user is enough, so three joined users with one capable still proceeds.
	 */
	public static void startVideoShare(Context context, boolean shakePublish)
	{
		if(inConference && conference.joinedUsers.size() > 0)
		{
			if(!TokTvConfig.videoEnabled)
			{
				Toast.makeText(context, R.string.toktv_talk_s2v_unsupported_byme, Toast.LENGTH_LONG).show();
				return;
			}
			int supported = 0;
			for(User user : conference.joinedUsers) {
				if(user.hasCapability(User.Capability.TALK_S2V)) {
					++supported;
				}
			}
			if(supported == 0) {
				Toast.makeText(context, R.string.toktv_talk_s2v_unsupported_byothers, Toast.LENGTH_LONG).show();
				return;
			}
			// Prefers the caller's own activity, then the engine's foreground activity, and only
			// then falls back to the given context with FLAG_ACTIVITY_NEW_TASK.
			Activity activity;
			if (context instanceof Activity)
			{
				activity = (Activity) context;
			}
			else
			{
				activity = TokTvEngine.getInstance().getActivity();
			}
			Intent intent;
			if (activity != null)
			{
				intent = new Intent(activity, VideoConferenceActivity.class);
			}
			else
			{
				intent = new Intent(context, VideoConferenceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra("publishVideo", true);
			// shakeOrTap carries shakePublish, which the shake listener registered in
			// beginConference passes as true.
			intent.putExtra("shakeOrTap", shakePublish);
			intent.putExtra("timestamp", SystemClock.elapsedRealtime());
			ActivityLauncher.launch(activity != null ? activity : context, intent);
		}
	}

	public static boolean isPublishing()
	{
		synchronized (lock)
		{
			return inConference && publishing;
		}
	}

	/**
	 * A no-op while already publishing; mediaReady drops to false until the media session calls
	 * onReady for the new video.
	 */
	public static void startPublishing()
	{
		synchronized (lock)
		{
			if (inConference && !publishing)
			{
				publishing = true;
				mediaReady = false;
				mediaSession.startVideo();
			}
		}
	}

	public static void stopPublishing()
	{
		synchronized (lock)
		{
			if (inConference && publishing)
			{
				publishing = false;
				mediaReady = false;
				mediaSession.stopVideo();
			}
		}
	}

	/**
	 * True only after startPublishing followed by onReady, and only while the conference lasts.
	 */
	public static boolean isMediaReady()
	{
		synchronized (lock)
		{
			return inConference && publishing && mediaReady;
		}
	}

	public static void pauseMedia()
	{
		synchronized (lock)
		{
			if (inConference) {
				mediaSession.pauseMedia();
			}
		}
	}

	public static void resumeMedia()
	{
		synchronized (lock)
		{
			if (inConference) {
				mediaSession.resumeMedia();
			}
		}
	}

	/**
	 * Connects media and marks the conference live; callers must already have set inConference and
	 * a fresh conference, because this writes into it. Forced host and port from TokTvEnvironment
	 * override the server's values. Each caller fills the positional parameters in its own order,
	 * and every one passes its token in the nodeUrl slot, which is what mediaSession.connect
	 * receives.
	 */
	private static void beginConference(final Context context, String serverHost, String serverPort, String nodeId, String channelId, String nodeUrl, boolean mixed, String[] iceServers, boolean isInvite)
	{
		synchronized (lock)
		{
			TokTvEnvironment environment = TokTvEnvironment.getInstance(context);
			if (environment.hasJanusForcedHost())
			{
				serverHost = environment.getJanusForcedHost();
			}

			// port stays -1 when serverPort is null or does not parse, for example "abc"; "8080"
			// gives 8080 unless a positive forced port replaces it.
			int port = -1;
			if (serverPort != null)
			{
				try {
					port = Integer.parseInt(serverPort);
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
			int forcedPort = -1;
			if (environment.hasJanusForcedPort())
			{
				forcedPort = environment.getJanusForcedPort();
			}
			// a forced port only applies when it is positive
			if (forcedPort > 0)
			{
				port = forcedPort;
			}

			mediaSession.connect(context, serverHost, port, nodeUrl, mixed, iceServers);

			// Registered per conference and unregistered in endConference; only a detector count
			// of exactly 2 starts a video share.
			tv.tok.conference.ShakeDetector.register(context, new tv.tok.conference.ShakeDetector.ShakeListener() {
				@Override
				public void onShake(int count) {
					if (count == 2) {
						startVideoShare(context, true);
					}
				}
			});

			// ConferenceService runs for the conference's lifetime and is stopped in
			// endConference.
			context.startService(new Intent(context, ConferenceService.class));

			// sessionId takes serverHost after any forced-host override, and roomId keeps the
			// unparsed serverPort string; these fields address the room in later server calls.
			conference.sessionId = serverHost;
			conference.roomId = serverPort;
			conference.channelId = channelId;
			conference.nodeId = nodeId;
			conference.nodeUrl = nodeUrl;
			conference.mixed = mixed;
			conference.iceServers = iceServers;

			// The client keeps this state object attached until endConference detaches it.
			TokTvClient.getInstance().attach(conference);

			// The pop sound plays only on the claim path, the one caller passing isInvite false.
			if(!isInvite) {
				SoundPlayer.playResource(context, 1, R.raw.toktv_pop);
			}

			// For a claimed conference the list sent here is empty, since only the invite paths
			// fill invitedUsers.
			notifyConferenceUpdated(conference.hosting, conference.invitedUsers.toArray(new User[conference.invitedUsers.size()]));
		}
	}

	/**
	 * Starts a new hosted conference by asking the server for a room for the given users. Refusals
	 * before the request (already in a conference, no users, a user without TALK_WEBRTC, no
	 * session) are posted to mainHandler; the later result arrives on the thread running the
	 * TokTvClient callback. The conference is marked active before the request, so a second call
	 * while it is in flight is refused.
	 */
	public static void inviteUsers(final Context context, final User[] users, final StartCallback callback)
	{
		synchronized (lock)
		{
			if (ConferenceManager.inConference)
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("already in a conference"));
						}
					});
				}
				return;
			}
			else if (users == null || users.length == 0)
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("no users invited"));
						}
					});
				}
				return;
			}
			else
			{
				// A single user lacking TALK_WEBRTC aborts the whole invite, after a toast naming
				// that user.
				for (final User user : users)
				{
					if (!user.hasCapability(User.Capability.TALK_WEBRTC))
					{
						String message = context.getString(R.string.toktv_talk_technology_unsupported, user.getDisplayName());
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						if (callback != null)
						{
							mainHandler.post(new Runnable() {
								public void run()
								{
									callback.onFailure(new Exception("user " + user.getId() + " does not support webrtc conferences"));
								}
							});
						}
						return;
					}
				}

				final Account myAccount = Session.getSession();
				final User myUser = Session.getCurrentUser();
				if (myAccount == null || myUser == null)
				{
					if (callback != null)
					{
						mainHandler.post(new Runnable() {
							public void run()
							{
								callback.onFailure(new Exception("user not registered"));
							}
						});
					}
					return;
				}
				else
				{
					// The state is claimed up front and captured in state, so the response can
					// tell whether this conference is still the current one.
					ConferenceManager.inConference = true;
					ConferenceManager.conference = new ConferenceState();
					ConferenceManager.conference.hosting = true;
					final ConferenceState state = ConferenceManager.conference;

					String title = null;
					String description = null;

					// A throwing provider is logged and treated as no match, so the invite still
					// goes out, with a null title and description.
					MatchInfoProvider provider = TokTv.getMatchInfoProvider();
					MatchInfo match = null;
					if (provider != null)
					{
						try
						{
							match = provider.getMatchInfo();
						}
						catch (Throwable err)
						{
							Log.e(_TAG, "unhandled error in TokTvSocialSelfieDataProvider.getMatchInfo() implementation", err);
						}
					}
					// The description is "awayName-homeName" with no spaces, and is sent only when
					// both fields are present.
					if (match != null)
					{
						title = match.matchKey;
						if (match.awayName != null && match.homeName != null) {
							description = match.awayName + "-" + match.homeName;
						}
					}

					TokTvClient.getInstance().inviteToRoom(users, title, description, new TokTvClient.Callback<RoomResultIq, Exception>() {
						@Override
						public void onSuccess(RoomResultIq result)
						{
							// Only the first returned room is used. server, port and channel must
							// be present and janus non-null, while node may be null; each string
							// passes through trim and emptyToNull before the checks.
							RoomInfo[] rooms = result.getRooms();
							if (rooms == null || rooms.length == 0)
							{
								onFailure(new Exception("no room returned by server"));
							}
							else
							{
								String server = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getServer()));
								String port = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getPort()));
								String node = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getNode()));
								String channel = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getChannel()));

								RoomInfo.Janus janus = rooms[0].getJanus();

								if (StringUtils.isBlank(server))
								{
									onFailure(new Exception("invalid room data returned by server (server is missing)"));
								}
								else if (StringUtils.isBlank(port))
								{
									onFailure(new Exception("invalid room data returned by server (port is missing)"));
								}
								else if (StringUtils.isBlank(channel))
								{
									onFailure(new Exception("invalid room data returned by server (channel is missing)"));
								}
								else if (janus == null)
								{
									onFailure(new Exception("invalid room data returned by server (janus node is missing)"));
								}
								else
								{
									String token = StringUtils.emptyToNull(StringUtils.trim(janus.getToken()));
									String mode = StringUtils.emptyToNull(StringUtils.trim(janus.getMode()));
									String[] iceServers = janus.getIceServers();

									// A Janus token and a non-empty ICE server list are also
									// required; mode "mix" sets mixed, while any other mode or
									// null leaves it false.
									if (token == null)
									{
										onFailure(new Exception("invalid room data returned by server (janus token is missing)"));
									}
									else if (iceServers == null || iceServers.length == 0)
									{
										onFailure(new Exception("invalid room data returned by server (janus ice server list is missing/empty)"));
									}
									else
									{
										synchronized (lock)
										{
											// If the conference ended or was replaced while the
											// request was out, the result is dropped and the
											// current state is left alone, since it no longer
											// belongs to this call.
											if (ConferenceManager.conference != state)
											{
												if (callback != null)
												{
													callback.onFailure(new Exception("conference ended"));
												}
												return;
											}
											// Invitees are recorded and each gets its own
											// no-answer timer before media connects; the ringback
											// is built for the first user only.
											Collections.addAll(ConferenceManager.conference.invitedUsers, users);
											for (User user : users)
											{
												scheduleNoAnswerTimeout(context, user);
											}

											beginConference(context, server, port, node, channel, token, "mix".equals(mode), iceServers, true);

											startRinger(context, users[0]);
											ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_STARTED);
										}

										// onSuccess is called outside the lock.
										if (callback != null)
										{
											callback.onSuccess();
										}
									}
								}
							}
						}

						@Override
						public void onError(Exception e)
						{
							onFailure(e);
						}

						// Any failure, including the validation errors above, returns the
						// conference fields to idle before the callback hears of it.
						public void onFailure(Exception e)
						{
							Log.e(_TAG, "unable to start conference", e);

							synchronized (lock)
							{
								ConferenceManager.inConference = false;
								ConferenceManager.conference = null;
								ConferenceManager.publishing = false;
								ConferenceManager.autoStartScheduled = false;
								ConferenceManager.publishedVideos.clear();
							}
							if (callback != null)
							{
								callback.onFailure(e);
							}
						}
					});
				}
			}
		}
		// Reached only when the room request was sent, because each refusal above returns from the
		// method; the value is the number of users invited.
		Analytics.track(context, "Social", "Talk", "Invite", (long) users.length);
	}

	/**
	 * Adds users to the active conference through another room invite. If any user is already in
	 * invitedUsers the whole call is refused. After the server succeeds, each user is recorded,
	 * given a no-answer timer and announced with onUserJoined, unless the conference ended
	 * meanwhile.
	 */
	public static void inviteToConference(final Context context, final User[] users, final InviteCallback callback)
	{
		synchronized (lock)
		{
			if (!ConferenceManager.inConference)
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("not in a conference"));
						}
					});
				}
				return;
			}
			else
			{
				for (final User user : users)
				{
					if (ConferenceManager.conference.invitedUsers.contains(user))
					{
						if (callback != null)
						{
							mainHandler.post(new Runnable() {
								public void run()
								{
									callback.onFailure(new Exception("user " + user.getId() + " already in the conference"));
								}
							});
						}
						return;
					}
				}

				if (!Session.isLoggedIn())
				{
					if (callback != null)
					{
						mainHandler.post(new Runnable() {
							public void run()
							{
								callback.onFailure(new Exception("user not registered"));
							}
						});
					}
					return;
				}
				else
				{
					String title = null;
					String description = null;

					MatchInfoProvider provider = TokTv.getMatchInfoProvider();
					MatchInfo match = null;
					if (provider != null)
					{
						try
						{
							match = provider.getMatchInfo();
						}
						catch (Throwable err)
						{
							Log.e(_TAG, "unhandled error in TokTvSocialSelfieDataProvider.getMatchInfo() implementation", err);
						}
					}
					if (match != null)
					{
						title = match.matchKey;
						if (match.awayName != null && match.homeName != null) {
							description = match.awayName + "-" + match.homeName;
						}
					}

					TokTvClient.getInstance().inviteToRoom(users, title, description, new TokTvClient.Callback<RoomResultIq, Exception>() {
						@Override
						public void onSuccess(RoomResultIq result)
						{
							synchronized (lock)
							{
								// The conference may have ended while the request was out; the
								// call then fails without touching state.
								if (!ConferenceManager.inConference)
								{
									onFailure(new Exception("not in a conference"));
									return;
								}
								for (User user : users)
								{
									ConferenceManager.conference.invitedUsers.add(user);
									scheduleNoAnswerTimeout(context, user);
									ConferenceManager.notifyUserJoined(user);
								}
							}
							if (callback != null)
							{
								callback.onSuccess();
							}
						}

						@Override
						public void onError(Exception e)
						{
							onFailure(e);
						}

						public void onFailure(Exception e)
						{
							Log.e(_TAG, "unable to invite user to conference", e);
							if (callback != null)
							{
								callback.onFailure(e);
							}
						}
					});
				}
			}
		}
		// Counted as a single invite whatever the number of users, and only when the request was
		// sent.
		Analytics.track(context, "Social", "Talk", "Invite", 1L);
	}

	/**
	 * Hangs up on one invitee; if that user was the last invitee, the conference ends as HANGUP
	 * once the server confirms.
	 */
	public static void retractInvite(final Context context, @NonNull final User user, final HangupCallback callback) {
		retractUserInvite(context, user, EndConferenceReason.HANGUP, callback);
	}

	/**
	 * Asks the server to withdraw one invite and, on confirmation, removes the user and sends
	 * onUserLeft; emptying invitedUsers ends the conference with the given reason, so a no-answer
	 * timeout ends it as NO_ANSWER. Refusals are posted to mainHandler; server results are not.
	 */
	private static void retractUserInvite(final Context context, @NonNull final User user, final EndConferenceReason reason, final HangupCallback callback)
	{
		synchronized (lock)
		{
			if (!ConferenceManager.inConference)
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("not in a conference"));
						}
					});
				}
			}
			else if (!ConferenceManager.conference.invitedUsers.contains(user))
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("uninvited user not in current conference"));
						}
					});
				}
			}
			else
			{
				// The room is addressed as nodeId, channelId, sessionId, the same order
				// endConference uses for returnRoom.
				TokTvClient.getInstance().retractRoom(user, conference.nodeId, conference.channelId, conference.sessionId, new TokTvClient.Callback<Void, Exception>() {
					@Override
					public void onSuccess(Void result)
					{
						synchronized (lock)
						{
							if (ConferenceManager.inConference)
							{
								ConferenceManager.conference.invitedUsers.remove(user);
								ConferenceManager.notifyUserLeft(user);

								if (ConferenceManager.conference.invitedUsers.size() == 0)
								{
									endConference(context, reason, null);
								}
							}
						}
						if (callback != null)
						{
							callback.onSuccess();
						}
					}

					@Override
					public void onError(Exception e)
					{
						onFailure(e);
					}

					public void onFailure(Exception e)
					{
						Log.e(_TAG, "unable to retract conference invite", e);
						if (callback != null)
						{
							callback.onFailure(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Tears down the active conference synchronously under the lock. Timers and ringback stop
	 * first; then, except for DISCONNECTED and RETRACTED, the room goes back through returnRoom.
	 * finalize detaches the client while conference is still set, resets the state, unregisters
	 * shake detection, disconnects media, stops ConferenceService and sends onMediaStopped; the
	 * caller's onSuccess is posted last.
	 */
	public static void endConference(final Context context, final EndConferenceReason reason, final EndConferenceCallback callback)
	{
		synchronized (lock)
		{
			if (!ConferenceManager.inConference)
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("not in a conference"));
						}
					});
				}
			}
			else
			{
				cancelAllTimeouts();
				stopRinger();

				final Runnable finalize = new Runnable() {
					public void run()
					{
						TokTvClient.getInstance().detach(ConferenceManager.conference);

						synchronized (lock)
						{
							// mediaReady is left as it is; isMediaReady still reports false
							// because inConference and publishing are cleared here.
							ConferenceManager.inConference = false;
							ConferenceManager.pendingRequest = null;
							ConferenceManager.conference = null;
							ConferenceManager.publishing = false;
							ConferenceManager.autoStartScheduled = false;
							ConferenceManager.publishedVideos.clear();
						}
						tv.tok.conference.ShakeDetector.unregister();
						mediaSession.disconnect();
						context.stopService(new Intent(context, ConferenceService.class));
						notifyMediaStopped();

						if (callback != null)
						{
							mainHandler.post(new Runnable() {
								public void run()
								{
									callback.onSuccess();
								}
							});
						}
					}
				};
				// A lost connection or a retraction by the inviter skips returnRoom; only the
				// local teardown runs.
				if (EndConferenceReason.DISCONNECTED.equals(reason) || EndConferenceReason.RETRACTED.equals(reason))
				{
					finalize.run();
				}
				else
				{
					// returnRoom has to run before finalize, which sets conference to null.
					TokTvClient.getInstance().returnRoom(conference.nodeId, conference.channelId, conference.sessionId, null);
					finalize.run();

					// HANGUP and NO_ANSWER log their own action before the general
					// CONFERENCE_ENDED; other reasons log only the latter.
					if (EndConferenceReason.HANGUP.equals(reason))
					{
						ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_HANGUP);
					}
					else if (EndConferenceReason.NO_ANSWER.equals(reason))
					{
						ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_NO_ANSWER);
					}
				}
				ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_ENDED);
			}
		}
	}

	/**
	 * Fetches a group photo descriptor for the current channel, or with a null channel outside a
	 * conference, and opens GroupPhotoActivity with its id, server URL, a match title and
	 * per-platform share texts. A missing element or share-text block leaves those extras null.
	 * conference is read once, without the lock, when the request is built.
	 */
	public static void requestGroupPhoto(final Context context, final GroupPhotoCallback callback)
	{
		MatchInfoProvider provider = TokTv.getMatchInfoProvider();
		MatchInfo match = null;
		if (provider != null)
		{
			try
			{
				match = provider.getMatchInfo();
			}
			catch (Throwable err)
			{
				Log.e(_TAG, "unhandled error in TokTvSocialSelfieDataProvider.getMatchInfo() implementation", err);
			}
		}

		final MatchInfo finalMatch = match;
		TokTvClient.getInstance().fetchGroupPhoto(
				(ConferenceManager.conference != null) ? ConferenceManager.conference.channelId : null,
				match,
				new TokTvClient.Callback<GroupPhotoIq, Exception>()
				{
					@Override
					public void onSuccess(GroupPhotoIq result)
					{
						String id = null;
						String url = null;
						String textDefault = null;
						String textFacebook = null;
						String textTwitter = null;
						String textInstagram = null;
						String textWeChat = null;

						GroupPhotoElement element = result.getElement();
						if (element != null)
						{
							id = element.getId();
							url = element.getServerUrl();

							ShareTexts share = element.getShareTexts();
							if (share != null)
							{
								textDefault = share.getDefaultText();
								textFacebook = share.getText(ShareTexts.Platform.FACEBOOK);
								textTwitter = share.getText(ShareTexts.Platform.TWITTER);
								textInstagram = share.getText(ShareTexts.Platform.INSTAGRAM);
								textWeChat = share.getText(ShareTexts.Platform.WECHAT);
							}
						}

						// This title is "awayName - homeName" with spaces, unlike the invite
						// description. It is empty unless both fields are present.
						String title = "";
						if (finalMatch != null && finalMatch.awayName != null && finalMatch.homeName != null)
						{
							title = finalMatch.awayName + " - " + finalMatch.homeName;
						}

						Intent intent = new Intent(context, GroupPhotoActivity.class);
						intent.putExtra("id"                 , id);
						intent.putExtra("serverURL"          , url);
						intent.putExtra("title"              , title);
						intent.putExtra("shareText_default"  , textDefault);
						intent.putExtra("shareText_facebook" , textFacebook);
						intent.putExtra("shareText_twitter"  , textTwitter);
						intent.putExtra("shareText_instagram", textInstagram);
						intent.putExtra("shareText_wechat"   , textWeChat);

						// An activity context launches through ActivityLauncher; any other context
						// needs FLAG_ACTIVITY_NEW_TASK.
						if(context instanceof Activity) {
							ActivityLauncher.launch(context, intent);
						} else {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}

						// Success is posted to the main thread; failure is reported on the thread
						// running the client callback.
						if (callback != null)
						{
							mainHandler.post(new Runnable() {
								public void run()
								{
									callback.onSuccess();
								}
							});
						}
					}

					@Override
					public void onError(Exception e)
					{
						onFailure(e);
					}

					public void onFailure(Exception e)
					{
						Log.e(_TAG, "unable to request group photo", e);
						if (callback != null)
						{
							callback.onFailure(e);
						}
					}
				});
	}

	/**
	 * Asks the server to play a sound URL in the current room; success is reported as soon as the
	 * request is sent, because no result callback is passed to TokTvClient.
	 */
	public static void playSound(final String url, final ActionCallback callback)
	{
		synchronized (lock)
		{
			if (!ConferenceManager.inConference)
			{
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onFailure(new Exception("not in a conference"));
						}
					});
				}
			}
			else
			{
				TokTvClient.getInstance().playSound(conference.sessionId, conference.channelId, url, null);
				if (callback != null)
				{
					mainHandler.post(new Runnable() {
						public void run()
						{
							callback.onSuccess();
						}
					});
				}
			}
		}
	}

	/**
	 * Joins a room someone else opened (hosting false) once the server grants the claim. Callers
	 * pass request roomId, channelId, serverUrl, serverId, so here serverId holds the request's
	 * serverUrl and serverUrl its serverId; beginConference then receives them so that
	 * conference.channelId becomes the request's serverId. It does nothing while a conference is
	 * active or with no session.
	 */
	private static void claimConference(final Context context, final User user, final String roomId, final String channelId, final String serverId, final String serverUrl, final String token, final boolean mixed, final String[] iceServers)
	{
		synchronized (lock)
		{
			if (ConferenceManager.inConference)
			{
				return;
			}
			Account myAccount = Session.getSession();
			User myUser = Session.getCurrentUser();
			if (myAccount == null || myUser == null)
			{
				return;
			}
			ConferenceManager.inConference = true;
			ConferenceManager.conference = new ConferenceState();
			ConferenceManager.conference.hosting = false;
			final ConferenceState state = ConferenceManager.conference;

			TokTvClient.getInstance().claimRoom(user, serverId, serverUrl, roomId, new TokTvClient.Callback<Void, Exception>() {
				@Override
				public void onSuccess(Void result)
				{
					synchronized (lock)
					{
						// A claim answered after the conference ended or was replaced is ignored.
						if (ConferenceManager.conference == state)
						{
							beginConference(context, roomId, channelId, serverId, serverUrl, token, mixed, iceServers, false);
						}
					}
				}

				@Override
				public void onError(Exception e)
				{
					onFailure(e);
				}

				public void onFailure(Exception e)
				{
					synchronized (lock)
					{
						ConferenceManager.inConference = false;
						ConferenceManager.conference = null;
						ConferenceManager.publishing = false;
						ConferenceManager.autoStartScheduled = false;
						ConferenceManager.publishedVideos.clear();
					}
				}
			});
		}
		// Tracked only when a claim request was sent; the early returns above skip it.
		Analytics.track(context, "Social", "Talk", "Claim", null);
	}

	/**
	 * Starts a hosted conference in a room already assigned, without asking the server: it does
	 * nothing while a conference is active or with no session; otherwise it records each distinct
	 * user as invited, announces it with onUserJoined and connects media at once. No no-answer
	 * timers or ringback are started here.
	 */
	private static void joinWithUsers(Context context, User[] users, String roomId, String channelId, String serverUrl, String serverId, String token, boolean mixed, String[] iceServers)
	{
		synchronized (lock)
		{
			if (!inConference)
			{
				Account myAccount = Session.getSession();
				User myUser = Session.getCurrentUser();
				if (myAccount != null && myUser != null)
				{
					inConference = true;
					conference = new ConferenceState();
					conference.hosting = true;

					if (users != null && users.length > 0)
					{
						for (User user : users)
						{
							if (!conference.invitedUsers.contains(user))
							{
								conference.invitedUsers.add(user);
								notifyUserJoined(user);
							}
						}
					}
					beginConference(context, roomId, channelId, serverUrl, serverId, token, mixed, iceServers, true);
				}
			}
		}
	}

	/**
	 * Hands a room back as returnRoom(serverUrl, serverId, roomId), the order endConference also
	 * uses with nodeId, channelId, sessionId.
	 */
	private static void sendCancel(String roomId, String serverUrl, String serverId)
	{
		TokTvClient.getInstance().returnRoom(serverUrl, serverId, roomId, null);
	}

	/**
	 * Hands the parked request to one resolver: a ClaimRequest is resolved with its inviting user,
	 * an InviteRequest without a user, and a JoinRequest is left to its prompt. Accept starts the
	 * claim or group join and decline returns the room; both act on the request captured here and
	 * then set pendingRequest to null.
	 */
	private static void dispatchPendingRequest(final Context context, final ConflictResolver resolver)
	{
		synchronized (lock)
		{
			if (pendingRequest != null)
			{
				if (pendingRequest instanceof ClaimRequest)
				{
					final ClaimRequest request = (ClaimRequest) pendingRequest;
					dispatchResolveUser(resolver, ((ClaimRequest) pendingRequest).user, new ConflictResolver.ConflictCallback() {
						public void onAccept()
						{
							synchronized (lock)
							{
								claimConference(context, request.user, request.roomId, request.channelId, request.serverUrl, request.serverId, request.token, request.mixed, request.iceServers);
								pendingRequest = null;
							}
						}

						public void onDecline()
						{
							synchronized (lock)
							{
								sendCancel(request.roomId, request.serverUrl, request.serverId);
								pendingRequest = null;
							}
						}
					});
				}
				else if (pendingRequest instanceof InviteRequest)
				{
					final InviteRequest request = (InviteRequest) pendingRequest;
					dispatchResolve(resolver, new ConflictResolver.ConflictCallback() {
						public void onAccept()
						{
							synchronized (lock)
							{
								joinWithUsers(context, request.users, request.roomId, request.channelId, request.serverUrl, request.serverId, request.token, request.mixed, request.iceServers);
								pendingRequest = null;
							}
						}

						public void onDecline()
						{
							synchronized (lock)
							{
								sendCancel(request.roomId, request.serverUrl, request.serverId);
								pendingRequest = null;
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Skipped once the user asked not to see it again; launches from the engine's foreground
	 * activity when there is one, else from the given context.
	 */
	private static void showCallToAction(Context context)
	{
		if(!CallToActionActivity.isDontShowAgain(context))
		{
			Activity activity = TokTvEngine.getInstance().getActivity();
			if(activity != null)
			{
				ActivityLauncher.launch(activity, new Intent(activity, CallToActionActivity.class));
			}
			else
			{
				ActivityLauncher.launch(context, new Intent(context, CallToActionActivity.class));
			}
		}
	}

	/**
	 * Resolver calls always run on the main thread: inline when already there, which means while
	 * the caller still holds lock, otherwise posted.
	 */
	private static void dispatchResolveUser(final ConflictResolver resolver, final User user, final ConflictResolver.ConflictCallback callback)
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			resolver.resolveUserWith(user, callback);
		}
		else
		{
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					resolver.resolveUserWith(user, callback);
				}
			});
		}
	}

	/**
	 * Same main-thread rule as dispatchResolveUser, for requests that carry no user.
	 */
	private static void dispatchResolve(final ConflictResolver resolver, final ConflictResolver.ConflictCallback callback)
	{
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			resolver.resolveWith(callback);
		}
		else
		{
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					resolver.resolveWith(callback);
				}
			});
		}
	}

	/**
	 * Each notify helper posts one runnable per listener to the main thread. The list is read
	 * under lock but delivery happens later, so a listener removed in between still receives
	 * events already posted.
	 */
	private static void notifyConferenceUpdated(final boolean hosting, final User[] users)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onConferenceUpdated(hosting, users);
					}
				});
			}
		}
	}

	private static void notifyMediaStopped()
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onMediaStopped();
					}
				});
			}
		}
	}

	private static void notifyUserJoined(final User user)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onUserJoined(user);
					}
				});
			}
		}
	}

	private static void notifyUserLeft(final User user)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onUserLeft(user);
					}
				});
			}
		}
	}

	private static void notifyUserUpdated(final User user)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onUserUpdated(user);
					}
				});
			}
		}
	}

	private static void notifyUserRemoved(final User user)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onUserRemoved(user);
					}
				});
			}
		}
	}

	private static void notifyVideoPublished(final User user, final View view)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onVideoPublished(user, view);
					}
				});
			}
		}
	}

	private static void notifyVideoUnpublished(final User user, final View view)
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onVideoUnpublished(user, view);
					}
				});
			}
		}
	}

	private static void notifyMediaReady()
	{
		synchronized (lock)
		{
			for (final ConferenceListener listener : listeners)
			{
				mainHandler.post(new Runnable() {
					public void run()
					{
						listener.onMediaReady();
					}
				});
			}
		}
	}

	/**
	 * One remote video as announced by the media session; user may be null, and onVideoLeft
	 * matches entries by view identity.
	 */
	private static class PublishedVideo
	{
		User user;
		TextureView view;
	}

	/**
	 * No-op implementation of every event; subclasses override only the ones they use.
	 */
	public static class EmptyConferenceListener implements ConferenceManager.ConferenceListener
	{
		@Override public void onMediaReady() { }
		@Override public void onUserJoined(User user) { }
		@Override public void onUserLeft(User user) { }
		@Override public void onUserUpdated(User user) { }
		@Override public void onUserRemoved(User user) { }
		@Override public void onVideoPublished(User user, View remoteView) { }
		@Override public void onVideoUnpublished(User user, View remoteView) { }
		@Override public void onConferenceUpdated(boolean hosting, User[] users) { }
		@Override public void onMediaStopped() { }
	}

	/**
	 * Every method here is invoked on the main thread through mainHandler.
	 */
	public interface ConferenceListener
	{
		/**
		 * Sent when media starts in beginConference and replayed by addListener; users is a
		 * snapshot of invitedUsers.
		 */
		void onConferenceUpdated(boolean hosting, User[] users);
		/**
		 * Sent once per teardown, from endConference.
		 */
		void onMediaStopped();
		void onUserJoined(User user);
		void onUserLeft(User user);
		/**
		 * onUserUpdated follows every media-level join and onUserRemoved every media-level leave,
		 * on both hosting and claiming sides.
		 */
		void onUserUpdated(User user);
		void onUserRemoved(User user);
		/**
		 * @param user
		 *     The user who published the video.
		 * @param remoteView
		 *     The video stream's rendering target's container view.
		 */
		void onVideoPublished(User user, View remoteView);
		/**
		 * @param user
		 *     The user who terminated the video's publication.
		 * @param remoteView
		 *     The published video stream's rendering container view.
		 */
		void onVideoUnpublished(User user, View remoteView);
		/**
		 * Sent when the media session reports ready during a conference, whether or not video is
		 * being published.
		 */
		void onMediaReady();
	}

	/**
	 * Decides whether a pending conference request is accepted or declined.
	 */
	public interface ConflictResolver
	{
		/**
		 * onAccept starts the claim or group join, onDecline hands the room back; both clear
		 * pendingRequest.
		 */
		interface ConflictCallback {
			void onAccept();
			void onDecline();
		}

		void resolveWith(ConflictCallback callback);
		/**
		 * resolveUserWith serves claims and carries the inviting user; resolveWith serves group
		 * invites.
		 */
		void resolveUserWith(User user, ConflictCallback callback);
	}

	/**
	 * Room coordinates of an incoming request, held until it is accepted or declined; JoinRequest
	 * is decided by a prompt, ClaimRequest and InviteRequest by the front resolver.
	 */
	private static abstract class PendingRequest
	{
		String roomId;
		String channelId;
		String serverId;
		String serverUrl;
		String token;
		boolean mixed;
		String[] iceServers;
	}

	private static class JoinRequest extends PendingRequest
	{
		User user;
	}

	private static class ClaimRequest extends PendingRequest
	{
		User user;
	}

	private static class InviteRequest extends PendingRequest
	{
		User[] users;
	}

	/**
	 * invitedUsers are the people asked by the host; joinedUsers are those the media session
	 * reports as connected. The identity of this object tells async callbacks whether their
	 * conference is still the current one.
	 */
	private static class ConferenceState
	{
		final List<User> invitedUsers = new ArrayList<User>();
		final List<User> joinedUsers = new ArrayList<User>();
		String sessionId;
		String roomId;
		String channelId;
		String nodeId;
		String nodeUrl;
		boolean mixed;
		String[] iceServers;

		/**
		 * true when this side opened the conference through inviteUsers or joinWithUsers, false
		 * after a claim.
		 */
		boolean hosting;
	}

	public interface GroupPhotoCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}

	public interface ActionCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}

	/**
	 * DISCONNECTED and RETRACTED end without returnRoom; HANGUP and NO_ANSWER also log their own
	 * action.
	 */
	public enum EndConferenceReason
	{
		HANGUP,
		NO_ANSWER,
		DISCONNECTED,
		RETRACTED,
		NO_USERS_LEFT,
	}

	public interface EndConferenceCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}

	public interface HangupCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}

	public interface StartCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}

	public interface InviteCallback
	{
		void onSuccess();
		void onFailure(Exception e);
	}
}
