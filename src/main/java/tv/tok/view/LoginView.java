/*
 * A FrameLayout that shows a sign-in prompt themed for one of three sections, and swaps in a
 * progress spinner while a login is running. Every constructor funnels into initViews, which
 * inflates the layout, picks the section, applies that section's seven themed attributes and wires
 * the register controls. onAttachedToWindow subscribes stateListener to the TokTvEngine singleton
 * and syncs the spinner with the current login state, and onDetachedFromWindow unsubscribes it.
 * The attach code and the listener callbacks both use registeringView and notRegisteringView,
 * which initViews assigns in its last steps, so initViews must finish before the view is attached.
 */
package tv.tok.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.LoginUiListener;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.util.ActivityLauncher;

public class LoginView extends FrameLayout {

  /**
   * Prompt content shown when no login runs; it is hidden with INVISIBLE rather than GONE, so it
   * keeps its space in the layout while the spinner covers it.
   */
  private View notRegisteringView;

  /**
   * Spinner shown only while a login is in progress; it is toggled opposite to notRegisteringView.
   */
  private ProgressBar registeringView;

  /**
   * Created from code with no attributes, so initViews falls back to section 1 (me).
   */
  public LoginView(Context context) {
    super(context);
    initViews(context, null);
  }

  public LoginView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context, attrs);
  }

  public LoginView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews(context, attrs);
  }

  /**
   * A login may have started or ended while the view was detached and missed the callbacks, so
   * visibility is re-derived from isLoginInProgress on every attach rather than trusted from
   * before.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    TokTvEngine engine = TokTvEngine.getInstance();
    engine.addListener(stateListener);
    if (engine.isLoginInProgress()) {
      registeringView.setVisibility(View.VISIBLE);
      notRegisteringView.setVisibility(View.INVISIBLE);
    }
    else {
      registeringView.setVisibility(View.INVISIBLE);
      notRegisteringView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Unsubscribing lets the engine singleton stop holding this view, and so its Context, after the
   * view leaves the window.
   */
  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    TokTvEngine.getInstance().removeListener(stateListener);
  }

  private void initViews(final Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.toktv_view_login, this, true);
    // section: 1 = me (default), 2 = chats, 3 = friends
    int section = 1;
    // The section comes from the layout's toktvSection attribute; any value other than 2 or 3,
    // including an unknown one, falls into the default (me) branch below.
    if (attrs != null) {
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TokTvStyleAttrs);
      section = array.getInt(R.styleable.TokTvStyleAttrs_toktvSection, 1);
      array.recycle();
    }

    Integer textColor = null
          , backgroundColor = null
          , registerTextColor = null
          , loaderColor = null;
    String text = null;
    Drawable background = null
          , image = null;
    TypedArray array;
    // Every branch reads seven attributes from the TokTv_Login_View style in the same order, so
    // indexes 0 to 6 mean the same slot in each branch. The colors are wrapped in hasValue, so an
    // unset color stays null and the widget keeps its layout color instead of taking getColor's 0
    // fallback. Text instead falls back to a section-specific string resource.
    switch (section) {
      case 2:
        array = context.obtainStyledAttributes(R.style.TokTv_Login_View, new int[]{
              R.attr.toktvLoginViewBackgroundImage_Chats
            , R.attr.toktvLoginViewForegroundImage_Chats
            , R.attr.toktvLoginViewTextColor_Chats
            , R.attr.toktvLoginViewText_Chats
            , R.attr.toktvLoginViewButtonBackgroundColor_Chats
            , R.attr.toktvLoginViewButtonForegroundColor_Chats
            , R.attr.toktvLoginViewButtonLoaderColor_Chats
        });
        background = array.getDrawable(0); // toktvLoginViewBackgroundImage_Chats
        image = array.getDrawable(1); // toktvLoginViewForegroundImage_Chats
        textColor = array.hasValue(2) ? array.getColor(2, 0) : null; // toktvLoginViewTextColor_Chats
        text = array.hasValue(3) ? array.getString(3) : context.getString( // toktvLoginViewText_Chats
            R.string.toktv_empty_anonymous_chats);
        backgroundColor = array.hasValue(4) ? array.getColor(4, 0) : null; // toktvLoginViewButtonBackgroundColor_Chats
        registerTextColor = array.hasValue(5) ? array.getColor(5, 0) : null; // toktvLoginViewButtonForegroundColor_Chats
        loaderColor = array.hasValue(6) ? array.getColor(6, 0) : null; // toktvLoginViewButtonLoaderColor_Chats
        array.recycle();
        break;
      case 3:
        array = context.obtainStyledAttributes(R.style.TokTv_Login_View, new int[]{
            R.attr.toktvLoginViewBackgroundImage_Friends
            , R.attr.toktvLoginViewForegroundImage_Friends
            , R.attr.toktvLoginViewTextColor_Friends
            , R.attr.toktvLoginViewText_Friends
            , R.attr.toktvLoginViewButtonBackgroundColor_Friends
            , R.attr.toktvLoginViewButtonForegroundColor_Friends
            , R.attr.toktvLoginViewButtonLoaderColor_Friends
        });
        background = array.getDrawable(0); // toktvLoginViewBackgroundImage_Friends
        image = array.getDrawable(1); // toktvLoginViewForegroundImage_Friends
        textColor = array.hasValue(2) ? array.getColor(2, 0) : null; // toktvLoginViewTextColor_Friends
        text = array.hasValue(3) ? array.getString(3) : context.getString( // toktvLoginViewText_Friends
            R.string.toktv_empty_anonymous_friends);
        backgroundColor = array.hasValue(4) ? array.getColor(4, 0) : null; // toktvLoginViewButtonBackgroundColor_Friends
        registerTextColor = array.hasValue(5) ? array.getColor(5, 0) : null; // toktvLoginViewButtonForegroundColor_Friends
        loaderColor = array.hasValue(6) ? array.getColor(6, 0) : null; // toktvLoginViewButtonLoaderColor_Friends
        array.recycle();
        break;
      default:
        array = context.obtainStyledAttributes(R.style.TokTv_Login_View, new int[]{
            R.attr.toktvLoginViewBackgroundImage_Me
            , R.attr.toktvLoginViewForegroundImage_Me
            , R.attr.toktvLoginViewTextColor_Me
            , R.attr.toktvLoginViewText_Me
            , R.attr.toktvLoginViewButtonBackgroundColor_Me
            , R.attr.toktvLoginViewButtonForegroundColor_Me
            , R.attr.toktvLoginViewButtonLoaderColor_Me
        });
        background = array.getDrawable(0); // toktvLoginViewBackgroundImage_Me
        image = array.getDrawable(1); // toktvLoginViewForegroundImage_Me
        textColor = array.hasValue(2) ? array.getColor(2, 0) : null; // toktvLoginViewTextColor_Me
        text = array.hasValue(3) ? array.getString(3) : context.getString( // toktvLoginViewText_Me
            R.string.toktv_empty_anonymous_me);
        backgroundColor = array.hasValue(4) ? array.getColor(4, 0) : null; // toktvLoginViewButtonBackgroundColor_Me
        registerTextColor = array.hasValue(5) ? array.getColor(5, 0) : null; // toktvLoginViewButtonForegroundColor_Me
        loaderColor = array.hasValue(6) ? array.getColor(6, 0) : null; // toktvLoginViewButtonLoaderColor_Me
        array.recycle();
        break;
    }

    // Images the theme does not supply are set to GONE, so they take no room in the layout.
    ImageView backgroundImageView = (ImageView) findViewById(R.id.toktv_login_background);
    if (background != null) {
      backgroundImageView.setImageDrawable(background);
      backgroundImageView.setVisibility(View.VISIBLE);
    }
    else {
      backgroundImageView.setVisibility(View.GONE);
    }
    ImageView imageView = (ImageView) findViewById(R.id.toktv_login_image);
    if (image != null) {
      imageView.setImageDrawable(image);
      imageView.setVisibility(View.VISIBLE);
    }
    else {
      imageView.setVisibility(View.GONE);
    }
    final TextView textView = (TextView) findViewById(R.id.toktv_login_text);
    if (text != null) {
      textView.setText(text);
      textView.setVisibility(View.VISIBLE);
    }
    else {
      textView.setVisibility(View.GONE);
    }

    final TextView registerButton = (TextView) findViewById(R.id.toktv_action_register);
    if (backgroundColor != null) {
      // newDrawable builds a separate instance from the background's constant state, so the tint
      // lands only on this button. SRC_IN keeps the drawable's shape and alpha but replaces its
      // color with backgroundColor.
      Drawable drawable = registerButton.getBackground().getConstantState()
                                        .newDrawable();
      drawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
      registerButton.setBackground(drawable);
    }
    if (registerTextColor != null) {
      registerButton.setTextColor(registerTextColor);
    }

    final View registerFacebookButton = findViewById(R.id.toktv_action_register_facebook);
    final TextView registerEmailButton = (TextView) findViewById(
        R.id.toktv_action_register_email);
    // One theme color drives both the prompt text and the email link, so the two always match.
    if (textColor != null) {
      textView.setTextColor(textColor);
      registerEmailButton.setTextColor(textColor);
    }

    // Priority order: a host login UI listener, then Facebook login, then email-only login, else
    // no register control at all.
    final LoginUiListener loginUiListener = TokTv.getSdkListener();
    // With a host listener, the single generic button hands the whole login flow to the host, and
    // the built-in Facebook and email entries are hidden.
    if (loginUiListener != null) {
      registerButton.setVisibility(View.VISIBLE);
      registerFacebookButton.setVisibility(View.GONE);
      registerEmailButton.setVisibility(View.GONE);
      registerButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          loginUiListener.onLoginRequested();
        }
      });
    }
    else if(TokTvConfig.facebookEnabled) {
      registerButton.setVisibility(View.GONE);
      registerFacebookButton.setVisibility(View.VISIBLE);
      registerFacebookButton.setOnClickListener(new OnClickListener() {

        @Override public void onClick(View v) {
          ActivityLauncher.launch(context, new Intent(context, FacebookLoginActivity.class));
        }
      });
      if(TokTv.isEnabled()){
        registerEmailButton.setVisibility(View.VISIBLE);
        registerEmailButton.setOnClickListener(new OnClickListener() {

          @Override public void onClick(View v) {
            ActivityLauncher.launch(context,
                new Intent(context, EmailLoginActivity.class));
          }
        });
      }
      else{
        registerEmailButton.setVisibility(View.INVISIBLE);
      }
    }
    else if (TokTv.isEnabled()) {
      registerButton.setVisibility(View.VISIBLE);
      registerFacebookButton.setVisibility(View.GONE);
      registerEmailButton.setVisibility(View.GONE);
      registerButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          ActivityLauncher.launch(context,
              new Intent(context, EmailLoginActivity.class));
        }
      });
    }
    else {
      // No login path applies, so all three controls are GONE and only the text and images remain.
      registerButton.setVisibility(View.GONE);
      registerFacebookButton.setVisibility(View.GONE);
      registerEmailButton.setVisibility(View.GONE);
    }
    registeringView = (ProgressBar) findViewById(R.id.toktv_registering_view);
    // The tint goes on the indeterminate drawable because that is what an indeterminate
    // ProgressBar draws while spinning.
    if (loaderColor != null) {
      registeringView.getIndeterminateDrawable().setColorFilter(loaderColor, PorterDuff.Mode.SRC_IN);
    }
    // Assigned last; the attach code and the stateListener callbacks both dereference these two
    // fields.
    notRegisteringView = findViewById(R.id.toktv_notregistering_view);
  }

  /**
   * A field initializer runs before the constructor body, so stateListener exists by the time
   * onAttachedToWindow can register it. The start callback shows the spinner and hides the prompt,
   * while success and failure both restore the prompt. Each callback first calls the LoginListener
   * superclass method before changing visibility.
   */
  private final TokTvEngine.LoginListener stateListener = new TokTvEngine.LoginListener() {

    @Override public void onLoginStarted() {
      super.onLoginStarted();
      registeringView.setVisibility(View.VISIBLE);
      notRegisteringView.setVisibility(View.INVISIBLE);
    }

    @Override public void onLoginSucceeded() {
      super.onLoginSucceeded();
      registeringView.setVisibility(View.INVISIBLE);
      notRegisteringView.setVisibility(View.VISIBLE);
    }

    @Override public void onLoginFailed() {
      super.onLoginFailed();
      registeringView.setVisibility(View.INVISIBLE);
      notRegisteringView.setVisibility(View.VISIBLE);
    }
  };
}
