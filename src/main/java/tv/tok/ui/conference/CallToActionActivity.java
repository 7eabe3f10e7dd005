/*
 * Shows a call-to-action screen that closes itself after a delay read from resources, on any tap,
 * or when it stops being visible. The confirm button also stores a "don't show again" flag in user
 * preferences, and other code can read it through isDontShowAgain before launching the screen.
 * onStart schedules the auto-close on a main-thread handler and onStop cancels it, so the timer
 * runs only while the activity is started.
 */
package tv.tok.ui.conference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;

public class CallToActionActivity extends BaseActivity
{
    /**
     * Auto-close delay in milliseconds, read from an integer resource in onCreate.
     */
    private long duration;
    
    /**
     * The handler is static and shared, but hideRunnable belongs to each instance, so
     * removeCallbacks cancels only this activity's pending close.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            CallToActionActivity.this.closeActivity();
        }
    };
    
    public CallToActionActivity()
    {
        super(R.layout.toktv_activity_videoconference_calltoaction);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Views and listeners are set up only when BaseActivity's isRecreating reports false.
        if (!this.isRecreating())
        {
            View root = findViewById(R.id.toktv_root);
            root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    closeActivity();
                }
            });
            findViewById(R.id.toktv_cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeActivity();
                }
            });
            findViewById(R.id.toktv_confirm).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The flag is written before closing so it is stored even though the activity
                    // finishes right after.
                    saveDontShowAgain();
                    closeActivity();
                }
            });
            
            duration = this.getResources().getInteger(R.integer.toktv_videoconference_calltoaction_duration_ms);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (!this.isRecreating())
        {
            handler.postDelayed(hideRunnable, duration);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (!this.isRecreating())
        {
            handler.removeCallbacks(hideRunnable);
            // Leaving the screen closes it instead of letting it return later. The isFinishing
            // check avoids calling finish a second time after a button or the timer already closed
            // it.
            if(!this.isFinishing())
            {
                closeActivity();
            }
        }
    }

    /**
     * Back is swallowed, so only taps, the buttons or the timer dismiss the screen.
     */
    @Override
    public void onBackPressed() {}
    
    private void closeActivity()
    {
        finish();
        // No enter animation for whatever is revealed; this screen fades out.
        overridePendingTransition(0, R.anim.toktv_view_fade_out);
    }
    
    private void saveDontShowAgain()
    {
        SharedPreferences.Editor editor = TokTvConfig.getUserPrefs(this).edit();
        // The key must match the one read in isDontShowAgain.
        editor.putBoolean("videoconference.calltoactionDontShowAgain", true);
        editor.apply();
    }
    
    public static boolean isDontShowAgain(Context context) {
        // Returns false until confirm has been tapped once for this user's preferences.
        return TokTvConfig.getUserPrefs(context).getBoolean("videoconference.calltoactionDontShowAgain", false);
    }
}
