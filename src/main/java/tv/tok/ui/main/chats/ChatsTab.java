package tv.tok.ui.main.chats;

import android.annotation.SuppressLint;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.ui.main.MainActivity;

/**
 * Tab wrapper around ChatsFragment. While the activity is started, the tab's badge shows whether
 * any chat has unread messages.
 */
public class ChatsTab extends MainActivity.Tab {

    private final ChatsFragment fragment;
    private final ChatManager2.ChatObserver chatObserver = new ChatManager2.ChatObserver() {
        @Override
        public void onChatChanged(Chat chat) {
            updateBadge();
        }
    };

    @SuppressLint("ValidFragment")
    public ChatsTab(MainActivity activity, MainActivity.Navigator navigator, FloatingActionButton floatingButton) {
        super(activity, navigator);
        fragment = new ChatsFragment();
        fragment.setMainController(navigator);
        fragment.setFab(floatingButton);
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_main_chats_tab_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_main_chats_tab_icon;
    }

    @Override
    public Fragment createFragment() {
        return fragment;
    }

    @Override
    public void onSelected() {
        host.showTitle(activity.getString(R.string.toktv_main_chats_tab_title));
        // This tab has no action items of its own; clear those of the previous tab.
        host.setItems(new ArrayList<BaseActivity.ActionItem>());
        fragment.onShow();
    }

    @Override
    public void onDeselected() {
        fragment.onHide();
    }

    /**
     * Called from MainActivity.onStart, paired with onLeave.
     */
    public void onEnter() {
        ChatManager2.addChatObserver(chatObserver);
        updateBadge();
    }

    public void onLeave() {
        ChatManager2.removeChatObserver(chatObserver);
    }

    /**
     * The chats tab never holds back leaving the activity.
     */
    public boolean isIdle() {
        return true;
    }

    private void updateBadge() {
        if (tabView != null) {
            tabView.setBadgeVisibility(ChatManager2.getTotalUnread(activity) > 0);
        }
    }
}
