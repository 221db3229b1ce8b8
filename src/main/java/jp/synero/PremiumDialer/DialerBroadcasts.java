/*
 * Sends broadcasts to the premium extension: a call-log insert event, the stored prefix settings,
 * and whether to act as the default dialer. Each intent is limited with setPackage to one package.
 * packageNames lists the receivers for shareAllPrefixSettings and holds one entry, the premium
 * extension.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * 拡張機能へのブロードキャスト送信をします。
 */
class DialerBroadcasts {
	
	/**
	 * Filled once, from DialerHelper, when the class loads.
	 */
	private static final String packageNames[] = {
		DialerHelper.getPremiumExtensionPackage(),
	};

	/**
	 * 通話ログの挿入イベントを拡張機能に対して送信します。
	 * @param context コンテキスト
	 * @param callerNumber 電話番号
	 */
	static void sendCallLogInsert(Context context, String callerNumber) {
		DebugLog.trace();
		// The number travels as a tel: URI in the intent data, for example tel:0312345678.
		context.sendBroadcast(new Intent("jp.synero.intent.action.ACTION_INSERT_CALL_LOG",
				Uri.fromParts("tel", callerNumber, null))
				.setPackage(DialerHelper.getPremiumExtensionPackage()));
	}

	/**
	 * プレフィクス発信設定を全ての拡張機能に対して送信します。
	 */
	static void shareAllPrefixSettings(Context context) {
		for (String packageName : packageNames) {
			sharePrefixSettings(context, packageName);
		}
	}

	/**
	 * プレフィクス発信設定を拡張機能に対して送信します。
	 */
	static void sharePrefixSettings(Context context, String packageName) {
		DebugLog.debug("packageName=" + packageName);
		// Sends the raw "prefixSettings" string from the default shared preferences; the extra is
		// null when the setting was never saved.
		context.sendBroadcast(new Intent("jp.synero.PremiumDialer.SHARE_PREFIX_SETTINGS")
				.setPackage(packageName)
				.putExtra("prefixSettings", PreferenceManager.getDefaultSharedPreferences(context)
						.getString("prefixSettings", null)));
	}

	/**
	 * 標準ダイヤルアプリとして使用する・しないを設定する
	 */
	static void sendUseDefaultDialer(Context context, boolean use) {
		DebugLog.trace();
		context.sendBroadcast(new Intent("jp.synero.PremiumDialer.USE_DEFAULT_DIALER")
				.setPackage(DialerHelper.getPremiumExtensionPackage())
				.putExtra("use", use));
	}

}
