/*
 * Drives PermissionAttentionDialog with the contact permissions and a function id, feeds it faked
 * system answers, and checks the result it finishes with. open builds the activity with both
 * extras. answer reads the last permission request from the shadow and calls
 * onRequestPermissionsResult the way the system would. The cases are a grant, an interrupted
 * request, a denial after the rationale, and a denial that leads to the app info screen and back.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The permission flow that export, import, the call shortcut and the main switch use (job 16). */
@RunWith(RobolectricTestRunner.class)
public class PermissionAttentionDialogTest {
	/**
	 * The rationale test reads index 1, so this list needs at least two entries.
	 */
	private static final String[] CONTACTS = PermissionChecker.PermissionLists.CONTACT_PERMISSIONS;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static PermissionAttentionDialog open() {
		// The function id also serves as the request code, which answer asserts.
		return Robolectric.buildActivity(PermissionAttentionDialog.class,
				new Intent(Phone.context(), PermissionAttentionDialog.class)
						.putExtra("EXTRA_PERMISSIONS", CONTACTS)
						.putExtra("EXTRA_FUNCTION_ID", R.string.select_dialer_title)).setup().get();
	}

	/** The system's answer to the request: the first permission {@code granted}, the rest granted. */
	private static void answer(PermissionAttentionDialog dialog, boolean granted) {
		ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
		assertEquals(R.string.select_dialer_title, request.requestCode);
		// Only index 0 gets the chosen result; the rest stay 0, which equals
		// PackageManager.PERMISSION_GRANTED.
		int[] results = new int[CONTACTS.length];
		results[0] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (granted) {
			// On a grant the shadow application also holds the permissions, so a later permission
			// check by the app agrees with the result array.
			shadowOf(Phone.context()).grantPermissions(CONTACTS);
		}
		dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@Test
	public void grantingEveryPermissionEndsWithOk() {
		PermissionAttentionDialog dialog = open();
		answer(dialog, true);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void anInterruptedRequestEndsCanceled() {
		PermissionAttentionDialog dialog = open();
		// Empty arrays are what the system delivers for an interrupted request, and the dialog
		// must end canceled on them.
		dialog.onRequestPermissionsResult(R.string.select_dialer_title, new String[0], new int[0]);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}

	@Test
	public void afterTheRationaleADenialEndsCanceled() {
		// A true rationale flag for one permission makes the dialog explain itself before it asks,
		// as the message check right after opening shows.
		shadowOf(Phone.context().getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS[1], true);
		PermissionAttentionDialog dialog = open();
		// The message names the function through the title string passed as EXTRA_FUNCTION_ID.
		assertEquals("発信時にダイヤラーを選択には権限が必要です。\n次の画面で権限を許可してください。",
				shadowOf(Phone.dialog()).getMessage().toString());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		answer(dialog, false);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}

	@Test
	public void aDenialThatCannotBeAskedAgainLeadsToAppInfo() {
		PermissionAttentionDialog dialog = open();
		// With no rationale flag, a denial is taken as final, so the dialog offers the app info
		// screen.
		answer(dialog, false);
		assertTrue(shadowOf(Phone.dialog()).getMessage().toString().contains("アプリ情報で"));
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult appInfo = shadowOf(dialog).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.intent.getAction());

		// Coming back from app info with the permission still missing ends canceled.
		shadowOf(dialog).receiveResult(appInfo.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

		PermissionAttentionDialog again = open();
		answer(again, false);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// The permission is granted while the user is on app info; settings returns canceled, yet
		// the dialog must end OK, so it judges by the permissions rather than the returned code.
		shadowOf(Phone.context()).grantPermissions(CONTACTS);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}
}
