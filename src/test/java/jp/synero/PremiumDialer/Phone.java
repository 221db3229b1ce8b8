package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone's other apps, installed the way the device has them: the telecom call activity, the
 * stock dialer and two dialer apps that take tel: calls.
 */
class Phone {
	static final String TELECOM = "com.android.server.telecom";
	static final String STOCK_DIALER = "com.android.dialer";
	static final String DIALER_A = "com.example.dialer.alpha";
	static final String DIALER_B = "com.example.dialer.beta";

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static void install(String packageName, String activityName, String label, String... actions) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = packageName;
		app.name = label;
		app.nonLocalizedLabel = label;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = app;
		shadowOf(context().getPackageManager()).installPackage(info);
		shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
		ComponentName component = new ComponentName(packageName, activityName);
		ActivityInfo activity = shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		for (String action : actions) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (Intent.ACTION_MAIN.equals(action)) {
				filter.addCategory(Intent.CATEGORY_LAUNCHER);
			} else {
				filter.addDataScheme("tel");
			}
			try {
				shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	static <T extends Activity> T open(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	/** Opens the activity that the app itself asked to start last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openStarted(Class<T> activityClass) {
		Intent intent = shadowOf(context()).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Taps row {@code position} of a list, counting its header. */
	static void tapRow(Activity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the preference whose key or title is {@code name}. */
	static void tapPreference(PreferenceActivity activity, String name) {
		ListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && (name.equals(((Preference) item).getKey())
					|| name.equals(String.valueOf(((Preference) item).getTitle())))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("No preference " + name);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message id of the alert popup that the activity opened last. */
	static int popup(Activity activity) {
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupDialog.class.getName(), popup.getComponent().getClassName());
		return popup.getIntExtra("EXTRA_MESSAGE_ID", -1);
	}

	/** Sets up the phone and a user who has finished the first run. */
	static void setUp() {
		install(TELECOM, DialerHelper.getCallActivityName(), "通話", Intent.ACTION_CALL);
		install(STOCK_DIALER, STOCK_DIALER + ".DialtactsActivity", "電話", Intent.ACTION_DIAL);
		install(DIALER_A, DIALER_A + ".CallActivity", "Alpha", Intent.ACTION_CALL);
		install(DIALER_B, DIALER_B + ".CallActivity", "Beta", Intent.ACTION_CALL);
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putBoolean("select_dialer->disable_if_starts_with_asterisk", true)
				.putBoolean("select_dialer->disable_if_starts_with_number_sign", true)
				.putBoolean("select_dialer->disable_if_starts_with_00_code", true)
				.commit();
		DialerSettings.initDefaults(context());
	}
}
