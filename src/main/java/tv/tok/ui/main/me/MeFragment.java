/*
 * Runs the signed-in user's profile and settings screen. It shows editable first name, last name
 * and nickname fields, a read-only email, an avatar, and rows for notifications, orientation,
 * password, language and about. Session and user listeners registered in onStart feed
 * onUserChanged and onUserUpdated, which fill the fields and record the saved baseline values.
 * Text watchers and the avatar flow compare edits against that baseline to set per-field change
 * flags, which combine into hasChanges and decide whether a save action is posted through the
 * Navigator. Saving validates first, then uploads, then resets the flags; the photo flow chains
 * request codes 200 or 300 into 400 before a new avatar becomes pending.
 */
package tv.tok.ui.main.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.chat.ChatManager2;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.me.AboutActivity;
import tv.tok.ui.me.ChangePasswordActivity;
import tv.tok.ui.me.EditPhotoActivity;
import tv.tok.ui.me.NotificationsActivity;
import tv.tok.ui.me.PasswordDialogFragment;
import tv.tok.ui.me.ShootPhotoActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.ColorUtils;
import tv.tok.util.Dialogs;
import tv.tok.util.IoUtils;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.MediaUtils;
import tv.tok.util.PermissionPrefs;
import tv.tok.util.StringUtils;
import tv.tok.view.EditText;
import tv.tok.view.InitialsView;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.profile.ValidateProfileError;

