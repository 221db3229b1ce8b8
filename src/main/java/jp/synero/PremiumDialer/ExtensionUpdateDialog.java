/*
 * Shows a notification-backed dialog for an extension update, built on NotificationDialog.
 * UpdateNotifier posts a notification keyed by the update message resource id that opens this
 * dialog through createIntent, and cancels it by the same key. Either button, after
 * NotificationDialog's own handling, cancels that notification. Unlike the install dialog, no
 * preference is written here.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ExtensionUpdateDialog extends NotificationDialog {
  static class UpdateNotifier {
    static void dismiss(Context context) {
      DebugLog.trace();
      NotificationHelper.cancelNotification(context, R.string.extension_update_message);
    }

    static void show(Context context) {
      DebugLog.trace();
      NotificationHelper.showNotification(
          context,
          R.string.extension_update_message,
          createIntent(context),
          context.getText(R.string.extension_update_title),
          context.getText(R.string.normal_notification_text),
          0,
          true);
    }
  }

  public static Intent createIntent(Context context) {
    DebugLog.trace();
    Intent intent = new Intent(context, ExtensionUpdateDialog.class);
    intent.putExtra("EXTRA_TITLE_ID", R.string.extension_update_title);
    intent.putExtra("EXTRA_MESSAGE_ID", R.string.extension_update_message);
    // The link resource is the same one ExtensionInstallDialog uses.
    intent.putExtra("EXTRA_URL_ID", R.string.extension_application_url);
    return intent;
  }

  private void dismissNotification() {
    DebugLog.trace();
    UpdateNotifier.dismiss(activityContext);
  }

  @Override
  protected void onNoClicked() {
    DebugLog.trace();
    super.onNoClicked();
    dismissNotification();
  }

  @Override
  protected void onYesClicked() {
    DebugLog.trace();
    super.onYesClicked();
    dismissNotification();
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
