/*
 * Offers to open the Play Store page for the package given in EXTRA_PACKAGE_NAME. onCreate reads
 * icon, title and message from intent extras, and onCreateDialog builds the dialog from them under
 * the app_name id. A resource id of -1, the default when an extra is absent, skips the icon or
 * title. A missing message id falls back to the EXTRA_MESSAGE text. Yes opens the store and
 * returns RESULT_OK to the caller; No returns RESULT_CANCELED.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class InstallDialog extends DialogBase {
    /**
     * Resource ids taken from the extras; -1 means the extra was not supplied.
     */
    private int iconId, titleId, messageId;
    private CharSequence message;
    private String packageName;

    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(this.hashCode());

        super.finalize();
    }

    protected void cancel() {
        DebugLog.trace();

        setResult(RESULT_CANCELED, null);
        finish();
    }

    protected void openStore() {
        DebugLog.trace();

        // The store path is built from packageName, e.g. "com.example" becomes
        // store/apps/details?id=com.example.
        BrowserLauncher.openPlayStore(activityContext, "store/apps/details?id=" + packageName);

        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(this.hashCode());
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            iconId = intent.getIntExtra("EXTRA_ICON_ID", -1);
            titleId = intent.getIntExtra("EXTRA_TITLE_ID", -1);
            messageId = intent.getIntExtra("EXTRA_MESSAGE_ID", -1);
            message = intent.getCharSequenceExtra("EXTRA_MESSAGE");
            packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        } else {
            DebugLog.error("Can't get the intent");
            finish();
            return;
        }

        // Extras are read before this check, so the fields are filled again on recreation, when
        // the dialog may be rebuilt from them.
        if (savedInstanceState != null) {
            DebugLog.verbose("Activity is rebooted");
            return;
        }

        showDialogSafely(R.string.app_name);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        DebugLog.debug("id=" + id);

        if (id != R.string.app_name) {
            finish();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

        if (iconId >= 0) {
            builder.setIcon(iconId);
        }

        if (titleId >= 0) {
            builder.setTitle(titleId);
        }

        // A message resource id wins over the plain-text message extra.
        if (messageId >= 0) {
            builder.setMessage(messageId);
        } else {
            builder.setMessage(message);
        }

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DebugLog.debug("Yes");

                openStore();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DebugLog.debug("No");

                cancel();
            }
        });

        // Not cancelable, so the activity's result comes from one of the two buttons.
        builder.setCancelable(false);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        DebugLog.traceInstance(this.hashCode());

        super.onDestroy();
    }
}
