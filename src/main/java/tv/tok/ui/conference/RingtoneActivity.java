/*
 * Shows an incoming-call screen for the user named by the "inviter" extra and reports the user's
 * choice as broadcasts with ConferenceInviteManager.RINGTONE_EVENT_ACTION and an "event" extra.
 * onStart resolves the inviter, fills the name and picture, registers a receiver for
 * ACTION_DISMISS and announces "ringtone_activity_started". onStop removes that receiver if it was
 * registered and announces "ringtone_activity_stopped". The accept, reject and reject-with-message
 * buttons each send their event and close the screen. Accept first requests microphone permission
 * and sends "reject" instead if it is denied.
 */
package tv.tok.ui.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.conference.ConferenceInviteManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

public class RingtoneActivity extends BaseActivity
{
    private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".RingtoneActivity";
    /**
     * Includes TokTvConfig.packageName; a broadcast with exactly this action closes a started
     * instance.
     */
    public static final String ACTION_DISMISS = "toktv_ringtone_activity_dismiss:" + TokTvConfig.packageName;
    
    private UserDisplayNameView nameView;
    private AvatarView pictureView;
    /**
     * Records whether dismissReceiver is registered, so onStop unregisters only what onStart
     * actually registered.
     */
    private boolean receiverRegistered;
    
    public RingtoneActivity()
    {
        super(R.layout.toktv_activity_ringtone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Let's turn on the screen...
        Window window = this.getWindow();
        // These flags let the call screen appear above the lock screen, wake the display and keep
        // it on while the call rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);
        
        if(!this.isRecreating())
        {
            nameView = (UserDisplayNameView) this.findViewById(R.id.toktv_ringtone_name);
            pictureView = (AvatarView) this.findViewById(R.id.toktv_ringtone_picture);
            this.findViewById(R.id.toktv_ringtone_reject).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reject();
                }
            });
            this.findViewById(R.id.toktv_ringtone_accept).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    accept();
                }
            });
            this.findViewById(R.id.toktv_ringtone_rejectandchat).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    rejectWithMessage();
                }
            });
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Skipping finishing instances avoids loading an inviter and registering the receiver for
        // a screen that is already closing.
        if(!this.isRecreating() && !this.isFinishing())
        {
            String jid = this.getIntent().getStringExtra("inviter");
            // Finishing here skips the started broadcast. onStop still runs later and sends the
            // stopped event.
            if(StringUtils.isEmpty(jid))
            {
                this.finish();
                return;
            }
            
            User inviter = null;
            try
            {
                // An InvalidJidException for a malformed JID is logged, and the screen closes
                // without showing anyone.
                inviter = UserManager.getUserByJid(this, jid);
            }
            catch (InvalidJidException e)
            {
                Log.e(LOG_TAG, "Invalid JID received as inviter: " + jid);
                this.finish();
                return;
            }
            
            nameView.setUser(inviter);
            pictureView.setUser(inviter);
            
            // Registered only here, so dismiss broadcasts are handled only between onStart and
            // onStop.
            this.registerReceiver(dismissReceiver, new IntentFilter(ACTION_DISMISS));
            receiverRegistered = true;
            
            Intent intent = new Intent(ConferenceInviteManager.RINGTONE_EVENT_ACTION);
            intent.putExtra("event", "ringtone_activity_started");
            this.sendBroadcast(intent);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(!this.isRecreating())
        {
            // onStart may have finished early without registering the receiver
            if(receiverRegistered)
            {
                this.unregisterReceiver(dismissReceiver);
                receiverRegistered = false;
            }
            
            // Sent on every stop that is not a recreation, including after an early finish in
            // onStart.
            Intent intent = new Intent(ConferenceInviteManager.RINGTONE_EVENT_ACTION);
            intent.putExtra("event", "ringtone_activity_stopped");
            this.sendBroadcast(intent);
        }
    }

    /**
     * Back is ignored, so the call must be answered with one of the buttons or dismissed by
     * broadcast.
     */
    @Override
    public void onBackPressed() {}
    
    protected void accept()
    {
        // The permission outcome decides which event is sent; the screen closes in both outcomes.
        PermissionHelper.requestMicrophoneWithRationale(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(ConferenceInviteManager.RINGTONE_EVENT_ACTION);
                intent.putExtra("event", "accept");
                RingtoneActivity.this.sendBroadcast(intent);
                
                closeActivity();
            }

            @Override
            public void onDenied() {
                // A denied microphone is reported as a plain "reject", and a toast tells the user
                // that audio permission is missing.
                Intent intent = new Intent(ConferenceInviteManager.RINGTONE_EVENT_ACTION);
                intent.putExtra("event", "reject");
                RingtoneActivity.this.sendBroadcast(intent);
                
                closeActivity();
                
                Toast.makeText(RingtoneActivity.this, R.string.toktv_permission_recordaudio_missing, Toast.LENGTH_LONG).show();
		    }
	    });
    }
    
    protected void reject()
    {
        Intent intent = new Intent(ConferenceInviteManager.RINGTONE_EVENT_ACTION);
        intent.putExtra("event", "reject");
        this.sendBroadcast(intent);
        
        closeActivity();
    }

    protected void rejectWithMessage() 
    {
        Intent intent = new Intent(ConferenceInviteManager.RINGTONE_EVENT_ACTION);
        // Distinct from "reject" so the listener can also open a chat with the inviter.
        intent.putExtra("event", "reject_message");
        this.sendBroadcast(intent);
        
        closeActivity();
    }
    
    private void closeActivity()
    {
        this.finish();
        // The call screen fades out with no enter animation for what lies beneath.
        this.overridePendingTransition(0, R.anim.toktv_view_fade_out);
    }
    
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Ignores any intent whose action differs from ACTION_DISMISS.
            if (ACTION_DISMISS.equals(action))
            {
                closeActivity();
            }
        }
    };
}
