package jp.synero.PremiumDialer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lets the user pick an app or a shortcut and returns it as EXTRA_SHORTCUT_INTENT with RESULT_OK,
 * otherwise RESULT_CANCELED. Request codes: 0 shortcut picker, 1 shortcut creator, 2 app picker, 3
 * confirmation dialog, 10000 error popup.
 */
public class PickShortcutActivity extends ActivityBase {

	private Intent shortcutIntent;

	private void handleShortcutInfoResult(int resultCode, Intent data) {
		DebugLog.trace();

		// The app picker returns the chosen launcher intent, which becomes the shortcut as it is.
		if (resultCode == RESULT_OK && data != null) {
			// Store shortcut information
			shortcutIntent = data;
			// Ask the user for confirmation with an application (shortcut) icon
			launchShortcutDialog();
			return;
		}
		DebugLog.verbose("Can't get application info");
		// RESULT_CANCELED means the user backed out, so only other result codes show an error
		// toast.
		if (resultCode != RESULT_CANCELED) {
			Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_info, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't get shortcut info");
		}
		finishCanceled();
	}

	private void handleShortcutConfirmResult(int resultCode, Intent data) {
		DebugLog.trace();

		if (resultCode == RESULT_OK && data != null) {
			boolean isRequested = data.getBooleanExtra("EXTRA_REQUEST_CHANGE", false);
			// "Change" restarts the picker rather than finishing, so the user can pick again and
			// again.
			if (isRequested) {
				// Send a request automatically if selected from Dialog
				requestShortcutPicker();
				return;
			}
			Intent intent = new Intent().putExtra("EXTRA_SHORTCUT_INTENT", shortcutIntent);
			finishWithResult(intent);
			finish();
			return;
		}
		DebugLog.verbose("Can't confirm shortcut");
		if (resultCode != RESULT_CANCELED) {
			Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_info, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't get shortcut info");
		}
		finishCanceled();
	}

