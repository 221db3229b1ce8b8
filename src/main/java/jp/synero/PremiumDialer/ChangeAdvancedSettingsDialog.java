/*
 * Shows a yes/no alert whose message comes from the launching intent; yes opens
 * AdvancedSettingsActivity and reports RESULT_OK, and no reports RESULT_CANCELED, each finishing
 * the activity. onCreate builds the message first and then requests dialog id R.string.app_name
 * through showDialogSafely; onCreateDialog builds the alert only for that id.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class ChangeAdvancedSettingsDialog extends DialogBase {
	/**
	 * Set in onCreate before the savedInstanceState check, so it is filled in even when the
	 * activity is recreated.
	 */
	private CharSequence message;

	private void cancelAndFinish() {
		DebugLog.trace();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void confirmAndFinish() {
		DebugLog.trace();
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(this.hashCode());
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(this.hashCode());
		super.onCreate(savedInstanceState);

		// get parameters
		Intent intent = getIntent();
		if (intent == null) {
			DebugLog.error("Can't get the intent");
			cancelAndFinish();
			return;
		}

		// Three cases: no alert id uses EXTRA_MESSAGE as given; an alert id without a keyword id
		// formats that string with code; both ids format it with code and the keyword string. For
		// example, an intent with EXTRA_ALERT_ID and no EXTRA_KEYWORD_ID gives getString(alertId,
		// code).
		int alertId = intent.getIntExtra("EXTRA_ALERT_ID", -1);
		String code = intent.getStringExtra("EXTRA_CODE");
		int keywordId = intent.getIntExtra("EXTRA_KEYWORD_ID", -1);
		if (alertId < 0) {
			message = intent.getCharSequenceExtra("EXTRA_MESSAGE");
		} else if (keywordId < 0) {
			message = getString(alertId, code);
		} else {
			String keyword = getString(keywordId);
			message = getString(alertId, code, keyword);
		}

		// the dialog is not shown again when the activity is recreated
		if (savedInstanceState != null) {
			DebugLog.verbose("Activity is rebooted");
			return;
		}

		showDialogSafely(R.string.app_name);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debug("id=" + id);
		// Any other id cancels with RESULT_CANCELED, finishes, and returns no dialog.
		if (id != R.string.app_name) {
			cancelAndFinish();
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.dialog_alert_title);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						DebugLog.debug("Yes");

						// open the activity
						Intent intent = new Intent(activityContext, AdvancedSettingsActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// FLAG_ACTIVITY_SINGLE_TOP reuses an AdvancedSettingsActivity already on
						// top of the task instead of stacking another copy.
						startActivity(intent);

						confirmAndFinish();
					}
				}
		);

		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						DebugLog.debug("No");
						cancelAndFinish();
					}
				}
		);

		// Back cannot dismiss the alert, so the result is always set by one of the two buttons.
		builder.setCancelable(false);
		return builder.create();
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(this.hashCode());
		super.onDestroy();
	}
}
