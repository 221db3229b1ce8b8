/*
 * Builds the list of apps a number can be dialed with and shows it as a picker dialog. The
 * constructor and reload fill dialers in a fixed order (default dialer with its prefix variants,
 * the app from getLinePackage, the softphone schemes, then apps answering the call intents) and
 * then reorder it with the saved order. dialers and packageNames grow together, and packageNames
 * serves as a seen-set so the same app isn't added twice. Callers may then drop rows with
 * removeDisabledDialers, build the dialog, and map the clicked index back with getDialer.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class DialerList {
	/**
	 * Receives the picker outcome; onItemSelected gets the position in dialers, not a package
	 * name.
	 */
	interface DialerCallback {
		void onCancel();
		void onItemSelected(int which);
	}

	/**
	 * One row of the picker. type holds an intent action or "URI", packageName is the key used by
	 * sorting, filtering and findDialer, and extra holds an activity class name or a URI base.
	 */
	static class DialerItem {
		final String label;
		final Drawable icon;
		final String type;
		final String packageName;
		final String extra;

		DialerItem(String label, Drawable icon, String type, String packageName, String extra) {
			this.label = label;
			this.icon = icon;
			this.type = type;
			this.packageName = packageName;
			this.extra = extra;
		}

		/**
		 * ArrayAdapter shows this text in each row.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Pairs of package name and URI scheme; addUriDialer adds a row for each installed package.
	 */
	private static final String[][] SOFTPHONE_SCHEMES = {
			{ "cz.acrobits.softphone.alien", "asoftphone://" },
			{ "cz.acrobits.softphone.aliengroundwire", "groundwire://" }
	};

	/**
	 * Picker rows in display order.
	 */
	private List<DialerItem> dialers = new ArrayList<>();
	/**
	 * Package names already added; checked before each intent-based row is added.
	 */
	private List<String> packageNames = new ArrayList<>();

	DialerList(Context context) {
		DebugLog.traceInstance(hashCode());
		loadDialers(context);
		sortDialers(context);
	}

	/**
	 * Adds one row for the telecom call activity plus one for each saved prefix setting. Each
	 * setting is tab-separated as name, code and an optional dialer package. A setting with fewer
	 * than two fields leaves its slots null, and the second loop skips rows whose type is null.
	 * Any exception, for example a missing telecom package, skips the default rows altogether.
	 */
	private void addDefaultDialer(Context context) {
		try {
			String defaultLabel = DialerSettings.getDefaultDialerLabel(context);
			Drawable defaultIcon = context.getPackageManager().
					getApplicationIcon(DialerHelper.getTelecomPackage());
			String action = DialerHelper.getCallAction();
			String packageName = DialerHelper.getTelecomPackage();
			String activityName = DialerHelper.getCallActivityName();
			List<String> prefixSettings = DialerSettings.getPrefixSettings(context);
			int length = prefixSettings.size() + 1;
			String[] labels = new String[length];
			Drawable[] icons = new Drawable[length];
			String[] types = new String[length];
			labels[0] = defaultLabel;
			icons[0] = defaultIcon;
			types[0] = "default";
			for (int i = 1; i < length; i++) {
				String setting = prefixSettings.get(i - 1);
				String[] elems = setting.split("\t");
				if (elems.length < 2) {
					DebugLog.warning("Can't get a prefix name and code");
					continue;
				}
				String template = DialerSettings.getPrefixLabelFormat(context);
				String label = DialerSettings.fillLabelTemplate(template, defaultLabel, elems[0]);
				Drawable icon;
				if (elems.length > 2) {
					// A dialer package name is stored.
					icon = DialerHelper.getDialerIcon(context, elems[2]);
				} else {
					icon = defaultIcon;
				}
				labels[i] = label;
				icons[i] = icon;
				// For a setting "A\t0036" the type becomes "default:0036".
				types[i] = "default:" + elems[1];
			}
			for (int i = 0; i < length; i++) {
				if (types[i] != null) {
					// The action goes into the type field and the "default..." string into
					// packageName, so these rows are sorted, filtered and found by that string
					// rather than by a real package name.
					dialers.add(new DialerItem(labels[i], icons[i], action, types[i], activityName));
				}
			}
			// Recording the telecom package keeps addIntentDialers from listing it a second time.
			packageNames.add(packageName);
		} catch (Exception e) {
			DebugLog.warning("Default dialer isn't found");
		}
	}

	// Search for 'tel:' URIのActivityをインタセプトしているアプリを探す。
	private void addIntentDialers(Context context, String action) {
		// Lists every activity that takes this action for a tel: URI and adds one row for each new
		// package, with the action as type and the activity class as extra.
		Intent intent = new Intent(action, Uri.parse("tel:***"));
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list == null) {
			return;
		}

		for (ResolveInfo resolveInfo : list) {
			String label = (String)resolveInfo.loadLabel(pm);
			Drawable icon = resolveInfo.loadIcon(pm);
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			String packageName = activityInfo.applicationInfo.packageName;
			String extra = activityInfo.name;
			// Skips rows without a package, system dialers, this app itself and packages already
			// present; the last check means the first action in getCallActions that finds an app
			// decides its row.
			if (packageName == null) {
				continue;
			}
			if (DialerHelper.isSystemDialer(packageName)) {
				continue;
			}
			if (context.getPackageName().equals(packageName)) {
				continue;
			}
			if (packageNames.contains(packageName)) {
				continue;
			}
			dialers.add(new DialerItem(label, icon, action, packageName, extra));
			packageNames.add(packageName);
		}
	}

	private void addLineDialer(Context context) {
		ApplicationInfo info = DialerHelper.getApplicationInfo(context, DialerHelper.getLinePackage());
		if (info != null) {
			Resources res = context.getResources();
			dialers.add(new DialerItem(context.getString(R.string.line_premium_call),
					res.getDrawable(R.mipmap.ic_line), "URI",
					info.packageName, "line://call/"));
			packageNames.add(info.packageName);
		}
	}

	/**
	 * Uses the installed app's own label and icon and stores the scheme in extra.
	 */
	private void addUriDialer(Context context, String packageName, String scheme) {
		ApplicationInfo info = DialerHelper.getApplicationInfo(context, packageName);
		if (info != null) {
			PackageManager pm = context.getPackageManager();
			dialers.add(new DialerItem((String)info.loadLabel(pm), info.loadIcon(pm), "URI",
					info.packageName, scheme));
			packageNames.add(info.packageName);
		}
	}

	/**
	 * Both lists must be cleared together, or stale packageNames entries would stop reload from
	 * adding rows again.
	 */
	private void clearDialers() {
		DebugLog.trace();
		dialers.clear();
		packageNames.clear();
	}

	private void loadDialers(Context context) {
		DebugLog.trace();
		addDefaultDialer(context);

		addLineDialer(context);

		for (String[] scheme : SOFTPHONE_SCHEMES) {
			addUriDialer(context, scheme[0], scheme[1]);
		}

		List<String> actionList = DialerHelper.getCallActions();
		for (String action : actionList) {
			addIntentDialers(context, action);
		}
	}

	/**
	 * Entries are tab-separated: package name, then optional start and stop times as HHMM. An
	 * entry with only the name disables the package all day. Times become minutes: 2230 gives
	 * 22*60+30 = 1350. When start is after stop the window wraps midnight, so 2200 to 0600
	 * disables from 22:00 through 05:59. Equal times make an empty window. Non-numeric times make
	 * parseInt throw NumberFormatException out of this method.
	 */
	private static boolean isDisabledNow(List<String> disabledList, String packageName) {
		boolean result = false;
		for (int i = 0; i < disabledList.size(); i++) {
			String line = disabledList.get(i);
			String[] elems = line.split("\t");
			// split returns an empty array for a line made only of tabs, so that case is just
			// logged.
			if (elems.length < 1) {
				DebugLog.warning("Can't get a disabled dialer");
			} else if (elems[0].equals(packageName)) {
				if (elems.length >= 3) {
					// Detect time.
					Time now = new Time();
					now.setToNow();
					int nowMinutes = now.hour * 60 + now.minute;
					int start = Integer.parseInt(elems[1]);
					int stop = Integer.parseInt(elems[2]);
					start = start / 100 * 60 + start % 100;
					stop = stop / 100 * 60 + stop % 100;
					if (start <= stop) {
						if (start <= nowMinutes && nowMinutes < stop) {
							result = true;
							break;
						}
					} else {
						if (!(stop <= nowMinutes && nowMinutes < start)) {
							result = true;
							break;
						}
					}
				} else {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Applies the saved order of packageName keys. With no saved order the rows are sorted by
	 * label, ignoring case, and that order is saved so later loads follow it.
	 */
	private void sortDialers(Context context) {
		DebugLog.trace();
		List<String> savedOrder = DialerSettings.getOrderOfDialers(context);
		int packageCount = savedOrder.size();
		if (packageCount == 0) {
			DebugLog.info("Order of dialer list is empty");
			// Sort items by their label if the ordered list is empty.
			Collections.sort(dialers, new Comparator<DialerItem>() {
				@Override
				public int compare(DialerItem item1, DialerItem item2) {
					return item1.label.compareToIgnoreCase(item2.label);
				}
			});
			for (int i = 0; i < dialers.size(); i++) {
				DialerItem item = dialers.get(i);
				if (item != null) {
					savedOrder.add(item.packageName);
				}
			}
			DialerSettings.setOrderOfDialers(context, savedOrder);
			return;
		}

		// Moves each row whose key matches a saved entry to just after the rows already placed;
		// unlisted rows keep their relative order after them, and saved names with no row are
		// ignored. Example: rows A, B, C with saved order C, A become C, A, B.
		int orderedEndIndex = 0;
		int dialerCount = dialers.size();
		for (int i = 0; i < packageCount; i++) {
			for (int j = 0; j < dialerCount; j++) {
				DialerItem item = dialers.get(j);
				if (item.packageName.equals(savedOrder.get(i))) {
					// Removing and reinserting at orderedEndIndex keeps the size at dialerCount,
					// so j stays in range.
					dialers.remove(item);
					dialers.add(orderedEndIndex, item);
					orderedEndIndex++;
				}
			}
		}
	}

	/**
	 * The adapter is built on the dialers list itself, so the which value passed to onItemSelected
	 * is the index getDialer expects, as long as the list isn't changed while the dialog is shown.
	 */
	Dialog createDialog(Context context, final DialerCallback callback, View titleView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(titleView);
		ListAdapter adapter = new DialerAdapter(context, dialers);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onItemSelected(which);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onCancel();
			}
		});
		return builder.create();
	}

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		super.finalize();
	}

	/**
	 * Re-reads the disabled settings and checks the current time for each row, so calls at
	 * different times can remove different rows; the iterator's remove keeps the loop valid while
	 * deleting.
	 */
	void removeDisabledDialers(Context context) {
		DebugLog.trace();
		List<String> disabledList = DialerSettings.getDisabledDialers(context);
		Iterator<DialerItem> iter = dialers.iterator();
		while (iter.hasNext()) {
			DialerItem item = iter.next();
			if (isDisabledNow(disabledList, item.packageName)) {
				iter.remove();
			}
		}
	}

	/**
	 * An index out of range throws IndexOutOfBoundsException.
	 */
	DialerItem getDialer(int index) {
		return dialers.get(index);
	}

	/**
	 * Returns the first row whose key equals packageName, or null; for default rows the key is the
	 * "default..." string.
	 */
	DialerItem findDialer(String packageName) {
		DialerItem result = null;
		for (DialerItem item : dialers) {
			if (item.packageName.equals(packageName)) {
				result = item;
				break;
			}
		}
		return result;
	}

	int getDialerCount() {
		return dialers.size();
	}

	/**
	 * Clearing first lets the lists be rebuilt from scratch, so apps installed or removed since
	 * the last load are picked up.
	 */
	void reload(Context context) {
		DebugLog.trace();
		clearDialers();
		loadDialers(context);
		sortDialers(context);
	}

	private static class DialerAdapter extends ArrayAdapter<DialerItem> {
		DialerAdapter(Context context, List<DialerItem> dialerList) {
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, dialerList);
		}

		/**
		 * Places a 48dp icon left of the label with 10dp of padding, both scaled by screen
		 * density; at density 2.0 that is a 96px square icon and 20px of padding.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text1 = (TextView)view.findViewById(android.R.id.text1);
			DialerItem item = getItem(position);
			if (item != null) {
				float density = text1.getResources().getDisplayMetrics().density;
				int size = (int)(48.0F * density);
				// setBounds is needed because setCompoundDrawables, unlike the WithIntrinsicBounds
				// variant, draws the drawable at the bounds it already has.
				item.icon.setBounds(0, 0, size, size);
				text1.setCompoundDrawables(item.icon, null, null, null);
				text1.setCompoundDrawablePadding((int)(10.0F * density + 0.5F));
			}
			return view;
		}
	}
}
