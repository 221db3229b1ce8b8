/*
 * Shows a confirmation for the shortcut intent passed in EXTRA_SHORTCUT_INTENT and reports the
 * user's choice as an activity result. onCreate resolves the intent to an activity; on success it
 * derives a name and icon and shows dialog 0 with the icon, the name and a button that
 * test-launches the shortcut, and if nothing resolves it shows dialog 1, which reports an invalid
 * shortcut. Results are RESULT_OK with an empty intent to keep the shortcut, RESULT_OK with
 * EXTRA_REQUEST_CHANGE set to true to pick another one, or RESULT_CANCELED.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PickShortcutDialog extends DialogBase {

	private int titleId;
	private String shortcutName;
	private Drawable shortcutIcon;
	/**
	 * Launched by the test button, which overwrites its flags, so this same object carries the
	 * new-task flags afterwards.
	 */
	private Intent shortcutIntent;

	private Dialog createShortcutDialog() {
		DebugLog.trace();

		// Build content of the dialog
		View view = LayoutInflater.from(activityContext)
				.inflate(R.layout.confirm_shortcut, (ViewGroup)findViewById(R.id.confirm_shortcut));

		// Set icon of the shortcut
		TextView shortcutIconText = (TextView)view.findViewById(R.id.app_icon);
		// Set the icon size to 48dp
		int iconSize = (int)(48.0f * getResources().getDisplayMetrics().density);
		// Bounds are set by hand because setCompoundDrawables draws a drawable at its current
		// bounds; at density 2.0 the icon is 96 by 96 pixels, and the 8dp gap below becomes 8 *
		// 2.0 + 0.5 = 16.5, truncated to 16 pixels.
		shortcutIcon.setBounds(0, 0, iconSize, iconSize);
		shortcutIconText.setCompoundDrawables(shortcutIcon, null, null, null);
		// Add a space between icon and label
		shortcutIconText.setCompoundDrawablePadding((int)(8.0f * getResources().getDisplayMetrics().density + 0.5f));

		// Set name of the shortcut
		TextView shortcutNameText = (TextView)view.findViewById(R.id.app_name);
		shortcutNameText.setText(shortcutName);

		// Set a listener for the test button
		Button launchButton = (Button)view.findViewById(R.id.launch_test);
		launchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DebugLog.debug("Launch Test");
				// The toast naming the shortcut is skipped for phone-number shortcuts, recognised
				// by an EXTRA_SHORTCUT_DIALER value.
				if (shortcutIntent.getStringExtra("EXTRA_SHORTCUT_DIALER") == null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.launching_shortcut, shortcutName), Toast.LENGTH_SHORT).show();
				}

				// setFlags replaces any flags the shortcut intent already had.
				try {
					// Launch the application as a new task
					shortcutIntent.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(shortcutIntent);
					DebugLog.info("Launch shortcut\n" + shortcutIntent);
				} catch (Exception e) {
					// A failed launch only shows a toast; the confirmation dialog stays open, so
					// the user can still keep, change or cancel.
					Toast.makeText(getApplicationContext(), R.string.cant_launch_shortcut, Toast.LENGTH_SHORT).show();
					DebugLog.error("Can't launch the shortcut");
				}
			}});

		// Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		// A missing EXTRA_TITLE_ID reads as -1, which means no title.
		if (titleId >= 0) {
			builder.setTitle(titleId);
		}
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("OK");
				finishConfirmed();
			}});
		builder.setNeutralButton( R.string.change, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("Change");
				finishWithChangeRequest();
			}});
		builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("Cancel");
				finishCanceled();
			}});
		// Cancelling the dialog without a button counts the same as the Cancel button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				DebugLog.trace();
				finishCanceled();
			}});
		return builder.create();
	}

	private Dialog createInvalidShortcutDialog() {
		DebugLog.trace();

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		if (titleId >= 0) {
			builder.setTitle(titleId);
		}
		builder.setMessage(getString(R.string.invalid_shortcut) + getString(R.string.change_confirm));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("Yes");
				finishWithChangeRequest();
			}});
		// In the invalid-shortcut dialog, declining the change and cancelling both keep the
		// current shortcut and return RESULT_OK, not RESULT_CANCELED.
		builder.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("No");
				finishConfirmed();
			}});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				DebugLog.trace();
				finishConfirmed();
			}});
		return builder.create();
	}

	private void finishCanceled() {
		DebugLog.trace();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void finishWithChangeRequest() {
		DebugLog.trace();
		// Send a request to change the shortcut
		Intent intent = new Intent().putExtra("EXTRA_REQUEST_CHANGE", true);
		// PickShortcutActivity reads this extra and reopens the shortcut picker when it is true.
		setResult(RESULT_OK, intent);
		finish();
	}

	private void finishConfirmed() {
		DebugLog.trace();
		// Keep the current shortcut
		Intent intent = new Intent();
		// An empty intent rather than null, so the caller's non-null data check passes and it
		// keeps the shortcut it already holds.
		setResult(RESULT_OK, intent);
		finish();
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
		titleId = intent.getIntExtra("EXTRA_TITLE_ID", -1);
		shortcutIntent = intent.getParcelableExtra("EXTRA_SHORTCUT_INTENT");

		// Get application name and icon from the shortcut
		ResolveInfo resolveInfo = null;
		final PackageManager pkgManager = getPackageManager();
		if (shortcutIntent != null) {
			// With no flags, resolveActivity returns null when no activity matches, which leads to
			// the invalid-shortcut dialog.
			resolveInfo = pkgManager.resolveActivity(shortcutIntent, 0);
		}
		if (resolveInfo != null) {
			String phoneNumber = shortcutIntent.getStringExtra("EXTRA_SHORTCUT_DIALER");
			// Use the shortcut name which the user has set
			shortcutName = shortcutIntent.getStringExtra("EXTRA_SHORTCUT_NAME");
			// Name precedence: a user-set EXTRA_SHORTCUT_NAME, then the activity label for app
			// shortcuts, then the call_directly string for phone-number shortcuts.
			if (shortcutName == null) {
				// Use the label if there is no phone number
				if (phoneNumber == null) {
					shortcutName = (String)resolveInfo.activityInfo.loadLabel(pkgManager);
				} else {
					shortcutName = getString(R.string.call_directly);
				}
			}
			// Use the icon of the application or shortcut of the phone number
			if (phoneNumber == null) {
				// App shortcuts use the activity icon, falling back to the bundled launch icon
				// when none loads; phone-number shortcuts get an icon from ShortcutUtils built
				// from the number and a DialerList.
				shortcutIcon = resolveInfo.activityInfo.loadIcon(pkgManager);
				if (shortcutIcon == null) {
					shortcutIcon = getResources().getDrawable(R.mipmap.ic_launch_shortcut);
				}
			} else {
				shortcutIcon = ShortcutUtils.getIcon(activityContext, phoneNumber, new DialerList(activityContext));
			}

			// Name and icon are rebuilt on every creation, but the dialog is requested only on the
			// first one.
			if (savedInstanceState != null) {
				DebugLog.verbose("Activity is rebooted");
			} else {
				showDialogSafely(0); // Ask for confirmation with the shortcut
			}
		} else {
			if (savedInstanceState != null) {
				DebugLog.verbose("Activity is rebooted");
			} else {
				showDialogSafely(1); // Shortcut does not exist
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debug("id=" + id);
		// These ids match the ones onCreate passes to showDialogSafely; any other id finishes
		// canceled.
		switch (id) {
		case 0: return createShortcutDialog();
		case 1: return createInvalidShortcutDialog();
		default:
			finishCanceled();
			return null;
		}
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());
		super.onDestroy();
	}
}
