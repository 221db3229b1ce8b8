/*
 * Tests the prefix settings screen through PrefixSettingsDialog: adding, editing and deleting a
 * prefix, adding one from a template, resetting to the defaults, refusing empty or repeated
 * entries, storing the leading-zero option, and carrying an edited code into the dialer order and
 * disabled lists. Prefixes are stored as tab-separated strings of name, code and, for the defaults
 * and templates, an app package; prefixes() reads them back through DialerSettings. Rows are
 * tapped by position, each tap starts a dialog activity that openStarted builds, and the screen is
 * paused and resumed between steps so its list reloads.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefixSettingsTest {
	/**
	 * The stored form of the two default prefixes: name, code, then app package.
	 */
	private static final List<String> DEFAULTS = Arrays.asList(
			"楽天でんわ\t003768\tjp.co.rakuten.denwa", "OCNでんわ\t003544\tcom.ntt.ocndenwa");

	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static List<String> prefixes() {
		return DialerSettings.getPrefixSettings(Phone.context());
	}

	/**
	 * Fills the name and code fields of the last dialog shown, which must be the prefix dialog.
	 */
	private static void fill(String name, String code) {
		((EditText) Phone.dialog().findViewById(R.id.prefix_name)).setText(name);
		((EditText) Phone.dialog().findViewById(R.id.prefix_code)).setText(code);
	}

	@Test
	public void addEditDeleteFromTemplateAndInitialize() {
		ActivityController<PrefixSettingsActivity> screen =
				Robolectric.buildActivity(PrefixSettingsActivity.class).setup();
		ListView list = screen.get().findViewById(android.R.id.list);
		// The count minus two must equal five, so the screen shows seven rows while only the
		// defaults exist.
		assertEquals(2 + 3, list.getAdapter().getCount() - 2);

		// Add
		Phone.tapRow(screen.get(), 3);
		Phone.openStarted(PrefixSettingsDialog.class);
		fill("マイ回線", "0088");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// A new prefix is appended at index 2, after the defaults, and carries no package part.
		assertEquals("マイ回線\t0088", prefixes().get(2));
		assertEquals("マイ回線を追加しました", ShadowToast.getTextOfLatestToast());
		List<Intent> broadcasts = shadowOf(Phone.context()).getBroadcastIntents();
		// Saving broadcasts the whole list, so the last broadcast must contain the new entry.
		Intent shared = broadcasts.get(broadcasts.size() - 1);
		assertEquals("jp.synero.PremiumDialer.SHARE_PREFIX_SETTINGS", shared.getAction());
		assertTrue(shared.getStringExtra("prefixSettings").contains("マイ回線\t0088"));

		// Edit the new row through its options
		screen.pause().resume();
		// Row 3 now holds the new prefix, so tapping it opens its options instead of a blank form.
		Phone.tapRow(screen.get(), 3);
		Phone.openStarted(PrefixSettingsDialog.class);
		// Option 0 edits the prefix; option 1 deletes it, as the next step uses.
		shadowOf(Phone.dialog()).clickOnItem(0);
		fill("マイ回線2", "0089");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("マイ回線2\t0089", prefixes().get(2));

		// Delete it
		screen.pause().resume();
		Phone.tapRow(screen.get(), 3);
		Phone.openStarted(PrefixSettingsDialog.class);
		shadowOf(Phone.dialog()).clickOnItem(1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Only the two defaults remain after the delete.
		assertEquals(DEFAULTS, prefixes());

		// From a template with its notice
		screen.pause().resume();
		// With two prefixes, row 4 opens the template list.
		Phone.tapRow(screen.get(), 4);
		PrefixTemplatesActivity templates = Phone.openStarted(PrefixTemplatesActivity.class);
		// Picking a template first shows a PopupDialog notice, then a prefix form filled from the
		// template, which is saved as shown.
		Phone.tapRow(templates, 3);
		Phone.openStarted(PopupDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.openStarted(PrefixSettingsDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// A prefix from a template keeps its package part.
		assertEquals("BIGLOBEでんわ\t0077500\tjp.ne.biglobe.biglobedenwa", prefixes().get(2));

		// Initialize
		screen.pause().resume();
		// With the template prefix added, row 6 resets the list, and confirming restores exactly
		// the defaults.
		Phone.tapRow(screen.get(), 6);
		Phone.openStarted(PrefixSettingsDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DEFAULTS, prefixes());
	}

	@Test
	public void emptyAndDuplicateEntriesAreRefusedWithTheirPopup() {
		Phone.tapRow(Phone.open(PrefixSettingsActivity.class), 3);
		Activity dialog = Phone.openStarted(PrefixSettingsDialog.class);
		// An empty name is refused with none_setting_error.
		fill("", "0088");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.none_setting_error, Phone.popup(dialog));
		// A new name with a code already in use is refused.
		fill("別名", "003544");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.same_setting_error, Phone.popup(dialog));
		// A name already in use is refused even with a new code, so names and codes must each be
		// unique.
		fill("OCNでんわ", "0099");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.same_setting_error, Phone.popup(dialog));
		// Nothing from the refused attempts was stored.
		assertEquals(DEFAULTS, prefixes());
	}

	@Test
	public void theLeadingCodeOptionIsStoredAndShown() {
		ActivityController<PrefixSettingsActivity> screen =
				Robolectric.buildActivity(PrefixSettingsActivity.class).setup();
		Phone.tapRow(screen.get(), 3);
		Phone.openStarted(PrefixSettingsDialog.class);
		fill("G-Call", "006751");
		((CheckBox) Phone.dialog().findViewById(R.id.delete_leading)).setChecked(true);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// The checked option is stored as ":0" after the code, and the rest of the entry keeps its
		// usual form.
		assertEquals("G-Call\t006751:0", prefixes().get(2));

		screen.pause().resume();
		ListView list = screen.get().findViewById(android.R.id.list);
		View row = list.getAdapter().getView(3, null, list);
		// The summary shows the code without the suffix, and the option line shows the option's
		// text.
		assertEquals("006751", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
		assertEquals("先頭の0を削除", ((TextView) row.findViewById(R.id.option)).getText().toString());
	}

	@Test
	public void editingACodeFollowsItInTheOrderAndDisabledLists() {
		// Order entries name a prefix as "default:" followed by its code.
		DialerSettings.setOrderOfDialers(Phone.context(), Arrays.asList("default", "default:003544"));
		ActivityController<PrefixSettingsActivity> screen =
				Robolectric.buildActivity(PrefixSettingsActivity.class).setup();
		// Row 2 is the OCN default.
		Phone.tapRow(screen.get(), 2);
		Phone.openStarted(PrefixSettingsDialog.class);
		shadowOf(Phone.dialog()).clickOnItem(0);
		fill("OCNでんわ", "003545");
		Phone.press(DialogInterface.BUTTON_POSITIVE);

		// The package part is kept when the code changes.
		assertEquals("OCNでんわ\t003545\tcom.ntt.ocndenwa", prefixes().get(1));
		// The order entry follows the new code in its same position.
		assertEquals(Arrays.asList("default", "default:003545"), DialerSettings.getOrderOfDialers(Phone.context()));
		assertTrue(DialerSettings.getDisabledDialers(Phone.context()).contains("default:003545"));
	}
}
