/*
 * Round-trips the settings file through ExportDialog and ImportDialog, then checks the shared
 * preferences and component state. setUp finds the file through the private settingsFilePath of
 * DialerSettings and deletes it, so each test starts with no file. Export first asks for storage
 * permission through PermissionAttentionDialog, and a cancelled request finishes it without
 * writing. Import restores the exported preferences, and a file whose map holds an ArrayList value
 * is refused as a whole.
 */
package jp.synero.PremiumDialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Export and import of the settings file (job 11). */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	private File file;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		// The path is a private static field read by reflection, so the test writes and checks the
		// same file the app uses.
		Field path = DialerSettings.class.getDeclaredField("settingsFilePath");
		path.setAccessible(true);
		file = new File((String) path.get(null));
		// The phone's storage root exists; the sandbox's may have been cleared after an earlier test.
		file.getParentFile().mkdirs();
		file.delete();
	}

	@Test
	public void exportAfterTheStoragePermissionThenImportRestoresSettingsAndComponents() {
		// select_dialer is saved as true before export, so the import can be seen enabling
		// SelectDialerActivity again.
		Phone.preferences().edit().putBoolean("select_dialer", true).putString("orderOfDialers", "default\n").commit();
		Activity export = Phone.open(ExportDialog.class);
		ShadowActivity.IntentForResult ask = shadowOf(export).getNextStartedActivityForResult();
		assertEquals(PermissionAttentionDialog.class.getName(), ask.intent.getComponent().getClassName());
		shadowOf(Phone.context()).grantPermissions(PermissionChecker.PermissionLists.STORAGE_PERMISSIONS);
		// Storage permissions are granted before the permission dialog's OK result is fed back.
		shadowOf(export).receiveResult(ask.intent, Activity.RESULT_OK, null);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("設定を書き出しました", ShadowToast.getTextOfLatestToast());
		assertTrue(file.exists());

		// Clearing the preferences and changing orderOfDialers makes the restored "default\n"
		// provable.
		Phone.preferences().edit().clear().putString("orderOfDialers", "changed\n").commit();
		Phone.open(ImportDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("設定を読み込みました", ShadowToast.getTextOfLatestToast());
		assertEquals("default\n", Phone.preferences().getString("orderOfDialers", null));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Phone.context().getPackageManager()
				.getComponentEnabledSetting(new ComponentName(Phone.context(), SelectDialerActivity.class)));
	}

	@Test
	public void aFileWithAForeignClassIsRefusedAndTheSettingsStay() throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		map.put("orderOfDialers", "x\n");
		map.put("list", new ArrayList<String>());
		// Writes a serialized HashMap by hand; besides the ArrayList value, it holds a plain
		// string for orderOfDialers.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(map);
		}
		shadowOf(Phone.context()).grantPermissions(PermissionChecker.PermissionLists.STORAGE_PERMISSIONS);
		Phone.preferences().edit().putString("orderOfDialers", "default\n").commit();

		Phone.open(ImportDialog.class);
		Phone.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals("設定を読み込めません", ShadowToast.getTextOfLatestToast());
		// Neither the string value from that file nor the list key is applied, so a refused file
		// changes nothing.
		assertEquals("default\n", Phone.preferences().getString("orderOfDialers", null));
		assertFalse(Phone.preferences().contains("list"));
	}

	@Test
	public void aDeniedStoragePermissionEndsTheExport() {
		Activity export = Phone.open(ExportDialog.class);
		ShadowActivity.IntentForResult ask = shadowOf(export).getNextStartedActivityForResult();
		// Cancelling the permission request finishes the export, and no file is written.
		shadowOf(export).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(export.isFinishing());
		assertFalse(file.exists());
	}
}
