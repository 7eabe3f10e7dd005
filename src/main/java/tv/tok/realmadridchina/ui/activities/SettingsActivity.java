/*
 * Lets the user choose a backend environment, optionally with a custom app id, XMPP host and port,
 * and turn on saving of logcat output. Stored values are read once from two preference files into
 * saved* fields. The user's edits go into a second set of fields, and updateSaveButton compares
 * the two sets after every change to show or hide the save button and the custom section.
 * saveSettings checks the custom input, writes both files and then asks whether to end the process
 * or just close the screen.
 */
package tv.tok.realmadridchina.ui.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import tv.tok.realmadridchina.R;

public class SettingsActivity extends ToolbarActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * any value unique within this activity works.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1000;

    /**
     * Holds the "environment", "appId", "xmppHost" and "xmppPort" keys that this screen reads and
     * writes.
     */
    private SharedPreferences appPreferences;

    /**
     * Holds the single "saveLogcat" flag.
     */
    private SharedPreferences loggingPreferences;

    // Преференции
    private String savedEnvironment;
    /**
     * The saved* values are the baseline that the is*Changed methods compare against; saveSettings
     * writes preferences but never updates them.
     */
    private String savedAppId;
    private String savedXmppHost;
    private String savedXmppPort;
    private boolean savedSaveLogcat;

    // Избрано
    private String selectedEnvironment;
    /**
     * The edited* values are always the trimmed text of their fields, so they compare directly
     * with the saved strings.
     */
    private String editedAppId;
    private String editedXmppHost;
    private String editedXmppPort;
    private boolean saveLogcat;

    private ViewGroup customSection;

    private CheckBox saveLogcatCheckBox;

    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Зареждаме текущите настройки
        appPreferences = getSharedPreferences("toktv_environment", Context.MODE_PRIVATE);
        // An empty string stands for the default environment, both here and in
        // selectedEnvironment.
        savedEnvironment = appPreferences.getString("environment", "");
        savedAppId = appPreferences.getString("appId", "");
        savedXmppHost = appPreferences.getString("xmppHost", "");
        // The port is stored as an int, so it is turned into text only when the key exists; if it
        // is missing, the field stays empty and shows the hint instead of "0".
        if (appPreferences.contains("xmppPort"))
            savedXmppPort = String.valueOf(appPreferences.getInt("xmppPort", 0));
        else
            savedXmppPort = "";
        loggingPreferences = getSharedPreferences("toktv_logging", Context.MODE_PRIVATE);
        // A stored true only counts if the storage permission is still granted; if it was revoked,
        // the checkbox starts unchecked and changes are compared against false.
        savedSaveLogcat = loggingPreferences.getBoolean("saveLogcat", false) &&
                ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        saveLogcat = savedSaveLogcat;

        // Конфигурираме Action Bar-а
        ActionBar bar = getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);

        // Set the view
        setContentView(R.layout.activity_settings);

        // Взимаме референции
        RadioButton defaultButton = (RadioButton)findViewById(R.id.settings_environment_default);
        RadioButton relButton = (RadioButton)findViewById(R.id.settings_environment_rel);
        RadioButton relChinaButton = (RadioButton)findViewById(R.id.settings_environment_rel_china);
        RadioButton devButton = (RadioButton)findViewById(R.id.settings_environment_dev);
        RadioButton customButton = (RadioButton)findViewById(R.id.settings_environment_custom);
        customSection = (ViewGroup)findViewById(R.id.settings_section_custom_environment);
        EditText appIdEdit = (EditText)findViewById(R.id.settings_environment_custom_appid);
        EditText hostEdit = (EditText)findViewById(R.id.settings_environment_custom_host);
        EditText portEdit = (EditText)findViewById(R.id.settings_environment_custom_port);
        saveLogcatCheckBox = (CheckBox)findViewById(R.id.settings_logging_save_checkbox);
        saveButton = (Button)findViewById(R.id.settings_save);

        // Обновяваме състоянието на радио бутоните
        if ("custom".equals(savedEnvironment))
            customButton.setChecked(true);
        else if ("dev".equals(savedEnvironment))
            devButton.setChecked(true);
        else if ("rel".equals(savedEnvironment))
            relButton.setChecked(true);
        else if ("rel-china".equals(savedEnvironment))
            relChinaButton.setChecked(true);
        else {
            // Any stored value not matched above falls back to the default button.
            defaultButton.setChecked(true);
            // Normalised to "" so that isEnvironmentChanged compares against the same value the
            // default button sets.
            savedEnvironment = "";
        }
        selectedEnvironment = savedEnvironment;
        // After recreation the selection made before it wins over the stored value, so the save
        // button reflects it.
        if (savedInstanceState != null)
            selectedEnvironment = savedInstanceState.getString("selectedEnvironment", savedEnvironment);

        // Забелязваме промени по радио бутоните
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty string makes saveSettings remove the "environment" key rather than
                // store a value.
                selectedEnvironment = "";
                updateSaveButton();
            }
        });
        relButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEnvironment = "rel";
                updateSaveButton();
            }
        });
        relChinaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEnvironment = "rel-china";
                updateSaveButton();
            }
        });
        devButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEnvironment = "dev";
                updateSaveButton();
            }
        });
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedEnvironment = "custom";
                updateSaveButton();
            }
        });

        // Показваме настройките за персонализирани настройки
        appIdEdit.setText(savedAppId);
        hostEdit.setText(savedXmppHost);
        portEdit.setText(savedXmppPort);
        appIdEdit.setHint(getString(R.string.toktv_app_id));
        // The hint shows the built-in default port that applies while the field is empty.
        portEdit.setHint(String.valueOf(getResources().getInteger(R.integer.toktv_xmpp_server_port_pre)));
        // Starting equal to the saved values keeps the save button hidden until something really
        // changes.
        editedAppId = savedAppId;
        editedXmppHost = savedXmppHost;
        editedXmppPort = savedXmppPort;

        // Забелязваме промените в полетата за персонализирани настройки
        appIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming means that adding only spaces, such as "abc " against a saved "abc",
                // does not count as a change.
                editedAppId = editable.toString().trim();
                updateSaveButton();
            }
        });
        hostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                editedXmppHost = editable.toString().trim();
                updateSaveButton();
            }
        });
        portEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                editedXmppPort = editable.toString().trim();
                updateSaveButton();
            }
        });

        // Забелязваме промените в настройките за логване
        saveLogcatCheckBox.setChecked(savedSaveLogcat);
        saveLogcatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Guards against re-entry: the setChecked calls in onRequestPermissionsResult fire
                // this listener again, but by then saveLogcat already matches, so nothing runs
                // twice.
                if (isChecked != saveLogcat) {
                    if (isChecked) {
                        // Включваме логването след като имаме достъп до Storage-а
                        if (ContextCompat.checkSelfPermission(SettingsActivity.this, WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // While the request is pending, the checkbox shows checked but
                            // saveLogcat stays false; the permission result settles both.
                            ActivityCompat.requestPermissions(SettingsActivity.this,
                                    new String[]{WRITE_EXTERNAL_STORAGE},
                                    STORAGE_PERMISSION_REQUEST);
                        }else{
                            saveLogcat = true;
                            updateSaveButton();
                        }
                    } else {
                        saveLogcat = false;
                        updateSaveButton();
                    }
                }
            }
        });

        // Записваме събитието "кликнат съхрани"
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        // Обновяваме изгледа според текущото състояние
        updateSaveButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedEnvironment", selectedEnvironment);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty result arrays are ignored, leaving both the checkbox and saveLogcat as they were.
        if (requestCode == STORAGE_PERMISSION_REQUEST && permissions.length > 0 && grantResults.length > 0) {
            if (WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                // Обновяваме състоянието на настройката в зависимост от това какъв е отговорът
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveLogcat = true;
                    saveLogcatCheckBox.setChecked(true);
                } else {
                    // On denial the checkbox is unchecked so it again matches saveLogcat.
                    saveLogcat = false;
                    saveLogcatCheckBox.setChecked(false);
                }

                updateSaveButton();
            }
        }
    }

    private boolean isEnvironmentChanged() {
        return !savedEnvironment.equals(selectedEnvironment);
    }

    private boolean isCustomEnvironment() {
        return "custom".equals(selectedEnvironment);
    }

    private boolean isCustomSettingsChanged() {
        // Only consulted when "custom" is selected; the fields are hidden otherwise.
        return !savedAppId.equals(editedAppId) || !savedXmppHost.equals(editedXmppHost) || !savedXmppPort.equals(editedXmppPort);
    }

    private boolean isLoggingChanged() {
        return savedSaveLogcat != saveLogcat;
    }

    /**
     * The button shows if the environment differs, if "custom" is selected and a field was edited,
     * or if logging changed. For example, with "custom" saved, editing only the host shows it, and
     * undoing the edit hides it again.
     */
    private void updateSaveButton() {
        // Обновяваме достъпността на бутона за запис
        if (isEnvironmentChanged() ||
                (isCustomEnvironment() && isCustomSettingsChanged()) ||
                isLoggingChanged())
            saveButton.setVisibility(View.VISIBLE);
        else
            saveButton.setVisibility(View.GONE);

        // Обновяваме достъпността на персонализираните настройки
        if (isCustomEnvironment())
            customSection.setVisibility(View.VISIBLE);
        else
            customSection.setVisibility(View.GONE);
    }

    /**
     * Записва настройките и по опция рестартира приложението.
     */
    private void saveSettings() {
        Integer port = null;
        if (isCustomEnvironment()) {
            // The host is the only required custom value; the app id and port may be left empty.
            if (editedXmppHost.length() == 0) {
                Toast.makeText(this, R.string.settings_save_invalid_custom_host, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (editedXmppPort.length() > 0) {
                try {
                    // A non-numeric port such as "abc" becomes -1 so that it fails the range check
                    // below.
                    port = Integer.parseInt(editedXmppPort);
                } catch (Throwable ignore) {
                    port = -1;
                }
                // Only 1 to 65535 is accepted; for example "70000" shows the error toast and
                // nothing is written.
                if (port < 1 || port > 65535) {
                    Toast.makeText(this, R.string.settings_save_invalid_custom_port, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }
        }

        // Записваме настройките за среда
        SharedPreferences.Editor edit = appPreferences.edit();
        // For a non-custom choice only "environment" is written, and any earlier appId, xmppHost
        // and xmppPort keys stay in the file.
        if (selectedEnvironment.length() > 0) {
            edit.putString("environment", selectedEnvironment);
            if (isCustomEnvironment()) {
                // An empty app id removes the key rather than storing an empty value.
                if (editedAppId.length() > 0)
                    edit.putString("appId", editedAppId);
                else
                    edit.remove("appId");
                edit.putString("xmppHost", editedXmppHost);
                // port is still null when the field was empty, so the key is removed and the
                // default port applies.
                if (port != null)
                    edit.putInt("xmppPort", port);
                else
                    edit.remove("xmppPort");
            }
        } else
            edit.remove("environment");
        // Both editors use apply, which writes to memory at once and to disk in the background.
        edit.apply();

        // Записваме настройките за логване
        edit = loggingPreferences.edit();
        // Written on every save, even when only the environment changed.
        edit.putBoolean("saveLogcat", saveLogcat);
        edit.apply();

        // Питаме дали да рестартираме
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.settings_save_restart_confirm);
        builder.setPositiveButton(R.string.settings_save_restart_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Ends the whole process rather than just this activity.
                System.exit(0);
            }
        });
        builder.setNegativeButton(R.string.settings_save_restart_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Only this screen closes; the process keeps running.
                finish();
            }
        });
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow, enabled in onCreate, closes the screen without saving, so any unsaved
            // edits are lost.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
