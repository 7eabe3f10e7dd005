/*
 * Maintains a process-wide list of up to seven recent users and group chats, newest first, saved
 * as JSON in user preferences under recentList. init must run first: it sets the context, loads
 * the list and refills it whenever the roster changes. touchUser and touchChat insert an entry at
 * the front or move it there, and drop the tail past seven. The remove methods delete one entry
 * and top up from friends. Each mutation saves. List changes happen while holding the recentItems
 * lock, and listeners hear of them through callbacks posted to the main thread.
 */
package tv.tok.recent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.TokTvConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.session.Session;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;

public class RecentListManager {

    private static final String tag = TokTvConfig.logTagPrefix + ".RecentListManager";

    /**
     * Set by init and used by load, save and fillFromFriends to reach user preferences and the
     * user and chat lookups.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Also the lock for every read and change of the list; index 0 is the most recently touched
     * entry.
     */
    private static final List<RecentItem> recentItems = new ArrayList<>();

    public static void init(Context c) {
        context = c;
        load();
        UserManager.addRosterListener(new UserManager.RosterListener2() {
            @Override
            public void onRosterChanged() {
                // Saves only when new friends were actually appended.
                if (fillFromFriends()) save();
            }
        });
    }

    public static void clear() {
        // Removes from the front so that each removal notifies listeners; the saved list becomes
        // empty and no refill from friends happens.
        synchronized (recentItems) {
            while (recentItems.size() > 0) notifyItemRemoved(recentItems.remove(0));
            save();
        }
    }

    public static void touchUser(User user) {
        synchronized (recentItems) {
            long now = System.currentTimeMillis();
            int idx = -1;

            for (int i = 0; i < recentItems.size(); i++) {
                RecentItem item = recentItems.get(i);
                if (item instanceof UserRecentItem && ((UserRecentItem) item).getUser().equals(user)) {
                    idx = i;
                    break;
                }
            }

            if (idx == -1) {
                UserRecentItem nitem =  createUserItem(user, now);
                recentItems.add(0, nitem);

                RecentItem rmitem = null;

                int count = recentItems.size();
                // Keeps the cap at seven: with seven entries, a new one makes eight, and the entry
                // at index 7, the oldest, is dropped; listeners get the add before the remove.
                if (count > 7 /* magic number! */) {
                    rmitem = recentItems.remove(count - 1);
                }

                notifyItemAdded(nitem);
                if (rmitem != null) notifyItemRemoved(rmitem);
            } else {
                RecentItem item = recentItems.get(idx);
                item.setTimestamp(now);
                // An entry already at index 0 only gets a new timestamp, with no notification; an
                // entry further down is moved to the front and reported as added, with no matching
                // removal event.
                if (idx > 0) {
                    recentItems.remove(idx);
                    recentItems.add(0, item);
                    notifyItemAdded(item);
                }
            }

            save();
        }
    }

    public static void removeUser(User user) {
        synchronized (recentItems) {
            int idx = -1;
            for (int i = 0; i < recentItems.size(); i++) {
                RecentItem item = recentItems.get(i);
                if (item instanceof UserRecentItem && ((UserRecentItem) item).getUser().equals(user)) {
                    idx = i;
                    break;
                }
            }

            // If the user is not listed, nothing is removed, but the refill and save still run.
            if(idx!=-1) notifyItemRemoved(recentItems.remove(idx));

            // Refills the freed slot from friends, skipping the user just removed.
            fillFromFriends(user);
            save();
        }
    }

    public static void touchChat(Chat chat) {
        long now = System.currentTimeMillis();
        synchronized (recentItems) {
            int idx = -1;

            for (int i = 0; i < recentItems.size(); i++) {
                RecentItem item = recentItems.get(i);
                if (item instanceof ChatRecentItem && ((ChatRecentItem) item).getChat().equals(chat)) {
                    idx = i;
                    break;
                }
            }

            if (idx == -1) {
                ChatRecentItem nitem =  createChatItem(chat, now);
                recentItems.add(0, nitem);

                RecentItem rmitem = null;

                int count = recentItems.size();
                // Same cap and eviction as touchUser.
                if (count > 7 /* magic number! */) {
                    rmitem = recentItems.remove(count - 1);
                }

                notifyItemAdded(nitem);
                if (rmitem != null) notifyItemRemoved(rmitem);
            } else {
                RecentItem item = recentItems.get(idx);
                item.setTimestamp(now);
                if (idx > 0) {
                    recentItems.remove(idx);
                    recentItems.add(0, item);
                    notifyItemAdded(item);
                }
            }

            save();
        }
    }

