/*
 * Main preferences screen. Each onResume rebuilds the preference tree from XML, rebinds the
 * listeners and adjusts the optional messaging-app entry. It then turns the "select_dialer" switch
 * off when contact permissions are missing, and it launches one-time notice activities until their
 * flags are set. Turning select_dialer on goes through PermissionAttentionDialog for a result
 * whose request code is R.string.select_dialer_title, and onActivityResult completes the enabling
 * that the change listener refused.
 */
package jp.synero.PremiumDialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;

public class MainSettingsActivity extends PreferenceActivityBase
{
	private SharedPreferences preferences;

	private void showStartupWarnings()
	{
		DebugLog.trace();

		// Shows a notice whenever DialerHelper reports that the app it checks for here is
		// installed.
		if (DialerHelper.isRakutenDenwaInstalled(activityContext))
		{
			RakutenDenwaBugDialog.BugNotifier.showActionNotice(activityContext);
		}

		// The alert fires only when the extension was detected earlier, which set
		// extension_install, and is now missing.
		if (preferences.getBoolean("extension_install", false)
				&& !DialerHelper.isPremiumExtensionInstalled(activityContext))
		{
			showExtensionInstallAlert();
		}
	}

	private void refreshPreferences()
	{
		DebugLog.trace();

		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("main_settings");

		if (preferenceScreen != null)
		{
			// Clears the old tree first; without this, each resume would append a second copy of
			// every preference.
			preferenceScreen.removeAll();
		}

		addPreferencesFromResource(R.xml.main_settings);

		// Listeners must be bound after the inflation above, because findPreference only finds
		// preferences in the current tree.
		bindPreferenceListeners();
		updateLinePremiumOption();
	}

	private void updateLinePremiumOption()
	{
		DebugLog.trace();

		// When the app that isLineInstalled checks for is absent, its option is removed and both
		// related components are turned off, whatever the stored preference says.
		if (!DialerHelper.isLineInstalled(activityContext))
		{
			PreferenceCategory settings = (PreferenceCategory) findPreference("settings");
			Preference preference = findPreference("for_line_premium_call");

			settings.removePreference(preference);

			DialerHelper.setDialUsingLineEnabled(activityContext, false);
			DialerHelper.setLineShortcutEnabled(activityContext, false);

			return;
		}

		// Defaults to true when the preference was never stored; the shortcut stays on whenever
		// the app is installed.
		boolean dialUsingLineEnabled = preferences.getBoolean("add_line_premium_call_menu", true);

		DialerHelper.setDialUsingLineEnabled(activityContext, dialUsingLineEnabled);
		DialerHelper.setLineShortcutEnabled(activityContext, true);
	}

