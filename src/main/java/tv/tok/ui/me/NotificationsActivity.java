/*
 * Shows one switch per notification setting fetched from the server and, when the user presses
 * back, saves the states only if any switch differs from its fetched value. onResume starts the
 * fetch in loadSettings, and its success callback fills the screen through populateSwitches. That
 * call stores the entries and their switches in two arrays that share the same index, which is
 * what onChanged relies on to compare and collect them. A failed fetch closes the screen with a
 * toast; a failed save leaves it open.
 */
package tv.tok.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.settings.SettingsResult;

public class NotificationsActivity extends BaseActivity {

  /**
   * Parallel to settings: switches[i] shows settings[i], and both arrays are assigned together in
   * populateSwitches.
   */
  private Switch[] switches;
  /**
   * Set true only after a successful fetch; until then back just finishes without comparing or
   * saving.
   */
  private boolean loaded;
  /**
   * True while a fetch is in flight, so a resume during that time does not start a second request.
   */
  private boolean loading;
  private SettingsResult.Entry[] settings;

  public NotificationsActivity() {
    super(R.layout.toktv_activity_notifications);
  }

  @Override
  protected void onCreate(final Bundle state) {
    super.onCreate(state);

    if (!isRecreating()) {
      loaded = false;

      setHomeAsUp(true);
      setActionBarTitle(R.string.toktv_notifications_title);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (!isRecreating()) {
      // The fetch repeats on every resume, unless one is in flight, until the first successful load
      // sets loaded.
      if (!loaded && !loading) {
        loadSettings();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Does not call super; the screen closes through finish() in onChanged, after the save
    // succeeds when a save is needed.
    onChanged();
  }

  private void onChanged() {
    boolean changed = false;
    if (loaded) {
      // Stops at the first entry whose fetched state differs from its switch; matching by index is
      // valid only because both arrays come from the same entries.
      for (int i = 0, il = settings.length; i < il; i++) {
        boolean dimensionEnabled = settings[i].getActive();
        boolean switchEnabled = switches[i].isChecked();
        if (dimensionEnabled != switchEnabled) {
          changed = true;
          break;
        }
      }
    }

    if (changed) {
      // Holds every entry, not only the changed ones; if two entries share an id, the later
      // switch's value wins.
      final Map<String, Boolean> result = new HashMap<String, Boolean>();
      for (int i = 0, il = settings.length; i < il; i++) {
        String id = settings[i].getId();
        boolean enabled = switches[i].isChecked();
        result.put(id, enabled);
      }

      // finish runs only from a successful save; on failure the toast shows and the user stays
      // here and can press back again.
      saveSettings(result, new Runnable() {
        public void run() {
          finish();
        }
      });
    } else {
      finish();
    }
  }

  private void populateSwitches(SettingsResult.Entry[] entries) {
    final LinearLayout container = (LinearLayout) findViewById(R.id.toktv_notifications_container);

    settings = entries;
    switches = new Switch[entries.length];

    for (int i = 0, il = entries.length; i < il; i++) {
      final SettingsResult.Entry entry = entries[i];
      // With a non-null root, inflate attaches the row layout to the new FrameLayout and returns
      // that FrameLayout, so row is the wrapper added to the container.
      final View row = getLayoutInflater()
          .inflate(R.layout.toktv_activity_notifications_row, new FrameLayout(this));
      final TextView label = (TextView) row.findViewById(R.id.toktv_notification_label);
      final Switch theSwitch = (Switch) row.findViewById(R.id.toktv_notification_switch);

      label.setText(StringUtils.normalize(entry.getDescription()).trim());
      theSwitch.setChecked(entry.getActive());

      container.addView(row);
      // Hides the divider on the last row only: with 3 entries, rows 0 and 1 show it and row 2
      // hides it.
      row.findViewById(R.id.toktv_notification_divider).setVisibility(i < il - 1 ? View.VISIBLE : View.GONE);

      switches[i] = theSwitch;
    }

    // With no entries nothing is animated, and back later finds no difference and finishes without
    // saving.
    if (entries.length > 0) {
      FadeIn.create(container).start();
    }
  }

  private void loadSettings() {
    showProgress();
    loading = true;
    TokTvClient.getInstance().fetchNotificationSettings(new TokTvClient.Callback<SettingsResult, Exception>() {
      public void onSuccess(final SettingsResult result) {
        onLoaded(result);
      }

      public void onError(final Exception e) {
        onLoadFailed(e);
      }

      public void onLoaded(final SettingsResult result) {
        hideProgress();
        populateSwitches(result.getEntries());
        // Set after populateSwitches so onChanged never sees loaded with unfilled arrays.
        loaded = true;
        loading = false;
      }

      public void onLoadFailed(final Exception e) {
        hideProgress();
        loading = false;
        // loaded stays false here.
        finish();
        Toast.makeText(NotificationsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * onDone may be null and runs only after a successful save.
   */
  private void saveSettings(final Map<String, Boolean> result, final Runnable onDone) {
    showProgress();
    TokTvClient.getInstance().updateNotificationSettings(result, new TokTvClient.Callback<Void, Exception>() {
      public void onSuccess(final Void v) {
        onSaved(v);
      }

      public void onError(final Exception e) {
        onSaveFailed(e);
      }

      public void onSaved(final Void v) {
        hideProgress();
        if (onDone != null) {
          onDone.run();
        }
      }

      public void onSaveFailed(final Exception v) {
        hideProgress();
        Toast.makeText(NotificationsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
