/*
 * Keeps one in-memory User object per bare JID, backed by rows of a "users" table reached through
 * a content provider URI, and keeps both in step with the remote roster, profile edits, friendship
 * changes and presence. Lookups first check a weak-reference cache and otherwise read the row, or
 * insert one if none exists. Roster, profile, friendship and online changes are wrapped as
 * QueuedTask objects and run one at a time, in submission order, on a single worker thread that
 * enqueueTask starts on demand. After a change, roster, online and per-user listeners are notified
 * by posting to a main-thread Handler. Profile uploads, roster fetches and picture downloads go
 * through TokTvClient and FileDownloader, and their results come back either through the queue or
 * by writing the row directly.
 */
package tv.tok.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.net.FileDownloader;
import tv.tok.queue.UserActionQueue;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Session;
import tv.tok.util.ContextTask;
import tv.tok.util.HashUtils;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.extroster.ExtRosterItem;
import tv.tok.xmpp.extroster.ExtRosterUser;
import tv.tok.xmpp.profile.ValidateProfileError;

public class UserManager {

    private static final String TAG = TokTvConfig.logTagPrefix+".UserManager";

    /**
     * Bound to the main looper. Listener notifications and load callbacks are posted through it,
     * so they run on the UI thread rather than on the queue worker or on a network callback
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Cache used to store the user references */
    private static final Map<String, WeakReference<User>> usersByJid = new HashMap<String, WeakReference<User>>();

    /**
     * Users with a roster fetch in flight. Its monitor also guards loadCallbacks, so a second
     * refresh for the same user only adds its listener and does not start another fetch. Holding a
     * User here keeps it strongly reachable, so its cache entry cannot be cleared while the fetch
     * runs.
     */
    private static final List<User> loadingUsers = new ArrayList<User>();

    /**
     * Listeners waiting for a user's fetch, keyed by the User object. Entries are added and
     * drained only under the loadingUsers lock.
     */
    private static final Map<User,List<UserLoadListener>> loadCallbacks = new HashMap<User, List<UserLoadListener>>();

    /**
     * Users whose picture download was started while their local file was missing. It stops a
     * second download from starting for the same user until the first one reports back.
     */
    private static final List<User> downloadingPictures = new ArrayList<User>();

    /**
     * Set by initPictureCache. pictureFile builds every saved or downloaded picture path under
     * this directory, so initPictureCache has to run before any profile picture is written.
     */
    private static File pictureDir;

    /**
     * fillUserFromCursor reads columns by index 0 to 13, so the positions here must match those
     * indexes. createUserLoader uses the same projection, so its cursors can be passed straight to
     * userFromCursor.
     */
    private static final String[] COLUMNS = new String[]{ "_id", "jid", "type", "profile_ts", "profile_firstname",
            "profile_lastname", "profile_nickname", "profile_displayname_short", "profile_displayname_long",
            "profile_picture_url", "profile_picture_path", "friend_status", "friend_online", "capabilities" };

    /**
     * FIFO of pending tasks. Its monitor also guards queueThread, and it is the object the worker
     * waits on and enqueueTask notifies.
     */
    private static final List<QueuedTask> taskQueue = new ArrayList<QueuedTask>();

    /**
     * The running worker, or null when none runs. enqueueTask sets it and runTaskQueue clears it
     * just before exiting, both under the taskQueue lock.
     */
    private static Thread queueThread;

    /**
     * The directory is named after the environment and lives under the app cache dir, so pictures
     * from different environments never share files. If mkdirs fails, later writes into the
     * directory fail and are logged by applyProfile or by the download failure callback.
     */
    public static void initPictureCache(Context context) {
        TokTvEnvironment env = TokTvEnvironment.getInstance(context);
        pictureDir = new File(context.getCacheDir(), env.getEnvironmentName()+"/toktv-pictures");
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
    }