    public static void removeChat(Chat chat) {
        synchronized (recentItems) {
            int idx = -1;
            for (int i = 0; i < recentItems.size(); i++) {
                RecentItem item = recentItems.get(i);
                if (item instanceof ChatRecentItem && ((ChatRecentItem) item).getChat().equals(chat)) {
                    idx = i;
                    break;
                }
            }

            if (idx != -1) notifyItemRemoved(recentItems.remove(idx));

            // No exclusion is passed here because the refill adds only users.
            fillFromFriends();
            save();
        }
    }

    public static boolean containsUser(User user) {
        synchronized (recentItems) {
            for (RecentItem item : recentItems) {
                // user must be non-null, since equals is called on it.
                if (item instanceof UserRecentItem && user.equals(((UserRecentItem) item).getUser())) return true;
            }
        }
        return false;
    }

    private static UserRecentItem createUserItem(User user, long ts) {
        UserRecentItem item = new UserRecentItem(user);
        item.setTimestamp(ts);
        return item;
    }

    private static ChatRecentItem createChatItem(Chat chat, long ts) {
        ChatRecentItem item = new ChatRecentItem(chat);
        item.setTimestamp(ts);
        return item;
    }

    /**
     * Rebuilds the list from preferences and drops entries with a missing type, an invalid or
     * unknown jid, or a chat that is missing or not a group chat; a missing ts reads as 0.
     */
    private static void load() {
        synchronized (recentItems) {
            recentItems.clear();

            String json = TokTvConfig.getUserPrefs(context).getString("recentList", null);
            if (json != null) {
                try {
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);

                        String type = o.optString("type", null);
                        long ts = o.optLong("ts", 0L);
                        RecentItem item = null;

                        if (StringUtils.isEmpty(type)) continue;

                        if ("user".equals(type)) {
                            String jid = o.optString("id", null);
                            if (!StringUtils.isEmpty(jid)) {
                                User user = null;
                                try {
                                    user = UserManager.getUserByJid(context, jid);
                                } catch (InvalidJidException ignore) {
                                }
                                if (user != null) {
                                    item = createUserItem(user, ts);
                                }
                            }
                        } else if ("groupchat".equals(type)) {
                            int id = o.optInt("id", -1);
                            Chat chat = null;
                            if (id != -1) {
                                chat = ChatManager2.getChatById(context, id);
                                if (chat == null || !Chat.Type.GROUP.equals(chat.getType())) {
                                    chat = null;
                                }
                            }
                            if (chat != null) item = createChatItem(chat, ts);
                        }

                        if (item != null) {
                            recentItems.add(item);
                            notifyItemLoaded(item);

                            // Once seven valid entries are read, returns without refilling or
                            // saving and leaves any further stored entries unread.
                            if (recentItems.size() == 7 /* magic */) return;
                        }
                    }
                } catch (JSONException e) {
                    // Entries parsed before the error stay in the list, and the refill below tops
                    // up the rest.
                    android.util.Log.e(tag, "invalid recent list json", e);
                    e.printStackTrace();
                }
            }

