/*
 * Reports whether the app holds every permission in a group, with the groups kept as constant
 * arrays in PermissionLists.
 */
package jp.synero.PremiumDialer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

@TargetApi(23)
class PermissionChecker {
	static class PermissionLists {
		static final String[] STORAGE_PERMISSIONS = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		static final String[] CONTACT_PERMISSIONS = {
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS
		};
	}

	/**
	 * Below Marshmallow (API 23) it returns true without checking, because those levels grant
	 * permissions at install. Otherwise it stops at the first permission not granted; an empty
	 * array yields true.
	 */
	static boolean hasPermissions(Context context, String[] permissions) {
		DebugLog.trace();
		boolean granted = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (context.checkSelfPermission(permission) !=
						PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		DebugLog.info("Permissions granted is " + granted);
		return granted;
	}
}
