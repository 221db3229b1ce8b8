/*
 * Shows a one-button information dialog with hints about LINE premium calls, and finishes the
 * activity when the dialog is closed or cancelled. onCreate requests the dialog under the app_name
 * id unless the activity is being recreated. onCreateDialog builds it only for that id.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class LineHintsDialog extends DialogBase {
    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(this.hashCode());

        super.finalize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(this.hashCode());
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            DebugLog.verbose("Activity is rebooted");
            return;
        }

        showDialogSafely(R.string.app_name);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        DebugLog.debug("id=" + id);

        // Any other id ends the activity without a dialog.
        if (id != R.string.app_name) {
            finish();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.dialog_hints_title);
        builder.setMessage(R.string.show_line_premium_call_hints_message);
        // Close is the only button; it ends the activity.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DebugLog.debug("Close");

                finish();
            }
        });
        // Cancelling by back or an outside touch also ends the activity, the same way Close does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                DebugLog.debug("Cancel");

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
