/*
 * Sound message row: buildBody inflates a container holding a ChatSoundView, tints and aligns it
 * by direction, and for outbound rows adds an error line below. Each refreshContent tints the
 * container background with the bubble or error color and passes the icon and sound URLs to the
 * sound view. For a failed outbound message it shows the error text and turns a tap on the cell
 * into a resend through ChatManager2; otherwise the error line is hidden and the tap removed.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.Message;
import tv.tok.chat.Message.Direction;

@SuppressLint("ViewConstructor")
class ChatSoundCell extends ChatCell {
    
    private View soundContainer;
    private ChatSoundView soundView;
    /**
     * Exists only on outbound cells and stays null otherwise, which refreshContent checks before
     * use.
     */
    private TextView errorView;

    public ChatSoundCell(Activity activity, Direction direction, boolean isGroup) {
        super(activity, direction, isGroup);
    }

    @Override
    protected void buildBody(LinearLayout bodyContainer) {
        soundContainer = LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_sound, this, false);
        soundView = (ChatSoundView) soundContainer.findViewById(R.id.toktv_chat_cell_sound_sv);
        // For a STATUS direction neither branch runs, so the container is inflated but never added
        // to the body.
        if(direction == Direction.IN) {
            soundView.setForegroundColor(resolveColor(R.color.toktv_chat_sound_in_fg));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)soundContainer.getLayoutParams();
            layoutParams.gravity = Gravity.START;
            // Gravity set on the inflated params aligns the container with the bubble's side
            // before it is added.
            bodyContainer.addView(soundContainer, layoutParams);
        } else  if(direction == Direction.OUT) {
            soundView.setForegroundColor(resolveColor(R.color.toktv_chat_sound_out_fg));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)soundContainer.getLayoutParams();
            layoutParams.gravity = Gravity.END;
            bodyContainer.addView(soundContainer, layoutParams);
            // add error view
            errorView = (TextView)LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            layoutParams = (LinearLayout.LayoutParams)errorView.getLayoutParams();
            layoutParams.gravity = Gravity.END;
            bodyContainer.addView(errorView, layoutParams);
        }
    }
    
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // assign long click listener to the cell and to the sound view
        super.setOnLongClickListener(l);
        // The sound view exists here because buildBody runs inside the base constructor, before
        // the adapter can set any listener.
        soundView.setOnLongClickListener(l);
    }

    @Override
    protected void unbind() {
        
    }

    @Override
    protected void refreshContent() {
        
        Message.Status status = message.getStatus();
        
        // Failed messages use errorColor, which for inbound cells equals the normal bubble color.
        int soundColor = (status == Message.Status.ERROR ? errorColor : bubbleColor);
        // MULTIPLY multiplies each pixel of the background drawable by this color.
        this.soundContainer.getBackground().setColorFilter(new PorterDuffColorFilter(soundColor, PorterDuff.Mode.MULTIPLY));
        // The cast throws ClassCastException for any other content; create only builds this cell
        // for SOUND rows.
        Message.Content.SoundContent content = (Message.Content.SoundContent)message.getContent();
        String iconUrl = content.getIconUrl();
        String soundUrl = content.getSoundUrl();
        
        soundView.bind(iconUrl, soundUrl);

        if(errorView != null) {
            if(status == Message.Status.ERROR && direction == Direction.OUT) {
                errorView.setText(R.string.toktv_chat_status_error);
                errorView.setVisibility(View.VISIBLE);
                // The listener reads the cell's chat and message fields at tap time, so it resends
                // whatever message is bound then.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatManager2.resendMessage(activity, chat, message);
                    }
                });
            } else {
                errorView.setText("");
                errorView.setVisibility(View.GONE);
                // Cells are recycled, so without removing the listener a cell that once showed a
                // failed message would keep resending on taps after being rebound.
                setOnClickListener(null);
            }
        }
    }

    /**
     * Same API-level choice of color lookup as the base class helper.
     */
    private int resolveColor(int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(resourceId, null);
        } else {
            return getResources().getColor(resourceId);
        }
    }    
}
