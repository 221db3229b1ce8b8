/*
 * Shows a one-off notice activity whose only content is a non-cancelable alert with a Close
 * button. Closing stores the boolean preference "completely_free_of_charge" as true, cancels the
 * matching notification and finishes the activity. FreeNotice is the entry point from elsewhere:
 * showDialogNotice posts a notification that launches this activity through createIntent, and
 * dismiss removes it. The same resource id R.string.completely_free_of_charge_message keys both
 * notification calls, so they must stay in step.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class CompletelyFreeOfChargeDialog extends DialogBase
{

    /**
     * Builds an explicit intent for this activity; FreeNotice uses it as the notification's tap
     * target.
     */
    public static Intent createIntent(final Context context)
    {
        DebugLog.trace();
        return new Intent(context, CompletelyFreeOfChargeDialog.class);
    }

    @Override
    public void finalize() throws Throwable
    {
        DebugLog.traceInstance(hashCode());
        super.finalize();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        DebugLog.traceInstance(hashCode());
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, and the framework restores
        // dialogs opened through showDialog, so calling it again would stack a second copy.
        if (savedInstanceState != null) {
            DebugLog.verbose("Activity is rebooted");
            return;
        }
        // R.string.app_name is reused as the managed dialog id, so onCreateDialog must switch on
        // the same value.
        showDialogSafely(R.string.app_name);
    }

    @Override
    public Dialog onCreateDialog(final int id)
    {
        DebugLog.debug("id=" + id);
        final Dialog dialog;
        switch (id) {
        // Only this id builds a dialog; any other id falls through to the default branch.
        case R.string.app_name:
            final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.completely_free_of_charge_title);
            builder.setMessage(R.string.completely_free_of_charge_message);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton)
                {
                    DebugLog.debug("Close");
                    // commit writes synchronously and returns only after the flag is stored, so it
                    // is persisted before the activity finishes.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activityContext).edit();
                    editor.putBoolean("completely_free_of_charge", true);
                    editor.commit();
                    // Cancels the notification that showDialogNotice posted under the same id.
                    FreeNotice.dismiss(activityContext);
                    CompletelyFreeOfChargeDialog.this.finish();
                }
            });
            // With cancellation off, Back or an outside touch cannot dismiss the alert, so Close
            // is the only way out and the flag is always set on exit.
            builder.setCancelable(false);
            dialog = builder.create();
            break;
        default:
            // An unknown id produces no dialog and ends the activity, so it never stays open with
            // nothing on screen.
            dialog = null;
            finish();
            break;
        }
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        DebugLog.traceInstance(hashCode());
        super.onDestroy();
    }

    /**
     * Groups the notification side of this notice; both methods use only the given context and
     * hold no state.
     */
    static class FreeNotice
    {

        static void dismiss(final Context context)
        {
            DebugLog.trace();
            NotificationHelper.cancelNotification(context, R.string.completely_free_of_charge_message);
        }

        /**
         * Posts a notification under the message resource id; tapping it opens this dialog.
         * dismiss cancels it using the same id.
         */
        static void showDialogNotice(final Context context)
        {
            DebugLog.trace();
            final Intent intent = CompletelyFreeOfChargeDialog.createIntent(context);
            NotificationHelper.showNotification(context, R.string.completely_free_of_charge_message, intent, context
                    .getText(R.string.completely_free_of_charge_title), context.getText(R.string.important_notification_text),
                    1, true);
        }
    }
}
