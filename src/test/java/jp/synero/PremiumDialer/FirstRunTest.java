/*
 * Launches the app's entry activity twice to check the first run. The start button stays disabled
 * until the policy box is checked. Pressing it saves the acceptance, switches on the asterisk
 * bypass and starts MainSettingsActivity, and the second launch goes straight there.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	private Activity launch() throws Exception {
		// The activity class comes from the package manager's launch intent, so the test follows
		// whatever activity the manifest marks as the entry point.
		Intent launcher = Phone.context().getPackageManager()
				.getLaunchIntentForPackage(Phone.context().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass =
				(Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, launcher).setup().get();
	}

	@Test
	public void policyAcceptedThenStartOpensSettingsAndLaterLaunchesSkipThePolicy() throws Exception {
		Activity first = launch();
		Button start = first.findViewById(R.id.start_using);
		assertFalse(start.isEnabled());
		((CheckBox) first.findViewById(R.id.accept_and_use)).setChecked(true);
		assertTrue(start.isEnabled());
		start.performClick();

		assertEquals(MainSettingsActivity.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(first);
		// First run leaves select_dialer off, records the acceptance and switches on the bypass
		// for numbers starting with an asterisk.
		assertFalse(preferences.getBoolean("select_dialer", true));
		assertTrue(preferences.getBoolean("user_policy_accepted", false));
		assertTrue(preferences.getBoolean("select_dialer->disable_if_starts_with_asterisk", false));

		// The saved acceptance carries over to this launch, so it finishes at once and starts the
		// settings screen.
		Activity second = launch();
		assertTrue(second.isFinishing());
		assertEquals(MainSettingsActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}
}
