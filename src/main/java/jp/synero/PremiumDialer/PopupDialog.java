/*
 * Shows a single alert dialog with an OK button, set up entirely through intent extras, and
 * finishes with RESULT_OK when OK is pressed. The static helpers build the intent with either a
 * message resource id or message text, an optional intent to start on OK and an optional error
 * message id, add the alert icon and title, and start this activity from the given context. On OK
 * the optional intent is started, with a toast if that fails, before the activity finishes.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PopupDialog extends DialogBase {

	private int iconId;
	private int titleId;
	private int messageId;
	private CharSequence message;
	/**
	 * Read from EXTRA_CANCELABLE, which none of the helpers here set, so popups they start are not
	 * cancelable.
	 */
	private boolean cancelable;
	private Intent actionIntent;
	// Valid only with actionIntent
	private int errorMessageId;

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

	public static void showMessageId(Context context, int messageId) {
		// A null intent and an error id of -1 mean OK only closes the popup.
		showMessageIdWithIntent(context, messageId, null, -1);
	}

	public static void showMessageIdWithIntent(Context context, int messageId, Intent activityIntent, int errorMessageId) {
		startPopupActivity(context,
				new Intent(context, PopupDialog.class)
				.putExtra("EXTRA_MESSAGE_ID", messageId)
				.putExtra("EXTRA_INTENT", activityIntent)
				.putExtra("EXTRA_ERRORMSG_ID", errorMessageId));
	}

	private static void startPopupActivity(Context context, Intent intent) {
		DebugLog.trace();
		// Added here so every helper-started popup shows the same alert header.
		intent.putExtra("EXTRA_ICON_ID", android.R.drawable.ic_dialog_alert);
		intent.putExtra("EXTRA_TITLE_ID", R.string.dialog_alert_title);
		context.startActivity(intent);
	}

	public static void showMessageText(Context context, CharSequence messageText, Intent activityIntent) {
		showMessageTextWithError(context, messageText, activityIntent, -1);
	}

	public static void showMessageTextWithError(Context context, CharSequence messageText, Intent activityIntent, int errorMessageId) {
		startPopupActivity(context,
				new Intent(context, PopupDialog.class)
				.putExtra("EXTRA_MESSAGE", messageText)
				.putExtra("EXTRA_INTENT", activityIntent)
				.putExtra("EXTRA_ERRORMSG_ID", errorMessageId));
	}

	@Override
	@SuppressWarnings("deprecation")
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		super.finalize();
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
		// Missing numeric extras default to -1, which onCreateDialog treats as not set.
		iconId = intent.getIntExtra("EXTRA_ICON_ID", -1);
		titleId = intent.getIntExtra("EXTRA_TITLE_ID", -1);
		messageId = intent.getIntExtra("EXTRA_MESSAGE_ID", -1);
		message = intent.getCharSequenceExtra("EXTRA_MESSAGE");
		cancelable = intent.getBooleanExtra("EXTRA_CANCELABLE", false);
		actionIntent = intent.getParcelableExtra("EXTRA_INTENT");
		errorMessageId =intent.getIntExtra("EXTRA_ERRORMSG_ID", -1);

		if (savedInstanceState != null) {
			DebugLog.verbose("Activity is rebooted");
		} else {
			// R.string.app_name serves only as the dialog id; onCreateDialog finishes canceled for
			// any other id.
			showDialogSafely(R.string.app_name);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debug("id=" + id);
		if (id != R.string.app_name) {
			finishCanceled();
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		if (iconId >= 0) {
			builder.setIcon(iconId);
		}
		if (titleId >= 0) {
			builder.setTitle(titleId);
		}
		// A message resource id wins over text; the text helpers send no EXTRA_MESSAGE_ID, so it
		// reads -1 and the text is shown.
		if (messageId >= 0) {
			builder.setMessage(messageId);
		} else {
			builder.setMessage(message);
		}
		builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("OK");
				if (actionIntent != null) {
					try {
						startActivity(actionIntent);
					} catch (Exception e) {
						// Falls back to the generic error_occurred text when no error id was given
						// (-1).
						Toast.makeText(getApplicationContext(),
								errorMessageId >= 0 ? errorMessageId : R.string.error_occurred, Toast.LENGTH_SHORT).show();
						DebugLog.error("Can't start activity (" + actionIntent + ")");
					}
				}
				// Reached whether or not the intent started, so a failed start still returns
				// RESULT_OK.
				finishConfirmed();
			}});
		if (cancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					DebugLog.trace();
					finishCanceled();
				}});
		} else {
			// With no cancel listener, cancelling would only close the dialog and set no result,
			// so cancelling is turned off instead.
			builder.setCancelable(false);
		}
		return builder.create();
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());
		super.onDestroy();
	}
}
