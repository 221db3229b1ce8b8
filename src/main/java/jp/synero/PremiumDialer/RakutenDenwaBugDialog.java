/*
 * Shows a notice dialog about a problem with another calling service and backs it with a
 * notification. BugNotifier posts the notification with createIntent's intent as its tap target.
 * onYesClicked cancels the notification once the user confirms.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RakutenDenwaBugDialog extends NotificationDialog {
	/**
	 * Both methods use the same icon id as the notification key. dismiss cancels the
	 * notification that showActionNotice posts.
	 */
	static class BugNotifier {
		static void dismiss(Context context) {
			DebugLog.trace();
			NotificationHelper.cancelNotification(context, R.mipmap.ic_rakuten_denwa);
		}

		static void showActionNotice(Context context) {
			DebugLog.trace();
			Intent intent = createIntent(context);
			NotificationHelper.showNotification(context, R.mipmap.ic_rakuten_denwa, intent,
				"楽天でんわの不具合",
				"タップして確認します（必須）", 1, true);
		}
	}

	/**
	 * Builds the intent that opens this dialog, with its title, message and URL as extras.
	 * showActionNotice uses this same intent for the notification.
	 */
	public static Intent createIntent(Context context) {
		DebugLog.trace();

		Intent intent = new Intent(context, RakutenDenwaBugDialog.class);
		intent.putExtra("EXTRA_TITLE",
			"楽天でんわの不具合");
		intent.putExtra("EXTRA_MESSAGE",
			"楽天でんわ側の問題による不具合があります。Webサイトで詳細を今すぐ確認しますか？");
		intent.putExtra("EXTRA_URL",
			"https://dialer-app.example/important_notification/premium_dialer#rakuten_denwa_bug");

		return intent;
	}

	@Override
	protected void onYesClicked() {
		DebugLog.trace();
		super.onYesClicked();
		BugNotifier.dismiss(activityContext);
	}

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(hashCode());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		DebugLog.traceInstance(hashCode());
		super.onDestroy();
	}
}
