/*
 * Gates first use behind a policy screen. If the default preferences already hold a
 * "select_dialer" key, it forwards to MainSettingsActivity without animation and finishes.
 * Otherwise it shows the policy text and lets the checkbox enable the start button. On start it
 * writes the default settings and opens the settings screen.
 */
package jp.synero.PremiumDialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class MainActivity extends ActivityBase
{
	private SharedPreferences preferences;

	private void saveDefaultDialerSettings()
	{
		DebugLog.trace();

		DialerSettings.initDefaults(activityContext);

		SharedPreferences.Editor editor = preferences.edit();

		// Three dial-blocking flags are set on top of DialerSettings.initDefaults; commit writes
		// them synchronously, before the settings screen starts.
		editor.putBoolean("select_dialer->disable_if_starts_with_asterisk", true);
		editor.putBoolean("select_dialer->disable_if_starts_with_number_sign", true);
		editor.putBoolean("select_dialer->disable_if_starts_with_00_code", true);
		editor.commit();
	}

	@Override
	public void finalize() throws Throwable
	{
		DebugLog.traceInstance(hashCode());

		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DebugLog.traceInstance(hashCode());

		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(activityContext);

		// Only the key's presence counts, so a stored false still skips the policy screen.
		if (preferences.contains("select_dialer"))
		{
			startActivity(new Intent(activityContext, MainSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));

			finish();

			return;
		}

		setContentView(R.layout.user_policy);

		TextView policyText = (TextView) findViewById(R.id.user_policy_text);

		// Fills the app name and the policy link into the HTML string; LinkMovementMethod makes
		// the link tappable.
		policyText.setText(Html.fromHtml(getString(R.string.user_policy_text,
				getString(R.string.app_name),
				getString(R.string.future_development_policy_url))));
		policyText.setMovementMethod(LinkMovementMethod.getInstance());

		CheckBox acceptButton = (CheckBox) findViewById(R.id.accept_and_use);

		acceptButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked)
			{
				DebugLog.debug("Accept");

				// The button is looked up again inside the listener; unchecking the box disables
				// it again.
				Button startButton = (Button) findViewById(R.id.start_using);

				startButton.setEnabled(checked);
			}
		});

		Button startButton = (Button) findViewById(R.id.start_using);

		startButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				DebugLog.debug("Start using");

				saveDefaultDialerSettings();

				startActivity(new Intent(activityContext, MainSettingsActivity.class));

				finish();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		DebugLog.traceInstance(hashCode());

		super.onDestroy();
	}
}
