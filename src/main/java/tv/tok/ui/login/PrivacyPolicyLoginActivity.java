/*
 * Shows the privacy consent screen and returns the user's choice to the activity that opened it. A
 * raw UTF-8 resource supplies the labels for three checkboxes on its first three lines and the
 * policy body on the rest. Accept works only when the first checkbox is ticked, and it returns
 * RESULT_OK with a "privacy" extra built from the other two. Back returns RESULT_CANCELED.
 */
package tv.tok.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.view.TextView;

public class PrivacyPolicyLoginActivity extends BaseActivity {
    private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".PPLoginActivity";

    /**
     * policyCheckbox is mandatory, while sharingCheckbox and marketingCheckbox are optional and
     * only shape the returned string.
     */
    private CheckBox policyCheckbox;
    private CheckBox sharingCheckbox;
    private CheckBox marketingCheckbox;

    public PrivacyPolicyLoginActivity() {
        super(R.layout.toktv_activity_login_privacy_policy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) {
            return;
        }

        setActionBarTitle(R.string.toktv_login_privacy_title);
        setHomeAsUp(true);

        policyCheckbox = (CheckBox) findViewById(R.id.toktv_privacypolicy_checkbox1);
        sharingCheckbox = (CheckBox) findViewById(R.id.toktv_privacypolicy_checkbox2);
        marketingCheckbox = (CheckBox) findViewById(R.id.toktv_privacypolicy_checkbox3);

        Button acceptButton = (Button) findViewById(R.id.toktv_privacypolicy_accept);
        TextView policyTextView = (TextView) findViewById(R.id.toktv_privacypolicy_text);

        String privacy1Text = null;
        String privacy2Text = null;
        String privacy3Text = null;
        String policyText = null;

        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new InputStreamReader(
                    getResources().openRawResource(R.raw.toktv_privacy),
                    "UTF-8"));
            // If the resource has fewer than three lines, readLine returns null and trim throws.
            // The catch logs it, and every text not yet read stays null.
            privacy1Text = fileReader.readLine().trim();
            privacy2Text = fileReader.readLine().trim();
            privacy3Text = fileReader.readLine().trim();

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = fileReader.readLine()) != null) {
                stringBuilder.append(line);
                // Each body line is rejoined with CRLF and the trailing break is trimmed, so "a"
                // and "b" become "a\r\nb".
                stringBuilder.append("\r\n");

            }
            policyText = stringBuilder.toString().trim();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "error loading privacy policy", e);
        } finally {
            IoUtils.closeQuietly(fileReader);
        }

        // Set up terms text
        policyCheckbox.setText(StringUtils.formatText(privacy1Text));
        sharingCheckbox.setText(StringUtils.formatText(privacy2Text));
        marketingCheckbox.setText(StringUtils.formatText(privacy3Text));

        policyTextView.setText(policyText);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first checkbox gates acceptance. Without it a short toast appears and
                // the screen stays open.
                if (policyCheckbox.isChecked()) {
                    accept();
                } else {
                    Toast.makeText(TokTvConfig.appContext,
                            R.string.toktv_login_privacy_toast_mandatory,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Back counts as declining, so the caller gets RESULT_CANCELED and no extra.
     */
    @Override
    public void onBackPressed() {
        decline();
    }

    /**
     * Always starts with "none" and appends the optional choices in a fixed order. For example,
     * only marketing ticked gives "none|marketing", and both ticked gives
     * "none|sharing|marketing".
     */
    private String buildPrivacySetting() {
        boolean sharing = sharingCheckbox.isChecked();
        boolean marketing = marketingCheckbox.isChecked();
        String privacy = "none";
        if (sharing && marketing) {
            privacy = "none|sharing|marketing";
        } else if (sharing) {
            privacy = "none|sharing";
        } else if (marketing) {
            privacy = "none|marketing";
        }
        return privacy;
    }

    private void accept() {
        Intent i = new Intent();
        i.putExtra("privacy", buildPrivacySetting());
        setResult(RESULT_OK, i);
        finish();
    }

    private void decline() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
