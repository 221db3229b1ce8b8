/*
 * Shows a notification-backed dialog about installing an extension, built on NotificationDialog
 * with title, message and link resource ids passed as intent extras. InstallNotifier posts the
 * notification, keyed by the message resource id and opening this dialog through createIntent, and
 * cancels it by the same key. Both Yes and No, after NotificationDialog's own handling, set the
 * extension_install preference to true and cancel the notification.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ExtensionInstallDialog extends NotificationDialog {
  static class InstallNotifier {
    static void dismiss(Context context) {
      DebugLog.trace();
      // Cancels by the same id that show posts under, R.string.extension_install_message.
      NotificationHelper.cancelNotification(context, R.string.extension_install_message);
    }

    static void show(Context context) {
      DebugLog.trace();
      NotificationHelper.showNotification(
          context,
          R.string.extension_install_message,
          createIntent(context),
          context.getText(R.string.important_notification_title),
          context.getText(R.string.important_notification_text),
          1,
          true);
    }
  }

  public static Intent createIntent(Context context) {
    DebugLog.trace();
    Intent intent = new Intent(context, ExtensionInstallDialog.class);
    intent.putExtra("EXTRA_TITLE_ID", R.string.important_notification_title);
    intent.putExtra("EXTRA_MESSAGE_ID", R.string.extension_install_message);
    intent.putExtra("EXTRA_URL_ID", R.string.extension_application_url);
    return intent;
  }

  /**
   * Writes extension_install = true with commit, which saves synchronously before the notification
   * is cancelled; it is called for both buttons.
   */
  private void recordInstallAccepted() {
    DebugLog.trace();
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityContext).edit();
    editor.putBoolean("extension_install", true);
    editor.commit();
    InstallNotifier.dismiss(activityContext);
  }

  @Override
  protected void onNoClicked() {
    DebugLog.trace();
    super.onNoClicked();
    recordInstallAccepted();
  }

  @Override
  protected void onYesClicked() {
    DebugLog.trace();
    super.onYesClicked();
    recordInstallAccepted();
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
