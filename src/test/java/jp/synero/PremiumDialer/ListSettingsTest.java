/*
 * Drives the dialer list settings screen. Each test starts with two prefix entries disabled and an
 * order of DIALER_A, DIALER_B and default. A disabled entry is a dialer key, optionally followed
 * by a tab-separated start and end time written as hour times 100 plus minute. The tests reorder
 * and hide dialers, set the default dialer label and the prefix label format, and carry a
 * half-entered time window across a saved instance state. They also check that DialerList drops a
 * dialer only while its window covers the current hour.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListSettingsTest {
	private ActivityController<ListSettingsActivity> screen;

	@Before
	public void setUp() {
		Phone.setUp();
		// The two prefix entries are left out of the order set next; after the first drag, the
		// saved order lists them after the three ordered ones.
		DialerSettings.setDisabledDialers(Phone.context(), Arrays.asList("default:003768", "default:003544"));
		DialerSettings.setOrderOfDialers(Phone.context(), Arrays.asList(Phone.DIALER_A, Phone.DIALER_B, "default"));
		screen = Robolectric.buildActivity(ListSettingsActivity.class).setup();
	}


	private String option(int position) {
		// The screen goes through pause and resume before each read, so the row view is built
		// after the latest change.
		screen.pause().resume();
		ListView list = screen.get().findViewById(android.R.id.list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.option)).getText().toString();
	}

	/**
	 * Sets the picker and confirms it; it is called once for the start time and then once for the
	 * end time.
	 */
	private static void setTime(int hour, int minute) {
		TimePicker picker = Phone.dialog().findViewById(R.id.timepicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void reorderHideLabelAndFormat() {
		screen.pause().resume();
		// Dragging row 2 to row 1 swaps DIALER_A and DIALER_B, which puts DIALER_A on row 2.
		Phone.drag(screen.get(), 2, 1);
		List<String> order = DialerSettings.getOrderOfDialers(Phone.context());
		assertEquals(Arrays.asList(Phone.DIALER_B, Phone.DIALER_A, "default", "default:003768", "default:003544"), order);

		// Hide Alpha (now row 2) always, then only from 9:00 to 17:30.
		Phone.tap(screen, 2);
		Phone.openStarted(ListSettingsDialog.class);
		// Option 2 hides the dialer at all times, and it is saved as the bare key.
		shadowOf(Phone.dialog()).clickOnItem(2);
		assertTrue(DialerSettings.getDisabledDialers(Phone.context()).contains(Phone.DIALER_A));
		assertEquals("表示しない", option(2));
		Phone.tap(screen, 2);
		Phone.openStarted(ListSettingsDialog.class);
		// Option 1 asks for a start time and then an end time; 9:00 and 17:30 are saved as 900 and
		// 1730 after the key.
		shadowOf(Phone.dialog()).clickOnItem(1);
		setTime(9, 0);
		setTime(17, 30);
		assertTrue(DialerSettings.getDisabledDialers(Phone.context()).contains(Phone.DIALER_A + "\t900\t1730"));
		assertTrue(option(2).endsWith("は表示しない"));

		// Default dialer label: an empty one is refused.
		Phone.tap(screen, -2);
		Activity label = Phone.openStarted(ListSettingsDialog.class);
		((EditText) Phone.dialog().findViewById(R.id.default_dialer_label)).setText("");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(R.string.no_label_error, Phone.popup(label));
		((EditText) Phone.dialog().findViewById(R.id.default_dialer_label)).setText("ふつうの電話");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ふつうの電話", DialerSettings.getDefaultDialerLabel(Phone.context()));

		// Prefix label format
		Phone.tap(screen, -1);
		Phone.openStarted(ListSettingsDialog.class);
		// Option 1 sets the format to the prefix name followed by the default dialer label in
		// parentheses. Re-enabling default:003768 then lets a fresh DialerList label it in that
		// form with the label saved above.
		shadowOf(Phone.dialog()).clickOnItem(1);
		assertEquals("prefixName (defaultDialer)", DialerSettings.getPrefixLabelFormat(Phone.context()));
		DialerSettings.setDisabledDialers(Phone.context(), Arrays.asList("default:003544"));
		assertNotNull(new DialerList(Phone.context()).findDialer("default:003768"));
		assertEquals("楽天でんわ (ふつうの電話)", new DialerList(Phone.context()).findDialer("default:003768").label);
	}

	@Test
	public void aTimeWindowSurvivesTheScreenTurning() {
		Phone.tap(screen, 1);
		Intent intent = shadowOf(Phone.context()).getNextStartedActivity();
		ActivityController<ListSettingsDialog> dialog = Robolectric.buildActivity(ListSettingsDialog.class, intent).setup();
		shadowOf(Phone.dialog()).clickOnItem(1);
		setTime(9, 0);
		Bundle state = new Bundle();
		dialog.saveInstanceState(state);
		// The turned screen's new instance gets the shown end-time dialog (id 2) back, as Android
		// restores a managed dialog.
		Robolectric.buildActivity(ListSettingsDialog.class, intent).setup(state).get().onCreateDialog(2).show();
		setTime(17, 30);
		assertTrue(DialerSettings.getDisabledDialers(Phone.context()).contains(Phone.DIALER_A + "\t900\t1730"));
	}

	@Test
	public void aTimeWindowHidesTheDialerOnlyWhileItLasts() {
		Time now = new Time();
		now.setToNow();
		int hour = now.hour;
		// Both windows are built around the current hour, and % 24 wraps them at midnight: at hour
		// 0, around runs from 2300 to 100 and later from 100 to 200.
		String around = ((hour + 23) % 24) * 100 + "\t" + ((hour + 1) % 24) * 100;
		String later = ((hour + 1) % 24) * 100 + "\t" + ((hour + 2) % 24) * 100;

		DialerSettings.setDisabledDialers(Phone.context(), Arrays.asList(Phone.DIALER_A + "\t" + around));
		DialerList during = new DialerList(Phone.context());
		// A freshly built list still holds DIALER_A, and it is dropped only when
		// removeDisabledDialers is called.
		during.removeDisabledDialers(Phone.context());
		assertNull(during.findDialer(Phone.DIALER_A));

		DialerSettings.setDisabledDialers(Phone.context(), Arrays.asList(Phone.DIALER_A + "\t" + later));
		DialerList outside = new DialerList(Phone.context());
		outside.removeDisabledDialers(Phone.context());
		assertNotNull(outside.findDialer(Phone.DIALER_A));
	}
}
