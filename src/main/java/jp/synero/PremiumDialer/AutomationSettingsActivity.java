/*
 * Shows the automation settings screen and rebuilds it from R.xml.automation_settings on every
 * resume, after clearing any earlier copy. Each load attaches a listener to the auto-select
 * checkbox that shows a caution message when it is switched on.
 */
package jp.synero.PremiumDialer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

public class AutomationSettingsActivity extends PreferenceActivityBase {

    private void loadAutomationSettings() {
        DebugLog.trace();

        // This is null before the first load, and then there is nothing to clear.
        PreferenceScreen rootScreen = (PreferenceScreen)findPreference("automation_settings");
        if (rootScreen != null) {
            rootScreen.removeAll();
        }

        addPreferencesFromResource(R.xml.automation_settings);
        setupAutoSelectListener();
    }

    private void setupAutoSelectListener() {
        DebugLog.trace();

        ((CheckBoxPreference)findPreference("select_dialer->auto_select")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.trace();
                // Only turning the option on shows the alert; returning true stores the new value
                // either way.
                if ((Boolean)newValue) {
                    PopupDialog.showMessageId(AutomationSettingsActivity.this.activityContext, R.string.select_dialer_auto_select_alert);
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
        // Runs after super.onResume so the listener is attached to the freshly loaded checkbox
        // each time.
        loadAutomationSettings();
    }
}