	private void bindPreferenceListeners()
	{
		DebugLog.trace();

		CheckBoxPreference selectDialerPreference = (CheckBoxPreference) findPreference("select_dialer");

		selectDialerPreference.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				DebugLog.trace();

				boolean newValueBool = (Boolean) newValue;

				// Enabling without contact permissions asks for them and returns false, so the
				// checkbox stays off and nothing is enabled until onActivityResult reports
				// RESULT_OK.
				if (newValueBool)
				{
					if (!PermissionChecker.hasPermissions(activityContext, PermissionChecker.PermissionLists.CONTACT_PERMISSIONS))
					{
						Intent intent = new Intent(activityContext, PermissionAttentionDialog.class);

						intent.putExtra("EXTRA_PERMISSIONS", PermissionChecker.PermissionLists.CONTACT_PERMISSIONS);
						intent.putExtra("EXTRA_FUNCTION_ID", R.string.select_dialer_title);

						startActivityForResult(intent, R.string.select_dialer_title);

						return false;
					}

					showStartupWarnings();
				}

				// Reached when disabling, or when enabling with permissions already granted; both
				// components follow the new value, and returning true lets the preference store
				// it.
				DialerHelper.setSelectDialerEnabled(activityContext, newValueBool);
				DialerHelper.setCallShortcutEnabled(activityContext, newValueBool);

				return true;
			}
		});

		PreferenceScreen recentCallsSettingsPreference = (PreferenceScreen) findPreference("select_dialer->recent_calls_settings");

		recentCallsSettingsPreference.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				DebugLog.trace();

				// Without the extension the click only shows the install alert; otherwise it opens
				// the extension's recent calls settings screen by explicit class name.
				if (!DialerHelper.isPremiumExtensionInstalled(activityContext))
	            {
	                showExtensionInstallAlert();

	                return false;
	            }

				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setClassName(DialerHelper.getPremiumExtensionPackage(), DialerHelper.getRecentCallsSettingsActivity());
				startActivity(intent);

				return true;
			}
		});

		PreferenceScreen helpPreference = (PreferenceScreen) findPreference("help");

		helpPreference.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				DebugLog.trace();

				BrowserLauncher.openUrl(activityContext, getString(R.string.help_url));

				return true;
			}
		});

		PreferenceScreen extensionApplicationPreference = (PreferenceScreen) findPreference("extension_application");

		extensionApplicationPreference.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				DebugLog.trace();

				BrowserLauncher.openUrl(activityContext, getString(R.string.extension_application_url));

				return true;
			}
		});

		PreferenceScreen developerAppsPreference = (PreferenceScreen) findPreference("apps_by_synero");

		developerAppsPreference.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				DebugLog.trace();

				BrowserLauncher.openPlayStore(activityContext, "store/apps/developer?id=ExampleDeveloper");

				return true;
			}
		});
	}

	private void showExtensionInstallAlert()
	{
		DebugLog.trace();

		Intent intent = new Intent(activityContext, NotificationDialog.class);

		intent.putExtra("EXTRA_ICON_ID", android.R.drawable.ic_dialog_alert);
		intent.putExtra("EXTRA_TITLE_ID", R.string.dialog_alert_title);
		intent.putExtra("EXTRA_MESSAGE", Html.fromHtml(getString(R.string.extension_install_alert)));
		// NotificationDialog opens this URL when the user answers yes.
		intent.putExtra("EXTRA_URL_ID", R.string.extension_application_url);

		startActivity(intent);
	}

	@Override
	public void finalize() throws Throwable
	{
		DebugLog.traceInstance(hashCode());

		super.finalize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DebugLog.traceInstance(hashCode());

		super.onActivityResult(requestCode, resultCode, data);

		// The request code is a string resource id used as a tag; both launches of
		// PermissionAttentionDialog use it.
		if (requestCode == R.string.select_dialer_title
				&& resultCode == RESULT_OK)
		{
			showStartupWarnings();

			DialerHelper.setSelectDialerEnabled(activityContext, true);
			DialerHelper.setCallShortcutEnabled(activityContext, true);

			CheckBoxPreference selectDialerPreference = (CheckBoxPreference) findPreference("select_dialer");

			// setChecked stores true without calling the change listener, which refused the first
			// attempt.
			selectDialerPreference.setChecked(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DebugLog.traceInstance(hashCode());

		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(activityContext);

		// Shares all prefix settings once per activity creation, not on each resume.
		DialerBroadcasts.shareAllPrefixSettings(activityContext);
	}

	@Override
	public void onDestroy()
	{
		DebugLog.traceInstance(hashCode());

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		DebugLog.traceInstance(hashCode());

		super.onResume();

		refreshPreferences();

		// If contact permissions were revoked while the feature was on, the switch and both
		// components are turned off and the permissions are requested again.
		if (preferences.getBoolean("select_dialer", false))
		{
			if (!PermissionChecker.hasPermissions(activityContext, PermissionChecker.PermissionLists.CONTACT_PERMISSIONS))
			{
				CheckBoxPreference selectDialerPreference = (CheckBoxPreference) findPreference("select_dialer");

				selectDialerPreference.setChecked(false);

				DialerHelper.setSelectDialerEnabled(activityContext, false);
				DialerHelper.setCallShortcutEnabled(activityContext, false);

				Intent intent = new Intent(activityContext, PermissionAttentionDialog.class);

				intent.putExtra("EXTRA_PERMISSIONS", PermissionChecker.PermissionLists.CONTACT_PERMISSIONS);
				intent.putExtra("EXTRA_FUNCTION_ID", R.string.select_dialer_title);

				startActivityForResult(intent, R.string.select_dialer_title);
			}
		}

		// Each one-time notice is launched again on every resume until its own flag is stored;
		// activities started later in this method open above earlier ones.
		if (!preferences.getBoolean("completely_free_of_charge", false))
		{
			startActivity(CompletelyFreeOfChargeDialog.createIntent(activityContext));
		}

		if (!preferences.getBoolean("user_policy_accepted", false))
		{
			startActivity(FutureDevelopmentPolicyDialog.createIntent(activityContext));
		}

		if (!preferences.getBoolean("extension_install", false))
		{
			// The flag is set only once the extension is detected, and it is never cleared here.
			if (DialerHelper.isPremiumExtensionInstalled(activityContext))
			{
				SharedPreferences.Editor editor = preferences.edit();

				editor.putBoolean("extension_install", true);
				editor.commit();
			}
			else
			{
				startActivity(ExtensionInstallDialog.createIntent(activityContext));
			}
		}
	}
}
