/*
 * Exercises the app's broadcast receivers by resolving each intent against the manifest and
 * calling onReceive on new instances, as the system would. The tests cover boot, unlock, package
 * replacement and the extension's request for prefixes. They check component enabled states,
 * preferences, posted notifications and the broadcasts the app sent. Phone.setUp runs first, and
 * notifications reads posted notifications by id through the Robolectric shadow.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three receivers, reached through the manifest (job 14). */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private NotificationManager notifications;

	@Before
	public void setUp() {
		Phone.setUp();
		notifications = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers the broadcast to the receivers that the manifest names for it, as the system does. */
	private static void broadcast(Intent intent) {
		// Only receivers whose manifest filters match get the intent, so a test fails when the
		// manifest does not declare the action.
		for (ResolveInfo receiver : Phone.context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
						.onReceive(Phone.context(), intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(Phone.context()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static int state(Class<?> component) {
		// Returns one of the COMPONENT_ENABLED_STATE constants, which is DEFAULT until something
		// sets it.
		return Phone.context().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Phone.context(), component));
	}

	@Test
	public void bootRestoresTheComponentsAndPostsTheUnreadNotices() {
		// The contact permissions are granted here, unlike in the unlock test, where selection
		// gets switched off.
		shadowOf(Phone.context()).grantPermissions(PermissionChecker.PermissionLists.CONTACT_PERMISSIONS);
		Phone.preferences().edit().putBoolean("select_dialer", true)
				.putBoolean("completely_free_of_charge", false).commit();

		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		// With select_dialer true, boot enables the selection and shortcut activities and leaves
		// DialUsingLineActivity disabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SelectDialerActivity.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(CallShortcutActivity.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DialUsingLineActivity.class));
		// The free notice is posted because its flag is still false.
		assertNotNull(shadowOf(notifications).getNotification(R.string.completely_free_of_charge_message));
	}

	@Test
	public void unlockWithoutPermissionSwitchesSelectionOffAndOpensTheExtensionNotice() {
		Phone.preferences().edit().putBoolean("select_dialer", true).putBoolean("extension_install", false)
				.putBoolean("completely_free_of_charge", false).commit();

		broadcast(new Intent(Intent.ACTION_USER_PRESENT));

		assertFalse(Phone.preferences().getBoolean("select_dialer", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SelectDialerActivity.class));
		// On unlock the free notice is not posted even though its flag is false, while the
		// extension notice is posted and its dialog is started.
		assertNull(shadowOf(notifications).getNotification(R.string.completely_free_of_charge_message));
		assertNotNull(shadowOf(notifications).getNotification(R.string.extension_install_message));
		assertEquals(ExtensionInstallDialog.class.getName(),
				shadowOf(Phone.context()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUpdateOfThisAppSharesPrefixesAndTidiesUpButAnotherAppsIsIgnored() {
		PackageInfo extension = new PackageInfo();
		extension.packageName = DialerHelper.getPremiumExtensionPackage();
		extension.applicationInfo = new ApplicationInfo();
		extension.applicationInfo.packageName = extension.packageName;
		extension.versionCode = 120;
		shadowOf(Phone.context().getPackageManager()).installPackage(extension);
		// The update of this app must remove this key, while the update of another app must leave
		// it.
		Phone.preferences().edit().putString("expired_time", "1").commit();
		// The data names another package, so the receiver must do nothing with it.
		broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setData(Uri.parse("package:com.example.other")));
		assertTrue(Phone.preferences().contains("expired_time"));

		broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setData(Uri.parse("package:" + Phone.context().getPackageName())));
		assertFalse(Phone.preferences().contains("expired_time"));
		// The extension package was installed before this update, and the update posts the
		// extension update notice.
		assertNotNull(shadowOf(notifications).getNotification(R.string.extension_update_message));
		assertTrue(prefixesShared());

		// Android 8 and later tell the app of its own update with MY_PACKAGE_REPLACED alone.
		shadowOf(Phone.context()).clearBroadcastIntents();
		Phone.context().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// The broadcast goes through Robolectric's own dispatch, and idling the looper delivers
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefixesShared());
	}

	private static boolean prefixesShared() {
		boolean shared = false;
		for (Intent sent : shadowOf(Phone.context()).getBroadcastIntents()) {
			// True if any recorded broadcast shared the prefix settings, whatever else was sent.
			shared |= "jp.synero.PremiumDialer.SHARE_PREFIX_SETTINGS".equals(sent.getAction());
		}
		return shared;
	}

	@Test
	public void theExtensionsRequestForPrefixesIsAnswered() {
		// The settings are read once so they exist before the request; the answer must equal the
		// default resource string.
		DialerSettings.getPrefixSettings(Phone.context());
		// The asker's package comes in the packageName extra, and the answer is addressed to that
		// package alone.
		broadcast(new Intent("jp.synero.PremiumDialer.GET_PREFIX_SETTINGS").putExtra("packageName", "com.example.asker"));
		Intent answer = lastBroadcast();
		assertEquals("jp.synero.PremiumDialer.SHARE_PREFIX_SETTINGS", answer.getAction());
		assertEquals("com.example.asker", answer.getPackage());
		assertEquals(Phone.context().getString(R.string.select_dialer_prefix_settings_default),
				answer.getStringExtra("prefixSettings"));
	}
}
