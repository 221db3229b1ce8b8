/*
 * Converts dialer-choice keys to list positions, icons and labels. A key is "select" for automatic
 * choice, "disable" for the disable entry, "launch" or "launch:" followed by an intent URI for a
 * launcher shortcut, or otherwise a dialer package name from DialerList. ShortcutAdapter places
 * the three fixed entries at positions 0 to 2 and the dialers from position 3 on. getPackageNameAt
 * and positionOf convert between positions and keys, while getIcon, getLabel and applyIcon render
 * a stored key, turning shortcut keys back into intents with parseIntent.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.widget.TextView;

/**
 * このクラスは、ダイヤラー選択項目の表記に関する処理を集めたものです。
 */
class ShortcutUtils {

	/**
	 * Adapter for the choice list. getCount adds the three fixed entries to the dialer count.
	 */
	static class ShortcutAdapter extends BaseDialerAdapter {
		/**
		 * コンストラクタ。
		 * @param context
		 * @param layoutResId
		 * @param items
		 */
		ShortcutAdapter(Context context, int layoutResId, DialerList items) {
			super(context, layoutResId, items);
		}
		
		/**
		 * ランチャキーを生成します。
		 */
		private String intentToKey(Intent intent) {
			// A null intent gives the bare key "launch", which positionOf still maps to position
			// 1.
			DebugLog.trace();
			String key;
			if (intent != null) {
				key = "launch:" + intent.toUri(0);
			} else {
				key = "launch";
			}
			return key;
		}
		
		// from Adapter
		@Override
		public int getCount() {
			// 自動選択、ランチャ、無効化の3つのエントリを追加します。
			return items.getDialerCount() + 3;
		}
		
		// from Adapter
		@Override
		public long getItemId(int position) {
			// 基本的にはposition番をそのまま返しますが、範囲外の場合は0とします。
			return (position > 0 && position < getCount()) ? position : 0;
		}
		
		// from Adapter
		@Override
		public DialerList.DialerItem getItem(int position) {
			// 先頭の3項目は固定のエントリ、それ以降はダイヤラーの一覧です。
			final int entryType = (int)getItemId(position);
			// getItemId turns positions outside 1 to getCount()-1 into 0, so they show the
			// automatic-choice entry. The fixed entries are created anew on every call. With two
			// dialers, position 4 reaches items.getDialer(1).
			switch (entryType) {
			case 0:
				// 自動選択
				return new DialerList.DialerItem(
						context.getString(R.string.select_dialer),
						context.getResources().getDrawable(R.mipmap.ic_launcher), null, null, null);
			case 1:
				// ランチャ
				return new DialerList.DialerItem(
						context.getString(R.string.launch_shortcut) + "…",
						context.getResources().getDrawable(R.mipmap.ic_launch_shortcut), null, null, null);
			case 2:
				// 無効化
				return new DialerList.DialerItem(
						context.getString(R.string.disable_call),
						context.getResources().getDrawable(R.mipmap.ic_call_disabled), null, null, null);
			default:
				// 通常のエントリ
				return items.getDialer(position - 3);
			}
		}
		
		/**
		 * 指定したインデックスに含まれるDialerItemのパッケージ名を調べます。
		 * @param position インデックス
		 * @param intent ランチャーのインテント
		 * @return パッケージ名
		 */
		String getPackageNameAt(int position, Intent intent) {
			DebugLog.trace();
			String res;
			// Uses the same position mapping as getItem, so the key always matches the row that
			// was displayed.
			final int entryType = (int)getItemId(position);
			switch (entryType) {
			case 0:
				// 自動選択
				res = "select";
				break;
			case 1:
				// ランチャ
				res = intentToKey(intent);
				break;
			case 2:
				// 無効化
				res = "disable";
				break;
			default:
				// 通常のエントリ
				res = items.getDialer(position - 3).packageName;
				break;
			}
			DebugLog.info("Package name: " + res);
			return res;
		}
		
		/**
		 * 指定したパッケージ名を持つDialerItemのインデックスを調べます。
		 * @param packageName パッケージ名
		 * @return インデックス
		 */
		int positionOf(String packageName) {
			// Inverse of getPackageNameAt. Any key starting with "launch" maps to 1. A null key,
			// or a package not in the list, falls back to 0, the automatic-choice entry.
			DebugLog.trace();
			int res;
			if ("select".equals(packageName)) {
				// 自動選択
				res = 0;
			} else if (packageName != null && packageName.startsWith("launch")) {
				// ランチャ
				res = 1;
			} else if ("disable".equals(packageName)) {
				// 無効化
				res = 2;
			} else {
				// 通常のエントリ
				res = 0;
				for (int i = 0; i < items.getDialerCount(); i ++) {
					if (items.getDialer(i).packageName.equals(packageName)) {
						// Adds the three-entry offset, so dialer index 0 maps to position 3.
						res = i + 3;
						break;
					}
				}
			}
			DebugLog.info("position: " + res);
			return res;
		}
	}
	
