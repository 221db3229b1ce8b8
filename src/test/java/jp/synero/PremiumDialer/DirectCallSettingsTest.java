/*
 * Drives the direct call settings screen against the contacts installed in setUp, and checks the
 * saved direct call list after each step. Each saved entry is a name, a number, a phone type label
 * and a dialer key joined by tabs. Entries come from a picked contact, whose numbers fill a
 * spinner. The first test also dials through SelectDialerActivity to show that auto select sends a
 * matching number to the entry's dialer. Refusals show as a popup or as an alert activity, and
 * they leave the list unchanged.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.EditText;
import android.widget.Spinner;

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
public class DirectCallSettingsTest {
	private ActivityController<DirectCallSettingsActivity> screen;

	@Before
	public void setUp() {
		Phone.setUp();
		Phone.Contacts.install();
		screen = Robolectric.buildActivity(DirectCallSettingsActivity.class).setup();
	}

	private static List<String> directCalls() {
		return DialerSettings.getDirectCallSettings(Phone.context());
	}

	/**
	 * Builds the platform label for a phone type with no custom label, the same label that is
	 * saved with the picked number.
	 */
	private static String label(int type) {
		return (String) CommonDataKinds.Phone.getTypeLabel(Phone.context().getResources(), type, null);
	}


	/** Adds a direct call from the picked contact and returns its dialog activity. */
	private Activity addFromContact(int number, String dialer) {
		// The contact pick intent is answered with the contact's URI, after which the screen
		// starts the settings dialog.
		Phone.tap(screen, -2);
		ShadowActivity.IntentForResult pick = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(screen.get()).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Phone.Contacts.person()));
		Activity dialog = Phone.openStarted(DirectCallSettingsDialog.class);
		((Spinner) Phone.dialog().findViewById(R.id.direct_call_number)).setSelection(number);
		Spinner dialers = Phone.dialog().findViewById(R.id.direct_call_dialer);
		dialers.setSelection(((ShortcutUtils.ShortcutAdapter) dialers.getAdapter()).positionOf(dialer));
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		return dialog;
	}

	@Test
	public void addFromAContactEditReorderDeleteAndInitialize() {
		addFromContact(1, Phone.DIALER_B);
		// Spinner position 1 is the contact's 090-1111-2222, saved with the label of type 2.
		assertEquals(Arrays.asList("山田太郎\t090-1111-2222\t" + label(2) + "\t" + Phone.DIALER_B),
				directCalls());

		// The direct call wins when auto select routes the number.
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit()
				.putBoolean("select_dialer->auto_select", true).commit();
		// The dialed 09011112222 has no hyphens yet still matches the saved 090-1111-2222, and the
		// call goes to the package of DIALER_B.
		Robolectric.buildActivity(SelectDialerActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:09011112222"))).setup();
		assertEquals(Phone.DIALER_B, shadowOf(Phone.context())
				.getNextStartedActivity().getComponent().getPackageName());

		// Edit its name
		Phone.tap(screen, 1);
		Phone.openStarted(DirectCallSettingsDialog.class);
		// Option 0 of the row's options dialog is the edit choice, which shows the name field.
		shadowOf(Phone.dialog()).clickOnItem(0);
		((EditText) Phone.dialog().findViewById(R.id.direct_call_name)).setText("山田 携帯");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("山田 携帯", directCalls().get(0).split("\t")[0]);

		// A second number, dragged to the top
		addFromContact(0, "select");
		screen.pause().resume();
		Phone.drag(screen.get(), 2, 1);
		assertEquals("03-1234-5678", directCalls().get(0).split("\t")[1]);

		// Delete the first
		Phone.tap(screen, 1);
		Phone.openStarted(DirectCallSettingsDialog.class);
		// Option 1 deletes the first entry, which leaves the renamed one.
		shadowOf(Phone.dialog()).clickOnItem(1);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("山田 携帯", directCalls().get(0).split("\t")[0]);

		// Initialize
		Phone.tap(screen, -1);
		Phone.openStarted(DirectCallSettingsDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, directCalls().size());
	}

	@Test
	public void aSecondEntryForANumberANamelessOneAndABypassedNumberAreRefused() {
		addFromContact(1, "select");
		// Adding the same contact number a second time is refused, and the dialog stays open for
		// the next tries.
		Activity dialog = addFromContact(1, "select");
		assertEquals(R.string.same_number_error, Phone.popup(dialog));

		((EditText) Phone.dialog().findViewById(R.id.direct_call_name)).setText("");
		((Spinner) Phone.dialog().findViewById(R.id.direct_call_number)).setSelection(0);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.no_name_error, Phone.popup(dialog));

		((EditText) Phone.dialog().findViewById(R.id.direct_call_name)).setText("転送");
		((Spinner) Phone.dialog().findViewById(R.id.direct_call_number)).setSelection(2);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Intent alert = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(ChangeAdvancedSettingsDialog.class.getName(), alert.getComponent().getClassName());
		assertEquals(R.string.select_dialer_disable_if_starts_with_number_sign_title,
				alert.getIntExtra("EXTRA_KEYWORD_ID", -1));
		assertEquals(1, directCalls().size());
	}
}
