package jp.synero.PremiumDialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class DialUsingLineActivity extends ActivityBase
{

    private void dialViaLine(final String number)
    {
        DebugLog.trace();
        final Uri uri = Uri.parse("line://call/" + number);
        DebugLog.info("Phone number: " + number);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            DebugLog.info("Start LINE Out\n" + uri.toString());
        } catch (final Exception e) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.cant_start_dialer, getString(R.string.line_premium_call)), Toast.LENGTH_SHORT).show();
            DebugLog.error("Can't start LINE Out");
        }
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
        final Intent intent = getIntent();
        DebugLog.info("Received intent: " + (intent != null ? intent.getAction() : null));
        if (!DialerHelper.isLineInstalled(activityContext)) {
            Toast.makeText(getApplicationContext(), R.string.line_isnt_installed, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Line isn't installed");
            // Disabling both features here keeps them from offering this path again until LINE is
            // available.
            DialerHelper.setDialUsingLineEnabled(activityContext, false);
            DialerHelper.setLineShortcutEnabled(activityContext, false);
        } else {
            final String originalNumber = PhoneNumberHelper.getPhoneNumber(activityContext, intent);
            if (originalNumber != null) {
                final String number = PhoneNumberHelper.normalizeNumber(activityContext, originalNumber);
                // An empty normalized result is treated the same as having no number at all.
                if (!number.equals("")) {
                    dialViaLine(number);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.cant_get_number, Toast.LENGTH_SHORT).show();
                    DebugLog.verbose("Can't get a call number");
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.cant_get_number, Toast.LENGTH_SHORT).show();
                DebugLog.verbose("Can't get a call number");
            }
        }
        // Reached on every path, including failures, so the activity never lingers after its
        // toast.
        finish();
    }

    @Override
    public void onDestroy()
    {
        DebugLog.traceInstance(hashCode());
        super.onDestroy();
    }
}
