/*
 * Debug screen that shows the push device token reported by TokTv, lets the user copy it to the
 * clipboard when it is non-empty, and opens SettingsActivity for environment settings. All wiring
 * happens once in onCreate, and the back control simply finishes the activity.
 */
package tv.tok.realmadridchina.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.tok.TokTv;
import tv.tok.realmadridchina.R;

/**
 * A debug activity.
 */
public class DebugActivity extends ToolbarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        findViewById(R.id.debug_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Read once and captured as final, so the copy listener copies the same value that is
        // displayed.
        final String deviceToken = TokTv.getDeviceToken(this);
        TextView pushDeviceToken = (TextView) findViewById(R.id.debug_push_device_token);
        // A null token is shown as "N/A", while an empty string is shown as it is.
        pushDeviceToken.setText(deviceToken == null ? "N/A" : deviceToken);
        Button copyPushDeviceToken = (Button) findViewById(R.id.debug_copy_push_device_token);
        // TextUtils.isEmpty is true for both null and "", so the copy button is removed from the
        // layout whenever there is nothing to copy.
        if (TextUtils.isEmpty(deviceToken)) {
            copyPushDeviceToken.setVisibility(View.GONE);
        } else {
            copyPushDeviceToken.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("token", deviceToken));
                }
            });
        }

        Button environmentSettings = (Button) findViewById(R.id.debug_environment_settings);
        environmentSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DebugActivity.this, SettingsActivity.class));
            }
        });
    }
}
