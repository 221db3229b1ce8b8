/*
 * Extends InstallDialog so that cancel and openStore, after the base behaviour, remove two
 * preferences and cancel the install notification. InstallNotifier posts a notification that
 * reopens this dialog with icon, title, message and package extras, and dismisses it. Both use
 * R.string.install_comfortable_call_message as the notification id, so dismiss cancels exactly the
 * notification that postInstallNotification posted.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ComfortableCallInstallDialog extends InstallDialog {
	static class InstallNotifier {
		/**
		 * Cancels the notification posted under the message id.
		 */
		static void dismiss(Context context) {
			DebugLog.trace();
			NotificationHelper.cancelNotification(context, R.string.install_comfortable_call_message);
		}

		static void postInstallNotification(Context context) {
			DebugLog.trace();
			// The notification reopens this dialog and is keyed by the message string id.
			// dismiss cancels it by that same id.
			Intent intent = new Intent(context, ComfortableCallInstallDialog.class)
					.putExtra("EXTRA_ICON_ID", R.mipmap.ic_launcher)
					.putExtra("EXTRA_TITLE_ID", R.string.important_notification_title)
					.putExtra("EXTRA_MESSAGE_ID", R.string.install_comfortable_call_message)
					.putExtra("EXTRA_PACKAGE_NAME", DialerHelper.getComfortableCallPackage());

			NotificationHelper.showNotification(
					context,
					R.string.install_comfortable_call_message,
					intent,
					context.getText(R.string.important_notification_title),
					context.getText(R.string.important_notification_text),
					1,
					true);
		}
	}

	/**
	 * Runs whether the user declines or goes to the store, so both preferences are cleared and the
	 * notification is cancelled either way.
	 */
	private void clearPreferencesAndNotify() {
		DebugLog.trace();

		// clear the related preferences
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityContext).edit();
		editor.remove("disable_auto_screen_off");
		editor.remove("disable_vibration");
		// commit writes the removals synchronously before the notification is cancelled.
		editor.commit();

		InstallNotifier.dismiss(activityContext);
	}

	@Override
	protected void cancel() {
		DebugLog.trace();
		super.cancel();
		// The base cancel runs first, then the cleanup.
		clearPreferencesAndNotify();
	}

	@Override
	protected void openStore() {
		DebugLog.trace();
		super.openStore();
		clearPreferencesAndNotify();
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
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(this.hashCode());
		super.onDestroy();
	}
}
