/*
 * Builds an alert dialog with one password field, titled "change" or "set" depending on whether
 * the session account reports a missing password. A null account gets the "set" title. OK hands
 * the typed text to the listener given through setListener, but only when a listener is present
 * and StringUtils.hasText accepts the text. Cancel only dismisses the dialog.
 */
package tv.tok.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.util.StringUtils;

public class PasswordDialogFragment extends DialogFragment {
    /**
     * Assigned in onCreateDialog and read when OK is clicked, which can only happen after the
     * dialog has been built.
     */
    private EditText passwordField;
    private PasswordListener listener;


    public void setListener(final PasswordListener listener) {
        this.listener = listener;
    }

    public static PasswordDialogFragment newInstance() {
        PasswordDialogFragment fragment = new PasswordDialogFragment();
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Wrapping the activity in a ContextThemeWrapper applies the TokTv_Dialog style to the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        R.style.TokTv_Dialog));

        Account account = Session.getSession();
        if (account != null && !account.isPasswordMissing()) {
            builder.setTitle(R.string.toktv_profile_action_password_change);
        } else {
            builder.setTitle(R.string.toktv_profile_action_password_set);
        }
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // With no listener, OK still closes the dialog and the text is dropped.
                        if (listener != null) {
                            String password = passwordField.getText()
                                    .toString();

                            // Text that hasText rejects is dropped silently; the dialog closes
                            // either way.
                            if (StringUtils.hasText(password)) {
                                listener.onPasswordEntered(password);
                            }
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflating with a non-null root returns that FrameLayout, which becomes the dialog's
        // view; the field is found inside it.
        View layout = inflater.inflate(R.layout.toktv_dialog_password_check,
                new FrameLayout(getActivity()));
        passwordField = (EditText) layout.findViewById(R.id.password_field);
        builder.setView(layout);

        return builder.create();
    }

    public interface PasswordListener {
        void onPasswordEntered(String password);
    }
}