	/**
	 * パッケージ名より対応アイコンを返します。
	 * @param context コンテキスト
	 * @param packageName パッケージ名
	 * @param items DialerList
	 * @return ドロアブル
	 */
	static Drawable getIcon(Context context, String packageName, DialerList items) {
		// Starts with the launcher icon, which remains for null, "select", and a package not found
		// in the list.
		Drawable icon = context.getResources().getDrawable(R.mipmap.ic_launcher);
		if (packageName != null && !packageName.equals("select")) {
			if (packageName.startsWith("launch")) {
				final PackageManager pm = context.getPackageManager();
				final Intent intent = parseIntent(packageName);
				// resolveActivity returns null when no installed activity handles the intent; the
				// system delete icon then marks the shortcut as unusable.
				ResolveInfo ri = pm.resolveActivity(intent, 0);
				if (ri != null) {
					// A shortcut carrying EXTRA_SHORTCUT_DIALER takes the icon of that dialer.
					// When the dialer is not in the list, the default icon remains.
					String dialer = intent.getStringExtra("EXTRA_SHORTCUT_DIALER");
					if (dialer == null) {
						icon = ri.activityInfo.loadIcon(pm);
						if (icon == null) {
							icon = context.getResources().getDrawable(R.mipmap.ic_launch_shortcut);
						}
					} else {
						for (int i = 0; i < items.getDialerCount(); i ++) {
							if (dialer.equals(items.getDialer(i).packageName)) {
								icon = items.getDialer(i).icon;
								break;
							}
						}
					}
				} else {
					icon = context.getResources().getDrawable(android.R.drawable.ic_delete);
				}
			} else if (packageName.equals("disable")) {
				icon = context.getResources().getDrawable(R.mipmap.ic_call_disabled);
			} else {
				for (int i = 0; i < items.getDialerCount(); i ++) {
					if (packageName.equals(items.getDialer(i).packageName)) {
						icon = items.getDialer(i).icon;
						break;
					}
				}
			}
		}
		return icon;
	}
	
	/**
	 * パッケージ名よりラベルを取得します。
	 * @param context コンテキスト
	 * @param packageName パッケージ名
	 * @param items DialerList
	 * @return テキスト
	 */
	static CharSequence getLabel(Context context, String packageName, DialerList items) {
		CharSequence label = null;
		if (packageName != null && !packageName.equals("select")) {
			if (packageName.startsWith("launch")) {
				final PackageManager pm = context.getPackageManager();
				final Intent intent = parseIntent(packageName);
				ResolveInfo ri = pm.resolveActivity(intent, 0);
				CharSequence lab;
				if (ri != null) {
					// EXTRA_SHORTCUT_NAME takes precedence. Without it, the label is the
					// activity's own label, or the call_directly text when a dialer extra is
					// present.
					lab = intent.getStringExtra("EXTRA_SHORTCUT_NAME");
					if (lab == null) {
						if (intent.getStringExtra("EXTRA_SHORTCUT_DIALER") == null) {
							lab = ri.activityInfo.loadLabel(pm);
						} else {
							lab = context.getString(R.string.call_directly);
						}
					}
					// The result reads like "<launch_shortcut> (<name>)". Concatenation turns lab
					// into a plain String.
					lab = context.getString(R.string.launch_shortcut) + " (" + lab + ")";
				} else {
					lab = context.getString(R.string.launch_shortcut) + " (" + context.getString(R.string.invalid) + ")";
					// Unresolvable shortcuts are shown in red. SpannableString below copies the
					// color span from this Spanned.
					lab = Html.fromHtml("<font color=\"red\">" + lab + "</font>");
				}
				// Squeezes the whole shortcut label to 68% of its normal width.
				label = new SpannableString(lab);
				((SpannableString)label).setSpan(new ScaleXSpan(0.68f), 0, label.length(), 0);
			} else if (packageName.equals("disable")) {
				label = context.getString(R.string.disable_call);
			} else {
				for (int i = 0; i < items.getDialerCount(); i ++) {
					if (packageName.equals(items.getDialer(i).packageName)) {
						label = items.getDialer(i).label;
						break;
					}
				}
			}
		}
		// Null, "select", and unknown packages all fall back to the select_dialer text.
		if (label == null) {
			label = context.getString(R.string.select_dialer);
		}
		return label;
	}
	
	static Intent parseIntent(String key) {
		Intent intent;
		try {
			// Drops the 7-character "launch:" prefix and parses the rest as an intent URI. A bare
			// "launch" key makes substring throw, and both that and a malformed URI yield an empty
			// Intent.
			intent = Intent.parseUri(key.substring("launch".length() + 1), 0);
		} catch (Exception e) {
			intent = new Intent();
			DebugLog.error("Can't create an intent from the URI");
		}
		return intent;
	}
	
	/**
	 * パッケージ名より対応アイコンを描画します。
	 * @param context コンテキスト
	 * @param packageName パッケージ名
	 * @param textView 該当のテキストビュー
	 * @param items DialerList
	 */
	static void applyIcon(Context context, String packageName, TextView textView, DialerList items) {
		Drawable icon = getIcon(context, packageName, items);
		// Draws a 16dp icon to the right of the text with 4dp padding. At density 3.0 this gives
		// 48 px and 12 px (4 × 3 + .5, truncated).
		final int dp16 = (int)(16f * textView.getResources().getDisplayMetrics().density);
		icon.setBounds(0, 0, dp16, dp16);
		textView.setCompoundDrawables(null, null, icon, null);
		textView.setCompoundDrawablePadding((int)(4f * textView.getResources().getDisplayMetrics().density + .5f));
	}
}
