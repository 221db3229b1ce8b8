/*
 * Hosts one prefix dialog at a time, chosen by the inherited dialogId. The dialogs are an option
 * menu (2) that leads to edit (1) or delete (3), an add form (0), and a confirmation that resets
 * all prefixes (4). onCreate takes the prefix index, name, code and icon from the launching
 * intent, or after a restart from the state written by onSaveInstanceState, and then shows the
 * dialog. Add and edit share one form that validates input and writes through DialerSettings. Each
 * button and cancel path finishes the activity, except a choice in the option menu, which shows
 * the next dialog, and an OK rejected by validation, which shows a popup instead.
 */
package jp.synero.PremiumDialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class PrefixSettingsDialog extends ExtendedDialogBase {
	
	//================================================================================
	// Properties
	//================================================================================

	private int prefixId;
	private String prefixName;
	/**
	 * Full stored code, which may carry a ":leading" suffix. It is passed unchanged as the old
	 * code to removePrefix and editPrefix.
	 */
	private String prefixCode;
	private String prefixIcon;

	/**
	 * Same form as edit. With the empty fields and id -1 sent for Add, the form starts blank and
	 * OK adds a new entry.
	 */
	private Dialog createAddDialog() {
		DebugLog.trace();
		
		return createPrefixFormDialog(getString(R.string.add));
	}
	
	private Dialog createDeleteDialog() {
		DebugLog.trace();

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		
		builder.setTitle(R.string.delete);
		builder.setMessage(prefixName + getString(R.string.delete_confirm));
		
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("Yes");
				
				// The index and code come from the launching intent or saved state; they are not
				// read again from settings.
				DialerSettings.removePrefix(activityContext, prefixId, prefixCode);

				finish();
			}
		});
		
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("No");
				
				finish();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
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
		
		return createPrefixFormDialog(getString(R.string.edit));
	}
	
	private Dialog createInitializeDialog() {
		DebugLog.trace();

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		
		builder.setTitle(R.string.initialize);
		builder.setMessage(getString(R.string.select_dialer_prefix_settings_title) + getString(R.string.initialize_confirm));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("Yes");

				DialerSettings.resetPrefixSettings(activityContext);
				
				Toast.makeText(getApplicationContext(), R.string.initialized_settings, Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
		
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("No");
				
				finish();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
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
		
		// Make a menu
		final CharSequence list[] = new CharSequence[] {
				getString(R.string.edit),
				getString(R.string.delete),
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		Drawable drawable = DialerHelper.getDialerIcon(activityContext, prefixIcon);
		
		builder.setIcon(drawable);
		builder.setTitle(prefixName);
		
		builder.setItems(list, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("id=" + id);

				// Menu items map to onCreateDialog ids: Edit to 1 and Delete to 3. Any other index
				// leaves dialogId unchanged before showDialogSafely.
				switch (id) {
				case 0:
					dialogId = 1;
					break;
				case 1:
					dialogId = 3;
					break;
				default:
					break;
				}

				// The inherited dialogId is reassigned, not only passed, so it names the dialog
				// now being shown.
				showDialogSafely(dialogId);
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				DebugLog.trace();

				finish();
			}
		});
		
		return builder.create();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private Dialog createPrefixFormDialog(String title) {
		// Builds the shared add/edit form, filled in from the fields. A stored code "12:3" puts
		// "12" in the code field, ticks the box and puts "3" in the leading code field, while "12"
		// leaves the box unticked. An empty code, as sent for Add, splits into one empty token, so
		// the code field starts empty.
		DebugLog.trace();
		
		View view = LayoutInflater.from(activityContext).inflate(R.layout.edit_prefix, (ViewGroup)findViewById(R.id.edit_prefix));
		
		final EditText nameEditText = (EditText)view.findViewById(R.id.prefix_name);
		final EditText codeEditText = (EditText)view.findViewById(R.id.prefix_code);
		
		final CheckBox deleteLeadingCheckBox = (CheckBox)view.findViewById(R.id.delete_leading);
		
		final EditText leadingCodeEditText = (EditText)view.findViewById(R.id.leading_code);
		final TextView rightSentence = (TextView)view.findViewById(R.id.delete_leading_right_sentence);

		nameEditText.setText(prefixName);
		
		final String[] prefixCodes = prefixCode.split(":");
		codeEditText.setText(prefixCodes[0]);
		
		if (prefixCodes.length > 1) {
			
			deleteLeadingCheckBox.setChecked(true);
			leadingCodeEditText.setText(prefixCodes[1]);
		}

		// The colors of the checkbox label, the leading code field and the sentence after it
		// follow the tick state. They are set once here and again on every change.
		boolean checked = deleteLeadingCheckBox.isChecked();
		int textColor = ThemeColors.getTextColor(activityContext, checked);
		
		deleteLeadingCheckBox.setTextColor(textColor);
		leadingCodeEditText.setTextColor(ThemeColors.getDefaultTextColor(activityContext, checked));
		rightSentence.setTextColor(textColor);
		
		deleteLeadingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DebugLog.trace();
				
				int checkedTextColor = ThemeColors.getTextColor(activityContext, isChecked);
				deleteLeadingCheckBox.setTextColor(checkedTextColor);
				leadingCodeEditText.setTextColor(ThemeColors.getDefaultTextColor(activityContext, isChecked));
				rightSentence.setTextColor(checkedTextColor);
				
				if (!isChecked)
					leadingCodeEditText.clearFocus();
			}
		});

		leadingCodeEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DebugLog.trace();
				
				if (!deleteLeadingCheckBox.isChecked())
					deleteLeadingCheckBox.setChecked(true);

				// Touching the leading code field ticks the box. Returning false lets the field
				// still take focus and place the cursor.
				return false;
			}
		});
		
		rightSentence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugLog.trace();
				
				// Tapping the sentence after the field toggles the box, just as tapping its label
				// does.
				deleteLeadingCheckBox.setChecked(!deleteLeadingCheckBox.isChecked());
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		
		builder.setTitle(title);
		builder.setView(view);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("OK");
				
				String prefixName = nameEditText.getText().toString();
				String prefixCode = codeEditText.getText().toString();
				boolean deleteLeadingCode = deleteLeadingCheckBox.isChecked();
				String leadingCode = leadingCodeEditText.getText().toString();
				
				// A ticked box appends ":" and the leading code, or "0" when that field is blank.
				// So code "12" with a blank field gives "12:0", and with the box unticked gives
				// "12". A ticked box with an empty code still gives ":0", which passes the empty
				// check below.
				String code = prefixCode + (deleteLeadingCode ? (":" + (leadingCode.equals("") ? "0" : leadingCode)) : "");
				DebugLog.info("[" + prefixId + "] " + prefixName + " : " + code);

				if (prefixName.equals("") || code.equals("")) {
					showPopup(R.string.none_setting_error);
					return;
				}
				
				List<String> prefix_settings = DialerSettings.getPrefixSettings(activityContext);
				// Rejects a name or full code equal to any other stored entry. The entry at
				// prefixId is skipped, so saving an unchanged edit is not a clash; for an add (-1)
				// every entry is checked. Stored entries without a tab are ignored.
				for (int i = 0; i < prefix_settings.size(); i++) {
					if (i == prefixId)
						continue;
					
					String pref_nam_and_code = prefix_settings.get(i);
					
					String[] prefix = pref_nam_and_code.split("\t");
					if (prefix.length < 2) {
						DebugLog.warning("Can't get a prefix name and code");
						continue;
					}
					
					if (prefixName.equals(prefix[0]) || code.equals(prefix[1])) {
						showPopup(R.string.same_setting_error);
						return;
					}
				}
				
				// An edit is written only when the name or full code changed. The icon is kept,
				// and the old code is passed alongside the new one.
				if (prefixId < 0) {
					DialerSettings.addPrefix(activityContext, prefixName, code, prefixIcon);

					Toast.makeText(getApplicationContext(), getString(R.string.added_setting, prefixName), Toast.LENGTH_SHORT).show();
				} else if (!prefixName.equals(PrefixSettingsDialog.this.prefixName) || !code.equals(PrefixSettingsDialog.this.prefixCode)) {
					DialerSettings.editPrefix(activityContext, prefixId, prefixName, code, PrefixSettingsDialog.this.prefixCode, prefixIcon);
				}

				finish();
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				DebugLog.debug("Cancel");

				finish();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				DebugLog.trace();

				finish();
			}
		});
		
		return builder.create();
	}

	//================================================================================
	// Override
	//================================================================================

	@Override
	public void finalize() throws Throwable {
		DebugLog.traceInstance(hashCode());
		
		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.traceInstance(hashCode());

		super.onCreate(savedInstanceState);

		// The activity is being re-initialized after previously being shut down
		if (savedInstanceState != null) {
			DebugLog.warning("Activity is rebooted");
			
			// After a restart the fields come from onSaveInstanceState, and onCreate returns
			// without calling showDialogSafely.
			prefixId = savedInstanceState.getInt("EXTRA_PREFIX_ID", -1);
			prefixName = savedInstanceState.getString("EXTRA_PREFIX_NAME");
			prefixCode = savedInstanceState.getString("EXTRA_PREFIX_CODE");
			prefixIcon = savedInstanceState.getString("EXTRA_PREFIX_ICON");
			
			return;
		}
		
		Intent intent = getIntent();
		if (intent == null) {
			DebugLog.error("Can't get the intent");
			finish();
			return;
		}

		// Missing extras leave prefixId at -1 and the strings null. The initialize launch sends
		// only a dialog id, and createInitializeDialog reads none of these fields.
		prefixId = intent.getIntExtra("EXTRA_PREFIX_ID", -1);
		prefixName = intent.getStringExtra("EXTRA_PREFIX_NAME");
		prefixCode = intent.getStringExtra("EXTRA_PREFIX_CODE");
		prefixIcon = intent.getStringExtra("EXTRA_PREFIX_ICON");
		
		// dialogId is inherited and is not assigned in this class before this call.
		showDialogSafely(dialogId);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debug("id=" + id);

		// Ids 0 to 4 build the dialogs; any other id finishes the activity and returns null.
		switch(id) {
		// Add prefix
		case 0:
			return createAddDialog();
		// Edit prefix
		case 1:
			return createEditDialog();
		// Options prefix
		case 2:
			return createOptionsDialog();
		// Delete prefix
		case 3:
			return createDeleteDialog();
		// Initialize prefix
		case 4:
			return createInitializeDialog();
		default:
			break;
		}
		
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

		// Uses the same keys as the intent extras, so onCreate reads both sources the same way.
		outState.putInt("EXTRA_PREFIX_ID", prefixId);
		outState.putString("EXTRA_PREFIX_NAME", prefixName);
		outState.putString("EXTRA_PREFIX_CODE", prefixCode);
		outState.putString("EXTRA_PREFIX_ICON", prefixIcon);
	}	
}
