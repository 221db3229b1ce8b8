/*
 * Preference screen for dialing through Line, guarded on every resume. When
 * DialerHelper.isLineInstalled is false, both the dial-using-Line and shortcut features are
 * switched off and the screen closes. Otherwise the preferences are reloaded from XML and their
 * listeners bound again. The checkbox writes its new value to DialerHelper, and the shortcut entry
 * opens LineShortcutActivity.
 */
package jp.synero.PremiumDialer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class ForLinePremiumCallActivity extends PreferenceActivityBase {
  private void refreshPreferences() {
    DebugLog.trace();
    PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("for_line_premium_call");
    // removeAll before re-adding the XML keeps onResume from stacking another copy of the
    // preferences each time. When the key is not found, as before the first load, the null check
    // skips it.
    if (preferenceScreen != null) {
      preferenceScreen.removeAll();
    }
    addPreferencesFromResource(R.xml.for_line_premium_call);
    bindListeners();
  }

  private void bindListeners() {
    DebugLog.trace();

    CheckBoxPreference dialUsingLineEnabledPreference =
        (CheckBoxPreference) findPreference("add_line_premium_call_menu");
    // Passes the checkbox's new Boolean to DialerHelper and returns true so the checkbox keeps the
    // change.
    dialUsingLineEnabledPreference.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            DebugLog.trace();
            DialerHelper.setDialUsingLineEnabled(activityContext, (Boolean) newValue);
            return true;
          }          
        });

    PreferenceScreen lineShortcutPreference =
        (PreferenceScreen) findPreference("create_line_premium_call_shortcut");
    lineShortcutPreference.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
            DebugLog.trace();
            // A failure to start LineShortcutActivity is caught and logged, and the click still
            // counts as handled.
            try {
              startActivity(new Intent(activityContext, LineShortcutActivity.class));
            } catch (Exception e) {
              DebugLog.verbose("Can't create LINE Out shortcut");
            }
            return true;
          }          
        });
  }
  
  @Override
  public void finalize() throws Throwable {
    DebugLog.traceInstance(hashCode());
    super.finalize();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    DebugLog.traceInstance(hashCode());
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    DebugLog.traceInstance(hashCode());
    super.onDestroy();
  }

  @Override
  public void onResume() {
    DebugLog.traceInstance(hashCode());
    super.onResume();
    // The check runs on each resume, so removing the app while this screen is in the background
    // disables both features on return, before any preference is loaded.
    if (!DialerHelper.isLineInstalled(activityContext)) {
      Toast.makeText(getApplicationContext(), R.string.line_isnt_installed, Toast.LENGTH_SHORT).show();
      DebugLog.verbose("Line isn't installed");
      DialerHelper.setDialUsingLineEnabled(activityContext, false);
      DialerHelper.setLineShortcutEnabled(activityContext, false);
      finish();
      return;
    }
    refreshPreferences();
  }
}
