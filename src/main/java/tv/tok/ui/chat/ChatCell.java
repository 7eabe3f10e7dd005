/*
 * Base list row for one chat message: the constructor stacks a status-time header, an
 * avatar-and-name block for inbound group rows, a body built by the subclass, a footer with send
 * time and delivery marker, and a divider. Per-direction colors are resolved before the body is
 * built so subclasses can use them there. For each row the adapter calls setStatusTime, setUser,
 * the timestamp and delivery setters, then unbind and bind; bind stores chat and message, lets the
 * subclass redraw through refreshContent and hands the message to ChatManager2 for marking as
 * displayed. Detaching from the window clears the profile views and calls unbind, and the static
 * create picks the subclass from the message type.
 */
package tv.tok.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.Message;
import tv.tok.chat.Message.Direction;
import tv.tok.user.User;
import tv.tok.util.ColorUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.ImageView;
import tv.tok.view.UserDisplayNameView;

abstract class ChatCell extends LinearLayout {

    /**
     * Steps back from today's midnight to the yesterday and last-week limits in formatStatusTime.
     */
    private static final long ONE_DAY_MS = 86400000L;

    protected Activity activity;
    /**
     * Fixed for the cell's lifetime; chat and message below are null until the first bind and
     * replaced on each one.
     */
    protected Direction direction;

    protected Chat chat;
    protected Message message;

    private TextView statusView;
    /**
     * Avatar and name views exist only on inbound cells of group chats and stay null otherwise,
     * which setUser and onDetachedFromWindow check.
     */
    private AvatarView avatarView;
    private UserDisplayNameView displayNameView;
    private TextView timestampView;
    private ImageView deliveryView;

    /**
     * Resolved once per cell from its direction; a STATUS cell gets 0 for all four.
     */
    protected int bubbleColor;
    protected int errorColor;
    protected int textColor;
    protected int linkColor;

    /**
     * constructs a chat cell for the given message direction; inbound cells of group chats also show avatar and name
     */
    public ChatCell(Activity activity, Direction direction, boolean isGroup) {
        super(activity);
        this.activity = activity;
        this.direction = direction;
        // Set before buildBody runs, since subclasses read textColor and linkColor while building
        // their body.
        this.bubbleColor = bubbleColorFor(this.activity, this.direction);
        this.errorColor = errorColorFor(this.activity, this.direction);
        this.textColor = textColorFor(this.activity, this.direction);
        this.linkColor = linkColorFor(this.activity, this.direction);

        setOrientation(VERTICAL);

        // status view
        statusView = (TextView)LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_status_timestamp, this, false);
        addView(statusView);

