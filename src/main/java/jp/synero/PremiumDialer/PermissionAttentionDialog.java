/*
 * Asks the user for the runtime permissions listed in EXTRA_PERMISSIONS, using EXTRA_FUNCTION_ID
 * both as the permission request code and as the string resource that names the function in
 * messages. onCreate either requests the permissions at once or first shows an explanation dialog
 * whose OK button sends the request. onRequestPermissionsResult finishes with RESULT_OK only when
 * every permission is granted; a denial with no rationale opens a dialog leading to this app's
 * settings page instead, and onActivityResult checks the permissions again when that page returns.
 * The requestPending flag ties the explanation dialog to the later result handling.
 */
package jp.synero.PremiumDialer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionAttentionDialog extends DialogBase {

	private int functionId;
	private String[] permissions;
	/**
	 * Set once the explanation dialog's OK has sent the request; it stops onCreateDialog from
	 * building another dialog and makes a later denial finish canceled instead of offering the
	 * settings page.
	 */
	private boolean requestPending = false; // Is requesting permissions?

	private void finishCanceled() {
		DebugLog.trace();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void finishConfirmed() {
		DebugLog.trace();
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		super.finalize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.traceInstance(hashCode());
		super.onActivityResult(requestCode, resultCode, data);

		// The app_info request code comes from startActivityForResult in the app_info dialog; the
		// settings page's own result code is ignored and the grant state is read again, so a user
		// who granted everything there still gets RESULT_OK.
		switch (requestCode) {
		case R.string.app_info:
			// All permissions granted (from Application Info)?
			if (PermissionChecker.hasPermissions(activityContext, permissions)) {
				finishConfirmed();
			} else {
				finishCanceled();
			}
			break;
		default:
			finishCanceled();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(hashCode());
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			DebugLog.error("Can't get the intent");
			finishCanceled();
			return;
		}
		permissions = intent.getStringArrayExtra("EXTRA_PERMISSIONS");
		functionId = intent.getIntExtra("EXTRA_FUNCTION_ID", -1);

		// On recreation nothing is requested or shown here, so a second permission request is not
		// sent.
		if (savedInstanceState != null) {
			DebugLog.verbose("Activity is rebooted");
		} else {
			// Show a message dialog only if the system suggests a rationale
			for (String permission : permissions) {
				if (shouldShowRequestPermissionRationale(permission)) {
					showDialogSafely(R.string.next_screen);
					return;
				}
			}
			// Request permissions directly if the message dialog won't be shown
			requestPermissions(permissions, functionId);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debug("id=" + id);
		if (requestPending) {
			DebugLog.verbose("Requesting permissions");
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.dialog_alert_title);

		// The dialog id is itself a string resource and fills the second placeholder of
		// permission_alert; with the default function id of -1 no message is set at all.
		if (functionId >= 0) {
			String functionName = getString(functionId);
			String permissionName = getString(id);
			String messageText = getString(R.string.permission_alert,
					functionName, permissionName);
			// On API 23 exactly, the text becomes HTML so a small footnote can follow it; newlines
			// are turned into <br/> first because HTML layout would not keep them as line breaks.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
				// Add a notice for Android 6.0 (Marshmallow)
				String noticeText = messageText.replace("\n", "<br/>") +
						"<br/><small><br/>*&nbsp;" + getString(R.string.permission_notice_on_android_marshmallow) +
						"</small>";
				builder.setMessage(Html.fromHtml(noticeText));
			} else {
				builder.setMessage(messageText);
			}
		}

		switch (id) {
		case R.string.app_info:
			builder.setPositiveButton( R.string.app_info, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DebugLog.debug("App info");
					// Show the permission settings page of this application info
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, R.string.app_info);
						DebugLog.info("Show App info");
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), R.string.cant_show_app_info, Toast.LENGTH_SHORT).show();
						DebugLog.error("Can't show App info");
						finishCanceled();
					}
				}});
			builder.setNegativeButton( R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DebugLog.debug("Close");
					finishCanceled();
				}});
			break;
		case R.string.next_screen:
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DebugLog.debug("OK");
					requestPermissions(permissions, functionId);
					requestPending = true;
				}});
			break;
		default:
			finishCanceled();
			return null;
		}

		// Not cancelable, so the dialog is left only through its buttons.
		builder.setCancelable(false);
		return builder.create();
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		DebugLog.traceInstance(hashCode());
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A result for any other request code, or an interrupted request with no results, is
		// treated as a cancel.
		if (requestCode != functionId || grantResults.length == 0) {
			finishCanceled();
			return;
		}

		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				// The first denied permission decides the outcome: with no rationale it leads to
				// the app_info dialog, unless the request was sent from the explanation dialog, in
				// which case it simply cancels.
				if (!requestPending && !shouldShowRequestPermissionRationale(permissions[i])) {
					DebugLog.verbose("Can't request granting permission (" + permissions[i] + ")");
					// Show the permission settings page of this application info
					showDialogSafely(R.string.app_info);
					return;
				}
				finishCanceled();
				return;
			}
		}
		finishConfirmed();
	}
}
