package jp.synero.PremiumDialer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Opened by the phone for an outgoing call, and by call shortcuts. It bypasses the choice when the
 * settings say so, starts the dialer picked by a shortcut or by auto select, or else shows the
 * dialer list, and finishes.
 */
public class SelectDialerActivity extends DialogBase {
	private String action;
	private String number;
	private DialerList dialerList;

	/**
	 * Prefix entries ("default:<code>") dial the number with the prefix through the telecom
	 * package, as the plain "default" entry does without it.
	 */
	private void dialItem(DialerList.DialerItem item) {
		DebugLog.trace();
		String dialNumber = item.packageName.startsWith("default:") ?
				PhoneNumberHelper.applyPrefix(item.packageName, number) : number;
		String dialerPackage = item.packageName.startsWith("default") ?
				DialerHelper.getTelecomPackage() : item.packageName;
		if (!DialerLauncher.dialNumber(activityContext, dialNumber, item.type, dialerPackage, item.extra)) {
			Toast.makeText(getApplicationContext(), getString(R.string.cant_start_dialer, item.label), Toast.LENGTH_SHORT).show();
		}
		// The extension logs the call under the number the user dialled.
		if (DialerSettings.getRecordSettings(activityContext).contains(item.packageName)) {
			DialerBroadcasts.sendCallLogInsert(activityContext, number);
		}
		finish();
	}

	private void launchShortcut(String key) {
		DebugLog.trace();
		try {
			startActivity(ShortcutUtils.parseIntent(key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.cant_launch_shortcut, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't launch the shortcut");
		}
		finish();
	}

	/**
	 * The user's order puts the preferred dialer first, so it is taken when there is nothing to
	 * choose between or no confirmation is wanted.
	 */
	private void showDialerList() {
		DebugLog.trace();
		dialerList.removeDisabledDialers(activityContext);
		if (dialerList.getDialerCount() == 0) {
			DialerLauncher.dial(activityContext, action, number, false);
			finish();
		} else if (dialerList.getDialerCount() == 1 || !DialerSettings.isCallConfirm(activityContext)) {
			dialItem(dialerList.getDialer(0));
		} else {
			showDialogSafely(R.string.app_name);
		}
	}

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(hashCode());
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		action = intent.getAction();
		String phoneNumber = PhoneNumberHelper.getPhoneNumber(activityContext, intent);
		number = (phoneNumber == null) ? "" : PhoneNumberHelper.normalizeNumber(activityContext, phoneNumber);
		// An empty normalized number is treated the same as no number at all.
		if (number.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.cant_get_number, Toast.LENGTH_SHORT).show();
			DebugLog.verbose("Can't get a call number");
			finish();
			return;
		}
		dialerList = new DialerList(activityContext);

		// A restored list dialog needs only the number and the listed dialers.
		if (savedInstanceState != null) {
			DebugLog.verbose("Activity is rebooted");
			dialerList.removeDisabledDialers(activityContext);
			return;
		}

		// The bypass rules look at the number as the phone gave it, prefixes included.
		boolean useDefaultDialer = DialerSettings.shouldUseDefaultDialer(activityContext, phoneNumber);
		if (useDefaultDialer || (PhoneNumberHelper.isEmergencyNumber(phoneNumber)
				&& !DialerSettings.isEnableIfEmergency(activityContext))) {
			DialerLauncher.dial(activityContext, action, phoneNumber, useDefaultDialer);
			finish();
			return;
		}

		String key;
		if (intent.hasExtra("EXTRA_SHORTCUT_DIALER")) {
			key = intent.getStringExtra("EXTRA_SHORTCUT_DIALER");
		} else if (DialerSettings.isAutoSelect(activityContext)) {
			key = DialerSettings.resolveDialerPackage(activityContext, number);
		} else {
			key = "select";
		}
		DebugLog.info("Dialer: " + key);

		DialerList.DialerItem item = dialerList.findDialer(key);
		if ("disable".equals(key)) {
			finish();
		} else if (key.startsWith("launch")) {
			launchShortcut(key);
		} else if (item != null) {
			dialItem(item);
		} else {
			showDialerList();
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debug("id=" + id);
		if (id != R.string.app_name) {
			finish();
			return null;
		}

		View titleView = LayoutInflater.from(activityContext).inflate(R.layout.notification, null);
		((TextView)titleView.findViewById(R.id.title)).setText(number);
		ImageView icon = (ImageView)titleView.findViewById(R.id.icon);
		TextView text = (TextView)titleView.findViewById(R.id.text);
		ContactLookup.ContactInfo contact = ContactLookup.lookupContactByNumber(activityContext, number);
		if (contact != null) {
			icon.setImageDrawable(contact.photo);
			text.setText(contact.name);
		} else {
			icon.setImageResource(R.mipmap.ic_launcher);
			text.setVisibility(View.GONE);
		}

		return dialerList.createDialog(activityContext, new DialerList.DialerCallback() {
			@Override
			public void onCancel() {
				DebugLog.trace();
				finish();
			}

			@Override
			public void onItemSelected(int which) {
				DebugLog.debug("which=" + which);
				dialItem(dialerList.getDialer(which));
			}
		}, titleView);
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());
		super.onDestroy();
	}
}
