/*
 * Opens a URL, or a Play Store path, in whatever app handles ACTION_VIEW. If no app can be
 * started, it shows a short toast instead of letting the exception escape.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * ブラウザを起動します。
 */
class BrowserLauncher {
	static void openUrl(Context context, String url) {
		DebugLog.trace();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			DebugLog.info("Start a browser\n" + url);
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), R.string.cant_start_browser, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't start a browser");
		}
	}
	
	static void openPlayStore(Context context, String suffix) {
		DebugLog.trace();
		String url;
		try {
			url = "https://play.google.com/" + (suffix == null ? "" : suffix);
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			DebugLog.info("Start Play Store\n" + url);
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), R.string.cant_start_play_store, Toast.LENGTH_SHORT).show();
			DebugLog.error("Can't start Play Store");
		}
	}
}
