/*
 * Shows the future development policy as a notification-backed dialog built on NotificationDialog,
 * with title, message and link ids in the intent. PolicyNotifier posts a notification keyed by the
 * policy message id that reopens this dialog, and cancels it by the same key. Only Yes records
 * acceptance: it sets user_policy_accepted to true and cancels the notification. No has no
 * override here, so it does only what NotificationDialog does.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class FutureDevelopmentPolicyDialog extends NotificationDialog {
  static class PolicyNotifier {
    static void dismiss(Context context) {
      DebugLog.trace();
      NotificationHelper.cancelNotification(context, R.string.future_development_policy_message);
    }

    static void show(Context context) {
      DebugLog.trace();
      NotificationHelper.showNotification(
          context,
          R.string.future_development_policy_message,
          createIntent(context),
          context.getText(R.string.important_notification_title),
          context.getText(R.string.important_notification_text),
          1,
          true);
    }
  }

  public static Intent createIntent(Context context) {
    DebugLog.trace();
    Intent intent = new Intent(context, FutureDevelopmentPolicyDialog.class);
    intent.putExtra("EXTRA_TITLE_ID", R.string.important_notification_title);
    intent.putExtra("EXTRA_MESSAGE_ID", R.string.future_development_policy_message);
    intent.putExtra("EXTRA_URL_ID", R.string.future_development_policy_url);
    return intent;
  }

  @Override
  protected void onYesClicked() {
    DebugLog.trace();
    super.onYesClicked();
    // commit writes synchronously, so the flag is stored before the notification is cancelled.
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityContext).edit();
    editor.putBoolean("user_policy_accepted", true);
    editor.commit();
    PolicyNotifier.dismiss(activityContext);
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
