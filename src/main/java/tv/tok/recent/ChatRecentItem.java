/*
 * Recent-list entry for a chat. Equality and hash follow the wrapped chat, so RecentListManager
 * finds an existing entry for the same chat. The key's groupchat- prefix keeps it apart from user
 * keys.
 */
package tv.tok.recent;

import tv.tok.chat.Chat;

public class ChatRecentItem extends RecentItem {

    private Chat chat;

    ChatRecentItem(Chat chat) {
        this.chat = chat;
    }

    public Chat getChat() {
        return chat;
    }

    @Override
    public String getKey() {
        return "groupchat-" + chat.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatRecentItem that = (ChatRecentItem) o;

        return chat != null ? chat.equals(that.chat) : that.chat == null;

    }

    @Override
    public int hashCode() {
        return chat != null ? chat.hashCode() : 0;
    }

}
