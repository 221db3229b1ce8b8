/*
 * Tests SelectDialerActivity, which takes a call, picks a dialer or a prefix, and starts the call.
 * The tests drive it through the saved dialer order, auto-select by call type, bypass rules for
 * special numbers, the EXTRA_SHORTCUT_DIALER keys, the path without confirmation and its call log
 * broadcast, a prefix with a leading-code option, and numbers that cannot be read. Each test
 * starts the activity with an intent and reads what it started next from the application shadow.
 * Dialer entries are package names, "default" for the stock call activity, or "default:" plus a
 * prefix code.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectDialerActivityTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static Intent call(String number) {
		// The number keeps its hyphens here; the expected data show the activity strips them.
		return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
	}

	private static SelectDialerActivity start(Intent intent) {
		return Robolectric.buildActivity(SelectDialerActivity.class, intent).setup().get();
	}

	private static Intent started() {
		// This is null when nothing was started.
		return shadowOf(Phone.context()).getNextStartedActivity();
	}

	private static void enableAllPrefixes() {
		// An empty disabled list lets every prefix and dialer show.
		DialerSettings.setDisabledDialers(Phone.context(), new ArrayList<String>());
	}

	private static void set(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit().putBoolean(key, value).commit();
	}

	@Test
	public void callShowsTheDialersInTheSavedOrderAndDialsThePickedPrefix() {
		// Turning selection on makes the app a handler of tel: call intents.
		DialerHelper.setSelectDialerEnabled(Phone.context(), true);
		Intent call = call("03-1234-5678");
		ResolveInfo handler = null;
		for (ResolveInfo info : Phone.context().getPackageManager().queryIntentActivities(call, 0)) {
			// Keeps whichever matching entry belongs to this app.
			if (info.activityInfo.packageName.equals(Phone.context().getPackageName())) {
				handler = info;
			}
		}
		assertEquals(SelectDialerActivity.class.getName(), handler.activityInfo.name);
		enableAllPrefixes();
		DialerSettings.setOrderOfDialers(Phone.context(), Arrays.asList(
				Phone.DIALER_B, "default:003544", "default", Phone.DIALER_A, "default:003768"));

		start(call);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter rows = dialog.getListView().getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			labels.add(rows.getItem(i).toString());
		}
		// Labels follow the saved order exactly, and a prefix shows as the stock phone label with
		// its name in parentheses.
		assertEquals(Arrays.asList("Beta", "標準の電話 (OCNでんわ)", "標準の電話", "Alpha", "標準の電話 (楽天でんわ)"), labels);

		// Row 1 is OCN, so 003544 goes before the number: "03-1234-5678" is dialed as
		// "0035440312345678" through the telecom call activity.
		shadowOf(dialog).clickOnItem(1);
		Intent dialed = started();
		assertEquals(Phone.TELECOM, dialed.getComponent().getPackageName());
		assertEquals(DialerHelper.getCallActivityName(), dialed.getComponent().getClassName());
		assertEquals("tel:0035440312345678", dialed.getData().toString());
	}

	@Test
	public void autoSelectStartsTheCallTypesDialerWithoutAList() {
		set("select_dialer->auto_select", true);
		// This call type sends numbers that begin with 03 to Alpha.
		DialerSettings.addCallType(Phone.context(), "東京", "03", Phone.DIALER_A);

		start(call("03-1234-5678"));

		// With auto-select on, no list dialog is shown at all.
		assertNull(ShadowAlertDialog.getLatestDialog());
		Intent dialed = started();
		assertEquals(Phone.DIALER_A, dialed.getComponent().getPackageName());
		assertEquals(Intent.ACTION_CALL, dialed.getAction());
		// The hyphens are removed and no prefix is added.
		assertEquals("tel:0312345678", dialed.getData().toString());
	}

	@Test
	public void bypassedNumbersGoToTheDefaultDialer() {
		// The asterisk rule set in Phone.setUp sends this number to the stock dialer with
		// ACTION_DIAL, unchanged.
		start(call("*123#"));

		Intent dialed = started();
		assertEquals(Phone.STOCK_DIALER, dialed.getComponent().getPackageName());
		assertEquals(Intent.ACTION_DIAL, dialed.getAction());
		assertEquals("*123#", dialed.getData().getSchemeSpecificPart());

		set("select_dialer->disable_if_starts_with_00_code", false);
		set("select_dialer->disable_if_prefix_is_added", true);
		// With the 00 rule off and the prefix-added rule on, this number still bypasses the list,
		// with only its hyphens removed.
		start(call("003768-03-6700-4321"));
		dialed = started();
		assertEquals(Phone.STOCK_DIALER, dialed.getComponent().getPackageName());
		assertEquals("0037680367004321", dialed.getData().getSchemeSpecificPart());
	}

	@Test
	public void dialerKeysDisableLaunchOrPickADialer() {
		Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dialer-app.example/"));
		// "launch:" followed by an intent URI starts that intent with FLAG_ACTIVITY_NEW_TASK
		// added.
		start(call("0312345678").putExtra("EXTRA_SHORTCUT_DIALER", "launch:" + shortcut.toUri(0)));
		Intent launched = started();
		assertEquals(shortcut.getData(), launched.getData());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// "disable" finishes the activity without starting anything.
		SelectDialerActivity disabled = start(call("0312345678").putExtra("EXTRA_SHORTCUT_DIALER", "disable"));
		assertTrue(disabled.isFinishing());
		assertNull(started());

		// A package name starts that dialer directly.
		start(call("0312345678").putExtra("EXTRA_SHORTCUT_DIALER", Phone.DIALER_B));
		assertEquals(Phone.DIALER_B, started().getComponent().getPackageName());

		// An app that is no longer installed falls back to the list.
		start(call("0312345678").putExtra("EXTRA_SHORTCUT_DIALER", "com.example.removed"));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutConfirmationTheFirstDialerIsTakenAndTheRecordedOneIsLogged() {
		set("select_dialer->call_confirm", false);
		enableAllPrefixes();
		// With confirmation off, the first entry of the order is used without a dialog.
		DialerSettings.setOrderOfDialers(Phone.context(), Arrays.asList("default:003768", Phone.DIALER_A));
		// A call through a recorded entry is logged by broadcast without its prefix: 090-1111-2222
		// is dialed as 00376809011112222 but logged as 09011112222.
		DialerSettings.setRecordSettings(Phone.context(), Arrays.asList("default:003768"));

		start(call("090-1111-2222"));

		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals("tel:00376809011112222", started().getData().toString());
		List<Intent> broadcasts = shadowOf(Phone.context()).getBroadcastIntents();
		Intent log = broadcasts.get(broadcasts.size() - 1);
		assertEquals("jp.synero.intent.action.ACTION_INSERT_CALL_LOG", log.getAction());
		assertEquals("tel:09011112222", log.getData().toString());
	}

	@Test
	public void aPrefixWithALeadingCodeReplacesItAndAPrefixInTheNumberIsTakenOff() {
		set("select_dialer->call_confirm", false);
		set("select_dialer->disable_if_starts_with_00_code", false);
		// The ":0" option drops the number's leading 0: after 003768 is taken off, 0312345678
		// becomes 312345678, and 006751 goes before it.
		DialerSettings.addPrefix(Phone.context(), "G-Call", "006751:0", null);
		// Both default prefixes are disabled, so only G-Call can be taken.
		DialerSettings.setDisabledDialers(Phone.context(), Arrays.asList("default:003768", "default:003544"));
		DialerSettings.setOrderOfDialers(Phone.context(), Arrays.asList("default:006751:0"));

		start(call("003768-03-1234-5678"));

		assertEquals("tel:006751312345678", started().getData().toString());
	}

	@Test
	public void noNumberIsRefusedAndEveryDialerHiddenHandsTheCallOn() {
		// An empty tel: number ends with the cant_get_number toast and starts nothing.
		SelectDialerActivity empty = start(new Intent(Intent.ACTION_CALL, Uri.parse("tel:")));
		assertTrue(empty.isFinishing());
		assertEquals(Phone.context().getString(R.string.cant_get_number), ShadowToast.getTextOfLatestToast());
		assertNull(started());

		// Shared text without any digits is refused the same way.
		SelectDialerActivity noNumber = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "電話してください"));
		assertTrue(noNumber.isFinishing());
		assertEquals(Phone.context().getString(R.string.cant_get_number), ShadowToast.getTextOfLatestToast());

		// With every dialer and prefix disabled, the call goes straight to the telecom call
		// activity with its number unchanged.
		DialerSettings.setDisabledDialers(Phone.context(), Arrays.asList(
				"default", "default:003768", "default:003544", Phone.DIALER_A, Phone.DIALER_B));
		start(call("0312345678"));
		Intent dialed = started();
		assertEquals(DialerHelper.getCallActivityName(), dialed.getComponent().getClassName());
		assertEquals("tel:0312345678", dialed.getData().toString());
	}
}
