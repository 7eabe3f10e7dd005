/*
 * Callbacks that RecentListManager posts on the main thread as the recent list changes.
 */
package tv.tok.recent;

import java.util.List;

public interface RecentListListener {

    void onListChanged(List<RecentItem> items);

    void onItemAdded(RecentItem item);
    void onItemLoaded(RecentItem item);
    void onItemRemoved(RecentItem item);

}
