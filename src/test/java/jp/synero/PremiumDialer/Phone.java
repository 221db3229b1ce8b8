/*
 * Shared fixture for the Robolectric tests. It installs fake packages with their activities and
 * intent filters into the shadow package manager, writes the preferences of a user past the first
 * run, and offers helpers that tap list rows, preferences and dialog buttons, drag rows, and read
 * intents that were started. Tests call setUp from their @Before. All helpers act on the one
 * Robolectric application and its default shared preferences, so state carries across the steps of
 * a test. Contacts is a content provider that answers two fixed queries with one person and three
 * numbers.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone's other apps, installed the way the device has them: the telecom call activity, the
 * stock dialer and two dialer apps that take tel: calls.
 */
class Phone {
	/**
	 * The telecom package that receives the activity named by DialerHelper.getCallActivityName.
	 */
	static final String TELECOM = "com.android.server.telecom";
	static final String STOCK_DIALER = "com.android.dialer";
	/**
	 * Two dialer apps that take ACTION_CALL with tel: data, so they appear among the call
	 * handlers.
	 */
	static final String DIALER_A = "com.example.dialer.alpha";
	static final String DIALER_B = "com.example.dialer.beta";

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each action becomes a filter in the default category; ACTION_MAIN also gets the launcher
	 * category, and every other action gets the tel scheme so it matches intents for phone
	 * numbers.
	 */
	static void install(String packageName, String activityName, String label, String... actions) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = packageName;
		app.name = label;
		// The label is stored as non-localized text, so lists of dialers show it as given, for
		// example "Alpha".
		app.nonLocalizedLabel = label;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = app;
		shadowOf(context().getPackageManager()).installPackage(info);
		// An icon is set so that any code loading the app's icon finds one.
		shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
		ComponentName component = new ComponentName(packageName, activityName);
		// Calling this twice for one component returns the activity already present rather than
		// adding another.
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
			// addIntentFilterForActivity declares a checked exception, so it is rethrown
			// unchecked.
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
		// getNextStartedActivity removes the intent it returns, so each call consumes one start.
		Intent intent = shadowOf(context()).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Taps row {@code position} of a list, counting its header. */
	static void tapRow(Activity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		// The position serves as both position and id; a fresh row view is passed to stand in for
		// the tapped one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Comes back to the screen, as the user does after each dialog, and taps row {@code position};
	 * a negative position counts from the end.
	 */
	static void tap(ActivityController<? extends Activity> screen, int position) {
		// Pausing and resuming lets the screen reload its list, as it does when the user returns
		// from a dialog activity.
		screen.pause().resume();
		ListView list = screen.get().findViewById(android.R.id.list);
		// With 8 rows, for example, -1 becomes 7, the last row.
		tapRow(screen.get(), position < 0 ? position + list.getAdapter().getCount() : position);
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** Taps the preference whose key or title is {@code name}. */
	static void tapPreference(PreferenceActivity activity, String name) {
		ListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// The title goes through String.valueOf, so a preference without a title compares as
			// "null" instead of throwing.
			if (item instanceof Preference && (name.equals(((Preference) item).getKey())
					|| name.equals(String.valueOf(((Preference) item).getTitle())))) {
				// Only the position is needed to pick the item, so no view is passed.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("No preference " + name);
	}

	/** Drags list row {@code from} by its handle onto row {@code to}, counting the header. */
	static void drag(Activity activity, int from, int to) {
		ListView list = activity.findViewById(android.R.id.list);
		// Idling the main looper first lets the list lay out its children, so getChildAt finds
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
		// Child indices count from the first visible row, hence the subtraction.
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		// The drop point is the vertical middle of the target row, in the list's coordinates.
		float y = target.getTop() + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The down event goes to the handle of the source row to start the drag; the move and up
		// events go to the list at the target's height.
		list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.handle)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, y, 0));
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling after the click runs work the button's handler posted, so the caller's assertions
		// see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message id of the alert popup that the activity opened last. */
	static int popup(Activity activity) {
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(PopupDialog.class.getName(), popup.getComponent().getClassName());
		// Yields -1 when the popup carries no message id.
		return popup.getIntExtra("EXTRA_MESSAGE_ID", -1);
	}

	/** Sets up the phone and a user who has finished the first run. */
	static void setUp() {
		install(TELECOM, DialerHelper.getCallActivityName(), "通話", Intent.ACTION_CALL);
		install(STOCK_DIALER, STOCK_DIALER + ".DialtactsActivity", "電話", Intent.ACTION_DIAL);
		install(DIALER_A, DIALER_A + ".CallActivity", "Alpha", Intent.ACTION_CALL);
		install(DIALER_B, DIALER_B + ".CallActivity", "Beta", Intent.ACTION_CALL);
		// With these three switches true, numbers that start with an asterisk, a number sign or a
		// 00 code skip the dialer list unless a test turns a switch off.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putBoolean("select_dialer->disable_if_starts_with_asterisk", true)
				.putBoolean("select_dialer->disable_if_starts_with_number_sign", true)
				.putBoolean("select_dialer->disable_if_starts_with_00_code", true)
				.commit();
		DialerSettings.initDefaults(context());
	}

	/** The phone's contacts: one person with a home, a mobile and a service number. */
	public static class Contacts extends ContentProvider {
		static final String NAME = "山田太郎";
		/**
		 * Each pair is a number and its phone type as text, parsed to an int when rows are built.
		 */
		static final String[][] NUMBERS = { { "03-1234-5678", "1" }, { "090-1111-2222", "2" }, { "#31#", "7" } };

		static Uri person() {
			return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1);
		}

		static void install() {
			// Registering under the contacts authority makes resolver queries on contact URIs
			// reach this provider.
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The columns are exactly the caller's projection, so a caller must ask for three
			// columns in the order the rows fill them.
			MatrixCursor cursor = new MatrixCursor(projection == null ? new String[0] : projection);
			if (uri.equals(person())) {
				// The row holds id 1, the name, and 0 for the third column.
				cursor.addRow(new Object[] { 1L, NAME, 0L });
			} else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "contact_id = 1".equals(selection)) {
				for (String[] number : NUMBERS) {
					// Each row holds the number, its type as an int, and null for the third
					// column.
					cursor.addRow(new Object[] { number[0], Integer.parseInt(number[1]), null });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
