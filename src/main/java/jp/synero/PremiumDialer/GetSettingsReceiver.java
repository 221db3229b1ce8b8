/*
 * Answers a GET_PREFIX_SETTINGS broadcast by passing the packageName extra to
 * DialerBroadcasts.sharePrefixSettings. Any other action, or a null intent, is only logged.
 */
package jp.synero.PremiumDialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GetSettingsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.trace();
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        DebugLog.info("Received intent: " + action);
        if ("jp.synero.PremiumDialer.GET_PREFIX_SETTINGS".equals(action)) {
            DialerBroadcasts.sharePrefixSettings(context, intent.getStringExtra("packageName"));
        }
    }
}
