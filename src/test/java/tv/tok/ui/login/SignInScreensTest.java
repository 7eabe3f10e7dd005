package tv.tok.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.jxmpp.util.XmppStringUtils;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.session.Session;
import tv.tok.ui.ScreensFixture;
import tv.tok.ui.main.MainActivity;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;

/** The sign-in views: the login view where the hub shows it signed out, email sign-in and the forgotten password, against the XMPP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInScreensTest extends ScreensFixture {

    private EmailRegistrationResult account;

    @Test
    public void theLoginViewOfTheSignedOutHubOpensFacebookAndEmailSignIn() throws Exception {
        TokTvConfig.facebookEnabled = true;  // as TokTv.onApplicationCreate finds the Facebook SDK
        FacebookSdk.sdkInitialize(app);
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "me"));
        View login = hub.findViewById(R.id.toktv_empty_anonymous);
        login.findViewById(R.id.toktv_action_register_facebook).performClick();
        assertEquals(FacebookLoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.toktv_action_register_email).performClick();
        assertEquals(EmailLoginActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailSignInOfAKnownAddressTellsAWrongPasswordThenSignsInWithTheRightOne() throws Exception {
        Activity login = emailSignIn(registeredEmail());
        // registering the address again tells it is known: the user signs in instead
        login.findViewById(R.id.toktv_action_register).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(app.getString(R.string.toktv_login_alert_registration_msg_conflict), ShadowToast.getTextOfLatestToast());
        String password = register("Bob").getPassword();  // another account's
        ((TextView) login.findViewById(R.id.toktv_password)).setText(password);
        login.findViewById(R.id.toktv_action_login).performClick();
        AlertDialog failure = alert();
        assertEquals(app.getString(R.string.toktv_login_alert_login_failure_title), shadowOf(failure).getTitle().toString());
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", ((TextView) login.findViewById(R.id.toktv_password)).getText().toString());
        assertFalse(Session.isLoggedIn());

        ((TextView) login.findViewById(R.id.toktv_password)).setText(account.getPassword());
        login.findViewById(R.id.toktv_action_login).performClick();
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            idle();
        }
        assertTrue(login.isFinishing());
        assertTrue(Session.isLoggedIn());
    }

    @Test
    public void aForgottenPasswordIsResetOnTheServerForAKnownAddressOnly() throws Exception {
        Activity login = emailSignIn("nobody@example.com");
        login.findViewById(R.id.toktv_forgot_password).performClick();
        assertEquals(app.getString(R.string.toktv_login_alert_password_reset_failure), shadowOf(alert()).getMessage().toString());

        ((TextView) login.findViewById(R.id.toktv_email)).setText(registeredEmail());
        login.findViewById(R.id.toktv_forgot_password).performClick();
        assertEquals(app.getString(R.string.toktv_login_alert_password_reset_success), shadowOf(alert()).getMessage().toString());
    }

    /** Registers an account on the stand-in; its email address. */
    private String registeredEmail() throws Exception {
        account = register("Ann");
        return TokTvClient.decodeJid(XmppStringUtils.parseLocalpart(account.getJid()));
    }

    private Activity emailSignIn(String email) throws Exception {
        Activity login = open(new Intent(app, EmailLoginActivity.class));
        ((TextView) login.findViewById(R.id.toktv_email)).setText(email);
        return login;
    }

    /** The next alert the screen shows. */
    private static AlertDialog alert() throws InterruptedException {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && (ShadowAlertDialog.getLatestAlertDialog() == shown || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
            idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
