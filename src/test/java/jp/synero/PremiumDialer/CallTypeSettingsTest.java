/*
 * Drives the call type settings screen under Robolectric and checks the saved call type list after
 * each action. Each saved entry is a name, a code and a dialer key joined by tabs, and index 0 is
 * the default row, so added rows start at index 1. Screen rows run one ahead of saved indexes, so
 * row 1 is the default row. Each tap starts a dialog activity, which is opened from the started
 * intent, then filled and confirmed. Refused input shows as a popup or as an alert activity
 * started for a result, and the saved list is then checked to be unchanged.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallTypeSettingsTest {
	private ActivityController<CallTypeSettingsActivity> screen;

	@Before
	public void setUp() {
		Phone.setUp();
		screen = Robolectric.buildActivity(CallTypeSettingsActivity.class).setup();
	}

	/**
	 * Reads the list straight from DialerSettings, so assertions check what was saved rather than
	 * what the screen shows.
	 */
	private static List<String> callTypes() {
		return DialerSettings.getCallTypeSettings(Phone.context());
	}


	/**
	 * The dialer spinner is set last because chooseDialer idles the main looper, and anything the
	 * selection triggers runs at that point.
	 */
	private static void fill(String name, String code, String dialer) {
		((EditText) Phone.dialog().findViewById(R.id.call_type_name)).setText(name);
		((EditText) Phone.dialog().findViewById(R.id.call_type_code)).setText(code);
		chooseDialer(dialer);
	}

	private static void chooseDialer(String dialer) {
		Spinner spinner = Phone.dialog().findViewById(R.id.call_type_dialer);
		// The position comes from the dialer key through the adapter, so the test does not depend
		// on where a dialer sits in the spinner.
		spinner.setSelection(((ShortcutUtils.ShortcutAdapter) spinner.getAdapter()).positionOf(dialer));
		// Spinner selection callbacks are posted to the main looper, so it is idled before the
		// caller goes on; choosing "launch" relies on this, since the shortcut picker must already
		// be started when the next line looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The dialog activity has to be opened from the started intent before fill can find its
	 * fields, and the positive button is pressed only after they are set.
	 */
	private void add(String name, String code, String dialer) {
		Phone.tap(screen, -4);
		Phone.openStarted(CallTypeSettingsDialog.class);
		fill(name, code, dialer);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void addEditDefaultReorderDeleteTemplateNotesAndInitialize() {
		add("東京", "03", Phone.DIALER_A);
		// The new row lands at index 1, just after the default row.
		assertEquals("東京\t03\t" + Phone.DIALER_A, callTypes().get(1));

		// The Default row keeps its name and code; only its dialer changes.
		Phone.tap(screen, 1);
		Phone.openStarted(CallTypeSettingsDialog.class);
		chooseDialer("disable");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("標準\t上記以外\tdisable", callTypes().get(0));

		// Drag 大阪 above 東京 by its handle.
		add("大阪", "06", Phone.DIALER_B);
		screen.pause().resume();
		// Moving screen row 3 to row 2 puts 大阪 above 東京, so saved indexes 1 and 2 then read 大阪 and
		// 東京.
		Phone.drag(screen.get(), 3, 2);
		assertEquals(Arrays.asList("大阪", "東京"),
				Arrays.asList(callTypes().get(1).split("\t")[0], callTypes().get(2).split("\t")[0]));

		// Delete 東京 through its options.
		Phone.tap(screen, 3);
		Phone.openStarted(CallTypeSettingsDialog.class);
		// Option 1 of the row's options dialog deletes 東京, which leaves the default row and 大阪.
		shadowOf(Phone.dialog()).clickOnItem(1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, callTypes().size());

		// A template with a notice; 110 is an emergency number, so auto select asks first.
		Phone.tap(screen, -3);
		CallTypeTemplatesActivity templates = Phone.openStarted(CallTypeTemplatesActivity.class);
		// Picking template row 11 first shows a notice popup, and confirming it starts the
		// settings dialog filled from the template.
		Phone.tapRow(templates, 11);
		Phone.openStarted(PopupDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Activity dialog = Phone.openStarted(CallTypeSettingsDialog.class);
		// Confirming that dialog does not save: it starts ChangeAdvancedSettingsDialog for a
		// result, and the list stays at two rows.
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult alert = shadowOf(dialog).getNextStartedActivityForResult();
		assertEquals(ChangeAdvancedSettingsDialog.class.getName(), alert.intent.getComponent().getClassName());
		assertEquals(2, callTypes().size());
		// The alert intent is run as its own activity so its message and its button can be
		// checked; its positive button starts AdvancedSettingsActivity.
		Activity change = Robolectric.buildActivity(ChangeAdvancedSettingsDialog.class, alert.intent).setup().get();
		TextView message = Phone.dialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith("110は緊急通報番号です。"));
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(new ComponentName(change, AdvancedSettingsActivity.class),
				shadowOf(change).getNextStartedActivity().getComponent());

		// Notes
		Phone.tap(screen, -1);
		Phone.openStarted(CallTypeSettingsDialog.class);
		assertEquals(screen.get().getString(R.string.select_dialer_call_type_notes_message),
				Phone.dialog().<TextView>findViewById(android.R.id.message).getText().toString());

		// Initialize
		Phone.tap(screen, -2);
		Phone.openStarted(CallTypeSettingsDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Initializing leaves only the default row, with the select dialer key.
		assertEquals(Arrays.asList("標準\t上記以外\tselect"), callTypes());
	}

	@Test
	public void emptyDuplicateIllegalAndBypassedCodesAreRefused() {
		add("東京", "03", "select");
		Phone.tap(screen, 3);
		Activity dialog = Phone.openStarted(CallTypeSettingsDialog.class);
		fill("", "06", "select");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.none_setting_error, Phone.popup(dialog));
		fill("大阪", "03", "select");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.same_setting_error, Phone.popup(dialog));
		fill("大阪", "<06", "select");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.illegal_code_error, Phone.popup(dialog));
		// A code starting with "*" is not refused outright. An alert is started for a result, with
		// extras naming its text and the advanced setting that covers such numbers, and nothing is
		// saved yet.
		fill("特番", "*31", "select");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Intent alert = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(R.string.add_starts_to_auto_select_settings_alert, alert.getIntExtra("EXTRA_ALERT_ID", -1));
		assertEquals(R.string.select_dialer_disable_if_starts_with_asterisk_title, alert.getIntExtra("EXTRA_KEYWORD_ID", -1));
		assertEquals(2, callTypes().size());
	}

	@Test
	public void aShortcutPickedFromTheAppListBecomesTheDialer() {
		// Installs an app with a main action, so the app picker has an app to return.
		Phone.install("com.example.memo", "com.example.memo.Main", "Memo", Intent.ACTION_MAIN);
		Phone.tap(screen, 2);
		Activity dialog = Phone.openStarted(CallTypeSettingsDialog.class);
		fill("メモ", "0120", "select");
		chooseDialer("launch");
		ShadowActivity.IntentForResult pick = shadowOf(dialog).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(PickShortcutActivity.class, pick.intent).setup().get();

		// The system pickers: first "applications", then the app.
		ShadowActivity.IntentForResult shortcuts = shadowOf(picker).getNextStartedActivityForResult();
		// Answering the shortcut picker with the name of the "applications" entry makes
		// PickShortcutActivity start the app picker next.
		shadowOf(picker).receiveResult(shortcuts.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, picker.getString(R.string.applications)));
		ShadowActivity.IntentForResult apps = shadowOf(picker).getNextStartedActivityForResult();
		Intent memo = new Intent(Intent.ACTION_MAIN).setClassName("com.example.memo", "com.example.memo.Main");
		shadowOf(picker).receiveResult(apps.intent, Activity.RESULT_OK, memo);
		ShadowActivity.IntentForResult confirm = shadowOf(picker).getNextStartedActivityForResult();
		Activity confirmation = Robolectric.buildActivity(PickShortcutDialog.class, confirm.intent).setup().get();
		assertEquals("Memo", Phone.dialog().<TextView>findViewById(R.id.app_name).getText().toString());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// Results flow back outward: from the confirmation to the picker, then from the picker to
		// the settings dialog.
		shadowOf(picker).receiveResult(confirm.intent, shadowOf(confirmation).getResultCode(),
				shadowOf(confirmation).getResultIntent());
		shadowOf(dialog).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// The saved dialer key is a shortcut string, and ShortcutUtils.parseIntent turns it back
		// into an intent for the picked component.
		String dialer = callTypes().get(1).split("\t")[2];
		assertEquals(memo.getComponent(), ShortcutUtils.parseIntent(dialer).getComponent());
	}
}
