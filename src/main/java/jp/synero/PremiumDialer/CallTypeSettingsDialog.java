/*
 * Activity that shows one dialog for managing the saved call-type list, where each entry pairs a
 * name and a dial code with a dialer. The dialog shown is chosen by dialogId: add, edit, options,
 * delete, initialize or notes. onCreate loads the row index, name, code and dialer from the intent
 * or from saved state, and onCreateDialog maps the id to a builder method. Add and edit share one
 * editor, whose OK handler runs checks in a fixed order before writing through DialerSettings.
 * Cancelling any dialog finishes the activity, and so does a completed confirm.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

public class CallTypeSettingsDialog extends AutoSelectSettingsDialogBase {
	/**
	 * Logs the instance hash when the object is collected, pairing with the onCreate and onDestroy
	 * traces to follow instance lifetimes.
	 */
	@Override
	public void finalize() throws Throwable {
        DebugLog.traceInstance(hashCode());
        super.finalize();
    }

    // Dialog variables
	private int callTypeId;
	/**
	 * Values the activity was opened with; the editor prefills its fields from them, and the OK
	 * handler compares against them to skip writing an unchanged entry.
	 */
	private String callTypeName;
	private String callTypeCode;
    /**
     * Dialer value as stored for the entry; when it starts with "launch", onCreate parses a
     * shortcut intent from it.
     */
    private String callTypeDialer;

	// Dialog
	private Dialog createAddDialog() {
        // Add and edit differ only in title; whether OK adds or edits is decided by callTypeId,
        // not by which builder was used.
        DebugLog.trace();
        return createEditorDialog(getString(R.string.add));
    }

	private Dialog createDeleteDialog() {
        DebugLog.trace();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
	    builder.setTitle(R.string.delete);
	    // The message is the entry name followed by the confirmation text, so callTypeName must
	    // already be set from the intent or saved state.
	    builder.setMessage(callTypeName + getString(R.string.delete_confirm));
	    builder.setPositiveButton(R.string.yes,	new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
                    DebugLog.debug("Yes");
	                //削除実行
	                DialerSettings.removeCallType(activityContext, callTypeId);
	                // The removal above is keyed only by callTypeId, so the row index passed in
	                // must still point at the entry named in the message.
	                finish();
	            }
	        });
	    builder.setNegativeButton(R.string.no,	new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
                    DebugLog.debug( "No" );
		        	 finish();
	            }
	        });
	    // Back or touching outside also finishes, so no exit from this dialog leaves an empty
	    // activity open.
	    builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

	            @Override
	            public void onCancel(DialogInterface dialog) {
                    DebugLog.trace();
	                finish();
	            }
	        });

	    return builder.create();
	}

	private Dialog createEditDialog() {
        DebugLog.trace();
        return createEditorDialog(getString(R.string.edit));
    }

	private Dialog createInitializeDialog() {
        DebugLog.trace();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(R.string.initialize);
        // The message joins the call-type settings title with the confirm text, naming which
        // settings group the reset affects.
        builder.setMessage( getString(R.string.select_dialer_call_type_settings_title) + getString(R.string.initialize_confirm) );
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DebugLog.debug( "Yes" );
                        // Resets the whole call-type list, not only the current row; callTypeId
                        // plays no part here.
                        DialerSettings.resetCallTypeSettings(activityContext);
                        Toast.makeText(
                                getApplicationContext(), R.string.initialized_settings, Toast.LENGTH_SHORT
                        ).show();
                        finish();
                    }

                }
        );
        builder.setNegativeButton(
	        R.string.no,
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
                    DebugLog.debug("No");
                    finish();
	            }
	        });
        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

	            @Override
	            public void onCancel(DialogInterface dialog) {
                    DebugLog.trace();
                    finish();
	            }
	        });

        return builder.create();
    }

	private Dialog createNotesDialog() {
        DebugLog.trace();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.setTitle(R.string.dialog_notes_title);
	    // Purely informational: the single button and cancel both finish without touching
	    // settings.
	    builder.setMessage( R.string.select_dialer_call_type_notes_message );
	    builder.setPositiveButton(
	    		R.string.close,
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
                        DebugLog.debug( "Close" );
	                    finish();
	                }
	            }
	        );
	    builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

	            @Override
	            public void onCancel(DialogInterface dialog) {
                    DebugLog.trace();
	                finish();
	             }
	        });

	    return builder.create();
	}

	private Dialog createOptionsDialog() {
        DebugLog.trace();
        // Item order matters: index 0 is edit and index 1 is delete, matching the switch below.
        CharSequence str[] = {getString(R.string.edit), getString(R.string.delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(callTypeName);
        builder.setItems(str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    DebugLog.debug( "id=" + id );
                    // The chosen id is written into dialogId before it is shown, so the editor's
                    // later dismissDialogSafely(dialogId) calls refer to the dialog actually on
                    // screen; picking Edit sets 1 and opens the editor titled edit.
                    switch (id) {
                    case 0:
                        // edit dialog
                        dialogId = 1;
                        break;
                    case 1:
                        // delete dialog
                        dialogId = 3;
                    }
                    // Unlike the other handlers, this one does not finish; the activity stays open
                    // for the next dialog.
                    showDialogSafely(dialogId);
                }
            });
        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    DebugLog.trace();
                    finish();
                }
            });
        return builder.create();
    }

	private Dialog createEditorDialog(String dialogTitle) {
        DebugLog.trace();
        LayoutInflater layoutInflater = LayoutInflater.from(activityContext);
        View view = layoutInflater.inflate(R.layout.edit_call_type, (ViewGroup) findViewById(R.id.edit_call_type));

        final EditText name = (EditText) view.findViewById(R.id.call_type_name);
        final EditText code = (EditText) view.findViewById(R.id.call_type_code);
        name.setText(callTypeName);
        code.setText(callTypeCode);
        // Row 0 keeps its name and code read-only, so only its dialer can change; the OK handler
        // skips the empty-field check for the same row.
        if (callTypeId == 0) {
            name.setEnabled(false);
            code.setEnabled(false);
        }
        final Spinner spinner	= (Spinner)view.findViewById(R.id.call_type_dialer);
        final ShortcutUtils.ShortcutAdapter adapter = new ShortcutUtils.ShortcutAdapter(
	        activityContext,
            R.layout.custom_spinner,
            new DialerList(activityContext) );

        spinner.setAdapter(adapter);

        // lastDialerPosition starts at the stored dialer's position, so the selection listener can
        // tell a real move to the picker item apart from the initial selection event.
        lastDialerPosition	= adapter.positionOf(callTypeDialer);
        // Passing false selects without animation; the listener below is attached only after this
        // call.
        spinner.setSelection(lastDialerPosition, false);

        // position 1 is the shortcut picker item
        if (lastDialerPosition == 1 ) {
            // An entry whose dialer already sits at the picker item gets a long hint toast, and
            // hintShown records that it appeared.
            Toast.makeText(
                getApplicationContext(),
                R.string.reset_launch_shortcut_hint,
                Toast.LENGTH_LONG
            ).show();
            hintShown	= true;
        }

        spinner.setOnItemSelectedListener(
	        new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DebugLog.debug("position=" + position);

                    // Launch the picker only on a move onto position 1 from elsewhere; the guard
                    // keeps the initial selection event, or a repeat of position 1, from reopening
                    // it. For example, opening an entry stored at 1 sets lastDialerPosition to 1,
                    // so the first callback does nothing.
                    if (position == 1
                            &&	lastDialerPosition != 1 ) {
                        // The editor is dismissed before the picker starts.
                        dismissDialogSafely(dialogId);
                        launchPickShortcut();
                    }
                    lastDialerPosition	= position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    DebugLog.trace();
                }
            });
        spinner.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DebugLog.trace();
                        // A long press is the way to choose another shortcut when position 1 is
                        // already selected, since onItemSelected ignores reselection; returning
                        // true consumes the press only in that case.
                        int position = spinner.getSelectedItemPosition();
                        DebugLog.info( "position: " + position );
                        if (position == 1) {
                            dismissDialogSafely(dialogId);
                            launchPickShortcut();
                            return true;
                        }
                        return false;
                    }
           	});

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
	    builder.setTitle(dialogTitle);
	    builder.setView(view);
	    builder.setPositiveButton(
	    		R.string.ok,
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
                        DebugLog.debug( "OK" );
                        String  callType_Name	= name.getText().toString();
                        String  callType_Code	= code.getText().toString();
                        int pos	= spinner.getSelectedItemPosition();
                        // The dialer string comes from the adapter at the selected position;
                        // shortcutIntent is passed so the picker item can resolve to the chosen
                        // shortcut.
                        String callType_Dialer = adapter.getPackageNameAt(pos, shortcutIntent);
                        DebugLog.info("[" + callTypeId + "] "
                                + callType_Name + " : " + callType_Code + " : " + callType_Dialer);

                        // A shortcut item with no shortcut picked yet cannot be saved, so the
                        // picker is opened again instead of storing the entry.
                        if ( pos == 1 ) {
                            if (shortcutIntent == null ) {
                                Toast.makeText(getApplicationContext(),
                                    R.string.unselect_shortcut_error,
                                    Toast.LENGTH_SHORT).show();
                                launchPickShortcut();
                                return;
                            }
                        }

                        // An empty name or code is rejected for every row except row 0, whose
                        // fields are disabled in the editor.
                        if (callTypeId != 0) {
                            if ( callType_Name.equals("")
                                    || callType_Code.equals("") ) {
                                showPopup(R.string.none_setting_error);
                                return;
                            }
                        }

                        // 重複チェック
                        List<String> list =
                                DialerSettings.getCallTypeSettings( activityContext );
                        // Each stored row is a tab-separated name, code and dialer. The current
                        // row is skipped by index, while a new entry (callTypeId -1) is compared
                        // against all rows. A match on either name or code rejects the input.
                        for ( int i = 0; i < list.size(); i++ ) {
                            if ( i != callTypeId ) {    // 自分自身はチェックしない
                                String[] args = list.get(i).split("\t");
                                if ( args.length < 3) {
                                    // 通常はここを通ることはない
                                    DebugLog.verbose( "Can't get a call type name, code and dialer" );
                                    continue;
                                }

                                String name = args[0];
                                // The typed code is compared with the encodeSlashes form of the
                                // stored code, not with the raw stored text.
                                String encodedCode = DialerSettings.encodeSlashes(args[1]);
                                if ( callType_Name.equals(name)
                                        || callType_Code.equals(encodedCode) ) {
                                    // 同一設定があったとき
                                    showPopup(R.string.same_setting_error);
                                    return;
                                }
                            }
                        }

                        // コードチェック
                        try {
                            // Only whether building and applying the pattern throws matters; the
                            // match result against the empty string is just logged.
                            boolean result = "".matches(DialerSettings.toCodePattern(callType_Code));
                            DebugLog.info("Code check result is " + result);
                        } catch (Exception e) {
                            showPopup(R.string.illegal_code_error);
                            return;
                        }

                        //自動発信チェック
                        if( checkAutoSelectRestriction(callType_Code) ){
                            return;
                        }

                        // A negative id, which is the default when the intent carries none, means
                        // a new entry; zero or above edits that row.
                        if ( callTypeId < 0 ) { // 新規追加
                            DialerSettings.addCallType( activityContext,
                                callType_Name,
                                callType_Code, callType_Dialer);
                            Toast.makeText(getApplicationContext(),
                                getString(
                                    R.string.added_setting,
                                    callType_Name),
                                Toast.LENGTH_SHORT).show();
                        } else {    //編集
                            // If name, code and dialer all equal the values the activity opened
                            // with, nothing is written. A null original dialer never compares
                            // equal, so that case always writes.
                            if (callType_Name.equals(callTypeName)
                                    && callType_Code.equals(callTypeCode)
                                    && callType_Dialer.equals(callTypeDialer)) {
                                // nop
                            } else {
                                DialerSettings.editCallType(
                                    activityContext,
                                    callTypeId,
                                    callType_Name,
                                    callType_Code,
                                    callType_Dialer);
                            }
                        }
                        // Reached only after every check above has passed and any write is done;
                        // each failed check returns before this.
                        finish();
                    }

                }
        );
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DebugLog.debug("Cancel");
                        finish();
                    }
                }
        );
        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    DebugLog.trace();
                    finish();
                }
            } );
        return builder.create();
    }

	//********************************************************ライフサイクル
	@Override
	public void onCreate(Bundle savedInstanceState) {
        DebugLog.traceInstance(hashCode());
        super.onCreate(savedInstanceState);

        // With saved state, the fields come from the bundle and no dialog is shown here; the
        // fresh-start path below reads the same keys from the intent and then shows the dialog for
        // dialogId.
        if (savedInstanceState != null) {
            DebugLog.verbose("Activity is rebooted" );
            // -1 is the default when the key is missing, which the editor treats as a new entry.
            callTypeId      = savedInstanceState.getInt("EXTRA_CALL_TYPE_ID", -1);
            callTypeName    = savedInstanceState.getString("EXTRA_CALL_TYPE_NAME");
            callTypeCode    = savedInstanceState.getString("EXTRA_CALL_TYPE_CODE");
            callTypeDialer  = savedInstanceState.getString("EXTRA_CALL_TYPE_DIALER");
        } else {
            Intent intent = getIntent();
            if (intent == null) {
                DebugLog.error("Can't get the intent");
                finish();
                return;
            }

            callTypeId = intent.getIntExtra("EXTRA_CALL_TYPE_ID", -1);
            callTypeName = intent.getStringExtra("EXTRA_CALL_TYPE_NAME");
            callTypeCode = intent.getStringExtra("EXTRA_CALL_TYPE_CODE");
            callTypeDialer = intent.getStringExtra("EXTRA_CALL_TYPE_DIALER");
            // A dialer starting with "launch" holds a shortcut; parsing it into shortcutIntent
            // lets the editor save the picker item without a fresh pick.
            if (callTypeDialer != null
                    && callTypeDialer.startsWith("launch")) {
                shortcutIntent	= ShortcutUtils.parseIntent(callTypeDialer);
            }

            showDialogSafely(dialogId);
        }
    }

	@Override
	public Dialog onCreateDialog(int id) {
        DebugLog.debug("id=" + id);

        // Ids 0 to 5 map to add, edit, options, delete, initialize and notes; the options list
        // switches to 1 or 3.
        switch (id) {
        case 0:
            return createAddDialog();
        case 1:
            return createEditDialog();
        case 2:
            return createOptionsDialog();
        case 3:
            return createDeleteDialog();
        case 4:
            return createInitializeDialog();
        case 5:
            return createNotesDialog();
        }

        // Any other id finishes the activity and returns null, so no dialog is shown.
        finish();
        return null;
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
        // The same keys as the intent extras are used, so onCreate can restore from either source.
        outState.putInt("EXTRA_CALL_TYPE_ID", callTypeId);
        outState.putString("EXTRA_CALL_TYPE_NAME", callTypeName);
        outState.putString("EXTRA_CALL_TYPE_CODE", callTypeCode);
        outState.putString("EXTRA_CALL_TYPE_DIALER", callTypeDialer);
    }

}
