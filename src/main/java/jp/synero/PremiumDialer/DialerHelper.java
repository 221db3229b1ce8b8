/*
 * Collects static helpers that the dialer list and call code use to look up installed packages,
 * pick platform package and activity names by SDK level, and switch this app's own activities on
 * or off. Every installed check goes through getApplicationInfo, which turns any lookup failure
 * into null, so each is...Installed method is just a null test on it. The DIALERS table pairs
 * known package names with icons bundled in this app, and both getInstalledDialerPackages and
 * getDialerIcon walk it in table order. The SDK-dependent getters read the running level on each
 * call, so the values they return on one device belong together.
 */
package jp.synero.PremiumDialer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class DialerHelper {
	/**
	 * Links a dialer package name to an icon resource shipped with this app; both fields are fixed
	 * at construction.
	 */
	private static class DialerEntry {
		private final String packageName;
		private final int iconResId;

		private DialerEntry(String packageName, int iconResId) {
			this.packageName = packageName;
			this.iconResId = iconResId;
		}
	}

	/**
	 * Adding a dialer means adding a row here; getInstalledDialerPackages returns matches in this
	 * row order, and getDialerIcon stops at the first row whose name equals its argument.
	 */
	private static final DialerEntry[] DIALERS = {
			new DialerEntry("com.ntt.ocndenwa.prefix003545", R.mipmap.ic_0035_denwa),
			new DialerEntry("jp.co.rakuten.comm.yellowtail", R.mipmap.ic_0037_dialer),
			new DialerEntry("com.brastel.android", R.mipmap.ic_050_free),
			new DialerEntry("jp.aeonretail.aeondenwa", R.mipmap.ic_aeon_denwa),
			new DialerEntry("jp.co.jcom.prefix", R.mipmap.ic_b_mobile_denwa),
			new DialerEntry("jp.ne.biglobe.biglobedenwa", R.mipmap.ic_biglobe_denwa),
			new DialerEntry("jp.freetel.freeteldenwa.app", R.mipmap.ic_daredemo_kakehodai),
			new DialerEntry("com.dmm.dmmtalk", R.mipmap.ic_dmm_talk),
			new DialerEntry("jp.co.gap", R.mipmap.ic_g_call),
			new DialerEntry("com.linecorp.linemobile.android", R.mipmap.ic_itsudemo_denwa),
			new DialerEntry("com.kiraristar.app.jmobadenwa", R.mipmap.ic_jmoba_denwa),
			new DialerEntry("jp.co.jdserve.jdsdialer.dialer", R.mipmap.ic_kakuyasu_tsuwa_dialer),
			new DialerEntry("jp.co.logiclinks.matephone", R.mipmap.ic_mate_phone),
			new DialerEntry("jp.mineo.app.phone", R.mipmap.ic_mineo_denwa),
			new DialerEntry("jp.ad.iij.miodial", R.mipmap.ic_miofon_dial),
			new DialerEntry("com.nifty.hangakudenwa", R.mipmap.ic_nifmo_hangaku_dial),
			new DialerEntry("jp.nuro.mobile.phone", R.mipmap.ic_nuro_mobile_denwa),
			new DialerEntry("com.ntt.ocndenwa", R.mipmap.ic_ocn_denwa),
			new DialerEntry("com.freebit.otokucall", R.mipmap.ic_otoku_call),
			new DialerEntry("jp.qtmobile.denwa", R.mipmap.ic_qtmobile_denwa),
			new DialerEntry("jp.co.rakuten.denwa", R.mipmap.ic_rakuten_denwa),
			new DialerEntry("jp.smamoba.prefix", R.mipmap.ic_smart_call),
			new DialerEntry("jp.freetel.prefix.app", R.mipmap.ic_tsuwaryo_ikinari_hangaku),
			new DialerEntry("jp.unext.umobile.ucall", R.mipmap.ic_u_call),
			new DialerEntry("jp.unext.umobile.ucallmax", R.mipmap.ic_u_call_max),
	};

	/**
	 * Turns off one of this app's manifest components through PackageManager; DONT_KILL_APP keeps
	 * the running process alive so the change can be made while the app is in use.
	 */
	private static void disableComponent(Context context, ComponentName componentName) {
		DebugLog.trace();
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		DebugLog.info("Disabled " + componentName.getShortClassName());
	}

	/**
	 * Sets the component back to the enabled state; like disableComponent it leaves the process
	 * running.
	 */
	private static void enableComponent(Context context, ComponentName componentName) {
		DebugLog.trace();
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		DebugLog.info("Enabled " + componentName.getShortClassName());
	}

	/**
	 * Returns null instead of throwing when the package is not installed or the lookup fails for
	 * any other reason, which is why callers read a null result as not installed.
	 */
	static ApplicationInfo getApplicationInfo(Context context, String packageName) {
		ApplicationInfo info;
		try {
			info = context.getPackageManager().
					getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			info = null;
		}
		return info;
	}

	@SuppressWarnings("SameReturnValue")
	static String getComfortableCallPackage() {
		return "jp.synero.ComfortableCall";
	}

	/**
	 * Picks the stock dialer package by SDK level: one for Oreo (API 26) and later, one for API 18
	 * to 25, and the contacts package before that.
	 */
	static String getDefaultDialerPackage() {
		String pkg;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			pkg = "com.google.android.dialer";
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			pkg = "com.android.dialer";
		} else {
			pkg = "com.android.contacts";
		}
		return pkg;
	}

	/**
	 * From Lollipop (API 21) the public ACTION_CALL is used; older levels get the CALL_PRIVILEGED
	 * action string instead.
	 */
	static String getCallAction() {
		String action;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			action = Intent.ACTION_CALL;
		} else {
			action = "android.intent.action.CALL_PRIVILEGED";
		}
		return action;
	}

	/**
	 * Names the activity that takes outgoing calls inside getTelecomPackage(): one class from
	 * Marshmallow (API 23), another for API 21 and 22, and a phone-app activity before Lollipop.
	 */
	static String getCallActivityName() {
		String name;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			name = "com.android.server.telecom.components.UserCallActivity";
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			name = "com.android.server.telecom.CallActivity";
		} else {
			name = "com.android.phone.OutgoingCallBroadcaster";
		}
		return name;
	}

	/**
	 * Uses the same API 21 boundary as getCallAction, so the package and action returned on one
	 * device belong to the same platform era.
	 */
	static String getTelecomPackage() {
		String pkg;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			pkg = "com.android.server.telecom";
		} else {
			pkg = "com.android.phone";
		}
		return pkg;
	}

	@SuppressWarnings("UnusedReturnValue")
	static List<String> getInstalledDialerPackages(Context context) {
		List<String> packages = new ArrayList<>();
		for (DialerEntry entry : DIALERS) {
			ApplicationInfo info = getApplicationInfo(context, entry.packageName);
			if (info != null) {
				packages.add(entry.packageName);
			}
		}
		return packages;
	}

	@SuppressWarnings("SameReturnValue")
	static String getLinePackage() {
		return "jp.naver.line.android";
	}

	static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			info = null;
		}
		return info;
	}

	/**
	 * Resolution order is an icon bundled for a known package, then the icon of
	 * getTelecomPackage(), then the platform call icon if that package can't be found. A null or
	 * empty name skips the table and goes straight to the telecom icon.
	 */
	static Drawable getDialerIcon(Context context, String packageName) {
		if (packageName != null && !packageName.equals("")) {
			for (DialerEntry entry : DIALERS) {
				if (packageName.equals(entry.packageName)) {
					return context.getResources().getDrawable(entry.iconResId);
				}
			}
		}
		Drawable icon = null;
		try {
			icon = context.getPackageManager().getApplicationIcon(getTelecomPackage());
		} catch (Exception e) {
			DebugLog.warning("Default dialer isn't found");
			icon = context.getResources().getDrawable(android.R.drawable.ic_menu_call);
		}
		return icon;
	}

	@SuppressWarnings("SameReturnValue")
	static String getPremiumExtensionPackage() {
		return "jp.synero.PremiumDialerExtension";
	}

	@SuppressWarnings("SameReturnValue")
	static String getRakutenDenwaPackage() {
		return "jp.co.rakuten.denwa";
	}

	@SuppressWarnings("SameReturnValue")
	static String getRecentCallsSettingsActivity() {
		return "jp.synero.PremiumDialerExtension.RecentCallsSettingsActivity";
	}

	/**
	 * Returns a fresh mutable list on each call; DialerList queries the actions in this order, so
	 * an app found under an earlier action is the one it keeps.
	 */
	static List<String> getCallActions() {
		String[] callActions = {
				Intent.ACTION_CALL,
				"android.intent.action.CALL_PRIVILEGED",
				Intent.ACTION_DIAL,
				Intent.ACTION_VIEW,
		};
		return new ArrayList<>(Arrays.asList(callActions));
	}

	/**
	 * setPackage limits resolution to the given app, so the result is that app's activity class
	 * name for the action, or null with a warning when it has none.
	 */
	static String resolveDialerActivity(Context context, String action, String packageName) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(action, Uri.parse("tel:***"));
		intent.setPackage(packageName);
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		String activityName = null;

		if (info == null) {
			DebugLog.warning("'" + action + "' isn't supported");
		} else {
			activityName = info.activityInfo.name;
		}
		return activityName;
	}

	static boolean isComfortableCallInstalled(Context context) {
		ApplicationInfo info = getApplicationInfo(context, getComfortableCallPackage());
		return info != null;
	}

	/**
	 * Suffix test: "com.android.dialer" and "com.google.android.dialer" both end with
	 * "android.dialer", and "com.android.contacts" ends with "android.contacts", so all three
	 * packages from getDefaultDialerPackage count as system dialers. A null name throws
	 * NullPointerException.
	 */
	static boolean isSystemDialer(String packageName) {
		return (packageName.endsWith("android.dialer") || packageName.endsWith("android.contacts"));
	}

	static boolean isLineInstalled(Context context) {
		return (getApplicationInfo(context, getLinePackage()) != null);
	}

	static boolean isPremiumExtensionInstalled(Context context) {
		ApplicationInfo info = getApplicationInfo(context, getPremiumExtensionPackage());
		return info != null;
	}

	static boolean isRakutenDenwaInstalled(Context context) {
		ApplicationInfo info = getApplicationInfo(context, getRakutenDenwaPackage());
		return info != null;
	}

	/**
	 * The four set...Enabled methods share one shape: build a ComponentName for one of this app's
	 * activities and hand it to enableComponent or disableComponent.
	 */
	static void setCallShortcutEnabled(Context context, boolean enabled) {
		DebugLog.debug("enabled=" + enabled);
		if (enabled) {
			enableComponent(context, new ComponentName(context, CallShortcutActivity.class));
		} else {
			disableComponent(context, new ComponentName(context, CallShortcutActivity.class));
		}
	}

	static void setDialUsingLineEnabled(Context context, boolean enabled) {
		DebugLog.debug("enabled=" + enabled);
		if (enabled) {
			enableComponent(context, new ComponentName(context, DialUsingLineActivity.class));
		} else {
			disableComponent(context, new ComponentName(context, DialUsingLineActivity.class));
		}
	}

	static void setLineShortcutEnabled(Context context, boolean enabled) {
		DebugLog.debug("enabled=" + enabled);
		if (enabled) {
			enableComponent(context, new ComponentName(context, LineShortcutActivity.class));
		} else {
			disableComponent(context, new ComponentName(context, LineShortcutActivity.class));
		}
	}

	/**
	 * Same pattern for SelectDialerActivity; the setting persists in PackageManager, not in this
	 * class.
	 */
	static void setSelectDialerEnabled(Context context, boolean enabled) {
		DebugLog.debug("enabled=" + enabled);
		if (enabled) {
			enableComponent(context, new ComponentName(context, SelectDialerActivity.class));
		} else {
			disableComponent(context, new ComponentName(context, SelectDialerActivity.class));
		}
	}
}
