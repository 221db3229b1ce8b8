/*
 * Base for dialogs that set up automatic dialer selection for a number. checkAutoSelectRestriction
 * checks a number against the emergency rule and the start-code preferences. On a match, it opens
 * ChangeAdvancedSettingsDialog for a result under REQUEST_CODE_POPUP. launchPickShortcut opens
 * PickShortcutActivity with the current shortcutIntent; the result comes back under request code
 * 1000, replaces shortcutIntent, and the dialog is shown again. shortcutIntent survives activity
 * recreation through the saved-instance Bundle.
 */
package jp.synero.PremiumDialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class AutoSelectSettingsDialogBase extends ExtendedDialogBase {

    /**
     * Limits the reset hint toast to once per instance. It is not saved with the instance state,
     * so a recreated activity can show it again.
     */
    protected boolean hintShown = false;

    protected int lastDialerPosition;

    /**
     * Current shortcut choice, sent to the picker as its starting value and kept across recreation
     * under KEY_SHORTCUT_INTENT.
     */
    protected Intent shortcutIntent;

    private void handleShortcutResult(int result, Intent data) {
        DebugLog.trace();
        // A cancelled pick or missing data leaves the previous shortcutIntent in place, but the
        // hint and the dialog still follow.
        if (result == RESULT_OK && data != null) {
            shortcutIntent = data.getParcelableExtra("EXTRA_SHORTCUT_INTENT");
        }
        if (!hintShown) {
            Toast.makeText(getApplicationContext(), R.string.reset_launch_shortcut_hint, Toast.LENGTH_LONG).show();
            hintShown = true;
        }
        showDialogSafely(dialogId);
    }

    /**
     * Returns true when the number is blocked and an alert activity has been started, and false
     * when auto-selection may go ahead. The emergency rule is checked first, and when it matches
     * the prefix checks are skipped. For example, "*123" with the asterisk preference unset opens
     * the alert with the asterisk title and returns true.
     */
    protected boolean checkAutoSelectRestriction(String phoneNumber) {
        DebugLog.trace();

        boolean result = false;
        if (PhoneNumberHelper.isEmergencyNumber(phoneNumber) && !DialerSettings.isEnableIfEmergency(activityContext)) {
            showAlert(R.string.add_emergency_to_auto_select_settings_alert, phoneNumber);
            result = true;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityContext);
            String[][] settings = {{ "*", "select_dialer->disable_if_starts_with_asterisk" },
                    { "#", "select_dialer->disable_if_starts_with_number_sign" },
                    { "00", "select_dialer->disable_if_starts_with_00_code" },
            };
            int[] alerts = { R.string.select_dialer_disable_if_starts_with_asterisk_title, R.string.select_dialer_disable_if_starts_with_number_sign_title, R.string.select_dialer_disable_if_starts_with_00_code_title };
            // Row i of settings pairs with alerts[i], so a new start goes into both. The first
            // match wins, and an unset preference counts as enabled.
            for (int i = 0; i < settings.length; i++) {
                if (phoneNumber.startsWith(settings[i][0]) && pref.getBoolean(settings[i][1], true)) {
                    showSettingsAlert(R.string.add_starts_to_auto_select_settings_alert, phoneNumber, alerts[i]);
                    result = true;
                    break;
                }
            }
        }

        DebugLog.info("Careful specific code is " + result);
        return result;
    }

    protected void launchPickShortcut() {
        DebugLog.trace();
        Intent i = new Intent(activityContext, PickShortcutActivity.class);
        i.putExtra("EXTRA_SHORTCUT_INTENT", shortcutIntent);
        startActivityForResult(i, 1000);
    }

    protected void showAlert(int resId, String phoneNumber) {
        // Sends -1 as EXTRA_KEYWORD_ID, since these alerts name no setting title.
        showSettingsAlert(resId, phoneNumber, -1);
    }

    protected void showSettingsAlert(int resId, String phoneNumber, int alert) {
        DebugLog.trace();

        Intent i = new Intent(activityContext, ChangeAdvancedSettingsDialog.class);
        i.putExtra("EXTRA_ALERT_ID", resId);
        i.putExtra("EXTRA_CODE", phoneNumber);
        i.putExtra("EXTRA_KEYWORD_ID", alert);
        startActivityForResult(i, REQUEST_CODE_POPUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.traceInstance(hashCode());

        super.onActivityResult(requestCode, resultCode, data);
        // Only the shortcut picker's result is handled here. The alert dialog's result comes back
        // as REQUEST_CODE_POPUP, and the base class shows the dialog again for it.
        if (requestCode == 1000) {
            handleShortcutResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(hashCode());

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            shortcutIntent = savedInstanceState.getParcelable("KEY_SHORTCUT_INTENT");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.traceInstance(hashCode());

        super.onSaveInstanceState(outState);
        outState.putParcelable("KEY_SHORTCUT_INTENT", shortcutIntent);
    }
}