	private void handlePickResult(int resultCode, Intent data) {
		DebugLog.trace();

		if (resultCode == RESULT_OK && data != null) {
			// Show all applications if "Applications" is selected
			if (getString(R.string.applications).equals(data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
				// Get the list of installed applications
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
				pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
				pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.select_application));
				try {
					Toast.makeText(getApplicationContext(), R.string.getting_application_list, Toast.LENGTH_SHORT).show();
					startActivityForResult(pickIntent, 2);
					return; // Ask the user for application icon
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.cant_get_application_list, Toast.LENGTH_SHORT).show();
					DebugLog.error("Can't get application list");
				}
			} else {
				// Get the information of this shortcut
				try {
					// Any other entry returns the creator's ACTION_CREATE_SHORTCUT intent, which
					// is started to let it build the shortcut.
					startActivityForResult(data, 1);
					return; // Ask the user for application icon
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_info, Toast.LENGTH_SHORT).show();
					DebugLog.error("Can't get shortcut info");
				}
			}
			finishCanceled();
			return;
		}
		DebugLog.verbose("Can't pick a shortcut");
		if (resultCode != RESULT_CANCELED) {
			Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_info, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't get shortcut info");
		}
		finishCanceled();
	}

	private void handleCreateShortcutResult(int resultCode, Intent data) {
		DebugLog.trace();

		if (resultCode == RESULT_OK && data != null) {
			// Get shortcut information from the returned data
			shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			if (shortcutIntent != null) {
				// Add an extra to ask the name of the shortcut
				shortcutIntent.putExtra("EXTRA_SHORTCUT_NAME",
						data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
				// Ask the user for confirm with an application (shortcut) icon
				launchShortcutDialog();
				return;
			}
		}
		DebugLog.verbose("Can't get shortcut info");
		// The creator answered with a pin request instead of a shortcut intent. The error popup is
		// shown, and the activity finishes when it closes (code 10000).
		if ((data != null) && data.getParcelableExtra("android.content.pm.extra.PIN_ITEM_REQUEST") != null) {
			showPinnedShortcutError(R.string.cant_set_pinned_shortcut);
			return;
		}
		if (resultCode != RESULT_CANCELED) {
			Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_info, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't get shortcut info");
		}
		finishCanceled();
	}

	private void handlePopupClosed() {
		DebugLog.trace();
		finishCanceled();
	}

	private void launchShortcutDialog() {
		DebugLog.trace();
		Intent intent = new Intent(activityContext, PickShortcutDialog.class);
		intent.putExtra("EXTRA_TITLE_ID", R.string.launch_shortcut);
		intent.putExtra("EXTRA_SHORTCUT_INTENT", shortcutIntent);
		startActivityForResult(intent, 3);
	}

	private void requestShortcutPicker() {
		DebugLog.trace();

		// Send the request to create a shortcut to pick up it as a dialed number
		Bundle bundle = new Bundle();

		// Add "Applications" as a first item of the list.
		ArrayList<String> shortcutNames = new ArrayList<String>();
		// Name and icon extras on ACTION_PICK_ACTIVITY add a custom entry at the top of the list.
		// Picking it returns an intent carrying that name.
		shortcutNames.add(getString(R.string.applications));
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
		ArrayList<Intent.ShortcutIconResource> iconResources = new ArrayList<Intent.ShortcutIconResource>();
		iconResources.add(Intent.ShortcutIconResource.fromContext(activityContext, android.R.drawable.sym_def_app_icon));
		bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResources);

		// Ask the user for the icon of "Applications"
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.select_shortcut));
		pickIntent.putExtras(bundle);
		try {
			startActivityForResult(pickIntent, 0); // Ask the user for shortcut item
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_list, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't get shortcut list");
			finishCanceled();
		}
	}

	private void showPinnedShortcutError(int errorMessageId) {
		DebugLog.trace();
		Intent intent = new Intent(activityContext, PopupDialog.class);
		intent.putExtra("EXTRA_ICON_ID", android.R.drawable.ic_dialog_alert);
		intent.putExtra("EXTRA_TITLE_ID", R.string.dialog_alert_title);
		intent.putExtra("EXTRA_MESSAGE_ID", errorMessageId);
		// Request code 10000 routes the popup's close to handlePopupClosed.
		startActivityForResult(intent, 10000);
	}

	private void finishCanceled() {
		DebugLog.trace();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void finishWithResult(Intent shortcutInfo) {
		DebugLog.trace();
		setResult(RESULT_OK, shortcutInfo);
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

		// Handle each case
		switch (requestCode) {
		case 0:
			// Select a shortcut for the item of the list
			handlePickResult(resultCode, data);
			break;
		case 1:
			// Select an application or a shortcut to create
			handleCreateShortcutResult(resultCode, data);
			break;
		case 2:
			// Receive an application or a shortcut to confirm
			handleShortcutInfoResult(resultCode, data);
			break;
		case 3:
			// Confirm a selected shortcut whether to change or not
			handleShortcutConfirmResult(resultCode, data);
			break;
		case 10000:
			handlePopupClosed();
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

		if (savedInstanceState != null) {
			DebugLog.verbose("Activity is rebooted");
			// Restore shortcut information
			shortcutIntent = savedInstanceState.getParcelable("EXTRA_SHORTCUT_INTENT");
		} else {
			Intent intent = getIntent();
			if (intent == null) {
				DebugLog.error("Can't get the intent");
				finishCanceled();
				return;
			}
			// Get shortcut information from the intent
			shortcutIntent = intent.getParcelableExtra("EXTRA_SHORTCUT_INTENT");
			// Without a preset shortcut the flow starts at the picker; otherwise it goes straight
			// to confirmation.
			if (shortcutIntent == null) {
				// Send a request to pick up the shortcut
				requestShortcutPicker();
			} else {
				// Ask the user for confirmation with an application (shortcut) icon
				launchShortcutDialog();
			}
		}
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLog.traceInstance(hashCode());
		super.onSaveInstanceState(outState);
		// Store shortcut information for reboot
		outState.putParcelable("EXTRA_SHORTCUT_INTENT", shortcutIntent);
	}
}
