/*
 * Checks MainSettingsActivity against the package manager and the started activities. Turning
 * select_dialer on asks for contact permission, and it enables the call components only once that
 * is granted. Every settings entry opens its own screen, unset notice flags start their dialogs
 * when the screen opens, and the recent calls entry depends on the extension package. A missing
 * package or permission switches the matching options off. state reads a component's enabled
 * state, and next takes started intents in the order they were started.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static int state(Class<?> component) {
		return Phone.context().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Phone.context(), component));
	}

	/**
	 * Returns null once no started intent is left.
	 */
	private static Intent next() {
		return shadowOf(Phone.context()).getNextStartedActivity();
	}

	@Test
	public void selectDialerAsksForContactsThenEnablesTheCallComponentsAndEveryScreenIsReached() {
		// Installing the package from DialerHelper.getLinePackage keeps its entry in the list, so
		// it can be tapped below.
		Phone.install(DialerHelper.getLinePackage(), "jp.naver.line.android.Main", "LINE");
		MainSettingsActivity settings = Phone.open(MainSettingsActivity.class);
		assertNull(next());

		Phone.tapPreference(settings, "select_dialer");
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(PermissionAttentionDialog.class.getName(), ask.getComponent().getClassName());
		assertEquals(Arrays.asList(PermissionChecker.PermissionLists.CONTACT_PERMISSIONS),
				Arrays.asList(ask.getStringArrayExtra("EXTRA_PERMISSIONS")));
		CheckBoxPreference selectDialer = (CheckBoxPreference) settings.findPreference("select_dialer");
		// The box stays unchecked until the permission result comes back.
		assertFalse(selectDialer.isChecked());

		shadowOf(Phone.context()).grantPermissions(PermissionChecker.PermissionLists.CONTACT_PERMISSIONS);
		// The permission is granted before the OK result is delivered; only then is the box
		// checked and both call components enabled.
		shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(selectDialer.isChecked());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SelectDialerActivity.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(CallShortcutActivity.class));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("select_dialer", false));

		// Entries are tapped by their shown titles, and the set of started class names must match
		// all ten screens exactly.
		String[] screens = { "プレフィックス設定", "電話番号種別設定", "直接発信設定", "ダイヤラー一覧設定",
				"通話ログ設定", "自動選択設定", "高度な設定", "LINE Out", "設定のエクスポート", "設定のインポート" };
		Set<String> opened = new HashSet<>();
		for (String screen : screens) {
			Phone.tapPreference(settings, screen);
			opened.add(next().getComponent().getClassName());
		}
		assertEquals(new HashSet<>(Arrays.asList(PrefixSettingsActivity.class.getName(),
				CallTypeSettingsActivity.class.getName(), DirectCallSettingsActivity.class.getName(),
				ListSettingsActivity.class.getName(), RecordSettingsActivity.class.getName(),
				AutomationSettingsActivity.class.getName(), AdvancedSettingsActivity.class.getName(),
				ForLinePremiumCallActivity.class.getName(), ExportDialog.class.getName(),
				ImportDialog.class.getName())), opened);

		Phone.tapPreference(settings, "help");
		assertEquals(settings.getString(R.string.help_url), next().getDataString());
	}

	@Test
	public void unsetNoticeFlagsOpenTheirDialogsOnResume() {
		// With all three flags false, opening the screen starts one dialog for each. They are
		// compared as a set, since their order is not checked.
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit()
				.putBoolean("completely_free_of_charge", false)
				.putBoolean("user_policy_accepted", false)
				.putBoolean("extension_install", false)
				.commit();
		Phone.open(MainSettingsActivity.class);
		assertEquals(new HashSet<>(Arrays.asList(CompletelyFreeOfChargeDialog.class.getName(),
				FutureDevelopmentPolicyDialog.class.getName(), ExtensionInstallDialog.class.getName())),
				new HashSet<>(Arrays.asList(next().getComponent().getClassName(),
						next().getComponent().getClassName(), next().getComponent().getClassName())));

		// An installed extension is recorded instead of offered.
		Phone.install(DialerHelper.getPremiumExtensionPackage(), "jp.synero.PremiumDialerExtension.Main", "Extension");
		// Opening the screen again with the package present sets extension_install to true.
		Phone.open(MainSettingsActivity.class);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.context()).getBoolean("extension_install", false));
	}

	@Test
	public void recentCallsWithoutTheExtensionShowTheInstallAlertWithItsText() {
		MainSettingsActivity settings = Phone.open(MainSettingsActivity.class);
		Phone.tapPreference(settings, "select_dialer->recent_calls_settings");

		// Without the extension, the entry starts NotificationDialog, and its positive button
		// opens the extension URL.
		NotificationDialog alert = Phone.openStarted(NotificationDialog.class);
		TextView message = Phone.dialog().findViewById(android.R.id.message);
		assertEquals("拡張アプリが見つかりません。\nインストールしますか？", message.getText().toString());
		Phone.press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(alert.getString(R.string.extension_application_url), next().getDataString());

		// Once the extension is installed, the same entry starts the extension's recent calls
		// settings activity.
		Phone.install(DialerHelper.getPremiumExtensionPackage(), "jp.synero.PremiumDialerExtension.Main", "Extension");
		Phone.tapPreference(settings, "select_dialer->recent_calls_settings");
		assertEquals(DialerHelper.getRecentCallsSettingsActivity(), next().getComponent().getClassName());
	}

	@Test
	public void withoutLineOrContactPermissionTheirOptionsAreSwitchedOff() {
		// select_dialer is saved as on, but with no contact permission the screen unchecks it,
		// disables SelectDialerActivity and asks again. The package from getLinePackage is not
		// installed, so its preference is removed and DialUsingLineActivity is disabled.
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit()
				.putBoolean("select_dialer", true).commit();
		MainSettingsActivity settings = Phone.open(MainSettingsActivity.class);

		assertNull(settings.findPreference("for_line_premium_call"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(DialUsingLineActivity.class));
		assertFalse(((CheckBoxPreference) settings.findPreference("select_dialer")).isChecked());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(SelectDialerActivity.class));
		assertEquals(PermissionAttentionDialog.class.getName(),
				shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
