/*
 * Feeds chat messages from a cursor into a list, turning each row into a ChatCell whose subclass
 * and layout are fixed by the row's direction and type. newView builds a cell for a row; bindView
 * fills a new or recycled cell, looking at the previous row to decide whether to show a time
 * header and the sender profile, then sets the footer timestamp and delivery marker and rebinds
 * the message. A long press on any cell opens a dialog whose choices open the message detail
 * screen or delete the message through ChatManager2.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.Date;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.Message;
import tv.tok.user.User;
import tv.tok.util.ActivityLauncher;

class ChatAdapter extends CursorAdapter {

    /**
     * Gap in milliseconds between two consecutive messages at or above which the later one gets a
     * time header.
     */
    private static final long ONE_HOUR_MS = 3600000L;

    private Activity activity;
    private Chat chat;
    private boolean isGroup;

    ChatAdapter(Activity activity, Chat chat) {
        // No cursor is passed yet; the flag registers a content observer on the cursor once one is
        // supplied.
        super(activity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.activity = activity;
        this.chat = chat;
        this.isGroup = Chat.Type.GROUP.equals(this.chat.getType());
    }

    @Override
    public int getViewTypeCount() {
        // One view type per direction and type pair, matching the index built in getItemViewType,
        // so the list only reuses a cell for a row of the same pair.
        return Message.Direction.values().length * Message.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The shared cursor is positioned here because the list asks for view types outside
        // bindView.
        Cursor cursor = getCursor();
        if(!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        Message.Direction direction = ChatManager2.directionFromCursor(cursor);
        Message.Type type = ChatManager2.typeFromCursor(cursor);
        // Flattens the pair into a unique index from 0 to the type count minus one; with T message
        // types, direction ordinal 1 and type ordinal 2 give T + 2.
        return direction.ordinal() * Message.Type.values().length + type.ordinal();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Message.Direction direction = ChatManager2.directionFromCursor(cursor);
        Message.Type type = ChatManager2.typeFromCursor(cursor);
        // A cell's direction and type are fixed when it is built, which is why getItemViewType
        // must keep rows of different pairs apart.
        return ChatCell.create(activity, direction, type, isGroup);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        final ChatCell cell = (ChatCell)view;
        final Message message = ChatManager2.messageFromCursor(cursor);
        User user = message.getUser();
        boolean showStatusTime = false;
        boolean showProfile = false;
        // determine, if we should show the time for an hour break
        if(cursor.isFirst()) {
            showStatusTime = true;
            showProfile = true;
        } else {
            // Peeks at the previous row to compare time and sender; the moveToNext below returns
            // the cursor to the row being bound.
            cursor.moveToPrevious();
            Message prevMessage = ChatManager2.messageFromCursor(cursor);
            // Example: previous message at 10:00 and this one at 10:59 gives no header, at 11:00
            // it gives one.
            if(message.getTimestamp().getTime() - prevMessage.getTimestamp().getTime() >= ONE_HOUR_MS) {
                showStatusTime = true;
            }
            // A profile is shown when the direction changes or when the previous row has a user
            // other than this one; a previous row with no user never triggers it by itself.
            if(!prevMessage.getDirection().equals(message.getDirection()) || (prevMessage.getUser() == null ? false : !prevMessage.getUser().equals(user))) {
                showProfile = true;
            }
            cursor.moveToNext();
        }
        Date statusTime = null;
        if(showStatusTime) {
            statusTime = message.getTimestamp();
        }
        cell.setStatusTime(statusTime);
        // Only inbound rows get avatar and name; setUser ignores the call on cells built without
        // those views.
        if(showProfile && Message.Direction.IN.equals(message.getDirection())) {
            cell.setUser(user);
        } else {
            cell.setUser((User)null);
        }

        // handle IN and OUT
        if(Message.Direction.IN.equals(message.getDirection())) {
            cell.setTimestamp(message.getTimestamp());
            cell.clearDelivery();
        } else if(Message.Direction.OUT.equals(message.getDirection()) && !Message.Status.ERROR.equals(message.getStatus())) { // ERROR is handled in cell
            cell.setTimestamp(message.getTimestamp());
            cell.setDelivery(message.getStatus(), message.getDelivery());
        } else {
            cell.clearTimestamp();
            cell.clearDelivery();
        }

        // Cells are recycled, so whatever the previous message registered, such as user listeners
        // in status cells, is released before the new bind.
        cell.unbind();
        cell.bind(chat, message);

        // Replaced on every bind, so the long press always acts on the message the cell now shows.
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageOptions(message);
                return true;
            }
        });
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is enabled, so the list itself neither selects nor clicks rows; all interaction
        // goes through listeners set on each cell.
        return false;
    }

    protected void showMessageOptions(final Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_chat_message_option_title);
        // The click handler relies on details being index 0 and delete index 1; reordering this
        // array means changing both.
        String[] options = {activity.getString(R.string.toktv_chat_message_option_details), activity.getString(R.string.toktv_chat_message_option_delete)};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    showMessageDetails(message);
                } else if(which == 1) {
                    ChatManager2.deleteMessage(activity, chat, message);
                }
            }
        });
        builder.show();
    }

    private void showMessageDetails(Message message) {
        Intent intent = new Intent(activity, MessageActivity.class);
        // The detail screen receives only the message id, under the "messageId" extra.
        intent.putExtra("messageId", message.getId());
        ActivityLauncher.launch(activity, intent);
    }
}
