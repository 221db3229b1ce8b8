/*
 * Builds a home-screen shortcut that dials a chosen contact's number through SelectDialerActivity.
 * The flow uses startActivityForResult with request code 2 for the permission prompt, 0 for the
 * contacts picker and 1 for CallShortcutDialog, where the number and dialer are chosen.
 * onActivityResult routes each result back to its handler. The last step draws an icon from the
 * contact photo with a gray frame and the dialer icon. It then returns the shortcut to a caller
 * that asked via ACTION_CREATE_SHORTCUT, or else broadcasts an install request. action and
 * contactUri are the state kept across recreation.
 */
package jp.synero.PremiumDialer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

public class CallShortcutActivity extends ActivityBase {

    /**
     * Launch action. ACTION_CREATE_SHORTCUT means the result goes back to the caller; any other
     * action means the shortcut is installed by broadcast.
     */
    private String action;

    /**
     * The picked contact, kept as a Uri so it can be looked up again after the activity is
     * recreated.
     */
    private Uri contactUri;

    /**
     * A result is set only when a caller asked for a shortcut; otherwise the activity just closes.
     */
    private void cancelAndFinish() {
        DebugLog.trace();
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

    private void handleContactPicked(int resultCode, Intent data) {
        DebugLog.trace();

        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            contactUri = data.getData();
        } else {
            Toast.makeText(getApplicationContext(), R.string.cant_get_contact_info, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Can't get contact info");

            cancelAndFinish();
            return;
        }

        // The Uri can point to a contact the lookup cannot read, which is handled the same way as
        // a failed pick.
        ContactLookup.ContactInfo contactInfo = ContactLookup.lookupContactFromUri(activityContext, contactUri);
        if (contactInfo == null) {
            Toast.makeText(getApplicationContext(), R.string.cant_get_contact_info, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Can't get contact info");

            cancelAndFinish();
            return;
        }

        Intent intent = new Intent(activityContext, CallShortcutDialog.class);
        intent.putExtra("EXTRA_DIALOG_ID", 0);
        intent.putExtra("EXTRA_DISPLAY_NAME", contactInfo.name);
        intent.putExtra("EXTRA_PHONE_NUMBERS", contactInfo.phoneNumbers);
        intent.putExtra("EXTRA_PHONE_LABELS", contactInfo.phoneTypes);
        // The dialog's reply returns as request 1 and is handled by handleShortcutCreated.
        startActivityForResult(intent, 1);
    }

    private void handleContactsPermission(int resultCode) {
        DebugLog.trace();
        if (resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(), R.string.cant_use_contacts, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Can't use contacts");
            cancelAndFinish();
            return;
        }
        pickContact();
    }

    private void handleShortcutCreated(int resultCode, Intent data) {
        DebugLog.trace();

        if (resultCode == RESULT_OK && data != null) {
            String displayName = data.getStringExtra("EXTRA_SHORTCUT_NAME");
            String phoneNumber = data.getStringExtra("EXTRA_SHORTCUT_NUMBER");
            String dialerComponent = data.getStringExtra("EXTRA_SHORTCUT_DIALER");
            Bitmap dialerIcon = data.getParcelableExtra("EXTRA_DIALER_ICON");

            float density = getResources().getDisplayMetrics().density;
            // The icon side is 48 density units in pixels, truncated; density 2.0 gives 96 and 1.5
            // gives 72.
            int size = (int)(48 * density);

            Bitmap contactPhoneIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(contactPhoneIcon);

            // Looks up the contact again from contactUri to get its photo, since only the Uri is
            // kept between steps.
            ContactLookup.ContactInfo contactInfo = ContactLookup.lookupContactFromUri(activityContext, contactUri);
            if (contactInfo == null) {
                Toast.makeText(getApplicationContext(), R.string.cant_get_contact_info, Toast.LENGTH_SHORT).show();
                cancelAndFinish();
                return;
            }
            Drawable contactPhoto = contactInfo.photo;
            contactPhoto.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            contactPhoto.draw(canvas);

            // Gray frame, one pixel wide per density unit
            Paint paint = new Paint();
            paint.setColor(0xFF888888);
            paint.setStyle(Paint.Style.STROKE);
            int strokeWidth = (int)getResources().getDisplayMetrics().density;
            // Draws strokeWidth nested one-pixel rectangles, each inset by one more pixel. With
            // size 96 and density 2 these are (0,0,95,95) and (1,1,94,94), while density 1.5
            // truncates to a single rectangle.
            for (int i = 0; i < strokeWidth; i++) {
                int x = size - i - 1;
                canvas.drawRect(new Rect(i, i, x, x), paint);
            }

            if (dialerIcon != null) {
                // The badge starts 30 density units in, toward the bottom-right of the 48-unit
                // icon; density 2.0 puts it at 60 px.
                int dialerIconOffset = (int)(30 * getResources().getDisplayMetrics().density);
                canvas.drawBitmap(dialerIcon, dialerIconOffset, dialerIconOffset, null);
            }

            // The tel Uri carries the number, and EXTRA_SHORTCUT_DIALER carries the chosen dialer
            // component for SelectDialerActivity.
            Intent dialIntent = new Intent(Intent.ACTION_VIEW).setClass(activityContext, SelectDialerActivity.class).setData(Uri.fromParts("tel", phoneNumber, null)).putExtra("EXTRA_SHORTCUT_DIALER", dialerComponent);
            Intent shortcutIntent = new Intent();
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, dialIntent);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, contactPhoneIcon);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, displayName);
            // Any action other than ACTION_CREATE_SHORTCUT reaches here only below Android O, as
            // onCreate stops that case on later versions.
            if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
                setResult(RESULT_OK, shortcutIntent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.creating_shortcut, Toast.LENGTH_SHORT).show();
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(shortcutIntent);
            }
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.cant_get_shortcut_info, Toast.LENGTH_SHORT).show();
            DebugLog.verbose("Can't get shortcut info");

            cancelAndFinish();
        }
    }

    private void pickContact() {
        DebugLog.trace();
        try {
            // If no activity can pick contacts, the start throws and the activity closes with a
            // toast.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.cant_use_contacts, Toast.LENGTH_SHORT).show();
            DebugLog.error("Can't use contacts");

            cancelAndFinish();
            return;
        }
        Toast.makeText(getApplicationContext(), R.string.select_person_from_contacts, Toast.LENGTH_LONG).show();
    }

    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(hashCode());

        super.finalize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.traceInstance(hashCode());

        super.onActivityResult(requestCode, resultCode, data);
        // These codes must match the ones used in pickContact, handleContactPicked and onCreate;
        // an unknown code closes the activity.
        switch (requestCode) {
            case 0:
                handleContactPicked(resultCode, data);
                return;
            case 1:
                handleShortcutCreated(resultCode, data);
                return;
            case 2:
                handleContactsPermission(resultCode);
                return;
            default:
                cancelAndFinish();
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(hashCode());

        super.onCreate(savedInstanceState);
        // On recreation the flow is not started again; the pending result arrives through
        // onActivityResult and uses the restored state.
        if (savedInstanceState != null) {
            DebugLog.verbose("Activity is rebooted");
            contactUri = savedInstanceState.getParcelable("KEY_CONTACT_INFO_URI");
            action = savedInstanceState.getString("KEY_ACTION");
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }
        DebugLog.info("Received intent: " + action);
        // From Android O on, only the ACTION_CREATE_SHORTCUT path is supported, and a direct
        // launch shows a message and closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            PopupDialog.showMessageId(activityContext, R.string.create_shortcut_alert_over_android_oreo);
            cancelAndFinish();
        } else if (PermissionChecker.hasPermissions(activityContext, PermissionChecker.PermissionLists.CONTACT_PERMISSIONS)) {
            pickContact();
        } else {
            // Without contact permissions, an explanation dialog asks first, and its result comes
            // back as request 2.
            Intent i = new Intent(activityContext, PermissionAttentionDialog.class);
            i.putExtra("EXTRA_PERMISSIONS", PermissionChecker.PermissionLists.CONTACT_PERMISSIONS);
            i.putExtra("EXTRA_FUNCTION_ID", R.string.create_call_directly_shortcut_title);
            startActivityForResult(i, 2);
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.traceInstance(hashCode());

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.traceInstance(hashCode());

        super.onSaveInstanceState(outState);
        outState.putParcelable("KEY_CONTACT_INFO_URI", contactUri);
        outState.putString("KEY_ACTION", action);
    }
}
