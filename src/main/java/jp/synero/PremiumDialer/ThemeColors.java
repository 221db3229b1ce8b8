/*
 * Reads text colors from attributes of the context's current theme. getDefaultTextColor switches
 * to the inverse text-color attributes before Honeycomb, while getTextColor always reads the
 * normal ones.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.os.Build;

/**
 * テーマカラーのスタイル情報を返します。
 */
class ThemeColors {
	/**
	 * テーマカラーよりスタイル情報を取得します。
	 * @param context コンテキスト
	 * @param resId リソースID
	 * @return 取得したスタイルの色
	 */
	@SuppressWarnings("deprecation")
	static int resolveThemeColor(Context context, int resId) {
		DebugLog.trace();
		// Requests a single attribute, so index 0 holds it; 0, which is transparent, is returned
		// when the attribute holds no color.
		return context.getTheme().obtainStyledAttributes(
				new int [] { resId }).getColor(0, 0);
	}
	
	static int getDefaultTextColor(Context context, boolean primary) {
		DebugLog.trace();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return resolveThemeColor(context, primary ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary);
		} else {
			return resolveThemeColor(context, primary ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorSecondaryInverse);
		}
	}
	
	static int getTextColor(Context context, boolean primary) {
		DebugLog.trace();
		return resolveThemeColor(context, primary ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary);
	}
}