    /**
     * Trims the username, encodes it into a JID local part and appends the current environment's
     * XMPP host. For " bob " the key is encodeJid("bob")+"@"+host and fullJid is that key plus
     * "/"+appId. A new User first takes the row's values, or gets a new row, and only then enters
     * the cache. All of this happens under the cache lock, so concurrent callers asking for the
     * same JID receive the same object.
     */
    public static User getUserByUsername(Context context, String username) {
        String trimmed = StringUtils.trim(username);
        if (StringUtils.isEmpty(trimmed)) {
            throw new RuntimeException("Invalid empty or null username: "+trimmed);
        }
        // The environment comes from TokTvConfig.appContext, not from the context argument. The
        // argument is only used for the content resolver in loadOrInsertUser.
        TokTvEnvironment env = TokTvEnvironment.getInstance(TokTvConfig.appContext);
        String localPart = TokTvClient.encodeJid(trimmed);
        String jid = localPart+"@"+env.getXmppHost();
        // The row query or insert runs while holding the cache lock, so every other cache lookup
        // waits for that database round trip.
        synchronized (usersByJid) {
            WeakReference<User> ref = usersByJid.get(jid);
            User user = ref != null ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = trimmed;
                user.localPart = localPart;
                user.jid = jid;
                user.fullJid = jid+"/"+env.getAppId();
                loadOrInsertUser(context, user);
                usersByJid.put(jid, new WeakReference<User>(user));
            }
            return user;
        }
    }

    /**
     * Like getUserByUsername, but the input is an already encoded local part. The readable
     * username is produced by decoding it instead. An empty input throws with the same username
     * wording.
     */
    public static User getUserByLocalPart(Context context, String localPart) {
        String trimmed = StringUtils.trim(localPart);
        if (StringUtils.isEmpty(trimmed)) {
            throw new RuntimeException("Invalid empty or null username: "+trimmed);
        }
        TokTvEnvironment env = TokTvEnvironment.getInstance(TokTvConfig.appContext);
        String jid = trimmed+"@"+env.getXmppHost();
        synchronized (usersByJid) {
            WeakReference<User> ref = usersByJid.get(jid);
            User user = ref != null ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = TokTvClient.decodeJid(trimmed);
                user.localPart = trimmed;
                user.jid = jid;
                user.fullJid = jid+"/"+env.getAppId();
                loadOrInsertUser(context, user);
                usersByJid.put(jid, new WeakReference<User>(user));
            }
            return user;
        }
    }

    /**
     * Accepts a bare or a full JID, but caches by bare JID. So "a@h/x" and "a@h" resolve to one
     * User, and whichever call creates it fixes its fullJid. If "a@h/x" comes first, a later "a@h"
     * returns the same object with fullJid still "a@h/x".
     */
    public static User getUserByJid(Context context, String jid) throws InvalidJidException {
        ParsedJid parsed = parseJid(jid);
        synchronized (usersByJid) {
            WeakReference<User> ref = usersByJid.get(parsed.bareJid);
            User user = ref != null ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = parsed.username;
                user.localPart = parsed.localPart;
                user.jid = parsed.bareJid;
                user.fullJid = parsed.fullJid;
                loadOrInsertUser(context, user);
                usersByJid.put(parsed.bareJid, new WeakReference<User>(user));
            }
            return user;
        }
    }

    /**
     * Splits at the first '@' and then at the first '/' after it. Traces: "alice@host/web" gives
     * local part "alice", bare JID "alice@host" and full JID "alice@host/web". "alice@host" and
     * "alice@host/" both take the own environment's appId as the resource. "alice@/web" throws
     * because the server part starts with '/'.
     */
    private static ParsedJid parseJid(String jid) throws InvalidJidException {
        String trimmed = StringUtils.trim(jid);
        if (StringUtils.isEmpty(trimmed)) {
            throw new InvalidJidException("Invalid jid: "+trimmed);
        }
        int pos = trimmed.indexOf('@');
        // pos -1 means there is no '@', and pos 0 means an empty local part as in "@host". pos at
        // the last index means nothing follows the '@' as in "bob@". All three are rejected.
        if (pos <= 0 || pos >= trimmed.length()-1) {
            throw new InvalidJidException("Invalid jid: "+trimmed);
        }
        String localPart = trimmed.substring(0, pos);
        String server = trimmed.substring(pos+1);
        String appId;
        pos = server.indexOf('/');
        if (pos < 0) { // server has no appId
            appId = TokTvEnvironment.getInstance(TokTvConfig.appContext).getAppId(); // add the own appId
        }
        else if (pos <= 0) { // server is empty
            throw new InvalidJidException("Invalid jid: "+trimmed);
        }
        else { // server and appId are present
            appId = server.substring(pos+1);
            server = server.substring(0, pos);
            if (appId.isEmpty()) {
                appId = TokTvEnvironment.getInstance(TokTvConfig.appContext).getAppId(); // add the own appId
            }
        }
        String barJid = localPart+"@"+server;
        ParsedJid result = new ParsedJid();
        result.username = TokTvClient.decodeJid(localPart);
        result.localPart = localPart;
        result.bareJid = barJid;
        result.fullJid = barJid + "/" + appId;
        return result;
    }

    /**
     * If a row with this JID exists, all of its columns are copied onto the User, including the
     * row id. Otherwise a row is inserted from the User's current fields and its new id is stored.
     * A null cursor counts as "no row". A failed insert is only logged, and the User is still
     * returned and cached by the caller.
     */
    private static void loadOrInsertUser(Context context, User user) {
        boolean exist = false;
        Cursor cursor = queryRaw(context, "users", COLUMNS, "jid = ?", user.jid);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    fillUserFromCursor(cursor, user);
                    exist = true;
                }
            }
            finally {
                cursor.close();
            }
        }
        if (!exist) {
            try {
                insertUser(context, user);
            }
            catch (Exception ex) {
                Log.e(TAG, "unable to insert new user on db", ex);
            }
        }
    }

    /**
     * Treats the given roster as the complete friend list and runs on the queue worker, so the
     * caller should not change the list after handing it over. First, rows with status BOTH, TO or
     * FROM whose JID matches no roster user are reset to NONE and removed from recents; BLOCKED
     * rows are not selected and keep their status. Then every roster user is applied without
     * per-item roster notifications or user-action queuing, and one roster notification is sent at
     * the end.
     */
    public static void syncRoster(Context context, final List<ExtRosterItem> roster) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                // remove all local friends that are not anymore in the remote roster
                List<User> toBeRemoved = new ArrayList<User>();
                // 1, 2 and 3 are the friendStatusToInt codes for BOTH, TO and FROM.
                Cursor cursor = queryRaw(context, "users", COLUMNS, "friend_status IN (1, 2, 3)");
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            User user = userFromCursor(cursor);
                            if (user != null) {
                                boolean exist = false;
                                for (ExtRosterItem item : roster) {
                                    // Matches the roster item's JID string against the User's bare
                                    // JID with equals, so a roster user counts as present only on
                                    // an exact string match.
                                    if (item instanceof ExtRosterUser && item.getJid().equals(user.getJid())) {
                                        exist = true;
                                        break;
                                    }
                                }
                                if (!exist) {
                                    toBeRemoved.add(user);
                                }
                            }
                        }
                    }
                    finally {
                        cursor.close();
                    }
                }
                // Removals are applied only after the cursor is closed. The Users come from
                // userFromCursor and are therefore the cached instances, so anyone holding them
                // sees the reset status.
                for (User user : toBeRemoved) {
                    user.friendStatus = User.FriendStatus.NONE;
                    updateUserColumns(context, user, "friend_status");
                    RecentListManager.removeUser(user);
                }
                // add or update all remote friends found in the new roster
                for (ExtRosterItem item : roster) {
                    if (item instanceof ExtRosterUser) {
                        applyRosterUser(context, (ExtRosterUser)item, false);
                    }
                }
                notifyRosterChanged();
            }
        });
    }

    /**
     * A single bulk update clears the column for all online rows. Then every live cached User is
     * cleared too, so memory and rows agree. Users not in memory read 0 when next loaded.
     */
    public static void resetOnlineStatus(Context context) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                ContentValues cv = new ContentValues();
                cv.put("friend_online", 0);
                updateRows(context, "users", cv, "friend_online != 0");
                synchronized (usersByJid) {
                    for (WeakReference<User> ref : usersByJid.values()) {
                        User user = ref.get();
                        if (user != null) {
                            user.online = false;
                        }
                    }
                }
                notifyRosterChanged();
            }
        });
    }

    /**
     * Bulk-clears friendship and online state on rows with a nonzero status, then mirrors the
     * change on every live cached User. Recents are not touched here.
     */
    public static void resetFriendStatus(Context context) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                ContentValues cv = new ContentValues();
                cv.put("friend_status", 0);
                cv.put("friend_online", 0);
                updateRows(context, "users", cv, "friend_status != 0");
                synchronized (usersByJid) {
                    for (WeakReference<User> ref : usersByJid.values()) {
                        User user = ref.get();
                        if (user != null) {
                            user.friendStatus = User.FriendStatus.NONE;
                            user.online = false;
                        }
                    }
                }
                notifyRosterChanged();
            }
        });
    }

    /**
     * Resolves the User from the JID, creating its row if it has none, and clears status and
     * online in one update only if either was set. The roster notification and the recents removal
     * happen even when nothing changed.
     */
    public static void resetUserFriendship(Context context, final String jid) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                User user;
                try {
                    user = getUserByJid(context, jid);
                }
                catch (InvalidJidException ex) {
                    Log.w(TAG, "invalid jid saved in remote roster", ex);
                    return;
                }
                boolean changedFriend = !User.FriendStatus.NONE.equals(user.friendStatus);
                boolean changedOnline = user.online;
                if (changedFriend || changedOnline) {
                    user.friendStatus = User.FriendStatus.NONE;
                    user.online = false;
                    updateUserColumns(context, user, "friend_status", "friend_online");
                }
                notifyRosterChanged();
                RecentListManager.removeUser(user);
            }
        });
    }

    /**
     * Non-user roster items are dropped before queuing. User items are applied with roster
     * notification on, so recents, roster listeners and the user action queue react to the change.
     */
    public static void onRosterItemChanged(final Context context, final ExtRosterItem item) {
        if (item != null && item instanceof ExtRosterUser) {
            enqueueTask(context, new QueuedTask() {
                @Override
                protected void execute() {
                    applyRosterUser(context, (ExtRosterUser)item, true);}
            });
        }
    }

    /**
     * Merges one roster entry into the cached User and its row. Each field is compared and only
     * changed columns are written, plus profile_ts, so every call updates the row. Names are
     * trimmed and turned from empty to null before comparing, so " Ann " against a stored "Ann" is
     * no change, and "" against null is no change either. User listeners fire for profile,
     * picture, type or capability changes. A friendship change alone only reaches recents and, if
     * requested, the roster listeners.
     */
    private static void applyRosterUser(Context context, ExtRosterUser item, boolean notifyRosterChanged) {
        String jid = item.getJid();
        User user;
        try {
            user = getUserByJid(context, jid);
        }
        catch (InvalidJidException ex) {
            Log.w(TAG, "invalid jid saved in remote roster", ex);
            return;
        }
        List<String> changedColumns = new ArrayList<String>();
        // When no session is logged in, the entry is stored as no friendship, whatever the roster
        // says.
        User.FriendStatus newFriendStatus = Session.isLoggedIn() ? toUserFriendStatus(item.getFriendStatus()) : User.FriendStatus.NONE;
        boolean changedFriend = !newFriendStatus.equals(user.friendStatus);
        if (changedFriend) {
            user.friendStatus = newFriendStatus;
            changedColumns.add("friend_status");
        }
        boolean changedProfile = false;
        String first = StringUtils.trim(item.getFirstName());
        first = StringUtils.emptyToNull(first);
        if (!StringUtils.areEqual(first, user.firstName)) {
            user.firstName = first;
            changedColumns.add("profile_firstname");
            changedProfile = true;
        }
        String last = StringUtils.trim(item.getLastName());
        last = StringUtils.emptyToNull(last);
        if (!StringUtils.areEqual(last, user.lastName)) {
            user.lastName = last;
            changedColumns.add("profile_lastname");
            changedProfile = true;
        }
        String nick = StringUtils.trim(item.getNickName());
        nick = StringUtils.emptyToNull(nick);
        if (!StringUtils.areEqual(nick, user.nickName)) {
            user.nickName = nick;
            changedColumns.add("profile_nickname");
            changedProfile = true;
        }
        // If any of the three name parts changed, both display names are recomputed and both
        // columns are written, even when the resulting strings are the same.
        if (changedProfile) {
            updateDisplayNames(user);
            changedColumns.add("profile_displayname_short");
            changedColumns.add("profile_displayname_long");
        }
        // A new URL makes the cached file stale, so it is deleted and the path cleared.
        // downloadPicture will then fetch a file named after the new URL's hash.
        String picture_url = item.getAvatarUrl();
        if (!StringUtils.areEqual(picture_url, user.pictureUrl)) {
            user.pictureUrl = picture_url;
            changedColumns.add("profile_picture_url");
            changedProfile = true;
            if (user.picturePath != null) {
                new File(user.picturePath).delete();
                user.picturePath = null;
                changedColumns.add("profile_picture_path");
            }
        }
        boolean isBot = item.isBot();
        if (user.bot != isBot) {
            user.bot = isBot;
            changedColumns.add("type");
            changedProfile = true;
        }
        // Roster capabilities are mapped one to one and repeats are dropped. Values not listed in
        // the switch leave cap null and are skipped.
        List<User.Capability> capabilities = new ArrayList<User.Capability>();
        List<ExtRosterCapability> roster_capabilities = item.getCapabilities();
        if (roster_capabilities != null) {
            for (ExtRosterCapability roster_cap : roster_capabilities) {
                User.Capability cap = null;
                switch (roster_cap) {
                    case CHAT: cap = User.Capability.CHAT; break;
                    case CHAT_PICTURES: cap = User.Capability.CHAT_PICTURES; break;
                    case CHAT_SOUNDS: cap = User.Capability.CHAT_SOUNDS; break;
                    case CHAT_PTT: cap = User.Capability.CHAT_PTT; break;
                    case TALK: cap = User.Capability.TALK; break;
                    case TALK_WEBRTC: cap = User.Capability.TALK_WEBRTC; break;
                    case TALK_S2V: cap = User.Capability.TALK_S2V; break;
                    case PERMANENT: cap = User.Capability.PERMANENT; break;
                }
                if (cap != null && !capabilities.contains(cap)) {
                    capabilities.add(cap);
                }
            }
        }
        // The lists are compared as sets, by size and then by membership, so order alone is no
        // change: stored [CHAT, TALK] against [TALK, CHAT] is unchanged. A null stored list counts
        // as changed only if the new list is non-empty.
        boolean changedCapabilities;
        if (user.capabilities == null) {
            changedCapabilities = capabilities.size() > 0;
        }
        else if (user.capabilities.size() != capabilities.size()) {
            changedCapabilities = true;
        }
        else {
            changedCapabilities = false;
            for (User.Capability cap : capabilities) {
                if (!user.capabilities.contains(cap)) {
                    changedCapabilities = true;
                    break;
                }
            }
        }
        if (changedCapabilities) {
            user.capabilities = capabilities;
            changedColumns.add("capabilities");
        }
        // Stamped on every merge. refreshUserWithCallback uses this value to skip a new fetch for
        // 24 hours.
        user.profileTimestamp = new Date();
        changedColumns.add("profile_ts");
        updateUserColumns(context, user, changedColumns.toArray(new String[changedColumns.size()]));
        if (changedProfile || changedCapabilities) {
            notifyUserUpdated(user);
        }
        if (changedFriend) {
            if (User.FriendStatus.BOTH.equals(user.friendStatus)) { // update recents if now it's a mutual friendship
                RecentListManager.touchUser(user);
            }
            else if (User.FriendStatus.NONE.equals(user.friendStatus)) { // remove recents if now it's not a friendship anymore
                RecentListManager.removeUser(user);
            }
            // syncRoster passes false. Its batch then sends a single notification itself, and none
            // of its users enter the user action queue.
            if (notifyRosterChanged) {
                notifyRosterChanged();
                // immediately send the user to the user action queue if now I got a request from this user
                if (User.FriendStatus.FROM.equals(user.getFriendStatus())) {
                    UserActionQueue.addUser(context, user);
                }
            }
        }
    }

    /**
     * Queues the change so it runs in order with the other user tasks. The picture array is held
     * by reference until the task runs.
     */
    public static void updateProfile(final Context context, final User user, final String first, final String last,
                                     final String nick, final byte[] picture) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                applyProfile(context, user, first, last, nick, picture);
            }
        });
    }

    /**
     * Stores the name values exactly as given, with no trim or empty-to-null step, unlike
     * applyRosterUser. The picture is compared by content hash against the current local file. A
     * null or empty array, and an unreadable local file, each count as "no picture". So a null
     * picture with an existing file deletes the file and clears the path and URL, while null with
     * no file changes nothing.
     */
    private static void applyProfile(Context context, User user, String first, String last,
                                     String nick, byte[] picture) {
        List<String> changedColumns = new ArrayList<String>();
        boolean changedProfile = false;
        if (!StringUtils.areEqual(first, user.firstName)) {
            user.firstName = first;
            changedProfile = true;
            changedColumns.add("profile_firstname");
        }
        if (!StringUtils.areEqual(last, user.lastName)) {
            user.lastName = last;
            changedProfile = true;
            changedColumns.add("profile_lastname");
        }
        if (!StringUtils.areEqual(nick, user.nickName)) {
            user.nickName = nick;
            changedProfile = true;
            changedColumns.add("profile_nickname");
        }
        if (changedProfile) {
            updateDisplayNames(user);
            changedColumns.add("profile_displayname_short");
            changedColumns.add("profile_displayname_long");
        }
        String remoteHash = null;
        if (picture != null && picture.length > 0) {
            remoteHash = HashUtils.hash(picture);
        }
        String localPath = user.getPicturePath();
        String localHash = null;
        if (localPath != null) {
            byte[] curr_picture = null;
            try {
                curr_picture = IoUtils.readBytes(new File(localPath));
            }
            catch (IOException ex) {
                Log.e(TAG, "unable to read local profile picture at path "+localPath, ex);
            }
            if (curr_picture != null && curr_picture.length > 0) {
                localHash = HashUtils.hash(curr_picture);
            }
        }
        // On a mismatch the old file is removed, and the new bytes are written under a name that
        // contains their hash. The path is set only if that write succeeded, so a failed write
        // leaves the user without a picture rather than pointing at a missing file.
        if (!StringUtils.areEqual(remoteHash, localHash)) {
            if (localPath != null) {
                new File(localPath).delete();
            }
            changedProfile = true;
            changedColumns.add("profile_picture_url");
            // No URL is known here. Clearing it makes downloadPicture do nothing for this user, so
            // the local bytes are not replaced by the previous remote picture.
            user.pictureUrl = null;
            user.picturePath = null;
            if (remoteHash != null) {
                // The name joins the JID hash and the content hash, so new content always gets a
                // new file name.
                File localFile = pictureFile(user, remoteHash);
                boolean saved = true;
                try {
                    IoUtils.writeBytes(picture, localFile);
                }
                catch (IOException ex) {
                    Log.e(TAG, "unable to write local picture, path "+localFile.getAbsolutePath(), ex);
                    saved = false;
                }
                if (saved) {
                    user.picturePath = localFile.getAbsolutePath();
                }
            }
            changedColumns.add("profile_picture_path");
        }
        user.profileTimestamp = new Date();
        changedColumns.add("profile_ts");
        updateUserColumns(context, user, changedColumns.toArray(new String[changedColumns.size()]));
        if (changedProfile) {
            notifyUserUpdated(user);
        }
    }

    /**
     * Uses the first name if set, else the last name, else the nickname. First "Ann" with last
     * "Lee" gives short "Ann" and long "Ann Lee". Last "Lee" alone gives "Lee" for both. The
     * nickname is used only when both first and last names are null, and with no names at all both
     * become null.
     */
    private static void updateDisplayNames(User user) {
        if (user.firstName != null) {
            user.displayNameShort = user.firstName;
            if (user.lastName != null) {
                user.displayNameLong = user.firstName+" "+user.lastName;
            }
            else {
                user.displayNameLong = user.firstName;
            }
        }
        else if (user.lastName != null) {
            user.displayNameShort = user.lastName;
            user.displayNameLong = user.lastName;
        }
        else if (user.nickName != null) {
            user.displayNameShort = user.nickName;
            user.displayNameLong = user.nickName;
        }
        else {
            user.displayNameShort = null;
            user.displayNameLong = null;
        }
    }

    /**
     * Sets a status decided by the caller rather than by a roster item, and forces NONE when no
     * session is logged in. Writes, notifications and recents changes happen only when the status
     * actually changes. Unlike applyRosterUser, a FROM status does not add the user to the user
     * action queue.
     */
    public static void setFriendStatus(Context context, final User target,
                                       final ExtRosterUser.FriendStatus friendStatus) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                User.FriendStatus status = Session.isLoggedIn() ? toUserFriendStatus(friendStatus) : User.FriendStatus.NONE;
                if (!status.equals(target.friendStatus)) {
                    target.friendStatus = status;
                    updateUserColumns(context, target, "friend_status");
                    notifyRosterChanged();
                    if (User.FriendStatus.BOTH.equals(target.friendStatus)) { // update recents if now it's a mutual friendship
                        RecentListManager.touchUser(target);
                    }
                    else if (User.FriendStatus.NONE.equals(target.friendStatus)) { // remove recents if now it's not a friendship anymore
                        RecentListManager.removeUser(target);
                    }
                }
            }
        });
    }

    /**
     * Presence is stored only for users whose status is BOTH or FROM. For a TO, NONE or BLOCKED
     * user the call has no effect. quiet suppresses only the online listeners; roster listeners
     * are notified either way.
     */
    public static void setOnline(Context context, final User target, final boolean online, final boolean quiet) {
        enqueueTask(context, new QueuedTask() {
            @Override
            protected void execute() {
                if (online != target.online) {
                    User.FriendStatus friendStatus = target.getFriendStatus();
                    if (User.FriendStatus.BOTH.equals(friendStatus) || User.FriendStatus.FROM.equals(friendStatus)) {
                        target.online = online;
                        updateUserColumns(context, target, "friend_online");
                        notifyRosterChanged();
                        if (!quiet) {
                            notifyOnlineChanged(target, online);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not on the queue. Each row becomes the cached User for its JID,
     * and that User's fields are overwritten from the row. Rows with an unparsable JID are
     * skipped, and a null cursor gives an empty array.
     */
    @NonNull
    public static User[] queryUsers(Context context, String searchTerm, UserSelection[] selections, UserSort[] sort, int limit) {
        List<User> users = new ArrayList<User>();
        Cursor cursor = queryOrdered(context, "users", COLUMNS, buildSelectionClause(searchTerm, selections), null, buildSortClause(sort, limit));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        users.add(user);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        return users.toArray(new User[users.size()]);
    }

    /**
     * Joins the selections with OR inside parentheses, then adds the name search with AND.
     * Selections [FRIENDS_BOTH, FRIENDS_FROM] with term "a_b" give "(friend_status = 1 OR
     * friend_status = 3) AND profile_displayname_long LIKE '%a\_b%' ESCAPE '\'". Returns null,
     * meaning no filter, when both parts are empty.
     */
    private static String buildSelectionClause(String searchTerm, UserSelection[] selections) {
        StringBuilder where = new StringBuilder();
        if (selections != null && selections.length > 0) {
            where.append("(");
            for (int i = 0; i < selections.length; i++) {
                UserSelection sel = selections[i];
                if (i > 0) where.append(" OR ");
                switch (sel) {
                    // FRIENDS_ANY matches every code other than 0, BLOCKED included.
                    case FRIENDS_ANY:
                        where.append("friend_status");
                        where.append(" != ");
                        where.append(friendStatusToInt(User.FriendStatus.NONE));
                        break;
                    case FRIENDS_BOTH:
                        where.append("friend_status");
                        where.append(" = ");
                        where.append(friendStatusToInt(User.FriendStatus.BOTH));
                        break;
                    case FRIENDS_NONE:
                        where.append("friend_status");
                        where.append(" = ");
                        where.append(friendStatusToInt(User.FriendStatus.NONE));
                        break;
                    case FRIENDS_FROM:
                        where.append("friend_status");
                        where.append(" = ");
                        where.append(friendStatusToInt(User.FriendStatus.FROM));
                        break;
                    case FRIENDS_TO:
                        where.append("friend_status");
                        where.append(" = ");
                        where.append(friendStatusToInt(User.FriendStatus.TO));
                        break;
                    case FRIENDS_BLOCKED:
                        where.append("friend_status");
                        where.append(" = ");
                        where.append(friendStatusToInt(User.FriendStatus.BLOCKED));
                        break;
                }
            }
            where.append(")");
        }
        // The term is written into the SQL literal because both queries pass no selection
        // arguments. Backslash is escaped first so the escapes added for '%' and '_' are not
        // doubled, and quotes are doubled to stay inside the literal.
        if (!StringUtils.isEmpty(searchTerm)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("profile_displayname_long");
            where.append(" LIKE ");
            where.append("'%");
            where.append(searchTerm.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''"));
            where.append("%' ESCAPE '\\'");
        }
        return where.length() > 0 ? where.toString() : null;
    }

    /**
     * Keys are applied in array order, joined with ", ". DISPLAY_NAME_ASC first sorts on "IS
     * NULL", which puts rows without a display name last. With no keys, rows are ordered by _id. A
     * positive limit is appended to the same string, since the resolver query has no separate
     * limit argument. [FRIEND_ONLINE_DESC] with 20 gives "friend_online DESC  LIMIT 20".
     */
    private static String buildSortClause(UserSort[] sort, int limit) {
        StringBuilder order = new StringBuilder();
        if (sort != null && sort.length > 0) {
            for (int i = 0; i < sort.length; i++) {
                if (i > 0) order.append(", ");
                UserSort srt = sort[i];
                switch (srt) {
                    case DISPLAY_NAME_ASC:
                        order.append("profile_displayname_long");
                        order.append(" IS NULL, ");
                        order.append("profile_displayname_long");
                        order.append(" ASC");
                        break;
                    case FRIEND_STATUS_ASC:
                        order.append("friend_status");
                        order.append(" ASC");
                        break;
                    case FRIEND_ONLINE_DESC:
                        order.append("friend_online");
                        order.append(" DESC");
                        break;
                }
            }
        }
        else {
            order.append("_id");
            order.append(" ASC");
        }
        if (limit > 0) {
            if (order.length() > 0) order.append(" ");
            order.append(" LIMIT ");
            order.append(limit);
        }
        return order.length() > 0 ? order.toString() : null;
    }

    /**
     * Builds the same query as queryUsers for a CursorLoader, which runs it in the background. Its
     * cursor rows can be passed to userFromCursor because the projection is COLUMNS.
     */
    public static CursorLoader createUserLoader(Context context, String searchTerm,
                                                UserSelection[] selections, UserSort[] sort, int limit) {
        Uri uri = usersUri(context, "users");
        return new CursorLoader(context, uri, COLUMNS,
                buildSelectionClause(searchTerm, selections), null,
                buildSortClause(sort, limit));
    }

    /**
     * Only BOTH, FROM, TO and BLOCKED carry over. Any other value, NONE included, becomes NONE.
     */
    private static User.FriendStatus toUserFriendStatus(ExtRosterUser.FriendStatus status) {
        User.FriendStatus friendStatus;
        switch (status) {
            case BOTH:
                friendStatus = User.FriendStatus.BOTH;
                break;
            case FROM:
                friendStatus = User.FriendStatus.FROM;
                break;
            case TO:
                friendStatus = User.FriendStatus.TO;
                break;
            case BLOCKED:
                friendStatus = User.FriendStatus.BLOCKED;
                break;
            default:
                friendStatus = User.FriendStatus.NONE;
                break;
        }
        return friendStatus;
    }

    /**
     * Touches no local state. The outcome arrives only through the callback.
     */
    public static void validateProfile(String firstName, String lastName, String nickName,
                                       TokTvClient.Callback<ValidateProfileError[],Exception> callback) {
        TokTvClient.getInstance().validateProfile(firstName, lastName, nickName, callback);
    }

    /**
     * Needs a logged-in session user; without one, the error is posted to the main thread and
     * nothing is uploaded. On success, updateProfile only queues the local change. The caller's
     * callback is then invoked directly inside the client's callback, not posted through
     * mainHandler, and may run before the local profile is applied.
     */
    public static void uploadProfile(final Context context,
                                     final String firstName, final String lastName, final String nickName,
                                     final byte[] picture,
                                     final TokTvClient.Callback<Void,Exception> callback) {
        final User user = Session.isLoggedIn() ? Session.getCurrentUser() : null;
        if (user == null) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onError(new Exception("user not registered"));
                    }
                });
            }
            return;
        }
        // The picture is rewritten with the EXIF DateTime set to now before upload. If any EXIF
        // step fails, the original picture bytes are uploaded and stored locally instead.
        byte[] tmpPicture = null;
        // A null or empty picture leaves tmpPicture null. The upload then carries no picture, and
        // applyProfile later deletes any local picture file.
        if (picture != null && picture.length > 0) {
            File srcFile = null;
            try {
                // The temp file is deleted in the finally block whether the EXIF edit succeeded or
                // not.
                srcFile = File.createTempFile(".exifm-", ".jpg");
                IoUtils.writeBytes(picture, srcFile);
                ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());
                // Uses the EXIF date pattern. Locale.US keeps the digits and separators ASCII
                // whatever the device locale.
                String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
                exif.setAttribute(ExifInterface.TAG_DATETIME, now);
                exif.saveAttributes();
                tmpPicture = IoUtils.readBytes(srcFile);
            }
            catch (Exception ex) {
                Log.e(TAG, "unable to manipulate EXIF data", ex);
                tmpPicture = picture;
            }
            finally {
                if (srcFile != null) {
                    boolean deleted = srcFile.delete();
                    TokTvConfig.logDebug(TAG, srcFile.getAbsolutePath()+" deleted: "+deleted);
                }
            }
        }
        final User mUser = user;
        final byte[] mTmpPicture = tmpPicture;
        TokTvClient.getInstance().uploadProfile(firstName, lastName, nickName, mTmpPicture, new TokTvClient.Callback<Void,Exception>() {
            @Override
            public void onError(Exception error) {
                handleError(error);
            }

            @Override
            public void onSuccess(Void data) {
                handleSuccess(data);
            }

            public void handleSuccess(Void data) {
                // The local copy gets the same bytes that were uploaded, EXIF edit included, so
                // its stored hash matches the server's picture.
                updateProfile(context, mUser, firstName, lastName, nickName, mTmpPicture);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            public void handleError(Exception error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Both callers pass a hash string here, not a URL: the content hash from applyProfile or the
     * URL hash from downloadPicture. It goes into the file name after the JID hash.
     */
    private static File pictureFile(User user, String url) {
        return new File(pictureDir, HashUtils.hash(user.jid)+"_"+url+".jpg");
    }

    public static void refreshUser(@NonNull final Context context, final @NonNull User user) {
        refreshUserWithCallback(context, user, null);
    }

    /**
     * Skips the fetch if the profile was stamped less than 24 h ago (86,400,000 ms). In that case
     * the callback is posted right away with the current User. A stamp from 23 h ago is served
     * from memory, one from 25 h ago triggers a fetch, and a null stamp always fetches.
     */
    public static void refreshUserWithCallback(@NonNull final Context context, final @NonNull User user, final UserLoadListener callback) {
        if (user.profileTimestamp != null && user.profileTimestamp.getTime()+24 * 3600 * 1000L > System.currentTimeMillis()) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUserLoaded(user);
                    }
                });
            }
            return;
        }
        fetchUserFromRoster(context, user, callback);
    }

    /**
     * Each listener is registered once per user, and a fetch starts only if none is already
     * running for that user. A successful fetch is applied on the queue worker, and every waiting
     * listener is then posted the User. This happens even when the server returned null or a
     * non-user item, so the listener gets the existing data.
     */
    private static void fetchUserFromRoster(final Context context, final @NonNull User user, final UserLoadListener callback) {
        synchronized (loadingUsers) {
            if (callback != null) {
                List<UserLoadListener> callbacks = loadCallbacks.get(user);
                if (callbacks == null) {
                    callbacks = new ArrayList<UserLoadListener>();
                    loadCallbacks.put(user, callbacks);
                }
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
            if (!loadingUsers.contains(user)) {
                loadingUsers.add(user);
                TokTvClient.getInstance().fetchExtRosterItem(user.jid, new TokTvClient.Callback<ExtRosterItem,Exception>() {
                    @Override
                    public void onError(Exception error) {
                        handleError(error);
                    }

                    @Override
                    public void onSuccess(ExtRosterItem data) {
                        handleRosterItem(data);
                    }

                    public void handleRosterItem(final ExtRosterItem item) {
                        enqueueTask(context, new QueuedTask() {
                            @Override
                            protected void execute() {
                                // Applied with roster notification on, so a fetched friendship
                                // change reaches recents, roster listeners and the user action
                                // queue.
                                if (item != null && item instanceof ExtRosterUser) {
                                    applyRosterUser(context, (ExtRosterUser)item, true);
                                }
                                synchronized (loadingUsers) {
                                    loadingUsers.remove(user);
                                    // Callbacks are posted to the main thread only after
                                    // the fetched item, if any, has been applied.
                                    List<UserLoadListener> callbacks = loadCallbacks.remove(user);
                                    if (callbacks != null) {
                                        for (final UserLoadListener callback : callbacks) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onUserLoaded(user);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // Only the in-flight mark is cleared. Registered listeners stay in
                    // loadCallbacks and are called only when a later fetch for this user succeeds.
                    public void handleError(Exception error) {
                        Log.e(TAG, "unable to load extroster item "+user.jid, error);
                        synchronized (loadingUsers) {
                            loadingUsers.remove(user);
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing for a user without a URL. The target file is named from the URL's hash, so a
     * different URL never reuses an old file. The in-flight set stops duplicate starts while the
     * local file is missing.
     */
    public static void downloadPicture(@NonNull final Context context, final @NonNull User user) {
        final String url = user.pictureUrl;
        if (url != null) {
            if (user.picturePath == null || !(new File(user.picturePath).exists())) {
                synchronized (downloadingPictures) {
                    if (downloadingPictures.contains(user)) return;
                    downloadingPictures.add(user);
                }
            }
            File destFile = pictureFile(user, HashUtils.hash(url));
            FileDownloader.download(context, url, destFile, new FileDownloader.DownloadCallback() {
                @Override
                public void onCancelled() {
                    synchronized (downloadingPictures) {
                        downloadingPictures.remove(user);
                    }
                }

                @Override
                public void onFailure(Exception error) {
                    synchronized (downloadingPictures) {
                        downloadingPictures.remove(user);
                    }
                    Log.e(TAG, "unable to download picture for user "+user.jid, error);
                }

                @Override
                public void onSuccess(String url, File path) {
                    synchronized (downloadingPictures) {
                        downloadingPictures.remove(user);
                    }
                    // The path is stored only if the user still has the URL that was downloaded,
                    // so a download that finishes after a roster change to a new URL is discarded.
                    // This write goes straight to the row, not through the queue.
                    if (StringUtils.areEqual(url, user.pictureUrl)) {
                        user.picturePath = path.getAbsolutePath();
                        updateUserColumns(context, user, "profile_picture_path");
                        notifyUserUpdated(user);
                    }
                }
            });
        }
    }

    /**
     * The cursor must use the COLUMNS projection and sit on a row; the JID is read from index 1.
     * Returns the cached User for that JID, or creates one, and overwrites its fields from the
     * row. Unlike the getUserBy methods it never inserts a row. A malformed JID gives null.
     */
    @Nullable
    public static User userFromCursor(Cursor cursor) {
        ParsedJid parsed;
        try {
            parsed = parseJid(cursor.getString(1));
        }
        catch (InvalidJidException ex) {
            Log.e(TAG, "invalid jid, unable to fetch user", ex);
            return null;
        }
        User user;
        synchronized (usersByJid) {
            WeakReference<User> ref = usersByJid.get(parsed.bareJid);
            user = ref != null ? ref.get() : null;
            if (user == null) {
                user = new User();
                user.username = parsed.username;
                user.localPart = parsed.localPart;
                user.jid = parsed.bareJid;
                user.fullJid = parsed.fullJid;
                usersByJid.put(parsed.bareJid, new WeakReference<User>(user));
            }
            fillUserFromCursor(cursor, user);
        }
        return user;
    }

    /**
     * Reads by position, matching COLUMNS. Type "B" marks a bot, and any other value marks a
     * normal user. A null timestamp stays null, an unknown status code becomes a null status, and
     * any positive online value counts as online.
     */
    private static void fillUserFromCursor(Cursor cursor, User user) {
        user.id = cursor.getInt(0);
        user.bot = "B".equals(cursor.getString(2));
        user.profileTimestamp = cursor.isNull(3) ? null : new Date(cursor.getLong(3));
        user.firstName = cursor.getString(4);
        user.lastName = cursor.getString(5);
        user.nickName = cursor.getString(6);
        user.displayNameShort = cursor.getString(7);
        user.displayNameLong = cursor.getString(8);
        user.pictureUrl = cursor.getString(9);
        user.picturePath = cursor.getString(10);
        user.friendStatus = intToFriendStatus(cursor.getInt(11));
        user.online = cursor.getInt(12) > 0;
        user.capabilities = parseCapabilities(cursor.getString(13));
    }

    /**
     * Writes every column from the User's current fields and stores the row id parsed from the
     * insert result, which is 0 if it could not be read.
     */
    private static void insertUser(Context context, User user) {
        ContentValues cv = new ContentValues();
        cv.put("jid", user.jid);
        cv.put("type", user.bot ? "B" : "U");
        cv.put("profile_ts", user.profileTimestamp != null ? user.profileTimestamp.getTime() : null);
        cv.put("profile_firstname", user.firstName);
        cv.put("profile_lastname", user.lastName);
        cv.put("profile_nickname", user.nickName);
        cv.put("profile_displayname_short", user.displayNameShort);
        cv.put("profile_displayname_long", user.displayNameLong);
        cv.put("profile_picture_url", user.pictureUrl);
        cv.put("profile_picture_path", user.picturePath);
        cv.put("friend_status", friendStatusToInt(user.friendStatus));
        cv.put("friend_online", user.online ? 1 : 0);
        cv.put("capabilities", capabilitiesToString(user.capabilities));
        user.id = insertRow(context, "users", cv);
    }

    /**
     * Only the named columns are written, each taken from the matching User field; unknown names
     * add nothing. The row is chosen by _id. The columns "friend_status" and "friend_online" for a
     * BOTH user who is online give {friend_status=1, friend_online=1}.
     */
    private static void updateUserColumns(Context context, User user, String... cols) {
        ContentValues cv = new ContentValues();
        for (String col : cols) {
            switch (col) {
                case "type":
                    cv.put(col, user.bot ? "B" : "U");
                    break;
                case "profile_ts":
                    cv.put(col, user.profileTimestamp != null ? user.profileTimestamp.getTime() : null);
                    break;
                case "profile_firstname":
                    cv.put(col, user.firstName);
                    break;
                case "profile_lastname":
                    cv.put(col, user.lastName);
                    break;
                case "profile_nickname":
                    cv.put(col, user.nickName);
                    break;
                case "profile_displayname_short":
                    cv.put(col, user.displayNameShort);
                    break;
                case "profile_displayname_long":
                    cv.put(col, user.displayNameLong);
                    break;
                case "profile_picture_url":
                    cv.put(col, user.pictureUrl);
                    break;
                case "profile_picture_path":
                    cv.put(col, user.picturePath);
                    break;
                case "friend_status":
                    cv.put(col, friendStatusToInt(user.friendStatus));
                    break;
                case "friend_online":
                    cv.put(col, user.online ? 1 : 0);
                    break;
                case "capabilities":
                    cv.put(col, capabilitiesToString(user.capabilities));
                    break;
            }
        }
        updateRows(context, "users", cv, "_id = ?", user.getId());
    }

    /**
     * These codes also appear as literals in the SQL of syncRoster and in buildSelectionClause,
     * and intToFriendStatus must map them back the same way. A null status is stored as 0, the
     * same as NONE.
     */
    private static int friendStatusToInt(User.FriendStatus status) {
        int code = 0;
        if (status != null) {
            switch (status) {
                case NONE:
                    code = 0;
                    break;
                case BOTH:
                    code = 1;
                    break;
                case TO:
                    code = 2;
                    break;
                case FROM:
                    code = 3;
                    break;
                case BLOCKED:
                    code = 4;
                    break;
                default:
                    code = -1;
                    break;
            }
        }
        return code;
    }

    /**
     * Reverses friendStatusToInt for 0 to 4; any other code gives null.
     */
    private static User.FriendStatus intToFriendStatus(int code) {
        User.FriendStatus status = null;
        switch (code) {
            case 0: status = User.FriendStatus.NONE; break;
            case 1: status = User.FriendStatus.BOTH; break;
            case 2: status = User.FriendStatus.TO; break;
            case 3: status = User.FriendStatus.FROM; break;
            case 4: status = User.FriendStatus.BLOCKED; break;
        }
        return status;
    }

    /**
     * Writes the space-separated tokens that parseCapabilities reads back. [CHAT, TALK_WEBRTC]
     * gives "chat talk.webrtc", while a null list and null entries contribute nothing.
     */
    private static String capabilitiesToString(List<User.Capability> capabilities) {
        String result = "";
        if (capabilities == null) {
            result = "";
        }
        else {
            StringBuilder builder = new StringBuilder();
            for (User.Capability cap : capabilities) {
                String val = null;
                if (cap != null) {
                    switch (cap) {
                        case CHAT: val = "chat"; break;
                        case CHAT_PICTURES: val = "chat.pictures"; break;
                        case CHAT_SOUNDS: val = "chat.sounds"; break;
                        case CHAT_PTT: val = "chat.ptt"; break;
                        case TALK: val = "talk"; break;
                        case TALK_WEBRTC: val = "talk.webrtc"; break;
                        case TALK_S2V: val = "talk.s2v"; break;
                        case PERMANENT: val = "permanent"; break;
                    }
                }
                if (val != null) {
                    if (builder.length() > 0) {
                        builder.append(' ');
                    }
                    builder.append(val);
                }
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Splits on single whitespace characters, so "chat  talk" yields "chat", "" and "talk". The
     * empty token matches no case and is dropped, giving [CHAT, TALK]. Unknown tokens and repeats
     * are dropped too. The result is never null, so a User loaded from a row always has a
     * capability list.
     */
    private static List<User.Capability> parseCapabilities(String capStr) {
        List<User.Capability> capabilities = new ArrayList<User.Capability>();
        if (!StringUtils.isEmpty(capStr)) {
            String[] tokens = capStr.split("\\s");
            for (String token : tokens) {
                User.Capability cap = null;
                switch (token) {
                    case "chat": cap = User.Capability.CHAT; break;
                    case "chat.pictures": cap = User.Capability.CHAT_PICTURES; break;
                    case "chat.sounds": cap = User.Capability.CHAT_SOUNDS; break;
                    case "chat.ptt": cap = User.Capability.CHAT_PTT; break;
                    case "talk": cap = User.Capability.TALK; break;
                    case "talk.webrtc": cap = User.Capability.TALK_WEBRTC; break;
                    case "talk.s2v": cap = User.Capability.TALK_S2V; break;
                    case "permanent": cap = User.Capability.PERMANENT; break;
                }
                if (cap != null && !capabilities.contains(cap)) {
                    capabilities.add(cap);
                }
            }
        }
        return capabilities;
    }

    /**
     * Varargs become the string values for the "?" placeholders. With no args the selection
     * arguments are null, which is how syncRoster's literal filter is run. No sort order is
     * applied.
     */
    private static Cursor queryRaw(Context context, String table, String[] columns, String where, Object... args) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        return resolver.query(uri, columns, where, toStringArgs(args), null);
    }

    private static Cursor queryOrdered(Context context, String table, String[] columns, String where, String[] selectionArgs, String orderBy) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        return resolver.query(uri, columns, where, toStringArgs(selectionArgs), orderBy);
    }

    /**
     * Takes the new id from the last path segment of the returned URI, so a URI ending in "/42"
     * gives 42. A null URI or a non-numeric segment gives 0.
     */
    private static int insertRow(Context context, String table, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        uri = resolver.insert(uri, values);
        if (uri != null) {
            try {
                return Integer.parseInt(uri.getLastPathSegment());
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    private static int updateRows(Context context, String table, ContentValues values, String where, Object... args) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = usersUri(context, table);
        return resolver.update(uri, values, where, toStringArgs(args));
    }

    private static Uri usersUri(Context context, String table) {
        return Uri.parse("content://"+context.getPackageName()+".toktv_provider/users/"+table);
    }

    /**
     * A null or empty array gives null, and null entries stay null. Other values go through
     * String.valueOf, so an int id 7 becomes "7".
     */
    private static String[] toStringArgs(Object[] args) {
        String[] vals = null;
        if (args != null && args.length > 0) {
            vals = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    vals[i] = null;
                }
                else if (args[i] instanceof String) {
                    vals[i] = (String)args[i];
                }
                else {
                    vals[i] = String.valueOf(args[i]);
                }
            }
        }
        return vals;
    }

    /**
     * The context is attached to the task and used when it runs on the worker, so it stays
     * referenced until then. The first call, and the first call after the worker has exited, start
     * a new worker. Otherwise notify wakes a waiting worker, and a busy one finds the task on its
     * next loop.
     */
    private static void enqueueTask(Context context, QueuedTask task) {
        task.context = context;
        synchronized (taskQueue) {
            taskQueue.add(task);
            if (queueThread == null) {
                queueThread = new Thread(new ContextTask(context, "Sample-UserManager-Queue") {
                    @Override
                    public void execute() {
                        runTaskQueue();
                    }
                }, "Sample.UserManager.Queue");
                queueThread.start();
            }
            else {
                taskQueue.notify();
            }
        }
    }

    /**
     * Drains the queue on the worker thread. Once the queue is empty the thread waits up to 2.5 s
     * for more work, then ends. queueThread is cleared under the same lock that enqueueTask checks,
     * so a task added after that point starts a new worker instead of being left unserved.
     */
    private static void runTaskQueue() {
        while (true) {
            QueuedTask task = null;
            synchronized (taskQueue) {
                // The worker waits only when the queue is empty. Any wake-up, including a timeout
                // or an interrupt, is followed by the size check below.
                if (taskQueue.size() == 0) {
                    try {
                        taskQueue.wait(2500);
                    }
                    catch (InterruptedException ignore) {
                    }
                }
                // Finding the queue still empty after the wait is the only exit. Clearing
                // queueThread here, under the same lock, makes the next enqueueTask start a new
                // worker.
                if (taskQueue.size() == 0) {
                    queueThread = null;
                    return;
                }
                task = taskQueue.remove(0);
            }
            // The task runs outside the taskQueue lock, so an enqueueTask call from another
            // thread does not wait for it to return. A task that fails is logged, and the worker
            // goes on: ending here would leave queueThread set and every later task unserved.
            try {
                task.execute();
            }
            catch (Throwable t) {
                Log.e(TAG, "unexpected error in queued task", t);
            }
        }
    }

    /**
     * Called on the main thread with no details. Listeners re-query to see what changed.
     */
    public static interface RosterListener2 {
        public void onRosterChanged();
    }

    private static final List<RosterListener2> rosterListeners = new ArrayList<RosterListener2>();

    /**
     * A listener already present, by equals, is not added twice.
     */
    public static void addRosterListener(RosterListener2 listener) {
        synchronized (rosterListeners) {
            if (!rosterListeners.contains(listener)) {
                rosterListeners.add(listener);
            }
        }
    }

    public static void removeRosterListener(RosterListener2 listener) {
        synchronized (rosterListeners) {
            rosterListeners.remove(listener);
        }
    }

    /**
     * One Runnable is posted per listener, using the list as it was when posting. A listener
     * removed after that still receives the call already posted.
     */
    private static void notifyRosterChanged() {
        synchronized (rosterListeners) {
            for (final RosterListener2 listener : rosterListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRosterChanged();
                    }
                });
            }
        }
    }

    /**
     * Called on the main thread for presence changes of BOTH or FROM users, unless the change was
     * made quiet.
     */
    public static interface OnlineListener {
        public void onOnlineChanged(User user, boolean online);
    }

    private static final List<OnlineListener> onlineListeners = new ArrayList<OnlineListener>();

    /**
     * Duplicates by equals are ignored, as with roster listeners.
     */
    public static void addOnlineListener(OnlineListener listener) {
        synchronized (onlineListeners) {
            if (!onlineListeners.contains(listener)) {
                onlineListeners.add(listener);
            }
        }
    }

    public static void removeOnlineListener(OnlineListener listener) {
        synchronized (onlineListeners) {
            onlineListeners.remove(listener);
        }
    }

    /**
     * The listener list is read under its lock at post time. Each listener gets the User and new
     * state on the main thread.
     */
    private static void notifyOnlineChanged(final User user, final boolean online) {
        synchronized (onlineListeners) {
            for (final OnlineListener listener : onlineListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOnlineChanged(user, online);
                    }
                });
            }
        }
    }

    /**
     * Registered per User. It fires for profile, picture, type or capability changes of that user,
     * and when a downloaded picture path is stored.
     */
    public static interface UserUpdateListener {
        public void onUserUpdated(User user);
    }

    /**
     * Keyed by User, and holding strong references. While a user has listeners, that User stays
     * reachable and so keeps its cache entry.
     */
    private static final Map<User,List<UserUpdateListener>> userListeners = new HashMap<User, List<UserUpdateListener>>();

    public static void addUserListener(User user, UserUpdateListener listener) {
        synchronized (userListeners) {
            List<UserUpdateListener> listeners = userListeners.get(user);
            if (listeners == null) {
                listeners = new ArrayList<UserUpdateListener>();
                userListeners.put(user, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Drops the map entry once its list is empty, so the key no longer holds the User in memory.
     */
    public static void removeUserListener(User user, UserUpdateListener listener) {
        synchronized (userListeners) {
            List<UserUpdateListener> listeners = userListeners.get(user);
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    userListeners.remove(user);
                }
            }
        }
    }

    /**
     * Only listeners registered under this User key are posted.
     */
    private static void notifyUserUpdated(final User user) {
        synchronized (userListeners) {
            List<UserUpdateListener> listeners = userListeners.get(user);
            if (listeners != null) {
                for (final UserUpdateListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUserUpdated(user);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each value becomes one friend_status condition in buildSelectionClause. Several values are
     * combined with OR.
     */
    public static enum UserSelection {
        FRIENDS_NONE,
        FRIENDS_BOTH,
        FRIENDS_TO,
        FRIENDS_FROM,
        FRIENDS_BLOCKED,
        FRIENDS_ANY
    }

    /**
     * Keys are applied in array order by buildSortClause.
     */
    public static enum UserSort {
        DISPLAY_NAME_ASC,
        FRIEND_STATUS_ASC,
        FRIEND_ONLINE_DESC
    }

    /**
     * Always posted to the main thread, whether the profile was fresh enough to skip the fetch or
     * was just fetched.
     */
    public static interface UserLoadListener {
        public void onUserLoaded(User user);
    }

    /**
     * enqueueTask sets context before the task is queued, and execute then runs on the worker
     * thread.
     */
    private static abstract class QueuedTask {
        protected Context context;
        protected abstract void execute();
    }

    /**
     * Output of parseJid. bareJid is the cache key, and fullJid always carries a resource, either
     * the given one or the own appId.
     */
    private static class ParsedJid {
        String username;
        String localPart;
        String bareJid;
        String fullJid;
    }
}
