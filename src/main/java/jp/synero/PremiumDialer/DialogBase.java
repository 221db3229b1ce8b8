/*
 * Base activity for dialog-only screens: it turns off the open and close transition animations and
 * wraps the managed showDialog and dismissDialog calls so they do nothing while the activity is
 * finishing.
 */
package jp.synero.PremiumDialer;

import android.os.Bundle;

public class DialogBase extends ActivityBase
{

    @SuppressWarnings("deprecation")
    public void dismissDialogSafely(final int id)
    {
        DebugLog.debug("id=" + id);
        if (isFinishing()) {
            return;
        }
        try {
            dismissDialog(id);
        } catch (final Exception e) {
            DebugLog.error(e.toString());
        }
    }

    @SuppressWarnings("deprecation")
    public void showDialogSafely(final int id)
    {
        DebugLog.debug("id=" + id);
        if (isFinishing()) {
            return;
        }
        showDialog(id);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so the zero animations replace the default exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
    }
}
