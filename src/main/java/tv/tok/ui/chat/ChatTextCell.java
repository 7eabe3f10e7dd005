/*
 * Text message row: buildBody inflates a text view colored with the base class's text and link
 * colors, gives it the inbound or outbound balloon background and alignment, and for outbound rows
 * adds an error line below. refreshContent tints the balloon with the bubble or error color and
 * shows the message text, or a placeholder when the content is not text. For a failed outbound
 * message it shows the error text and makes a tap on the cell resend it through ChatManager2.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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
class ChatTextCell extends ChatCell {
    
    private TextView textView;
    /**
     * Exists only on outbound cells and stays null otherwise, which refreshContent checks before
     * use.
     */
    private TextView errorView;

    public ChatTextCell(Activity activity, Direction direction, boolean isGroup) {
        super(activity, direction, isGroup);
    }

    @Override
    protected void buildBody(LinearLayout bodyContainer) {
        textView = (TextView)LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_text, this, false);
        // These colors come from the base constructor, which resolves them before calling
        // buildBody; for a STATUS direction both are 0.
        textView.setTextColor(textColor);
        textView.setLinkTextColor(linkColor);
        // For a STATUS direction neither branch runs, so the text view is inflated but never added
        // to the body.
        if(direction == Direction.IN) {
            textView.setBackgroundResource(R.drawable.toktv_chat_baloon_in_bg);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
            layoutParams.gravity = Gravity.START;
            bodyContainer.addView(textView, layoutParams);
        } else  if(direction == Direction.OUT) {
            textView.setBackgroundResource(R.drawable.toktv_chat_baloon_out_bg);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
            layoutParams.gravity = Gravity.END;
            bodyContainer.addView(textView, layoutParams);
            // add error view
            errorView = (TextView)LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            layoutParams = (LinearLayout.LayoutParams)errorView.getLayoutParams();
            layoutParams.gravity = Gravity.END;
            bodyContainer.addView(errorView, layoutParams);
        }
    }
    
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // assign long click listener to the cell and to the text view
        super.setOnLongClickListener(l);
        // The text view exists here because buildBody runs inside the base constructor, before the
        // adapter can set any listener.
        textView.setOnLongClickListener(l);
    }

    @Override
    protected void unbind() {
        
    }

    @Override
    protected void refreshContent() {
        Message.Status status = message.getStatus();
        // A failed outbound message tints the balloon with the error color; inbound errors keep
        // the bubble color, since the two are equal for IN.
        int textBubbleColor = status == Message.Status.ERROR ? errorColor : bubbleColor;
        this.textView.getBackground().setColorFilter(new PorterDuffColorFilter(textBubbleColor, PorterDuff.Mode.MULTIPLY));
        
        // Placeholder kept when the content is not a TextContent; the ClassCastException from the
        // cast is swallowed.
        String text = "<unsupported message type>";
        try {
            Message.Content.TextContent content = (Message.Content.TextContent)message.getContent();
            text = content.getText();
        } catch(Exception ex) {
        }
        this.textView.setText(text);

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
                // Cells are recycled, so the resend listener of an earlier failed message must be
                // removed when the cell shows a message without error.
                setOnClickListener(null);
            }
        }
    }
}
