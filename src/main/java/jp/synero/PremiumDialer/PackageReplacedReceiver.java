package jp.synero.PremiumDialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

/**
 * Runs when an app package is replaced, but only does work when the replaced package is this app.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.trace();
		if (intent == null) {
			DebugLog.error("Can't get the intent");
			return;
		}
		DebugLog.info("Received intent: " + intent.getAction());

		String packageName;
		String packageData = intent.getDataString();
		if (packageData != null) {
			// The data URI has the form "package:<name>", so stripping the scheme leaves the
			// package name.
			packageName = packageData.replace("package:", "");
		} else {
			// No package data: assume this package
			packageName = context.getPackageName();
		}
		if (context.getPackageName().equals(packageName)) {
			// Check version of the premium extension and update it if necessary
			PackageInfo pkgInfo = DialerHelper.getPackageInfo(context, DialerHelper.getPremiumExtensionPackage());
			// A null result is taken as not installed, so no update notice is shown then.
			if (pkgInfo != null && pkgInfo.versionCode < 130) {
				ExtensionUpdateDialog.UpdateNotifier.show(context);
			}

			// Share prefixes of this dialer with the extension
			DialerBroadcasts.shareAllPrefixSettings(context);

			// Remove legacy preference keys
			DialerSettings.removeLegacyKeys(context);

			// Remove notification channel "simple"
			NotificationHelper.deleteNotificationChannel(context, "simple");

			// Restore missed settings on boot
			BootReceiver.restoreSettingsOnBoot(context, true);
		}
	}
}
