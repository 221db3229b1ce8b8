/*
 * Launches a dialer or call screen for a phone number. dial picks the path: a dial-type action, or
 * the default-dialer flag on Android 5.0 and later, goes through launchDefaultDialer, and any
 * other action goes straight to dialNumber with DialerHelper's call action, telecom package and
 * activity. launchDefaultDialer resolves an activity in the default dialer package, falls back to
 * scanning installed ACTION_DIAL handlers, and then calls dialNumber. dialNumber either opens a
 * built URI or starts an explicit component and retries other call actions on failure. All members
 * are static and share no state.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

class DialerLauncher {

    /**
     * View and send count as dial actions here, so intents carrying them are sent to a dialer
     * rather than placing a call.
     */
    static boolean isDialAction(final String action) {
        DebugLog.trace();

        final boolean result = Intent.ACTION_DIAL.equals(action)
                || Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_SEND.equals(action);

        DebugLog.info("Action for starting dialpad is " + result);
        return result;
    }

    private static boolean launchDefaultDialer(final Context context,
                                               final String number) {
        DebugLog.trace();

        String dialerPack = DialerHelper.getDefaultDialerPackage();
        String dialerActivity = DialerHelper
                .resolveDialerActivity(context, Intent.ACTION_DIAL, dialerPack);

        // Fall back to any installed dialer, preferring the stock dialer or contacts app
        if (dialerActivity == null) {
            DebugLog.verbose("'" + dialerPack + "' isn't supported");
            // The query uses a tel URI only to find activities that handle ACTION_DIAL; the number
            // itself is not used here.
            final Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:***"));

            final List<ResolveInfo> resolvedIntentActivities = context
                    .getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            // The loop keeps the last handler it sees unless a stock dialer or contacts package
            // stops it early. If the list is empty, dialerActivity stays null and dialerPack keeps
            // the default package name.
            if (resolvedIntentActivities != null) {
                for (final ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                    final ActivityInfo activityInfo = resolvedIntentInfo.activityInfo;
                    dialerPack = activityInfo.applicationInfo.packageName;
                    dialerActivity = activityInfo.name;

                    if (dialerPack.endsWith("android.dialer")
                            || dialerPack.endsWith("android.contacts")) {
                        break;
                    }
                }
            }
        }

        return dialNumber(context, number, Intent.ACTION_DIAL, dialerPack,
                dialerActivity);
    }

    static boolean dial(final Context context, final String action,
                        final String data, final boolean isUseDefaultDialer) {
        DebugLog.trace();

        // The flag only applies on API 21 and later; below that, the choice depends on the action
        // alone.
        if (isUseDefaultDialer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return launchDefaultDialer(context, data);

        } else if (isDialAction(action)) {
            return launchDefaultDialer(context, data);

        } else {
            return dialNumber(context, data, DialerHelper.getCallAction(),
                    DialerHelper.getTelecomPackage(), DialerHelper.getCallActivityName());
        }
    }

    private static boolean startUriIntent(final Context context, final Intent intent) {
        try {
            DebugLog.info("URI: " + intent.getDataString());

            // setFlags replaces any flags already on the intent. NEW_TASK is needed because
            // startActivity is called from a Context that may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            context.startActivity(intent);
            return true;

        } catch (final Exception exception) {
            DebugLog.verbose("'" + intent.getDataString() + "' isn't supported");
            return false;
        }
    }

    private static boolean startComponentIntent(final Context context,
                                                final Intent intent, final String dialerPack, final String dialerActivity) {
        try {
            DebugLog.info(
                    "*** " + intent.getAction() + " ***" + "\n" + dialerPack + " / " + dialerActivity);

            // setClassName makes the intent explicit, so only this package and activity can
            // receive it.
            intent.setClassName(dialerPack, dialerActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            context.startActivity(intent);
            return true;

        } catch (final Exception exception) {
            DebugLog.verbose("'" + intent.getAction() + "' isn't supported");
            return false;
        }
    }

    static boolean dialNumber(final Context context, final String number,
                              final String action, final String dialerPack, final String dialerActivity) {
        DebugLog.trace();
        boolean result = true;

        // For the "URI" action, dialerActivity serves as the prefix and the number is
        // appended verbatim, e.g. "abc:" + "123" gives "abc:123". dialerPack is ignored and the
        // system picks the handler.
        if ("URI".equals(action)) {
            final Uri uri = Uri.parse(dialerActivity + number);

            DebugLog.info("Phone number: " + number);
            result = startUriIntent(context,
                    new Intent(Intent.ACTION_VIEW, uri));

        } else {

            // For the telecom package, a broadcast of true is sent before the first attempt, and a
            // broadcast of false follows only if every attempt fails.
            if (DialerHelper.getTelecomPackage().equals(dialerPack)) {
                DialerBroadcasts.sendUseDefaultDialer(context, true);
            }

            final Uri uri = Uri.fromParts("tel", number, null);

            DebugLog.info("Phone number: " + number);
            if (!startComponentIntent(context, new Intent(action, uri),
                    dialerPack, dialerActivity)) {

                result = false;
                final List<String> callActions = DialerHelper.getCallActions();
                // Removing the failed action stops the retry loop from repeating it.
                callActions.remove(action);

                // Retry the same package with the remaining call actions
                for (final String nextAction : callActions) {
                    // Each remaining action resolves its own activity in the same package; result
                    // stays false unless one of them starts.
                    final String nextActivity = DialerHelper.resolveDialerActivity(
                            context, nextAction, dialerPack);

                    if (startComponentIntent(context, new Intent(nextAction, uri),
                            dialerPack, nextActivity)) {
                        result = true;
                        break;
                    }
                }

                if (!result && DialerHelper.getTelecomPackage().equals(dialerPack)) {
                    DialerBroadcasts.sendUseDefaultDialer(context, false);
                }
            }
        }

        // In the URI branch, result is whatever startUriIntent returned. Otherwise it is true when
        // the first start or any retry succeeded.
        return result;
    }

}
