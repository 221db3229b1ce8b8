/*
 * Lets the user pick a shortcut name, one of the passed-in phone numbers and a dialer in an alert
 * dialog, then hands the choice back to the calling activity. onCreate fills three fields from the
 * launching intent or, after recreation, from the saved bundle, and onSaveInstanceState writes the
 * same three keys back. onCreateDialog builds the dialog only for id 0. With a non-empty name, OK
 * returns the name, the number, the dialer package name and a small icon bitmap with RESULT_OK.
 * The cancel button and cancelling the dialog both end with RESULT_CANCELED.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

// A shortcut dialog for direct calling 
public class CallShortcutDialog extends ExtendedDialogBase {
    /**
     * The initial text of the name field. phoneNumbers and phoneLabels are read as parallel
     * arrays, with label i describing number i.
     */
    private String displayName;
    private String[] phoneNumbers;
    private String[] phoneLabels;

    private Dialog buildDialog() {
        DebugLog.trace();

        LayoutInflater inflater = LayoutInflater.from(activityContext);
        View layout = inflater.inflate(R.layout.create_shortcut,
                (ViewGroup)findViewById(R.id.create_shortcut));

        final EditText nameField = (EditText)layout.findViewById(R.id.shortcut_name);
        nameField.setText(displayName);

        final Spinner numberSpinner = (Spinner)layout.findViewById(R.id.shortcut_number);
        ArrayAdapter<String> numberAdapter = new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item);
        numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Each spinner entry reads "number [label]" and is added in array order, so a spinner
        // position is also an index into phoneNumbers, which the OK handler relies on. phoneLabels
        // must be at least as long as phoneNumbers.
        for (int i = 0; i < phoneNumbers.length; i++) {
            numberAdapter.add(phoneNumbers[i] + " [" + phoneLabels[i] + "]");
        }
        numberSpinner.setAdapter(numberAdapter);

        final Spinner dialerSpinner = (Spinner)layout.findViewById(R.id.shortcut_dialer);
        // Position 0 of this adapter is a "select dialer" placeholder, and real dialers start at
        // position 1.
        final DialerAdapter dialerAdapter = new DialerAdapter(activityContext, R.layout.custom_spinner, new DialerList(activityContext));
        dialerSpinner.setAdapter(dialerAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(R.string.create_call_directly_shortcut_title);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.debug("OK");

                String shortcutName = nameField.getText().toString();
                // The spinner position maps straight back to the raw number, without the label
                // text.
                String shortcutNumber = phoneNumbers[numberSpinner.getSelectedItemPosition()];
                int dialerPosition = dialerSpinner.getSelectedItemPosition();
                // If the placeholder is still selected, the dialer name is "select" and the icon
                // is the app launcher icon.
                String shortcutDialer = dialerAdapter.getDialerName(dialerPosition);
                Bitmap dialerIcon = dialerAdapter.getIcon(dialerPosition);
                DebugLog.info(shortcutName + " : " + shortcutNumber + " : " + shortcutDialer);

                // An empty name returns without setting a result or finishing, so the activity
                // stays open after the popup.
                if (shortcutName.equals("")) {
                    showPopup(R.string.no_name_error);
                    return;
                }

                // Return the result to the caller activity
                Intent result = new Intent();
                result.putExtra("EXTRA_SHORTCUT_NAME", shortcutName);
                result.putExtra("EXTRA_SHORTCUT_NUMBER", shortcutNumber);
                result.putExtra("EXTRA_SHORTCUT_DIALER", shortcutDialer);
                result.putExtra("EXTRA_DIALER_ICON", dialerIcon);
                finishWithResult(result);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.debug("Cancel");

                cancel();
            }
        });
        // Dismissing the dialog without a button, for example with back, takes the same
        // RESULT_CANCELED path as the cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DebugLog.trace();

                cancel();
            }
        });

        return builder.create();
    }

    private void cancel() {
        DebugLog.trace();

        setResult(RESULT_CANCELED, null);
        finish();
    }

    private void finishWithResult(Intent result) {
        DebugLog.trace();

        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void finalize() throws Throwable {
        DebugLog.traceInstance(this.hashCode());

        super.finalize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(this.hashCode());

        super.onCreate(savedInstanceState);

        // After recreation the fields come from the bundle written in onSaveInstanceState, and the
        // dialog is not requested again here.
        if (savedInstanceState != null) {  // Being rebooted
            DebugLog.verbose("Activity is rebooted");

            displayName = savedInstanceState.getString("EXTRA_DISPLAY_NAME");
            phoneNumbers = savedInstanceState.getStringArray("EXTRA_PHONE_NUMBERS");
            phoneLabels = savedInstanceState.getStringArray("EXTRA_PHONE_LABELS");
        } else {  // Started by caller activity
            Intent intent = getIntent();
            // Without an intent there are no numbers to offer, so the activity ends as cancelled.
            if (intent == null) {
                DebugLog.error("Can't get the intent");

                cancel();
                return;
            }

            displayName = intent.getStringExtra("EXTRA_DISPLAY_NAME");
            phoneNumbers = intent.getStringArrayExtra("EXTRA_PHONE_NUMBERS");
            phoneLabels = intent.getStringArrayExtra("EXTRA_PHONE_LABELS");

            showDialogSafely(dialogId);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        DebugLog.debug("id=" + id);

        // Any other id ends the activity as cancelled instead of building a dialog.
        if (id != 0) {
            cancel();
            return null;
        }

        return buildDialog();
    }

    @Override
    public void onDestroy() {
        DebugLog.traceInstance(this.hashCode());

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.traceInstance(this.hashCode());

        super.onSaveInstanceState(outState);

        outState.putString("EXTRA_DISPLAY_NAME", displayName);
        outState.putStringArray("EXTRA_PHONE_NUMBERS", phoneNumbers);
        outState.putStringArray("EXTRA_PHONE_LABELS", phoneLabels);
    }

    /**
     * Prepends one placeholder row to the dialers from DialerList, so every real position is
     * offset by one. With 3 dialers getCount is 4, and position 2 is dialer index 1.
     */
    static class DialerAdapter extends BaseDialerAdapter {
        DialerAdapter(Context context, int resource, DialerList list) {
            super(context, resource, list);
        }

        @Override
        public int getCount() {
            return items.getDialerCount() + 1;
        }

        @Override
        public DialerList.DialerItem getItem(int position) {
            if (getItemId(position) == 0) {
                return new DialerList.DialerItem(context.getString(R.string.select_dialer),
                        context.getResources().getDrawable(R.mipmap.ic_launcher), null, null, null);
            } else {
                return items.getDialer(position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            // Position 0 and anything out of range both map to id 0, which getItem, getIcon and
            // getDialerName treat as the placeholder. With 3 dialers, positions -1, 0 and 4 all
            // give 0.
            if ((position <= 0) || (position >= getCount())) {
                return 0;
            } else {
                return position;
            }
        }

        Bitmap getIcon(int position) {
            DebugLog.trace();

            Drawable icon;
            if (getItemId(position) == 0) {
                icon = context.getResources().getDrawable(R.mipmap.ic_launcher);
            } else {
                icon = items.getDialer(position - 1).icon;
            }

            // Renders the drawable into a square bitmap 16 dp on a side. At density 2.0 that is 32
            // by 32 pixels.
            int size = (int)(16 * context.getResources().getDisplayMetrics().density);
            Bitmap iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            return iconBitmap;
        }

        String getDialerName(int position) {
            DebugLog.trace();

            if (getItemId(position) == 0) {
                // The literal "select" marks that no dialer was chosen.
                return "select";
            } else {
                return items.getDialer(position - 1).packageName;
            }
        }
    }
}
