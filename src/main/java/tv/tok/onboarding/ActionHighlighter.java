/*
 * Plays a looping highlight animation over a view. A subclass supplies the layout and animation
 * resources, and init inflates and loads them. start and stop flip a running flag under a shared
 * lock. While running, each cycle hides the view when it ends and reposts itself on the
 * main-thread handler 500 ms later. stop clears the flag before clearing the animation. All view
 * work is posted to the main looper, so start and stop may be called from any thread.
 */
package tv.tok.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public abstract class ActionHighlighter extends RelativeLayout {

    /**
     * With attachToRoot true, inflate returns this container itself, so the visibility changes
     * below apply to the whole highlighter.
     */
    private View highlightView;

    private Animation animation;

    private Handler handler;
    /**
     * Posted to the main handler to begin a cycle; the same instance is reposted after each end,
     * and it is what removeCallbacks cancels in stop.
     */
    private Runnable animationStarter;

    private final Object lock = new Object();
    private boolean running = false;

    public ActionHighlighter(Context context) {
        super(context);
        init(context);
    }

    public ActionHighlighter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("NewApi")
    public ActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    // returns layout for the subclass
    protected abstract int getActionHighlighterLayout();
    // returns animation for the subclass
    protected abstract int getActionHighlighterAnimation();

    /**
     * Runs from every constructor, before any subclass constructor body, and that is when the two
     * abstract getters are called.
     */
    private void init(Context context) {
        running = false;

        handler = new Handler(Looper.getMainLooper());
        animationStarter = new Runnable() {
            public void run() {
                highlightView.startAnimation(animation);
            }
        };

        // inflate layout (JUST ONCE)
        highlightView = LayoutInflater.from(context).inflate(getActionHighlighterLayout(), this, true);

        // view is initially invisible
        highlightView.setVisibility(View.INVISIBLE);

        // load animation
        animation = AnimationUtils.loadAnimation(context, getActionHighlighterAnimation());
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                highlightView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
                // nothing
            }

            // Hides the view between cycles and schedules the next start 500 ms later, but only
            // while still running; the check is under lock so it sees a stop made on another
            // thread.
            public void onAnimationEnd(Animation animation) {
                highlightView.setVisibility(View.INVISIBLE);
                synchronized (lock) {
                    if (running) handler.postDelayed(animationStarter, 500L);
                }
            }
        });
    }

    public void start() {
        synchronized (lock) { // i use a lock to be sure that there is no concurrent access
            if (!running) {
                running = true;
                animation.reset();
                handler.post(animationStarter);
            }
        }
    }

    public void stop() {
        synchronized (lock) { // i use a lock to be sure that there is no concurrent access
            if (running) {
                running = false;
                // running is already false here, so an end callback raised by clearing does not
                // reschedule; removeCallbacks then drops any cycle already queued.
                highlightView.clearAnimation();
                handler.removeCallbacks(animationStarter);
                handler.post(new Runnable() {
                    public void run() {
                        highlightView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

}
