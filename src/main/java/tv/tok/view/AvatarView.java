package tv.tok.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import tv.tok.R;
import tv.tok.util.StringUtils;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Simple helper class to display user avatars.
 * The class first looks for a user picture to display.
 * If no picture is available a collection of initials will be displayed generated from the user name fields.
 * If no user is set a fallback image can be set to display.
 * The view is also responsible for requesting user pictures to be downloaded as needed.
 */
public class AvatarView extends FrameLayout {

    private boolean attached;

    private User user;
    private UserManager.UserUpdateListener userListener;
    private String initials;
    private String pictureUrl, lastPictureUrl;
    private File pictureFile;
    private int fallbackPictureRes;

    private boolean loadRequested;
    private boolean initialized;

    private InitialsView initialsView;
    private ImageView pictureImage;
    private ImageView fallbackImage;

    /**
     * Creates a new avatar view.
     *
     * @param context The context.
     */
    public AvatarView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Creates a new avatar view.
     *
     * @param context The context.
     * @param attrs   The attributes to apply to this view.
     */
    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Creates a new avatar view.
     *
     * @param context      The context.
     * @param attrs        The attributes to apply to this view.
     * @param defStyleAttr The style to apply to this view.
     */
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {

        attached = false;
        user = null;

        LayoutInflater.from(context).inflate(R.layout.toktv_view_avatar, this, true);

        initialsView = (InitialsView) findViewById(R.id.toktv_initials);
        pictureImage = (ImageView) findViewById(R.id.toktv_picture);
        fallbackImage = (ImageView) findViewById(R.id.toktv_fallback);

        // Update initial state
        updateViews();

        userListener = new UserChangeListener();
        // Set only after the child views are found, since updateViews dereferences them;
        // setFallbackPicture skips the redraw until then.
        initialized = true;
    }

    /**
     * Sets the picture resource to display when there is no user picture available.
     * This picture will be displayed before any user details are available.
     *
     * @param resId The picture resource ID.
     */
    public void setFallbackPicture(int resId) {
        this.fallbackPictureRes = resId;
        if (initialized) {
            updateViews();
        }
    }

    /**
     * Sets the user whose details will be displayed by this view.
     *
     * @param user The user whose details will be displayed by this view.
     */
    public void setUser(User user) {

        // Is this actually a change?
        if (this.user != null) {
            // Rebinding an equal user is skipped, so that user keeps its listener and its pending
            // load flags.
            if (this.user.equals(user)) {
                return;
            }

            // Remove listener from old user
            if (attached) {
                UserManager.removeUserListener(this.user, userListener);
            }

            // Reset state
            this.loadRequested = false;
            this.lastPictureUrl = null;
        }

        // Update state
        this.user = user;
        bindUser(this.user);

        // Add listener for new user and request data
        if (attached && this.user != null) {
            UserManager.addUserListener(this.user, userListener);
            loadUserImage(this.user);
        }
    }

    /**
     * Generates view initials from a name.
     *
     * @param displayName The name from which to generate initials.
     */
    public void setInitialsFrom(String displayName) {
        initialsView.setInitialsFrom(displayName);
    }

    /**
     * Priority is local picture file, then initials, then fallback resource, then an empty
     * initials view. A set user always yields non-null initials, possibly "", so the fallback
     * image only shows while no user is set.
     */
    private void updateViews() {
        if (pictureFile != null) {
            fallbackImage.setImageBitmap(null);
            fallbackImage.setVisibility(View.GONE);
            pictureImage.setImageURI(Uri.fromFile(pictureFile));
            pictureImage.setVisibility(View.VISIBLE);
            initialsView.setInitials(null);
            initialsView.setVisibility(View.GONE);
        } else if (initials != null) {
            fallbackImage.setImageBitmap(null);
            fallbackImage.setVisibility(View.GONE);
            pictureImage.setImageBitmap(null);
            pictureImage.setVisibility(View.GONE);
            initialsView.setInitials(initials);
            initialsView.setVisibility(View.VISIBLE);
        } else if (fallbackPictureRes != 0) {
            fallbackImage.setImageResource(fallbackPictureRes);
            fallbackImage.setVisibility(View.VISIBLE);
            pictureImage.setImageBitmap(null);
            pictureImage.setVisibility(View.GONE);
            initialsView.setInitials(null);
            initialsView.setVisibility(View.GONE);
        } else {
            fallbackImage.setImageBitmap(null);
            fallbackImage.setVisibility(View.GONE);
            pictureImage.setImageBitmap(null);
            pictureImage.setVisibility(View.GONE);
            initialsView.setInitials("");
            initialsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (user != null) {
            UserManager.addUserListener(user, userListener);
            loadUserImage(user);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (user != null) {
            UserManager.removeUserListener(user, userListener);
        }
    }

    private void bindUser(User user) {

        String newInitials;
        String newPictureUrl;
        File newPictureFile;

        if (user != null) {
            StringBuilder initialsBuilder = new StringBuilder();

            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            String nickname = user.getNickname();
            String username = user.getUsername();

            // Use first and last names by default
            if (firstName != null && firstName.length() > 0) {
                initialsBuilder.append(firstName.charAt(0));
            }
            if (lastName != null && lastName.length() > 0) {
                initialsBuilder.append(lastName.charAt(0));
            }

            // Fall back to first letter of nickname if needed
            if (initialsBuilder.length() == 0 && nickname != null && nickname.length() > 0) {
                initialsBuilder.append(nickname.charAt(0));
            }

            // Fall back to first letter of username if needed
            if (initialsBuilder.length() == 0 && username != null && username.length() > 0) {
                initialsBuilder.append(username.charAt(0));
            }

            String picturePath = user.getPicturePath();
            // An empty or null path means no local file, so the view falls back to initials.
            newPictureFile = !StringUtils.isEmpty(picturePath) ? new File(picturePath) : null;
            newInitials = initialsBuilder.toString().toUpperCase();
            newPictureUrl = user.getPictureUrl();
        } else {
            newInitials = null;
            newPictureUrl = null;
            newPictureFile = null;
        }

        this.initials = newInitials;
        this.pictureUrl = newPictureUrl;
        this.pictureFile = newPictureFile;

        updateViews();
    }

    private void loadUserImage(User user) {
        // Do we need to request the latest data for this user?
        if (!loadRequested) {
            loadRequested = true;
            UserManager.refreshUser(getContext(), user);
        }

        // Do we need to download a new picture for this user?
        if (pictureFile == null || !pictureFile.exists()) {
            if (!StringUtils.isEmpty(pictureUrl)) {
                if (!StringUtils.areEqual(pictureUrl, lastPictureUrl)) {
                    lastPictureUrl = pictureUrl;
                    UserManager.downloadPicture(getContext(), user);
                }
            }
        }
    }

    private class UserChangeListener implements UserManager.UserUpdateListener {
        @Override
        public void onUserUpdated(User user) {
            // The equality check ignores updates for a user this view no longer shows.
            if (user.equals(AvatarView.this.user)) {
                // The updated instance replaces the held one so its newer fields are bound; a new
                // picture path or URL then lets loadUserImage act on it.
                AvatarView.this.user = user;
                bindUser(AvatarView.this.user);
                loadUserImage(AvatarView.this.user);
            }
        }
    }
}
