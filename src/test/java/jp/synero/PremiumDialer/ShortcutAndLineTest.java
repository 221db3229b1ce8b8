/*
 * Tests the call shortcut flow and the LINE screens by driving real activities under Robolectric.
 * The call shortcut flow needs three activities in a fixed order: CallShortcutActivity starts a
 * contact pick, then CallShortcutDialog, and the dialog's result is handed back by hand. The LINE
 * tests install a fake LINE package and toggle components with preferences. They then read each
 * component's enabled setting from the package manager.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The call shortcut (job 12) and LINE (job 13). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutAndLineTest {
	@Before
	public void setUp() {
		Phone.setUp();
		Phone.Contacts.install();
		// Contact permissions are granted before any test opens a screen that reads contacts.
		shadowOf(Phone.context()).grantPermissions(PermissionChecker.PermissionLists.CONTACT_PERMISSIONS);
	}

	/**
	 * Returns the enabled setting stored for the component, which is
	 * COMPONENT_ENABLED_STATE_DEFAULT if nothing has set it yet.
	 */
	private static int state(Class<?> component) {
		return Phone.context().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Phone.context(), component));
	}

	/** Picks the contact in the shortcut screen and returns the shortcut dialog activity. */
	private static Activity pickContact(Activity shortcut) {
		ShadowActivity.IntentForResult pick = shadowOf(shortcut).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answers the pick with the fixture contact's URI, which makes the shortcut screen start
		// CallShortcutDialog for a result; that started intent is used to build the dialog.
		shadowOf(shortcut).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Phone.Contacts.person()));
		return Robolectric.buildActivity(CallShortcutDialog.class,
				shadowOf(shortcut).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void aShortcutForAContactNumberAndDialerOpensSelectDialer() {
		Activity shortcut = Robolectric.buildActivity(CallShortcutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Activity dialog = pickContact(shortcut);
		((Spinner) Phone.dialog().findViewById(R.id.shortcut_number)).setSelection(1);
		Spinner dialers = Phone.dialog().findViewById(R.id.shortcut_dialer);
		dialers.setSelection(1);
		// The dialer name is read from the adapter at the same index, so the assertion on the
		// extra does not depend on which dialers exist.
		String dialer = ((CallShortcutDialog.DialerAdapter) dialers.getAdapter()).getDialerName(1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Robolectric does not pass results between activities, so the dialog's result code and
		// intent are delivered to the shortcut screen by hand.
		shadowOf(shortcut).receiveResult(new Intent(shortcut, CallShortcutDialog.class),
				shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
		Intent result = shadowOf(shortcut).getResultIntent();
		assertEquals("山田太郎", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent call = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SelectDialerActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("090-1111-2222", call.getData().getSchemeSpecificPart());
		assertEquals(dialer, call.getStringExtra("EXTRA_SHORTCUT_DIALER"));
	}

	@Test
	public void aShortcutWithoutANameIsRefused() {
		Activity shortcut = Robolectric.buildActivity(CallShortcutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Activity dialog = pickContact(shortcut);
		((EditText) Phone.dialog().findViewById(R.id.shortcut_name)).setText("");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.no_name_error, Phone.popup(dialog));
		// The dialog must stay open after the error so the user can enter a name.
		assertTrue(!dialog.isFinishing());
	}

	@Test
	public void lineMenuDialShortcutAndHints() {
		Phone.install(DialerHelper.getLinePackage(), "jp.naver.line.android.Main", "LINE");
		ForLinePremiumCallActivity menu = Phone.open(ForLinePremiumCallActivity.class);
		Phone.tapPreference(menu, "add_line_premium_call_menu");
		// Each tap on the menu entry flips DialUsingLineActivity's enabled state: the first tap is
		// expected to disable it and the second to enable it again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DialUsingLineActivity.class));
		Phone.tapPreference(menu, "add_line_premium_call_menu");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(DialUsingLineActivity.class));

		Robolectric.buildActivity(DialUsingLineActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:003768-03-1234-5678"))).setup();
		assertEquals("line://call/0312345678", shadowOf(Phone.context()).getNextStartedActivity().getDataString());

		Phone.tapPreference(menu, "create_line_premium_call_shortcut");
		assertEquals(LineShortcutActivity.class.getName(),
				shadowOf(Phone.context()).getNextStartedActivity().getComponent().getClassName());
		Activity lineShortcut = Robolectric.buildActivity(LineShortcutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// The shortcut screen finishes during setup, and its result already carries the shortcut
		// intent that opens LINE's dial pad.
		Intent dialpad = shadowOf(lineShortcut).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("line://call/dialpad", dialpad.getDataString());

		Phone.tapPreference(menu, "ヒント");
		// Tapping the hints entry starts LineHintsDialog, and that started activity is then built
		// so its dialog message can be read.
		Phone.openStarted(LineHintsDialog.class);
		assertEquals(Phone.context().getString(R.string.show_line_premium_call_hints_message),
				shadowOf(Phone.dialog()).getMessage().toString());
	}

	@Test
	public void withoutLineItsActivitiesSwitchThemselvesOff() {
		// The component is switched on first, so the later DISABLED checks prove the activity
		// turned itself off. This setUp never installs LINE.
		DialerHelper.setDialUsingLineEnabled(Phone.context(), true);
		Robolectric.buildActivity(DialUsingLineActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:0312345678"))).setup();
		assertEquals("LINEがインストールされていません", ShadowToast.getTextOfLatestToast());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DialUsingLineActivity.class));
		// A failed LINE call also disables LineShortcutActivity, not just the activity that ran.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LineShortcutActivity.class));
	}
}