        // profile pic view (only in group chats for inbound)
        LinearLayout bodyContainer = this;
        if(isGroup && Direction.IN.equals(direction)) {
            View layout = LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_group_in_bodycontainer, this, false);
            avatarView = (AvatarView)layout.findViewById(R.id.toktv_avatar);
            displayNameView = (UserDisplayNameView)layout.findViewById(R.id.toktv_displayname);
            bodyContainer = (LinearLayout)layout.findViewById(R.id.toktv_bodycontainer);
            // Passes the params read from the XML, which inflate keeps on the view because it is
            // not attached to a root.
            addView(layout, layout.getLayoutParams());
        }

        // subclass gets to create buildBody
        buildBody(bodyContainer);
        
        View footer = LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_cell_message_timestamp_delivery, this, false);
        timestampView = (TextView)footer.findViewById(R.id.toktv_chat_cell_timestamp);
        deliveryView = (ImageView)footer.findViewById(R.id.toktv_chat_cell_delivery);
        // The cast needs the timestamp's parent in the footer layout to be a LinearLayout; the
        // gravity set below puts the footer on the bubble's side, start for inbound, end for
        // outbound, center for status.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)timestampView.getLayoutParams();
        if(this.direction == Direction.IN) {
            layoutParams.gravity = Gravity.START;
        } else if(this.direction == Direction.OUT) {
            layoutParams.gravity = Gravity.END;
        } else if(this.direction == Direction.STATUS) {
            layoutParams.gravity = Gravity.CENTER;
        }
        bodyContainer.addView(footer, layoutParams);

        // add divider
        addView(new View(this.activity), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.toktv_chat_message_divider_height))));
    }


    /**
     * Does nothing on cells built without profile views; a null user clears and hides both views,
     * any other user fills and shows them.
     */
    public void setUser(User user) {
        if(avatarView == null || displayNameView == null) {
            return;
        }
        if(user == null) {
            avatarView.setUser(null);
            displayNameView.setUser(null);
            avatarView.setVisibility(View.GONE);
            displayNameView.setVisibility(View.GONE);
        } else {
            avatarView.setUser(user);
            displayNameView.setUser(user);
            avatarView.setVisibility(View.VISIBLE);
            displayNameView.setVisibility(View.VISIBLE);
        }
    }

    public void setStatusTime(Date date) {
        if(date == null) {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
        } else {
            // Only the adapter's hour-break rows and a chat's first row reach this branch with a
            // date.
            String statusTime = formatStatusTime(date);
            statusView.setText(statusTime);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public void setTimestamp(Date date) {
        if(date == null) {
            timestampView.setText("");
            timestampView.setVisibility(View.GONE);
        } else {
            timestampView.setText(formatTime(date));
            timestampView.setVisibility(View.VISIBLE);
        }
    }

    public void clearTimestamp() {
        setTimestamp(null);
    }
    
    /**
     * Decision order: missing status or delivery hides the marker; any status other than OK shows
     * the pending marker; an OK message shows the sent marker, tinted with the plain foreground
     * color for OUT_NO_ACK and the displayed color for OUT_DISPLAYED.
     */
    public void setDelivery(Message.Status status, Message.Delivery delivery) {
        if(status == null || delivery == null) {
            deliveryView.setImageBitmap(null);
            deliveryView.clearTokTvColorFilter();
            deliveryView.setVisibility(View.GONE);
        } else if(!Message.Status.OK.equals(status)) {
            deliveryView.setImageResource(R.drawable.toktv_chat_marker_pending);
            deliveryView.setTokTvColorFilter(ColorUtils.resolveColor(getContext(), R.color.toktv_chat_fg));
            deliveryView.setVisibility(View.VISIBLE);
        } else if(Message.Delivery.OUT_NO_ACK.equals(delivery)) {
            deliveryView.setImageResource(R.drawable.toktv_chat_marker_sent);
            deliveryView.setTokTvColorFilter(ColorUtils.resolveColor(getContext(), R.color.toktv_chat_fg));
            deliveryView.setVisibility(View.VISIBLE);
        } else if(Message.Delivery.OUT_DISPLAYED.equals(delivery)) {
            deliveryView.setImageResource(R.drawable.toktv_chat_marker_sent);
            deliveryView.setTokTvColorFilter(ColorUtils.resolveColor(getContext(), R.color.toktv_chat_marker_displayed));
            deliveryView.setVisibility(View.VISIBLE);
        } else {
            deliveryView.setImageBitmap(null);
            deliveryView.clearTokTvColorFilter();
            deliveryView.setVisibility(View.GONE);
        }
    }
    
    public void clearDelivery() {
        setDelivery(null, null);
    }

    /**
     * Final so the order cannot change: fields are set first because refreshContent in subclasses
     * reads message and chat, then the message goes to ChatManager2.
     */
    public final void bind(Chat chat, Message message) {
        this.chat = chat;
        this.message = message;
        refreshContent();
        // Every bound message is passed on here; which ones get marked is decided inside
        // ChatManager2.
        ChatManager2.markIncomingDisplayed(this.activity, this.message);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Clearing the profile users and calling unbind stops status cells from listening for user
        // updates while off screen; a cell reattached without a new bind stays without listeners
        // until its next bind.
        super.onDetachedFromWindow();
        if(avatarView != null) {
            avatarView.setUser(null);
        }
        if(displayNameView != null) {
            displayNameView.setUser(null);
        }
        unbind();
    }
    
    /**
     * buildBody runs once during construction, refreshContent after each bind, unbind before each
     * rebind and on detach.
     */
    protected abstract void buildBody(LinearLayout bodyContainer);
    protected abstract void refreshContent();
    protected abstract void unbind();

    /**
     * Picks a day label relative to today's local midnight and appends the device-formatted time.
     */
    private String formatStatusTime(Date time) {
        String timeStr = DateFormat.getTimeFormat(activity).format(time);
        long now = System.currentTimeMillis();
        long ts = time.getTime();
        String dateStr;

        // Truncating to midnight makes the comparisons below calendar-day based rather than a
        // rolling 24 hours.
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);
        nowCal.set(Calendar.HOUR_OF_DAY, 0);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);

        if(ts >= nowCal.getTimeInMillis()) {
            dateStr = activity.getString(R.string.toktv_today) + ", " + timeStr;
        } else if(ts >= nowCal.getTimeInMillis() - ONE_DAY_MS) {
            dateStr = activity.getString(R.string.toktv_yesterday) + ", " + timeStr;
        } else if(ts >= nowCal.getTimeInMillis() - 7 * ONE_DAY_MS) {
            dateStr = DateFormat.format("EEEE", time) + ", " + timeStr;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ts);
            // Older messages in the same calendar year show day and month name, those from earlier
            // years the locale's medium date.
            if(cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)) {
                dateStr = DateFormat.format("dd MMMM", time) + ", " + timeStr;
            } else {
                dateStr = DateFormat.getMediumDateFormat(activity).format(time) + ", " + timeStr;
            }
        }
        return dateStr;
    }

    private String formatTime(Date time) {
        // Follows the device's 12- or 24-hour setting through the activity.
        return DateFormat.getTimeFormat(activity).format(time);
    }

    /**
     * STATUS gives 0, IN and OUT their bubble colors; any other direction throws.
     */
    private static int bubbleColorFor(Context context, Direction direction) {
        int bubbleColor;
        switch(direction) {
            case STATUS:
                bubbleColor = 0;
                break;
            case IN:
                bubbleColor = resolveColor(context, R.color.toktv_chat_in_bg);
                break;
            case OUT:
                bubbleColor = resolveColor(context, R.color.toktv_chat_out_bg);
                break;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
        return bubbleColor;
    }

    /**
     * Inbound errors use the inbound bubble color, so only outbound bubbles change color when a
     * message fails.
     */
    private static int errorColorFor(Context context, Direction direction) {
        int errorColor;
        switch(direction) {
            case STATUS:
                errorColor = 0;
                break;
            case IN:
                errorColor = resolveColor(context, R.color.toktv_chat_in_bg);
                break;
            case OUT:
                errorColor = resolveColor(context, R.color.toktv_chat_fg_error);
                break;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
        return errorColor;
    }


    /**
     * STATUS gives 0, IN and OUT their text colors; any other direction throws.
     */
    private static int textColorFor(Context context, Direction direction) {
        int textColor;
        switch(direction) {
            case STATUS:
                textColor = 0;
                break;
            case IN:
                textColor = resolveColor(context, R.color.toktv_chat_in_fg);
                break;
            case OUT:
                textColor = resolveColor(context, R.color.toktv_chat_out_fg);
                break;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
        return textColor;
    }
    
    /**
     * STATUS gives 0, IN and OUT their link colors; any other direction throws.
     */
    private static int linkColorFor(Context context, Direction direction) {
        int errorColor;
        switch(direction) {
            case STATUS:
                errorColor = 0;
                break;
            case IN:
                errorColor = resolveColor(context, R.color.toktv_chat_in_fg_link);
                break;
            case OUT:
                errorColor = resolveColor(context, R.color.toktv_chat_out_fg_link);
                break;
            default:
                throw new RuntimeException("Unhandled Message.Direction value: " + direction);
        }
        return errorColor;
    }


    /**
     * Maps each message type to its cell subclass; types not listed fall back to the text cell.
     */
    public static ChatCell create(Activity activity, Message.Direction direction, Message.Type type, boolean isGroup ) {
        ChatCell cell;
        switch(type) {
            case STATUS:
                cell = new ChatStatusCell(activity, direction, isGroup);
                break;
            case TEXT:
                cell = new ChatTextCell(activity, direction, isGroup);
                break;
            case PICTURE:
                cell = new ChatCell_Picture(activity, direction, isGroup);
                break;
            case SOUND:
                cell = new ChatSoundCell(activity, direction, isGroup);
                break;
            case AUDIO:
                cell = new ChatCell_Audio(activity, direction, isGroup);
                break;
            default:
                cell = new ChatTextCell(activity, direction, isGroup);
        }
        return cell;
    }
    
    /**
     * From API 23 the overload taking a theme is used, with no theme; older releases use the
     * single-argument form.
     */
    private static int resolveColor(Context context, int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resourceId, null);
        } else {
            return context.getResources().getColor(resourceId);
        }
    }
}