public class MeFragment extends Fragment
    implements Session.SessionListener, UserManager.UserUpdateListener
{
  private static final String TAG = TokTvConfig.logTagPrefix + ".MeFragment";

  /**
   * Read permissions that loginWithFacebook copies into a fresh list on every login attempt.
   */
  private static final String[] PERMISSIONS = {
      "public_profile", "email", "user_friends"
  };

  private Context context;
  private int normalTextColor;
  private int errorTextColor;
  /**
   * Last vertical scroll offset, clamped to be non-negative; only the exact value 0 shows the
   * floating button, and any other value hides it.
   */
  private int scrollY;
  /**
   * Only updateSaveAction checks this for null; the scroll listener, onLoggedOut, onHidden,
   * updateActionButton and the save paths call it directly, so setListener must run before the
   * fragment scrolls, is shown or saves.
   */
  private MainActivity.Navigator listener;
  /**
   * Shared floating button owned by the host; updateActionButton overwrites its icon, click
   * handler and anchor every time this fragment takes it over.
   */
  private FloatingActionButton actionButton;

  private View rootView;
  private NestedScrollView scrollView;

  private View emptyView;
  private View avatarContainer;
  private View profileContainer;
  private InitialsView initialsView;
  private ImageView pictureView;

  private EditText firstNameField;
  private EditText lastNameField;
  private EditText nicknameField;
  private TextView emailView;

  /**
   * Baseline values the watchers compare trimmed field text against, refreshed from the user in
   * onUserUpdated and from the uploaded values after a successful save.
   */
  private String savedFirstName;
  private String savedLastName;
  private String savedNickname;

  /**
   * Counts profile rows that are not hidden, plus the Facebook row when enabled; a count of 0
   * makes updateMenuVisibility hide the whole profile container.
   */
  private int visibleFieldCount;

  /**
   * savedAvatar holds the bytes of the stored picture, or null when there is none or it does not
   * decode. pendingAvatar holds edited bytes not yet uploaded, and is null after a removal.
   */
  private byte[] savedAvatar;
  private byte[] pendingAvatar;
  /**
   * avatarChanged and the three field flags are combined by updateHasChanges into hasChanges, so
   * that method must run after any flag is altered.
   */
  private boolean avatarChanged;
  private boolean firstNameChanged;
  private boolean lastNameChanged;
  private boolean nicknameChanged;
  private boolean hasChanges;
  /**
   * Tracks whether the save item is currently posted, so refreshSaveAction does not post it again
   * on every keystroke.
   */
  private boolean saveActionShown;
  /**
   * True only while onUserUpdated writes server values into the fields, so the watchers do not
   * mistake those writes for user edits.
   */
  private boolean updatingFields;

  private User user;
  /**
   * Bitmap currently shown in pictureView; setAvatar recycles it when a replacement arrives, so
   * nothing else may keep using it.
   */
  private Bitmap picture;
  /**
   * File written by the camera screen; it is deleted on the next activity result or in onStop.
   */
  private File tempFile;

  /**
   * Set in onCreateView; session callbacks can arrive before the view exists, and this flag keeps
   * them from touching rootView too early.
   */
  private boolean viewCreated;
  /**
   * Set by the host through onShown and onHidden, independently of the lifecycle; the save action
   * and the floating button are only updated when this is true and the fragment is resumed.
   */
  private boolean visible;

  private CallbackManager callbackManager;
  private LoginManager loginManager;
  /**
   * Set to 0 when the Facebook manager is set up and to 1 when a login is started.
   */
  private int loginState;

  public void setListener(MainActivity.Navigator listener)
  {
    this.listener = listener;
  }

  public void setActionButton(FloatingActionButton actionButton)
  {
    this.actionButton = actionButton;
  }

  /**
   * Inflates and caches the views, wires the watchers and click rows, applies the per-field
   * resource settings and the switches, then builds the menu rows for whatever user is already
   * known.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    viewCreated = true;

    context = getContext();
    normalTextColor = ColorUtils.resolveColor(context, R.color.toktv_general_fg);
    errorTextColor = ColorUtils.resolveColor(context, R.color.toktv_general_error_fg);

    // attachToRoot is false because the fragment manager attaches the returned view itself.
    rootView = inflater.inflate(R.layout.toktv_activity_main_fragment_me,
        container, false);

    scrollView = (NestedScrollView) rootView.findViewById(R.id.toktv_scrollview);
    emptyView = rootView.findViewById(R.id.toktv_empty_anonymous);

    avatarContainer = rootView.findViewById(R.id.toktv_avatar_container);
    profileContainer = rootView.findViewById(R.id.toktv_profile_container);
    initialsView = (InitialsView) rootView.findViewById(R.id.toktv_initials);
    pictureView = (ImageView) rootView.findViewById(R.id.toktv_picture);
    // Starts hidden so the initials show until setAvatar receives a real bitmap.
    pictureView.setVisibility(View.INVISIBLE);

    firstNameField = (EditText) rootView.findViewById(R.id.toktv_firstname);
    firstNameField.addTextChangedListener(new SimpleTextWatcher() {
      @Override public void afterTextChanged(Editable s)
      {
        // The color reset runs even during programmatic updates, so a red validation highlight
        // clears once new text lands in the field.
        firstNameField.setTextColor(normalTextColor);

        if (!updatingFields)
        {
          String s1 = s.toString().trim();
          // Trimming before the compare means trailing spaces do not count as an edit: with
          // savedFirstName "Anna", the text "Anna " trims to "Anna" and leaves firstNameChanged
          // false.
          firstNameChanged = !s1.equals(StringUtils.nullToEmpty(savedFirstName));
          updateHasChanges();
          refreshSaveAction();
        }
      }
    });

    lastNameField = (EditText) rootView.findViewById(R.id.toktv_lastname);
    // Same pattern as the first-name watcher, compared against savedLastName.
    lastNameField.addTextChangedListener(new SimpleTextWatcher() {
      @Override public void afterTextChanged(Editable s)
      {
        lastNameField.setTextColor(normalTextColor);

        if (!updatingFields)
        {
          String s1 = s.toString().trim();
          lastNameChanged = !s1.equals(StringUtils.nullToEmpty(savedLastName));
          updateHasChanges();
          refreshSaveAction();
        }
      }
    });

    nicknameField = (EditText) rootView.findViewById(R.id.toktv_nickname);
    // Same pattern as the first-name watcher, compared against savedNickname.
    nicknameField.addTextChangedListener(new SimpleTextWatcher() {
      @Override public void afterTextChanged(Editable s)
      {
        nicknameField.setTextColor(normalTextColor);

        if (!updatingFields)
        {
          String s1 = s.toString().trim();
          nicknameChanged = !s1.equals(StringUtils.nullToEmpty(savedNickname));
          updateHasChanges();
          refreshSaveAction();
        }
      }
    });

    emailView = (TextView) rootView.findViewById(R.id.toktv_email);

    scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
    {
      @Override public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
          int oldScrollX, int oldScrollY)
      {
        // Reads the view's own offset rather than the callback argument and clamps negative
        // overscroll to 0, so a bounce at the top still counts as being at the top.
        MeFragment.this.scrollY = Math.max(0, MeFragment.this.scrollView.getScrollY());

        // The floating button is shared with the other tabs, so it is only touched while this tab
        // is visible, resumed and has a signed-in user.
        if (isResumed() && visible && user != null)
        {
          if (MeFragment.this.scrollY == 0)
            listener.postShowingFab(null);

          else
            listener.postHidingFab(null);
        }
      }
    });

    // Tapping anywhere on the row puts the cursor at the end of the text, focuses the field and
    // opens the keyboard.
    rootView.findViewById(R.id.toktv_profile_firstname_container)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v)
          {
            firstNameField.setSelection(firstNameField.getText().length());
            firstNameField.requestFocus();
            KeyboardUtils.showKeyboard(firstNameField);
          }
        });

    rootView.findViewById(R.id.toktv_profile_lastname_container)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v)
          {
            lastNameField.setSelection(lastNameField.getText().length());
            lastNameField.requestFocus();
            KeyboardUtils.showKeyboard(lastNameField);
          }
        });

    rootView.findViewById(R.id.toktv_profile_nickname_container)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v)
          {
            nicknameField.setSelection(nicknameField.getText().length());
            nicknameField.requestFocus();
            KeyboardUtils.showKeyboard(nicknameField);
          }
        });

    // Reset because onCreateView runs again whenever the view is recreated; without it, the count
    // would keep growing across recreations.
    visibleFieldCount = 0;

    // "ro" shows a field read-only, "h" hides it
    String info = getString(R.string.toktv_profile_firstname);
    // A read-only field still counts as visible but is disabled; a hidden field is disabled as
    // well as removed from the layout.
    if ("ro".equals(info))
    {
      firstNameField.setEnabled(false);
      visibleFieldCount++;
    }
    else if ("h".equals(info))
    {
      firstNameField.setEnabled(false);
      rootView.findViewById(R.id.toktv_profile_firstname_container)
          .setVisibility(View.GONE);
    }
    else
      visibleFieldCount++;

    info = getString(R.string.toktv_profile_lastname);
    if ("ro".equals(info))
    {
      lastNameField.setEnabled(false);
      visibleFieldCount++;
    }
    else if ("h".equals(info))
    {
      lastNameField.setEnabled(false);
      rootView.findViewById(R.id.toktv_profile_lastname_container)
          .setVisibility(View.GONE);
    }
    else
      visibleFieldCount++;

    info = getString(R.string.toktv_profile_nickname);
    if ("ro".equals(info))
    {
      nicknameField.setEnabled(false);
      visibleFieldCount++;
    }
    else if ("h".equals(info))
    {
      nicknameField.setEnabled(false);
      rootView.findViewById(R.id.toktv_profile_nickname_container)
          .setVisibility(View.GONE);
    }
    else
      visibleFieldCount++;

    // The email is a plain TextView, so it has no read-only case; any value other than "h" shows
    // it.
    info = getString(R.string.toktv_profile_email);
    if ("h".equals(info))
      rootView.findViewById(R.id.toktv_profile_email_container)
          .setVisibility(View.GONE);
    else
      visibleFieldCount++;

    if (TokTvConfig.facebookEnabled)
    {
      // The Facebook row counts toward visibleFieldCount, so enabling it alone keeps the profile
      // container visible.
      visibleFieldCount++;

      rootView.findViewById(R.id.toktv_action_facebook)
          .setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
              loginWithFacebook();
            }
          });

      loginState = 0;
      // onActivityResult offers every result to this manager first, so a Facebook login result is
      // never mistaken for a photo result.
      callbackManager = CallbackManager.Factory.create();
      loginManager = LoginManager.getInstance();
      loginManager.registerCallback(callbackManager,
          new FacebookCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult loginResult) {}
            @Override public void onCancel() {}
            @Override public void onError(FacebookException error) {}
          });
    }
    else rootView.findViewById(R.id.toktv_action_facebook)
        .setVisibility(View.GONE);

    final Switch savePhotoSwitch =
        (Switch) rootView.findViewById(R.id.toktv_savegroupphoto_switch);
    // The switch starts checked only if the preference is on and the storage permission is still
    // held, so a permission revoked elsewhere shows the switch as off.
    savePhotoSwitch.setChecked(PermissionPrefs.isGroupPhotoSaveEnabled(context) &&
        PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
    savePhotoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on enables the preference only when permission is granted. On denial,
        // setChecked(false) re-enters this listener with false, which runs the off branch and
        // writes both preferences.
        if (isChecked)
          PermissionHelper.requestStorage(getActivity(), new PermissionHelper.PermissionCallback() {
            @Override public void onGranted() {
              PermissionPrefs.setGroupPhotoSaveEnabled(context, true);
            }

            @Override public void onDenied() {
              savePhotoSwitch.setChecked(false);
              Toast.makeText(context, R.string.toktv_permission_storage_missing,
                  Toast.LENGTH_LONG).show();
            }
          });
        else {
          // Switching off records that the user made this choice before disabling automatic
          // saving.
          SharedPreferences.Editor editor = TokTvConfig.getPrefs(context).edit();
          editor.putBoolean("groupPhotoAutoSaveRequested", true);
          editor.apply();
          PermissionPrefs.setGroupPhotoSaveEnabled(context, false);
        }
      }
    });

    final Switch savechatSoundsSwitch =
        (Switch) rootView.findViewById(R.id.toktv_chatsounds_switch);
    // Chat sounds need no permission, so the switch writes its state straight through.
    savechatSoundsSwitch.setChecked(ChatManager2.isSoundsEnabled(context));
    savechatSoundsSwitch
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ChatManager2.setSoundsEnabled(context, isChecked);
          }
        });

    rootView.findViewById(R.id.toktv_password)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v)
          {
            changePassword();
          }
        });

    // Builds the rows for the current user; onUserChanged and onLoggedOut run it again when the
    // user changes.
    updateMenuVisibility();

    return rootView;
  }

  /**
   * Sets row visibility and click handlers for the current user and configuration; it is written
   * to be run again whenever the user changes.
   */
  private void updateMenuVisibility()
  {
    if (user != null && TokTvConfig.notificationsEnabled)
      rootView.findViewById(R.id.toktv_notifications)
          .setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
              ActivityLauncher.launch(MeFragment.this,
                  new Intent(context, NotificationsActivity.class));
            }
          });
    else
      rootView.findViewById(R.id.toktv_notifications).setVisibility(View.GONE);

    Configuration config = getResources().getConfiguration();
    // Masks out the size bits of screenLayout; both large and extra-large screens pass the test.
    boolean isLarge = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
        Configuration.SCREENLAYOUT_SIZE_LARGE;
    boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    final View view = rootView.findViewById(R.id.toktv_orientation);
    // The orientation row appears only on large screens with the resource flag set, and it offers
    // the opposite orientation: in landscape the label reads portrait, and a click calls
    // confirmOrientationChange(false).
    if (!isLarge || !getResources().getBoolean(R.bool.toktv_profile_orientation))
      view.setVisibility(View.GONE);

    else
    {
      ((TextView) view.findViewById(R.id.toktv_orientation_label))
          .setText(isLandscape ? R.string.toktv_profile_action_orientation_portrait :
              R.string.toktv_profile_action_orientation_landscape);

      // Copied into a final local so the click listener can capture it.
      final boolean isLandscape1 = isLandscape;
      view.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View v)
        {
          confirmOrientationChange(!isLandscape1);
        }
      });

      view.setVisibility(View.VISIBLE);
    }

    if (user != null)
    {
      // With no session the password row keeps its previous visibility. Otherwise it is hidden
      // when the account cannot change its password, and its label reads "set" when no password
      // exists yet, or "change" when one does.
      Account session = Session.getSession();
      if (session != null)
      {
        if (!session.canChangePassword())
          rootView.findViewById(R.id.toktv_password).setVisibility(View.GONE);
        else
        {
          rootView.findViewById(R.id.toktv_password).setVisibility(View.VISIBLE);
          if (session.isPasswordMissing())
            ((TextView) rootView.findViewById(R.id.toktv_password_label))
                .setText(R.string.toktv_profile_action_password_set);
          else
            ((TextView) rootView.findViewById(R.id.toktv_password_label))
                .setText(R.string.toktv_profile_action_password_change);
        }
      }
    }
    else rootView.findViewById(R.id.toktv_password).setVisibility(View.GONE);

    // The language row needs more than one supported language and the resource flag; an array with
    // a single entry hides it.
    String[] langs = getResources().getStringArray(R.array.toktv_supported_languages);
    if (langs.length <= 1 ||
        !getResources().getBoolean(R.bool.toktv_profile_language))
      rootView.findViewById(R.id.toktv_language).setVisibility(View.GONE);

    else
      rootView.findViewById(R.id.toktv_language)
          .setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
              chooseLanguage();
            }
          });

    rootView.findViewById(R.id.toktv_about)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v)
          {
            ActivityLauncher.launch(MeFragment.this,
                new Intent(context, AboutActivity.class));
          }
        });

    // Anonymous users see only the empty placeholder; signed-in users see the avatar, and the
    // profile fields too when at least one field is visible.
    if (user == null)
    {
      avatarContainer.setVisibility(View.GONE);
      profileContainer.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
    else
    {
      avatarContainer.setVisibility(View.VISIBLE);
      profileContainer.setVisibility(visibleFieldCount > 0 ? View.VISIBLE : View.GONE);
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Listeners are removed in onStop, so the user is re-subscribed and refreshed here to pick up
   * any updates made while the fragment was stopped.
   */
  @Override public void onStart()
  {
    super.onStart();
    Session.addListener(this, true);

    if (user != null)
    {
      UserManager.addUserListener(user, this);
      onUserUpdated(user);
    }
  }

  /**
   * Mirrors onStart, and also deletes any leftover camera file because the edit flow is not
   * expected to resume across a stop.
   */
  @Override public void onStop()
  {
    super.onStop();
    Session.removeListener(this);

    if (user != null)
      UserManager.removeUserListener(user, this);

    if (tempFile != null)
    {
      tempFile.delete();
      tempFile = null;
    }
  }

  /**
   * Ignores a repeated or null user. Otherwise it unsubscribes from the old user, discards unsaved
   * edits, refreshes the menu and the action items, and subscribes to the new user.
   */
  @Override public void onUserChanged(User user)
  {
    if (this.user == user || user == null)
      return;

    if (this.user != null)
      UserManager.removeUserListener(this.user, this);

    // Clearing the flags before onUserUpdated runs lets it overwrite every field with the new
    // user's values, because it skips any field still marked as edited.
    if (hasChanges)
    {
      firstNameChanged = lastNameChanged = nicknameChanged = avatarChanged = false;
      pendingAvatar = null;
      updateHasChanges();
    }

    this.user = user;

    if (viewCreated)
      updateMenuVisibility();

    if (visible && isResumed())
    {
      updateSaveAction();
      updateActionButton();
    }

    UserManager.addUserListener(this.user, this);
    onUserUpdated(this.user);
  }

  /**
   * Clears the user, collapses the menu to the anonymous layout, removes the save item, hides the
   * button and discards any unsaved edits.
   */
  @Override public void onLoggedOut()
  {
    if (user != null)
      UserManager.removeUserListener(user, this);

    this.user = null;

    if (viewCreated)
      updateMenuVisibility();

    if (visible)
    {
      updateSaveAction();
      listener.postHidingFab(null);
    }

    if (hasChanges)
    {
      firstNameChanged = lastNameChanged = nicknameChanged = avatarChanged = false;
      pendingAvatar = null;
      updateHasChanges();
    }
  }

  @Override public void onResume()
  {
    super.onResume();
    // The scroll position may have changed while paused; without a view there is no offset, so 0
    // is used.
    scrollY = viewCreated ? Math.max(0, scrollView.getScrollY()) : 0;

    if (visible && user != null)
      updateActionButton();

    refreshSaveAction();
  }

  /**
   * setAvatar(null) clears the image view and recycles the bitmap currently held.
   */
  @Override public void onDestroy()
  {
    super.onDestroy();

    if (user != null)
      setAvatar(null);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any earlier camera file is deleted first; a new shot sets tempFile again below, so it lives
    // until the edit result comes back.
    if (tempFile != null)
    {
      tempFile.delete();
      tempFile = null;
    }

    // The empty statement is intentional: results handled by the Facebook manager stop here.
    if (callbackManager != null &&
        callbackManager.onActivityResult(requestCode, resultCode, data))
      ;

    else if (requestCode == 200)
    {
      // Code 200 comes from shootPicture. The saved path and rotation are forwarded to
      // EditPhotoActivity with source "shoot", and the edited result returns as code 400.
      if (resultCode == Activity.RESULT_OK)
      {
        String path = data.getStringExtra("path");
        if (path != null)
        {
          tempFile = new File(path);

          Intent intent = new Intent(context, EditPhotoActivity.class);
          intent.putExtra("picture.path", path);
          intent.putExtra("picture.rotation", data.getIntExtra("rotation", 0));
          intent.putExtra("picture.source", "shoot");
          ActivityLauncher.startActivityForResult(this, intent, 400);
        }
      }
    }

    else if (requestCode == 300)
    {
      // Code 300 comes from pickPicture. The rotation read from the image's metadata is forwarded
      // only when that metadata was readable.
      if (resultCode == Activity.RESULT_OK)
      {
        Uri uri = data.getData();
        if (uri != null)
        {
          MediaUtils.ImageInfo imageInfo = MediaUtils.readImageInfo(context, uri);

          final Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
          intent.putExtra("picture.uri", uri);
          if (imageInfo != null)
            intent.putExtra("picture.rotation", imageInfo.rotation);
          intent.putExtra("picture.source", "gallery");
          ActivityLauncher.startActivityForResult(this, intent, 400);
        }
      }
    }

    else if (requestCode == 400)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // Code 400 carries the edited bytes. pendingAvatar is set only when they decode to a
        // bitmap, so empty or undecodable data behaves like a removal.
        byte[] pictureData = data.getByteArrayExtra("picture.data");
        Bitmap picture = pictureData != null && pictureData.length > 0 ?
            BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length) : null;
        setAvatar(picture);
        pendingAvatar = picture != null ? pictureData : null;
        // This compares references, not contents, so avatarChanged is false only when both are
        // null or they are the same array.
        avatarChanged = pendingAvatar != savedAvatar;
        updateHasChanges();
        refreshSaveAction();

        Analytics.track(context, "User", "Change Avatar", null, null);
      }
      else if (resultCode == Activity.RESULT_CANCELED &&
          data != null && data.getBooleanExtra("repeat", false))
      {
        String source = data.getStringExtra("source");
        if ("shoot".equals(source))
          shootPicture();
        else
          pickPicture();
      }
    }
  }

  /**
   * Copies the user's data into the UI without overwriting fields the user has edited, but always
   * refreshes the saved baseline, so later edits compare against the newest server values.
   */
  @Override public void onUserUpdated(User user)
  {
    final String firstName = StringUtils.nullToEmpty(user.getFirstName());
    final String lastName = StringUtils.nullToEmpty(user.getLastName());
    final String nickname = StringUtils.nullToEmpty(user.getNickname());
    final String email = StringUtils.nullToEmpty(user.getUsername());
    byte[] avatar;

    // Guarding the setText calls keeps the watchers from setting change flags, although they still
    // reset the text color.
    updatingFields = true;
    if (!firstNameChanged)
      firstNameField.setText(firstName);
    if (!lastNameChanged)
      lastNameField.setText(lastName);
    if (!nicknameChanged)
      nicknameField.setText(nickname);
    updatingFields = false;

    // The initials are always refreshed; setAvatar decides whether they or the picture are
    // visible.
    initialsView.setInitialsFrom(user.getDisplayName());

    emailView.setText(email);

    savedFirstName = firstName;
    savedLastName = lastName;
    savedNickname = nickname;

    // The avatar comes from a local file. A missing path, a missing file or a read error all leave
    // avatar null, and the read error is logged.
    String localPath = user.getPicturePath();
    if (localPath != null && new File(localPath).exists())
    {
      try { avatar = IoUtils.readBytes(new File(localPath)); }
      catch (IOException e)
      {
        Log.e(TAG, "unable to load profile picture at path: " + localPath, e);
        avatar = null;
      }
    }
    else avatar = null;

    // A picture the user has chosen or removed is left in place. savedAvatar stays null when the
    // bytes do not decode, so an unreadable file counts as having no picture.
    if (!avatarChanged)
    {
      Bitmap fromAvatar = avatar != null && avatar.length > 0 ?
          BitmapFactory.decodeByteArray(avatar, 0, avatar.length) : null;
      setAvatar(fromAvatar);
      savedAvatar = fromAvatar != null ? avatar : null;
    }

    updateHasChanges();
    refreshSaveAction();
  }

  /**
   * Called by the host when this tab is shown. The action items and the button are only updated
   * once resumed with a user, but the screen view is tracked on every call.
   */
  public void onShown()
  {
    visible = true;

    if (isResumed() && user != null)
    {
      updateSaveAction();
      updateActionButton();
    }

    Analytics.trackScreen(TokTvConfig.appContext, "Settings");
  }

  public void onHidden()
  {
    visible = false;
    if (isResumed())
      listener.postHidingFab(null);
  }

  /**
   * Returns true when nothing is unsaved, so the caller can leave at once. Otherwise it shows a
   * dialog and returns false: Save finishes the activity only after the upload succeeds, Leave
   * finishes it straight away, and Cancel stays.
   */
  public boolean confirmLeave()
  {
    if (hasChanges)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(
          new ContextThemeWrapper(getActivity(), R.style.TokTv_Dialog));
      builder.setMessage(R.string.toktv_profile_unsaved_changes_message);
      builder.setPositiveButton(R.string.toktv_action_save,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              saveProfile(new Runnable() {
                @Override
                public void run()
                {
                  getActivity().finish();
                }
              });
            }
          });
      builder.setNegativeButton(R.string.toktv_action_leave,
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              getActivity().finish();
            }
          });
      builder.setNeutralButton(R.string.toktv_cancel,
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            }
          });
      builder.setCancelable(true);
      builder.show();
      return false;
    }

    return true;
  }

  /**
   * Configures the shared button as the camera trigger, anchored to the picture holder. The setup
   * is handed to the navigator together with a show request when the view is at the top, or a hide
   * request otherwise.
   */
  private void updateActionButton()
  {
    Runnable runnable = new Runnable() {
      @Override
      public void run()
      {
        actionButton.setImageResource(R.drawable.toktv_action_camera);
        actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showPictureChooser();
          }
        });

        CoordinatorLayout.LayoutParams params =
            (CoordinatorLayout.LayoutParams) actionButton.getLayoutParams();
        params.setAnchorId(R.id.toktv_picture_action_holder);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.anchorGravity = Gravity.END | Gravity.CENTER_VERTICAL;
        actionButton.setLayoutParams(params);
      }
    };

    if (scrollY == 0)
      listener.postShowingFab(runnable);
    else
      listener.postHidingFab(runnable);
  }

  private void updateHasChanges()
  {
    hasChanges = avatarChanged || firstNameChanged || lastNameChanged || nicknameChanged;
  }

  /**
   * Only ever adds the save item, and only once until the state resets; removing it goes through
   * updateSaveAction, which uploadProfile and onLoggedOut call directly.
   */
  private void refreshSaveAction()
  {
    if (hasChanges && !saveActionShown && visible && isResumed())
      updateSaveAction();
  }

  /**
   * Always replaces the navigator's items. An empty list, for an anonymous user or when nothing
   * has changed, removes the save item; otherwise the item's handler runs saveProfile with no
   * follow-up.
   */
  public void updateSaveAction()
  {
    final List<BaseActivity.ActionItem> items = new ArrayList<>();
    if (user == null || !hasChanges)
      saveActionShown = false;
    else
    {
      saveActionShown = true;
      items.add(new BaseActivity.ActionItem(R.drawable.toktv_action_confirm,
          R.string.toktv_action_save, true,
          new BaseActivity.BackHandler() {
            @Override public void onBack()
            {
              saveProfile(null);
            }
          }));
    }

    if (listener != null)
      listener.setItems(items);
  }

  /**
   * The new bitmap is set before the old one is recycled, so the view never draws a recycled
   * bitmap; passing null shows the initials instead.
   */
  private void setAvatar(Bitmap avatar)
  {
    pictureView.setImageBitmap(avatar);
    if (avatar != null)
    {
      initialsView.setVisibility(View.INVISIBLE);
      pictureView.setVisibility(View.VISIBLE);
    }
    else
    {
      initialsView.setVisibility(View.VISIBLE);
      pictureView.setVisibility(View.INVISIBLE);
    }

    if (picture != null)
      picture.recycle();
    picture = avatar;
  }

  private void showPictureChooser()
  {
    List<String> options = new ArrayList<>();

    // Remove is offered when there is a picture to remove: a pending new one, or an unchanged
    // saved one. After a removal, avatarChanged is true and pendingAvatar is null, so the option
    // is not offered.
    if (pendingAvatar != null || !avatarChanged && savedAvatar != null)
      options.add(getString(R.string.
          toktv_profile_change_picture_chooser_action_remove));
    options.add(getString(R.string.
        toktv_profile_change_picture_chooser_action_shoot));
    options.add(getString(R.string.
        toktv_profile_change_picture_chooser_action_choose));

    final String[] options1 = options.toArray(new String[options.size()]);

    AlertDialog.Builder builder = new AlertDialog.Builder(
        new ContextThemeWrapper(getActivity(), R.style.TokTv_Dialog));
    builder.setTitle(R.string.toktv_profile_change_picture_chooser_title);
    builder.setItems(options1, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which)
      {
        // counted from the end, since the "remove" option may be missing
        int selection = options1.length - which;
        // With remove offered there are 3 options, so which 0, 1 and 2 give 3 (remove), 2 (shoot)
        // and 1 (pick); without it, which 0 and 1 give 2 (shoot) and 1 (pick).
        if (selection == 1)
          pickPicture();
        else if (selection == 2)
          shootPicture();
        else if (selection == 3)
          removePicture();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }

  /**
   * avatarChanged is true only if a saved picture existed; removing a pending picture when nothing
   * was saved just returns to the unchanged state.
   */
  private void removePicture()
  {
    setAvatar(null);
    pendingAvatar = null;
    avatarChanged = savedAvatar != null;
    updateHasChanges();
    refreshSaveAction();
    Analytics.track(getActivity(), "User", "Change Avatar", null, null);
  }

  private void shootPicture()
  {
    // The result arrives in onActivityResult as code 200.
    ActivityLauncher.startActivityForResult(this, new Intent(getActivity(), ShootPhotoActivity.class),
        200);
  }

  /**
   * Returns silently when detached, and opens the chooser only if some app can handle the pick
   * intent; the selected image comes back as code 300.
   */
  private void pickPicture()
  {
    Activity activity = getActivity();
    if (activity == null) return;

    Intent intent = new Intent(Intent.ACTION_PICK,
        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setType("image/*");

    Intent chooser = Intent.createChooser(intent, null);
    if (intent.resolveActivity(activity.getPackageManager()) != null)
      startActivityForResult(chooser, 300);
  }

  /**
   * The callback is only passed on to uploadProfile, so it runs after a successful upload and
   * never after validation errors or failures.
   */
  private void saveProfile(final Runnable callback)
  {
    KeyboardUtils.hideKeyboard(rootView);
    listener.showBars();

    final String firstName = firstNameField.getText().toString().trim();
    final String lastName = lastNameField.getText().toString().trim();
    final String nickname = nicknameField.getText().toString().trim();

    // Validation comes back from UserManager before any upload; a null or empty error array counts
    // as valid.
    UserManager.validateProfile(firstName, lastName, nickname, new TokTvClient.Callback<ValidateProfileError[], Exception>() {
      @Override public void onSuccess(ValidateProfileError[] errors)
      {
        if (errors == null || errors.length == 0)
          uploadProfile(firstName, lastName, nickname, callback);
        else
        {
          listener.hideBars();
          showValidationErrors(errors);
        }
      }

      @Override public void onError(Exception error)
      {
        listener.hideBars();
        Toast.makeText(getActivity(), R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * The avatar sent is the pending one when changed, otherwise the saved one, so after a removal
   * null is sent. On failure the flags are kept so the user can try again.
   */
  private void uploadProfile(final String firstName, final String lastName, final String nickname,
      final Runnable callback)
  {
    listener.showBars();
    UserManager.uploadProfile(context, firstName, lastName,
        nickname, avatarChanged ? pendingAvatar : savedAvatar,
        new TokTvClient.Callback<Void, Exception>() {
      @Override public void onSuccess(Void result)
      {
        listener.hideBars();

        // The uploaded values become the new baseline, so the watchers compare the next edits
        // against them.
        if (avatarChanged) savedAvatar = pendingAvatar;
        savedFirstName = firstName;
        savedLastName = lastName;
        savedNickname = nickname;
        pendingAvatar = null;
        firstNameChanged = lastNameChanged = nicknameChanged = avatarChanged = false;
        updateHasChanges();

        updateSaveAction();

        if (callback != null)
          callback.run();
      }

      @Override public void onError(Exception error)
      {
        listener.hideBars();
        Toast.makeText(getActivity(),
            R.string.toktv_toast_general_error,
            Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Builds one paragraph per flagged field in each error, with paragraphs separated by a blank
   * line, and colors those fields red until their next text change. For example, a REQUIRED error
   * flagging first name and nickname yields two paragraphs made from the required-field string.
   */
  private void showValidationErrors(ValidateProfileError[] errors)
  {
    StringBuilder sb = new StringBuilder();

    for (ValidateProfileError error : errors)
    {
      int string = 0;
      switch (error.getType())
      {
        case CONFLICT: string = R.string.toktv_profile_field_conflict; break;
        case FORBIDDEN: string = R.string.toktv_profile_field_forbidden; break;
        case NOT_ACCEPTABLE: string = R.string.toktv_profile_field_not_accepted; break;
        case REQUIRED: string = R.string.toktv_profile_field_required; break;
      }

      List<String> fields = new ArrayList<>();
      if (error.getFirstName() != null)
      {
        firstNameField.setTextColor(errorTextColor);
        fields.add(getString(R.string.toktv_profile_name_label));
      }
      if (error.getLastName() != null)
      {
        lastNameField.setTextColor(errorTextColor);
        fields.add(getString(R.string.toktv_profile_surname_label));
      }
      if (error.getNick() != null)
      {
        nicknameField.setTextColor(errorTextColor);
        fields.add(getString(R.string.toktv_profile_alias_label));
      }

      for (String field : fields)
      {
        if (sb.length() > 0)
          sb.append("\n\n");
        sb.append(getString(string, field));
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.toktv_error);
    builder.setMessage(sb);
    builder.setPositiveButton(R.string.toktv_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.setCancelable(true);
    builder.show();
  }

  private void loginWithFacebook()
  {
    // Only reachable when Facebook is enabled, since the row's click listener is installed only in
    // that case.
    loginState = 1;

    List<String> list = new ArrayList<>();
    Collections.addAll(list, PERMISSIONS);
    loginManager.logInWithReadPermissions(this, list);
  }

  /**
   * The dialog cannot be dismissed by tapping outside it. Confirming stores the forced orientation
   * and restarts the app so the new setting is applied from launch.
   */
  private void confirmOrientationChange(final boolean landscape)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(
        new ContextThemeWrapper(context, R.style.TokTv_Dialog));
    builder.setTitle(R.string.toktv_profile_restart_application_title);
    builder.setMessage(R.string.toktv_profile_restart_application_message);
    builder.setPositiveButton(R.string.toktv_profile_restart_application_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            SharedPreferences.Editor editor = TokTvConfig.getPrefs(context).edit();
            editor.putString("forcedOrientation",
                landscape ? "landscape" : "portrait");
            editor.apply();
            restartApp();
          }
        });
    builder.setNegativeButton(R.string.toktv_cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.setCancelable(false);
    builder.show();
  }

  /**
   * Schedules the app's launch intent about 100 ms ahead through the alarm service, then ends the
   * process so the next start reads the updated preferences.
   */
  private void restartApp()
  {
    PendingIntent intent = PendingIntent.getActivity(context, 0,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
        Intent.FLAG_ACTIVITY_NEW_TASK);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
    System.exit(0);
  }

  /**
   * Does nothing without a session. If no password exists yet, the change screen opens directly;
   * otherwise the entered password must equal the session's stored password first, or a
   * wrong-password alert is shown.
   */
  private void changePassword()
  {
    final Account session = Session.getSession();
    if (session != null)
    {
      if (session.isPasswordMissing())
        openChangePassword();

      else
      {
        final PasswordDialogFragment dialog = PasswordDialogFragment.newInstance();
        dialog.setListener(new PasswordDialogFragment.PasswordListener() {
          @Override public void onPasswordEntered(String password)
          {
            dialog.dismiss();
            if (password.equals(session.getPassword()))
              openChangePassword();
            else Dialogs.createAlert(context, R.string.toktv_password_update_wrong_title,
                R.string.toktv_password_update_wrong_message).show();
          }
        });
        dialog.show(getFragmentManager(), null);
      }
    }
  }

  private void openChangePassword()
  {
    // Opened with request code 100.
    ActivityLauncher.startActivityForResult(this, new Intent(context,
        ChangePasswordActivity.class), 100);
  }

  /**
   * Names each supported language in that language itself and capitalizes the first letter using
   * that locale. The array order is kept, so the tapped index maps straight back to the language
   * code.
   */
  private void chooseLanguage()
  {
    final String[] langs = getResources().getStringArray(R.array.toktv_supported_languages);
    final String[] display = new String[langs.length];

    for (int i = 0; i < langs.length; i++)
    {
      Locale locale = TokTvConfig.toLocale(langs[i]);
      display[i] = locale.getDisplayLanguage(locale);
      // Names longer than one character get only their first letter uppercased; a one-character
      // name is uppercased whole, and an empty name stays empty.
      if (display[i].length() > 1)
        display[i] = display[i].substring(0, 1).toUpperCase(locale) + display[i].substring(1);
      else
        display[i] = display[i].toUpperCase(locale);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(
        new ContextThemeWrapper(context, R.style.TokTv_Dialog));
    builder.setItems(display, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        setLanguage(langs[which]);
      }
    });
    builder.setCancelable(true);
    builder.show();
  }

  /**
   * Returns without asking when the value matches the stored language. Otherwise, confirming
   * stores the value, updates TokTvConfig.language and restarts the app.
   */
  private void setLanguage(final String value)
  {
    final SharedPreferences prefs = TokTvConfig.getPrefs(context);
    if (value.equals(prefs.getString("app.language", null)))
      return;

    AlertDialog.Builder builder = new AlertDialog.Builder(
        new ContextThemeWrapper(context, R.style.TokTv_Dialog));
    builder.setTitle(R.string.toktv_profile_restart_application_title);
    builder.setMessage(R.string.toktv_profile_restart_application_message);
    builder.setPositiveButton(R.string.toktv_profile_restart_application_ok,
        new DialogInterface.OnClickListener() {
          @SuppressLint("CommitPrefEdits")
          @Override public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("app.language", value);
            edit.apply();
            TokTvConfig.language = value;
            restartApp();
          }
        });
    builder.setNegativeButton(R.string.toktv_cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.setCancelable(false);
    try { builder.show(); } catch (Throwable t) {}
  }

  /**
   * Empty before- and on-change callbacks, so each field watcher only implements afterTextChanged.
   */
  private static abstract class SimpleTextWatcher implements TextWatcher
  {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count)
    {}
  }
}
