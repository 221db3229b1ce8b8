/*
 * Tests the record, automation and advanced settings screens by tapping their rows and
 * preferences. Each test then checks what was stored in the default shared preferences or in
 * DialerSettings. Two tests go on to start SelectDialerActivity to confirm a stored switch changes
 * how a call is handled.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The record, automation and advanced settings screens (jobs 8 to 10). */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	/**
	 * A key that was never written reads as false.
	 */
	private static boolean stored(String key) {
		return PreferenceManager.getDefaultSharedPreferences(Phone.context()).getBoolean(key, false);
	}

	@Test
	public void recordTicksTheDialersWhoseCallsAreLogged() {
		RecordSettingsActivity screen = Phone.open(RecordSettingsActivity.class);
		ListView list = screen.findViewById(android.R.id.list);
		// The row count is written as 1 + 2, and tapping row 2 records Phone.DIALER_B, so that row
		// belongs to that dialer.
		assertEquals(1 + 2, list.getAdapter().getCount());
		Phone.tapRow(screen, 2);
		assertEquals(Arrays.asList(Phone.DIALER_B), DialerSettings.getRecordSettings(Phone.context()));
		// The row is rendered again from the adapter so its checkbox reflects the stored setting.
		assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(android.R.id.checkbox)).isChecked());
		Phone.tapRow(screen, 2);
		// A second tap on the same row removes the dialer, leaving the list empty.
		assertEquals(0, DialerSettings.getRecordSettings(Phone.context()).size());
	}

	@Test
	public void autoSelectWarnsWhenSwitchedOn() {
		AutomationSettingsActivity screen = Phone.open(AutomationSettingsActivity.class);
		Phone.tapPreference(screen, "select_dialer->auto_select");
		assertTrue(stored("select_dialer->auto_select"));
		// The warning appears only when the switch is turned on.
		assertEquals(R.string.select_dialer_auto_select_alert, Phone.popup(screen));
		Phone.tapPreference(screen, "select_dialer->auto_select");
		assertFalse(stored("select_dialer->auto_select"));
		// Turning the switch off starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void bypassSwitchesAndTheEmergencyAlert() {
		AdvancedSettingsActivity screen = Phone.open(AdvancedSettingsActivity.class);
		assertEquals(7, screen.getPreferenceScreen().getPreferenceCount());
		Phone.tapPreference(screen, "select_dialer->disable_if_starts_with_asterisk");
		assertFalse(stored("select_dialer->disable_if_starts_with_asterisk"));
		// With the asterisk bypass switched off, a number starting with "*" must reach
		// SelectDialerActivity, and its dialog is shown.
		Robolectric.buildActivity(SelectDialerActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "*123#", null))).setup();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

		Phone.tapPreference(screen, "select_dialer->enable_if_emergency");
		assertTrue(stored("select_dialer->enable_if_emergency"));
		assertEquals(R.string.select_dialer_enable_if_emergency_alert, Phone.popup(screen));
		// Clears the earlier dialog so the next check sees only the one opened for the emergency
		// number.
		ShadowAlertDialog.reset();
		// With the emergency switch on, dialling 110 must still show the selection dialog.
		Robolectric.buildActivity(SelectDialerActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:110"))).setup();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}
}
