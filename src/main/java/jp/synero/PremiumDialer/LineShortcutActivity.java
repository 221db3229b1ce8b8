package jp.synero.PremiumDialer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class LineShortcutActivity extends ActivityBase {
    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(this.hashCode());

        super.finalize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(this.hashCode());
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        DebugLog.info("Received intent: " + action);
        // Turning the LINE components off here keeps them from staying enabled after LINE has been
        // removed.
        if (!DialerHelper.isLineInstalled(activityContext)) {
            Toast.makeText(getApplicationContext(), R.string.line_isnt_installed,
                    Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Line isn't installed");
            DialerHelper.setDialUsingLineEnabled(activityContext, false);
            DialerHelper.setLineShortcutEnabled(activityContext, false);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                (!Intent.ACTION_CREATE_SHORTCUT.equals(action))) {
            // On Android O and later, a direct launch stops at this alert; only the launcher's
            // create-shortcut flow goes on to build the shortcut.
            PopupDialog.showMessageId(activityContext, R.string.create_shortcut_alert_over_android_oreo);
        } else {
            Intent shortcutIntent = new Intent();

            // The shortcut's icon, name and target intent go into the same extras for both
            // delivery routes below.
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri
                    .parse("line://call/dialpad")));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_line));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.line_premium_call));

            if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
                // The launcher that asked for a shortcut receives it as this activity's result.
                setResult(RESULT_OK, shortcutIntent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.creating_shortcut,
                        Toast.LENGTH_SHORT).show();
                // A direct launch on older versions hands the same extras to the launcher as an
                // install broadcast.
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(shortcutIntent);
            }
        }

        // Reached on every branch, so the activity shows no screen of its own.
        finish();
    }

    @Override
    public void onDestroy() {
        DebugLog.traceInstance(this.hashCode());

        super.onDestroy();
    }
}
