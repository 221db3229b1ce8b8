/*
 * Adds to DialogBase a dialogId, taken from the EXTRA_DIALOG_ID intent extra or from saved state.
 * It also provides a way to show a validation popup that, once it returns, reshows the dialog for
 * dialogId through refreshDialog.
 */
package jp.synero.PremiumDialer;

import android.content.Intent;
import android.os.Bundle;

public class ExtendedDialogBase extends DialogBase {
  /**
   * Request code that onActivityResult checks to know a PopupDialog has finished; any result code
   * counts.
   */
  protected static final int REQUEST_CODE_POPUP = 10000;

  protected int dialogId;

  protected void refreshDialog() {
    DebugLog.trace();
    showDialogSafely(dialogId);
  }

  protected void showPopup(int messageId) {
    DebugLog.trace();
    Intent intent = new Intent(activityContext, PopupDialog.class);
    intent.putExtra("EXTRA_ICON_ID", android.R.drawable.ic_dialog_alert);
    intent.putExtra("EXTRA_TITLE_ID", R.string.dialog_alert_title);
    intent.putExtra("EXTRA_MESSAGE_ID", messageId);
    startActivityForResult(intent, REQUEST_CODE_POPUP);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    DebugLog.traceInstance(hashCode());
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_POPUP) {
      refreshDialog();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    DebugLog.traceInstance(hashCode());
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      dialogId = savedInstanceState.getInt("EXTRA_DIALOG_ID", -1);
      return;
    }

    Intent intent = getIntent();
    // Without an intent, dialogId keeps Java's default of 0; with an intent but no extra, it
    // becomes -1.
    if (intent == null) {
      return;
    }

    dialogId = intent.getIntExtra("EXTRA_DIALOG_ID", -1);
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    DebugLog.traceInstance(hashCode());
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("EXTRA_DIALOG_ID", dialogId);
  }
}
