/*
 * Asks the user to confirm a settings import from PremiumDialer.dat and applies the imported
 * settings on Yes. onCreate first checks storage permissions. If they are missing, it starts
 * PermissionAttentionDialog for a result, and onActivityResult shows the confirmation only when
 * that result is RESULT_OK. The dialog is keyed by the app_name string id. The import_title string
 * id serves as both request code and function id. After a successful import, defaults and legacy
 * keys are updated, dialer components are switched from the imported preferences, and all prefix
 * settings are broadcast.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ImportDialog extends DialogBase {
    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(this.hashCode());

        super.finalize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.traceInstance(this.hashCode());
        super.onActivityResult(requestCode, resultCode, data);

        // A different request code, or any result other than RESULT_OK such as a refusal or back
        // press, ends the activity without the confirmation.
        if ((requestCode == R.string.import_title) && (resultCode == RESULT_OK)) {
            showDialogSafely(R.string.app_name);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(this.hashCode());
        super.onCreate(savedInstanceState);

        // On recreation the dialog is not requested again here, so a restored activity does not
        // stack a second confirmation.
        if (savedInstanceState != null) {
            DebugLog.verbose("Activity is rebooted");
            return;
        }

        String[] permissions = PermissionChecker.PermissionLists.STORAGE_PERMISSIONS;

        if (!PermissionChecker.hasPermissions(activityContext, permissions)) {
            Intent intent = new Intent(activityContext, PermissionAttentionDialog.class);
            intent.putExtra("EXTRA_PERMISSIONS", permissions);
            intent.putExtra("EXTRA_FUNCTION_ID", R.string.import_title);
            // The permission screen gets the same id as the request code, so onActivityResult can
            // recognise its reply.
            startActivityForResult(intent, R.string.import_title);
            return;
        }

        showDialogSafely(R.string.app_name);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        DebugLog.debug("id=" + id);

        // Only the app_name id builds a dialog; any other id closes the activity and returns null.
        if (id != R.string.app_name) {
            finish();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

        builder.setTitle(R.string.import_title);

        StringBuilder message = new StringBuilder();

        message.append(getString(R.string.import_message));
        message.append("\n\n");
        message.append(getString(R.string.settings_file_name));
        message.append("\n    ");
        message.append("PremiumDialer.dat");
        message.append("\n\n");
        message.append(getString(R.string.settings_location));
        message.append("\n    ");
        // The location line names the SD card root when DialerSettings reports removable storage,
        // and the internal storage root otherwise.
        message.append(getString(DialerSettings.isStorageRemovable() ?
                R.string.root_of_sd_card : R.string.root_of_internal_storage));

        builder.setMessage(message.toString());

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DebugLog.debug("Yes");

                boolean result = DialerSettings.importSettings(activityContext);

                if (result) {
                    // Runs only after a successful import. Defaults and legacy-key cleanup come
                    // before the preference reads below, so those reads see the updated state.
                    DialerSettings.initDefaults(activityContext);
                    DialerSettings.removeLegacyKeys(activityContext);

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
                    boolean selectDialerEnabled = prefs.getBoolean("select_dialer", false);

                    // The single select_dialer flag, false when absent, drives both the
                    // select-dialer component and the call shortcut.
                    DialerHelper.setSelectDialerEnabled(activityContext, selectDialerEnabled);
                    DialerHelper.setCallShortcutEnabled(activityContext, selectDialerEnabled);

                    // LINE settings are touched only when LINE is installed. Its shortcut is then
                    // enabled unconditionally, while the dial-menu entry follows
                    // add_line_premium_call_menu, which defaults to true.
                    if (DialerHelper.isLineInstalled(activityContext)) {
                        boolean addLineToDialerMenu = prefs.getBoolean("add_line_premium_call_menu", true);

                        DialerHelper.setDialUsingLineEnabled(activityContext, addLineToDialerMenu);
                        DialerHelper.setLineShortcutEnabled(activityContext, true);
                    }

                    DialerBroadcasts.shareAllPrefixSettings(activityContext);
                }

                // The toast reports success or failure, and the activity finishes in both cases.
                Toast.makeText(getApplicationContext(),
                        result ? R.string.input_settings : R.string.cant_input_settings, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DebugLog.debug("No");
                finish();
            }
        });

        // Back or an outside touch finishes the activity just as No does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                DebugLog.trace();
                finish();
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        DebugLog.traceInstance(this.hashCode());

        super.onDestroy();
    }
}
