/*
 * Shows the advanced dial-selection settings screen and rebuilds it from R.xml.advanced_settings
 * on each resume, not once at creation. After each load, the seven checkbox titles are narrowed
 * horizontally so long labels fit. The emergency checkbox also gets a listener that warns when it
 * is switched on. onCreate only logs and defers to the base class, so the preferences exist only
 * after onResume has run loadAdvancedSettings.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;

@SuppressLint("ExportedPreferenceActivity")
public class AdvancedSettingsActivity extends PreferenceActivityBase {

    /**
     * Clears the root screen first because this runs on every resume; adding the XML onto a filled
     * screen would stack a second copy of each preference.
     */
    private void loadAdvancedSettings() {
        DebugLog.trace();

        // On the first resume nothing is loaded yet, so the lookup can return null and the clear
        // is skipped.
        PreferenceScreen rootScreen = (PreferenceScreen)findPreference("advanced_settings");
        if (rootScreen != null) {
            rootScreen.removeAll();
        }

        addPreferencesFromResource(R.xml.advanced_settings);
        // Must run after the XML load, since the findPreference calls below need the checkboxes to
        // exist and each reload replaces the earlier preference objects.
        setupPreferenceListeners();
    }

    private void setupPreferenceListeners() {
        DebugLog.trace();

        // Each block below wraps a checkbox title in a ScaleXSpan of 0.86 over its full length, so
        // the text draws at 86% of its normal width; a title 200 px wide becomes about 172 px.
        // Every key must exist in the loaded XML, because the result is used without a null check.
        CheckBoxPreference checkBoxPreferenceAsterisk = (CheckBoxPreference)findPreference("select_dialer->disable_if_starts_with_asterisk");
        SpannableString checkBoxTitleAsterisk = new SpannableString(checkBoxPreferenceAsterisk.getTitle());
        checkBoxTitleAsterisk.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitleAsterisk.length(), 0);
        checkBoxPreferenceAsterisk.setTitle(checkBoxTitleAsterisk);

        CheckBoxPreference checkBoxPreferenceNumberSign = (CheckBoxPreference)findPreference("select_dialer->disable_if_starts_with_number_sign");
        SpannableString checkBoxTitleNumberSign = new SpannableString(checkBoxPreferenceNumberSign.getTitle());
        checkBoxTitleNumberSign.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitleNumberSign.length(), 0);
        checkBoxPreferenceNumberSign.setTitle(checkBoxTitleNumberSign);

        CheckBoxPreference checkBoxPreferenceCode = (CheckBoxPreference)findPreference("select_dialer->disable_if_starts_with_00_code");
        SpannableString checkBoxTitleCode = new SpannableString(checkBoxPreferenceCode.getTitle());
        checkBoxTitleCode.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitleCode.length(), 0);
        checkBoxPreferenceCode.setTitle(checkBoxTitleCode);

        CheckBoxPreference checkBoxPreferencePrefix = (CheckBoxPreference)findPreference("select_dialer->disable_if_prefix_is_added");
        SpannableString checkBoxTitlePrefix = new SpannableString(checkBoxPreferencePrefix.getTitle());
        checkBoxTitlePrefix.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitlePrefix.length(), 0);
        checkBoxPreferencePrefix.setTitle(checkBoxTitlePrefix);

        CheckBoxPreference checkBoxPreferenceScreenLock = (CheckBoxPreference)findPreference("select_dialer->disable_in_screenlock");
        SpannableString checkBoxTitleScreenLock = new SpannableString(checkBoxPreferenceScreenLock.getTitle());
        checkBoxTitleScreenLock.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitleScreenLock.length(), 0);
        checkBoxPreferenceScreenLock.setTitle(checkBoxTitleScreenLock);

        CheckBoxPreference checkBoxPreferenceBluetooth = (CheckBoxPreference)findPreference("select_dialer->disable_when_bluetooth_is_enabled");
        SpannableString checkBoxTitleBluetooth = new SpannableString(checkBoxPreferenceBluetooth.getTitle());
        checkBoxTitleBluetooth.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitleBluetooth.length(), 0);
        checkBoxPreferenceBluetooth.setTitle(checkBoxTitleBluetooth);

        CheckBoxPreference checkBoxPreferenceEmergency = (CheckBoxPreference)findPreference("select_dialer->enable_if_emergency");
        SpannableString checkBoxTitleEmergency = new SpannableString(checkBoxPreferenceEmergency.getTitle());
        checkBoxTitleEmergency.setSpan(new ScaleXSpan(0.86F), 0, checkBoxTitleEmergency.length(), 0);
        checkBoxPreferenceEmergency.setTitle(checkBoxTitleEmergency);

        // Warns only when the box is being checked, and unchecking shows nothing. Returning true
        // lets the preference store the new value in both cases.
        checkBoxPreferenceEmergency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.trace();

                if ((Boolean)newValue) {
                    PopupDialog.showMessageId(AdvancedSettingsActivity.this.activityContext, R.string.select_dialer_enable_if_emergency_alert);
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
        // Loading after super.onResume rebuilds the screen from the stored values each time the
        // activity comes back to the front.
        loadAdvancedSettings();
    }
}
