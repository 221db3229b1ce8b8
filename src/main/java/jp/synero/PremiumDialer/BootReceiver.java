/*
 * Re-applies stored dial settings to the app's components whenever this receiver gets a broadcast.
 * onReceive treats ACTION_USER_PRESENT as an unlock and any other action, or a null intent, as a
 * boot, and passes that to restoreSettingsOnBoot. That method syncs the dialer-selection and LINE
 * components with stored preferences. Depending on the flag, it also posts install and policy
 * notices.
 */
package jp.synero.PremiumDialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.trace();

        String intentAction = null;
        if (intent != null) {
            intentAction = intent.getAction();
        }
        DebugLog.info("Received intent: " + intentAction);
        restoreSettingsOnBoot(context, !Intent.ACTION_USER_PRESENT.equals(intentAction));
    }

    public static void restoreSettingsOnBoot(Context context, boolean expectsNotification) {
        DebugLog.debug("reboot=" + expectsNotification);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        boolean selectDialer = prefs.getBoolean("select_dialer", false);
        // Dial selection is switched off and saved as off when contact permissions are gone, so
        // the components below are disabled to match.
        if (selectDialer && !PermissionChecker.hasPermissions(context, PermissionChecker.PermissionLists.CONTACT_PERMISSIONS)) {
            editor.putBoolean("select_dialer", false).commit();
            selectDialer = false;
        }
        DialerHelper.setSelectDialerEnabled(context, selectDialer);
        DialerHelper.setCallShortcutEnabled(context, selectDialer);
        boolean lineInstalled = DialerHelper.isLineInstalled(context);
        // The LINE call menu follows its preference, default on, but only when LINE is installed.
        // Its shortcut follows installation alone.
        DialerHelper.setDialUsingLineEnabled(context, lineInstalled && prefs.getBoolean("add_line_premium_call_menu", true));
        DialerHelper.setLineShortcutEnabled(context, lineInstalled);
        if (expectsNotification) {
            // Old keys are dropped once the other app is installed; until then, each boot posts
            // its install notification.
            if (prefs.contains("disable_auto_screen_off") || prefs.contains("disable_vibration")) {
                if (DialerHelper.isComfortableCallInstalled(context)) {
                    editor.remove("disable_auto_screen_off");
                    editor.remove("disable_vibration");
                    editor.commit();
                } else {
                    ComfortableCallInstallDialog.InstallNotifier.postInstallNotification(context);
                }
            }
            if (!prefs.getBoolean("completely_free_of_charge", false) && prefs.contains("select_dialer")) {
                CompletelyFreeOfChargeDialog.FreeNotice.showDialogNotice(context);
            }
            if (!prefs.getBoolean("user_policy_accepted", false) && prefs.contains("select_dialer")) {
                FutureDevelopmentPolicyDialog.PolicyNotifier.show(context);
            }
        }
        // This runs on unlock too. With no extension installed it posts a notice, and on unlock
        // only it also opens the install dialog in a new task.
        if (!prefs.getBoolean("extension_install", false) && prefs.contains("select_dialer")) {
            if (DialerHelper.isPremiumExtensionInstalled(context)) {
                editor.putBoolean("extension_install", true).commit();
            } else {
                ExtensionInstallDialog.InstallNotifier.show(context);
                if (!expectsNotification) {
                    context.startActivity(ExtensionInstallDialog.createIntent(context).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                }
            }
        }
    }
}