            // was not full. let's fill from friends
            if (fillFromFriends()) save();
        }
    }

    private static boolean fillFromFriends() {
        return fillFromFriends(null);
    }

    /**
     * Appends friends at the end, as least recent, until the list holds seven, and does nothing
     * when logged out. Returns true only if at least one friend was added, which callers use to
     * decide whether to save.
     */
    private static boolean fillFromFriends(User exclude) {
        synchronized (recentItems) {
            if (!Session.isLoggedIn()) return false;

            // e.g. five entries leave two free slots; if the seven friends queried include four
            // already listed, the first two unlisted ones are added.
            int filterSize = 7 - recentItems.size();
            if (filterSize > 0) {
                long now = System.currentTimeMillis();
                List<UserRecentItem> newItemList = new ArrayList<>();

                // At most seven friends are queried, so when many of them are already listed, the
                // list can stay short of seven.
                User[] allFriends = UserManager.queryUsers(context, null, new UserManager.UserSelection[]{UserManager.UserSelection.FRIENDS_BOTH}, null, 7 /* magic */);
                for (User user : allFriends) {
                    UserRecentItem nitem = createUserItem(user, now);
                    // contains matches by user through UserRecentItem.equals, so chat entries
                    // never block a friend.
                    if (!recentItems.contains(nitem) && !user.equals(exclude)) {
                        newItemList.add(nitem);
                        if (--filterSize == 0) break;
                    }
                }

                if (!newItemList.isEmpty()) {
                    for (RecentItem item : newItemList) {
                        recentItems.add(item);
                        notifyItemLoaded(item);
                    }
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Writes each entry as an object with type, id and ts, the fields load reads back; a user's id
     * is its jid and a chat's id is its numeric id. Exceptions while building an entry are
     * swallowed.
     */
    private static void save() {
        synchronized (recentItems) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < recentItems.size(); i++) {
                RecentItem item = recentItems.get(i);

                if (item instanceof UserRecentItem) {
                    UserRecentItem userItem = (UserRecentItem) item;

                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "user");
                        json.put("id", userItem.getUser().getJid());
                        json.put("ts", userItem.getTimestamp());
                        arr.put(i, json);
                    } catch (Throwable ignore) {
                    }

                } else if (item instanceof ChatRecentItem) {
                    try {
                        ChatRecentItem chatItem = (ChatRecentItem) item;

                        JSONObject chatJson = new JSONObject();
                        chatJson.put("type", "groupchat");
                        chatJson.put("id", chatItem.getChat().getId());
                        chatJson.put("ts", chatItem.getTimestamp());
                        arr.put(i, chatJson);
                    } catch (Throwable ignore) {
                    }
                }
            }

            SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("recentList", arr.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Guarded by its own lock; the mutation paths take recentItems first and then listeners, and
     * addListener follows the same order.
     */
    private static final List<RecentListListener> listeners = new ArrayList<>();

    public static void addListener(RecentListListener listener) {
        // Holding recentItems keeps the list from changing while it is copied; every registered
        // listener, not just the new one, is sent onListChanged with that copy.
        synchronized (recentItems) {
        synchronized (listeners) {
            listeners.add(listener);

            List<RecentItem> newlist = new ArrayList<>();
            newlist.addAll(recentItems);
            notifyListChanged(newlist);
        }
        }
    }

    public static void removeListener(RecentListListener listener) {
        synchronized (listeners) {
            // Callbacks already posted to the handler for this listener still run after removal.
            listeners.remove(listener);
        }
    }

    /**
     * Each notify method posts one runnable per listener to the main looper, so callbacks run
     * later on the main thread in posting order; the items passed are the list's own objects.
     */
    private static void notifyListChanged(final List<RecentItem> newList) {
        synchronized (listeners) {
            for (final RecentListListener l : listeners) {
                handler.post(new Runnable() {
                    public void run() {
                        l.onListChanged(newList);
                    }
                });
            }
        }
    }

    private static void notifyItemAdded(final RecentItem item) {
        synchronized (listeners) {
            for (final RecentListListener l : listeners) {
                handler.post(new Runnable() {
                    public void run() {
                        l.onItemAdded(item);
                    }
                });
            }
        }
    }

    private static void notifyItemLoaded(final RecentItem item) {
        synchronized (listeners) {
            for (final RecentListListener l : listeners) {
                handler.post(new Runnable() {
                    public void run() {
                        l.onItemLoaded(item);
                    }
                });
            }
        }
    }

    private static void notifyItemRemoved(final RecentItem item) {
        synchronized (listeners) {
            for (final RecentListListener l : listeners) {
                handler.post(new Runnable() {
                    public void run() {
                        l.onItemRemoved(item);
                    }
                });
            }
        }
    }

}
