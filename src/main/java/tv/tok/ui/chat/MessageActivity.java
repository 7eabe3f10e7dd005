/*
 * Displays the info screen for one chat message, identified by the integer extra "messageId", and
 * rebuilds a ChatCell preview and a column of sections on every update. Outgoing messages that did
 * not fail get a sent marker plus the DISPLAYED markers from a loader. In a group chat each reader
 * is a UserMarkerView row in a separate section that stays hidden while empty. In a one-to-one
 * chat each marker is a DeliveryMarkerView row under the sent marker. Incoming or failed messages
 * get only a timestamp section.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Date;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.Message;
import tv.tok.chat.MessageMarker;
import tv.tok.user.User;
import tv.tok.util.ColorUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.ImageView;
import tv.tok.view.TextView;
import tv.tok.view.UserDisplayNameView;

/**
 * Shows one chat message with its delivery details. The content is rebuilt by onMessageUpdated, which
 * onCreate calls once and ChatManager2 calls on updates to this message. A single adapter, kept
 * across rebuilds, lists the DISPLAYED markers delivered by the loader.
 */
public class MessageActivity extends BaseActivity implements LoaderManager
        .LoaderCallbacks<Cursor>, ChatManager2.MessageUpdateListener {

    /**
     * Id read from the intent; -1 means the extra was missing.
     */
    private int messageId;
    /**
     * Set on every rebuild from the chat's type; MessageAdapter reads it to pick the row view
     * type.
     */
    private boolean isGroup;
    private MessageAdapter adapter;
    private FrameLayout contentsLayout;
    private LinearLayout sectionsLayout;
    /**
     * The group readers section from the latest rebuild, or null when the current layout has none;
     * the loader callbacks use it to show or hide that section.
     */
    private LinearLayout displayedSection;

    public MessageActivity() {
        super(R.layout.toktv_activity_chat_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart and onStop make the same isRecreating check before touching the listener and the
        // loader.
        if (isRecreating()) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // -1 is the default when the extra is absent and is treated as an error: the user sees a
        // toast and the activity finishes.
        messageId = getIntent().getIntExtra("messageId", -1);
        if (messageId == -1) {
            Log.e(TokTvConfig.chatLogTag, "MessageActivity launched without messageId parameter");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        contentsLayout = (FrameLayout) findViewById(R.id.toktv_chat_message_contents);
        sectionsLayout = (LinearLayout) findViewById(R.id.toktv_chat_message_sections);
        // Created before onMessageUpdated, which attaches this adapter to the RecyclerViews it
        // builds. The same instance survives every rebuild, so the loaded markers are kept.
        adapter = new MessageAdapter();

        setHomeAsUp(true);
        setActionBarTitle(R.string.toktv_chat_messageinfo_title);
        // First build of the screen; later builds come from ChatManager2 through
        // MessageUpdateListener.
        onMessageUpdated();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRecreating()) {
            return;
        }

        // Paired with removeMessageListener in onStop, so onMessageUpdated is driven by updates only
        // between onStart and onStop.
        ChatManager2.addMessageListener(messageId, this);
        // Loader id 0 is the only loader here; on a repeated onStart, initLoader reuses the
        // existing loader instead of starting another one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isRecreating()) {
            return;
        }

        ChatManager2.removeMessageListener(messageId, this);
    }

    @Override
    public void onMessageUpdated() {
        // Every update rebuilds from scratch, so the old cell and sections are removed first.
        if (contentsLayout.getChildCount() > 0) {
            contentsLayout.removeAllViews();
        }

        if (sectionsLayout.getChildCount() > 0) {
            sectionsLayout.removeAllViews();
        }

        // The message and its chat are read again on every update; if either is gone, the screen
        // cannot be shown and the activity finishes.
        Message message = ChatManager2.getMessage(this, messageId);
        if (message == null) {
            Log.e(TokTvConfig.chatLogTag, "MessageActivity launched with invalid messageId parameter (" + messageId + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Chat chat = ChatManager2.getChatById(this, message.getChatId());
        if (chat == null) {
            Log.e(TokTvConfig.chatLogTag, "MessageActivity launched with invalid messageId parameter (" + messageId + "), chat not found (" + message.getChatId() + ")");
            Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        isGroup = Chat.Type.GROUP.equals(chat.getType());

        Message.Status status = message.getStatus();
        Message.Direction direction = message.getDirection();
        LinearLayout section;

        // The cell layout depends on direction, message type and whether the chat is a group.
        ChatCell cell = ChatCell.create(
                this,
                message.getDirection(),
                message.getType(),
                isGroup);
        cell.bind(chat, message);
        cell.setUser(message.getUser());
        contentsLayout.addView(cell);

        // Reset so the loader callbacks never touch a section left over from an earlier build when
        // this build has none.
        displayedSection = null;

        // Sent and delivery details are shown only for outgoing messages that did not fail;
        // incoming and ERROR messages take the else branch.
        if (Message.Direction.OUT.equals(direction) && !Message.Status.ERROR.equals(status)) {
            cell.setTimestamp(message.getTimestamp());
            cell.setDelivery(message.getStatus(), message.getDelivery());

            DeliveryMarkerView sentMarker = new DeliveryMarkerView(this);
            // The sent marker heads its section, so no separator is drawn above it.
            sentMarker.hideSeparator();
            sentMarker.setImageRes(R.drawable.toktv_chat_marker_sent);
            sentMarker.setImageTint(R.color.toktv_chat_fg);
            sentMarker.setTextRes(R.string.toktv_chat_message_marker_sent);
            sentMarker.setDate(message.getTimestamp());

            if (isGroup) {
                section = inflateSection();
                section.addView(sentMarker);
                sectionsLayout.addView(section);

                // in group chats the "displayed by" section lists every reader
                displayedSection = inflateSection();
                DeliveryMarkerView displayedMarker = new DeliveryMarkerView(this);
                displayedMarker.hideSeparator();
                displayedMarker.setImageRes(R.drawable.toktv_chat_marker_sent);
                displayedMarker.setImageTint(R.color.toktv_chat_marker_displayed);
                displayedMarker.setTextRes(R.string.toktv_chat_message_marker_displayed_by);
                displayedSection.addView(displayedMarker);

                RecyclerView recycler = new RecyclerView(this);
                recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recycler.setAdapter(adapter);
                displayedSection.addView(recycler);
                sectionsLayout.addView(displayedSection);
                // Uses the adapter's current count, so a rebuild keeps the section as the last
                // load left it; before the first load the count is 0 and the section stays hidden.
                displayedSection.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

            } else {
                // One-to-one chat: the displayed markers are listed directly under the sent marker
                // in a single section, using view type 1.
                RecyclerView recycler = new RecyclerView(this);
                recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recycler.setAdapter(adapter);

                section = inflateSection();
                section.addView(sentMarker);
                section.addView(recycler);
                sectionsLayout.addView(section);
            }
        } else {
            // The cell drops its timestamp and delivery state; the time appears in its own section
            // instead.
            cell.clearTimestamp();
            cell.clearDelivery();

            TimestampView marker = new TimestampView(this);
            marker.setDate(message.getTimestamp());
            section = inflateSection();
            section.addView(marker);
            sectionsLayout.addView(section);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries only the DISPLAYED markers of this message.
        return ChatManager2.createMarkersLoader(this, messageId, MessageMarker.Type.DISPLAYED);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

        if (displayedSection != null) {
            // For example, a group message read by 3 members shows the readers section with 3
            // rows, while 0 readers hides it.
            displayedSection.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor, leaving the adapter with 0 items and the readers section hidden.
        adapter.swapCursor(null);

        if (displayedSection != null) {
            displayedSection.setVisibility(View.GONE);
        }
    }

    private LinearLayout inflateSection() {
        // Inflated with sectionsLayout as parent so it gets that parent's layout params, but not
        // attached; callers add it after filling it.
        return (LinearLayout) getLayoutInflater().inflate(R.layout.toktv_activity_chat_message_section, sectionsLayout, false);
    }

    /**
     * Row with an icon, a label, a date and a time. It serves as the sent header and as the
     * displayed-marker row in one-to-one chats.
     */
    private static class DeliveryMarkerView extends FrameLayout {

        private View separator;
        private ImageView image;
        private TextView text;
        private TextView dateText;
        private TextView timeText;

        private DeliveryMarkerView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_delivery_marker, this, true);
            separator = findViewById(R.id.toktv_separator);
            image = (ImageView) findViewById(R.id.toktv_image);
            text = (TextView) findViewById(R.id.toktv_text);
            dateText = (TextView) findViewById(R.id.toktv_date);
            timeText = (TextView) findViewById(R.id.toktv_time);
        }

        /**
         * Resets a recycled row before the adapter fills it: the separator is shown again and the
         * image and texts are emptied.
         */
        private void clear() {
            separator.setVisibility(View.VISIBLE);
            image.setImageBitmap(null);
            image.reset();
            text.setText("");
            dateText.setText("");
            timeText.setText("");
        }

        private void hideSeparator() {
            separator.setVisibility(View.GONE);
        }

        private void setImageRes(int resId) {
            image.setImageResource(resId);
        }

        private void setImageTint(int colorResId) {
            // Resolves the color resource to a color value before applying it as the image's
            // filter.
            image.setTokTvColorFilter(ColorUtils.resolveColor(getContext(), colorResId));
        }

        private void setTextRes(int resId) {
            text.setText(resId);
        }

        private void setDate(Date date) {
            Context context = getContext();
            // The formats follow the device's date and time settings for this context; date and
            // time go into separate text views.
            java.text.DateFormat dFormat = DateFormat.getDateFormat(context);
            java.text.DateFormat tFormat = DateFormat.getTimeFormat(context);

            dateText.setText(dFormat.format(date));
            timeText.setText(tFormat.format(date));
        }
    }

    /**
     * Reader row for group chats, showing the avatar, the display name and when the message was
     * displayed.
     */
    private static class UserMarkerView extends FrameLayout {

        private AvatarView avatar;
        private UserDisplayNameView displayName;
        private TextView dateText;
        private TextView timeText;

        private UserMarkerView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_user_marker, this, true);
            avatar = (AvatarView) findViewById(R.id.toktv_user_avatar);
            displayName = (UserDisplayNameView) findViewById(R.id.toktv_user_displayname);
            dateText = (TextView) findViewById(R.id.toktv_date);
            timeText = (TextView) findViewById(R.id.toktv_time);
        }

        /**
         * Resets a recycled row before the next marker is bound.
         */
        private void clear() {
            avatar.setUser(null);
            displayName.setUser(null);
            dateText.setText("");
            timeText.setText("");
        }

        private void bindUser(User user) {
            avatar.setUser(user);
            displayName.setUser(user);
        }

        private void setDate(Date date) {
            Context context = getContext();
            java.text.DateFormat dFormat = DateFormat.getDateFormat(context);
            java.text.DateFormat tFormat = DateFormat.getTimeFormat(context);

            dateText.setText(dFormat.format(date));
            timeText.setText(tFormat.format(date));
        }
    }

    /**
     * Date and time only; used for incoming or failed messages.
     */
    private static class TimestampView extends FrameLayout {

        private TextView dateText;
        private TextView timeText;

        private TimestampView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_chat_message__item_timestamp, this, true);
            dateText = (TextView) findViewById(R.id.toktv_date);
            timeText = (TextView) findViewById(R.id.toktv_time);
        }

        private void setDate(Date date) {
            Context context = getContext();
            java.text.DateFormat dFormat = DateFormat.getDateFormat(context);
            java.text.DateFormat tFormat = DateFormat.getTimeFormat(context);

            dateText.setText(dFormat.format(date));
            timeText.setText(tFormat.format(date));
        }
    }

    /**
     * Lists marker rows from the loader's cursor. hasCursor is kept apart from cursor != null, so
     * an invalidated cursor reports 0 items while still held and counts again once it changes.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final CursorObserver observer = new CursorObserver();
        private Cursor cursor;
        private boolean hasCursor;

        public void swapCursor(Cursor cursor) {
            if (this.cursor != null) {
                // The old cursor is only unregistered, so its later changes no longer refresh this
                // adapter.
                this.cursor.unregisterDataSetObserver(observer);
                this.cursor = null;
            }

            this.cursor = cursor;

            if (this.cursor != null) {
                hasCursor = true;
                this.cursor.registerDataSetObserver(observer);
            } else {
                hasCursor = false;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return hasCursor ? cursor.getCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row in one list has the same type: 2, a UserMarkerView, in groups and 1, a
            // DeliveryMarkerView, otherwise.
            return isGroup ? 2 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new DeliveryMarkerHolder(new DeliveryMarkerView(parent.getContext()));
                case 2:
                    return new UserMarkerHolder(new UserMarkerView(parent.getContext()));
                default:
                    break;
            }

            // Reached only for types other than 1 and 2.
            throw new RuntimeException("unexpected view type: " + viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions map one-to-one to cursor rows; ChatManager2.markerFromCursor reads the row
            // the cursor is on.
            cursor.moveToPosition(position);
            MessageMarker marker = ChatManager2.markerFromCursor(cursor);

            if (holder instanceof DeliveryMarkerHolder) {
                DeliveryMarkerHolder deliveryMarkerHolder = (DeliveryMarkerHolder) holder;
                DeliveryMarkerView deliveryMarkerView = deliveryMarkerHolder.v;

                // Only DISPLAYED markers get an image, text and date; a marker of any other type
                // leaves the cleared row.
                deliveryMarkerView.clear();

                switch (marker.getType()) {
                    case DISPLAYED:
                        deliveryMarkerView.setImageRes(R.drawable.toktv_chat_marker_sent);
                        deliveryMarkerView.setImageTint(R.color.toktv_chat_marker_displayed);
                        deliveryMarkerView.setTextRes(R.string.toktv_chat_message_marker_displayed);
                        deliveryMarkerView.setDate(marker.getTimestamp());
                        break;
                }
            } else if (holder instanceof UserMarkerHolder) {
                UserMarkerHolder userMarkerHolder = (UserMarkerHolder) holder;
                UserMarkerView userMarkerView = userMarkerHolder.v;

                userMarkerView.clear();
                userMarkerView.bindUser(marker.getUser());
                userMarkerView.setDate(marker.getTimestamp());
            }
        }

        private class UserMarkerHolder extends RecyclerView.ViewHolder {

            private UserMarkerView v;

            private UserMarkerHolder(UserMarkerView v) {
                super(v);
                this.v = v;
            }
        }

        private class DeliveryMarkerHolder extends RecyclerView.ViewHolder {

            private DeliveryMarkerView v;

            private DeliveryMarkerHolder(DeliveryMarkerView v) {
                super(v);
                this.v = v;
            }
        }

        /**
         * Follows the current cursor: onChanged turns counting back on and onInvalidated drops the
         * count to 0, and both redraw every row.
         */
        private class CursorObserver extends DataSetObserver {

            @Override
            public void onChanged() {
                super.onChanged();
                hasCursor = true;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                hasCursor = false;
                notifyDataSetChanged();
            }
        }
    }
}
