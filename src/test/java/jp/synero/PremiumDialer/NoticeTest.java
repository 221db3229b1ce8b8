/*
 * Checks that each notice the app posts opens its dialog, and that the chosen button stores the
 * notice's flag, opens the linked page if there is one, and clears the notification. Each test
 * runs Phone.setUp first. The answer helper reads a notification's content intent through the
 * Robolectric shadow, builds the activity it names, presses a button and returns whatever was
 * started next. Flags are written false beforehand, so a flag that reads true afterwards shows the
 * tap stored it.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each notice opened from its notification (job 15). */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Fetched again in setUp for each test; its shadow lists the notifications the app posted,
	 * keyed by the id given to notify.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() {
		Phone.setUp();
		notifications = (NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps notification {@code id}, then the dialog's {@code button}; returns what it opened, if anything. */
	private Intent answer(int id, int button) {
		// The app must post each notice under the resource id the test passes, such as
		// R.string.completely_free_of_charge_message.
		Notification notification = shadowOf(notifications).getNotification(id);
		// getSavedIntent yields the intent wrapped in the PendingIntent, which is what a tap on
		// the notification would start.
		Intent notice = shadowOf(notification.contentIntent).getSavedIntent();
		try {
			// The class is resolved from the intent's component, so one helper serves every notice
			// dialog; setup shows the dialog before the button is pressed.
			Robolectric.buildActivity(Class.forName(notice.getComponent().getClassName()).asSubclass(Activity.class), notice).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Phone.press(button);
		// The button must have cancelled the notification under that same id.
		assertNull(shadowOf(notifications).getNotification(id));
		// This is null when the button opened nothing, as the notices without a page expect.
		return shadowOf(Phone.context()).getNextStartedActivity();
	}

	@Test
	public void eachNoticeStoresItsFlagOpensItsPageAndClearsItsNotification() {
		// Both channels must already exist after Phone.setUp, before any notice is posted.
		assertNotNull(notifications.getNotificationChannel("normal"));
		assertNotNull(notifications.getNotificationChannel("important"));
		// disable_vibration is written true only so that the check after the Comfortable Call
		// notice can show the key was removed.
		Phone.preferences().edit().putBoolean("completely_free_of_charge", false).putBoolean("user_policy_accepted", false)
				.putBoolean("extension_install", false).putBoolean("disable_vibration", true).commit();

		CompletelyFreeOfChargeDialog.FreeNotice.showDialogNotice(Phone.context());
		assertNull(answer(R.string.completely_free_of_charge_message, DialogInterface.BUTTON_POSITIVE));
		assertTrue(Phone.preferences().getBoolean("completely_free_of_charge", false));

		FutureDevelopmentPolicyDialog.PolicyNotifier.show(Phone.context());
		assertEquals(Phone.context().getString(R.string.future_development_policy_url),
				answer(R.string.future_development_policy_message, DialogInterface.BUTTON_POSITIVE).getDataString());
		assertTrue(Phone.preferences().getBoolean("user_policy_accepted", false));

		ExtensionInstallDialog.InstallNotifier.show(Phone.context());
		// Even the negative button must store the install flag and open nothing.
		assertNull(answer(R.string.extension_install_message, DialogInterface.BUTTON_NEGATIVE));
		assertTrue(Phone.preferences().getBoolean("extension_install", false));

		ExtensionUpdateDialog.UpdateNotifier.show(Phone.context());
		assertEquals(Phone.context().getString(R.string.extension_application_url),
				answer(R.string.extension_update_message, DialogInterface.BUTTON_POSITIVE).getDataString());

		ComfortableCallInstallDialog.InstallNotifier.postInstallNotification(Phone.context());
		assertEquals("https://play.google.com/store/apps/details?id=" + DialerHelper.getComfortableCallPackage(),
				answer(R.string.install_comfortable_call_message, DialogInterface.BUTTON_POSITIVE).getDataString());
		// The key must be gone from the preferences entirely, not merely false.
		assertFalse(Phone.preferences().contains("disable_vibration"));

		RakutenDenwaBugDialog.BugNotifier.showActionNotice(Phone.context());
		// This notice is posted under an icon resource id rather than a string id, and only the
		// anchor of the opened page is checked.
		assertTrue(answer(R.mipmap.ic_rakuten_denwa, DialogInterface.BUTTON_POSITIVE).getDataString()
				.endsWith("#rakuten_denwa_bug"));
	}

	@Test
	public void declinedPolicyKeepsItsFlagAndNotification() {
		Phone.preferences().edit().putBoolean("user_policy_accepted", false).commit();
		FutureDevelopmentPolicyDialog.PolicyNotifier.show(Phone.context());
		// The dialog is built here directly rather than through answer, because answer asserts
		// that the notification is gone.
		Intent notice = shadowOf(shadowOf(notifications).getNotification(R.string.future_development_policy_message)
				.contentIntent).getSavedIntent();
		Robolectric.buildActivity(FutureDevelopmentPolicyDialog.class, notice).setup();
		Phone.press(DialogInterface.BUTTON_NEGATIVE);
		// Declining leaves the flag false and the notification still posted.
		assertFalse(Phone.preferences().getBoolean("user_policy_accepted", false));
		assertNotNull(shadowOf(notifications).getNotification(R.string.future_development_policy_message));
	}
}
