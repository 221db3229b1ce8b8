/*
 * Confirms and runs an export of the dialer settings to a file named PremiumDialer.dat. onCreate
 * first checks storage permissions. If any are missing, it starts PermissionAttentionDialog with
 * request code R.string.export_title, and onActivityResult shows the confirmation only on
 * RESULT_OK, otherwise finishing. The resource id R.string.app_name serves as the single dialog
 * id, and onCreateDialog refuses any other. Every button and cancel ends the activity.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ExportDialog extends DialogBase {
  @Override
  public void finalize() throws Throwable {
    DebugLog.traceInstance(hashCode());
    super.finalize();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    DebugLog.traceInstance(hashCode());
    super.onActivityResult(requestCode, resultCode, data);
    // Any other request code or result, including a refused or cancelled permission screen, ends
    // the activity without exporting.
    if ((requestCode == R.string.export_title) &&
        (resultCode == RESULT_OK)) {
      showDialogSafely(R.string.app_name);
    } else {
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    DebugLog.traceInstance(hashCode());
    super.onCreate(savedInstanceState);
    // A recreated activity skips both the permission check and showing the dialog; only a fresh
    // start begins the flow.
    if (savedInstanceState != null) {
      DebugLog.verbose("Activity is rebooted");
      return;
    }

    String[] storagePermissions = PermissionChecker.PermissionLists.STORAGE_PERMISSIONS;
    if (!PermissionChecker.hasPermissions(activityContext, storagePermissions)) {
      Intent intent = new Intent(activityContext, PermissionAttentionDialog.class);
      intent.putExtra("EXTRA_PERMISSIONS", storagePermissions);
      intent.putExtra("EXTRA_FUNCTION_ID", R.string.export_title);
      startActivityForResult(intent, R.string.export_title);
    } else {
      showDialogSafely(R.string.app_name);
    }
  }

  @Override
  public Dialog onCreateDialog(int id) {
    DebugLog.debug("id=" + id);
    if (id != R.string.app_name) {
      finish();
      return null;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
    builder.setTitle(R.string.export_title);
    // The location line depends on DialerSettings.isStorageRemovable: removable storage names the
    // SD card root, otherwise the internal storage root.
    builder.setMessage(getString(R.string.export_message) + "\n\n" +
        getString(R.string.settings_file_name) + "\n" + "    " + "PremiumDialer.dat" + "\n\n" +
        getString(R.string.settings_location) + "\n" + "    " +
        getString((DialerSettings.isStorageRemovable()) ? R.string.root_of_sd_card : R.string.root_of_internal_storage));
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("Yes");
            // exportSettings reports success as a boolean, which selects the success or failure
            // toast.
            boolean result = DialerSettings.exportSettings(activityContext);
            Toast.makeText(getApplicationContext(),
                (result) ? R.string.output_settings : R.string.cant_output_settings, Toast.LENGTH_SHORT).show();
            finish();
          }
        });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("No");
            finish();
          }
        });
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
    DebugLog.traceInstance(hashCode());
    super.onDestroy();
  }
}
