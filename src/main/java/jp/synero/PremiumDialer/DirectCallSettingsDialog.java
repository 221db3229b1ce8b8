/*
 * Runs as a dialog-only activity that edits the list of direct call entries kept by
 * DialerSettings. The inherited dialogId picks which dialog onCreateDialog builds: 0 add, 1 edit,
 * 2 an options menu that leads to edit or delete, 3 delete, and 4 a reset of all entries. The
 * entry being worked on arrives as intent extras: id, name, parallel number and label arrays, and
 * a dialer string. These are saved and restored under the same keys across recreation. Each dialog
 * ends the activity with finish() on its final button or on cancel, unless a validation popup or
 * the shortcut picker is launched instead.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

public class DirectCallSettingsDialog extends AutoSelectSettingsDialogBase {
  /**
   * Index of the entry in DialerSettings.getDirectCallSettings. The extra's default of -1 means a
   * new entry, which makes OK add rather than edit and leaves the number spinner enabled.
   */
  private int callId;
  private String callName;
  /**
   * Parallel to callLabels: the number spinner position indexes both arrays, so they must have the
   * same length.
   */
  private String[] callNumbers;
  private String[] callLabels;
  /**
   * Dialer string of the entry; one starting with "launch" is parsed into the inherited
   * shortcutIntent in onCreate.
   */
  private String callDialer;

  private Dialog createAddDialog() {
    DebugLog.trace();
    return createEditorDialog(getString(R.string.add));
  }

  private Dialog createDeleteDialog() {
    DebugLog.trace();
    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
    builder.setTitle(R.string.delete);
    builder.setMessage(callName + getString(R.string.delete_confirm));
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("Yes");
            // callId is the same list index that the duplicate check on OK compares against.
            DialerSettings.removeDirectCall(activityContext, callId);
            finish();
          }
        });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("No");
            finish();
          }
        });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
    builder.setMessage(getString(R.string.select_dialer_direct_call_settings_title)
        + getString(R.string.initialize_confirm));
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("Yes");
            // The toast is shown from the application context, which outlives this activity once
            // finish() runs on the next line.
            DialerSettings.resetDirectCallSettings(activityContext);
            Toast.makeText(getApplicationContext(), R.string.initialized_settings, Toast.LENGTH_SHORT).show();
            finish();
          }
        });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("No");
            finish();
          }
        });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        DebugLog.trace();
        finish();
      }
    });
    return builder.create();
  }

  private Dialog createOptionsDialog() {
    DebugLog.trace();
    final CharSequence[] items = {
      getString(R.string.edit),
      getString(R.string.delete)
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
    builder.setTitle(callName);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        DebugLog.debug("id=" + item);
        // Menu item 0 maps to the edit dialog id 1 and item 1 to the delete dialog id 3. Storing
        // it in dialogId means a later refreshDialog, such as after a validation popup, reopens
        // that dialog rather than this menu.
        switch (item) {
          case 0:
            dialogId = 1;
            break;
          case 1:
            dialogId = 3;
            break;
        }
        showDialogSafely(dialogId);
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        DebugLog.trace();
        finish();
      }
    });
    return builder.create();
  }

  /**
   * Builds the shared add/edit form: a name field, a number spinner filled from callNumbers and
   * callLabels, and a dialer spinner whose position 1 needs a picked shortcut. OK validates in
   * order (shortcut chosen, non-empty name, number not used by another entry, auto-select
   * restriction) and stops at the first failure. Only a full pass writes to DialerSettings and
   * finishes.
   */
  private Dialog createEditorDialog(String title) {
    DebugLog.trace();
    View layout =
      LayoutInflater.from(activityContext).inflate(R.layout.edit_direct_call,
          (ViewGroup) findViewById(R.id.edit_direct_call));

    final EditText nameField = (EditText) layout.findViewById(R.id.direct_call_name);
    nameField.setText(callName);

    final Spinner numberSpinner = (Spinner) layout.findViewById(R.id.direct_call_number);
    ArrayAdapter<String> adapter =
      new ArrayAdapter<String>(activityContext, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Each item reads number then bracketed label, e.g. numbers {"111"} with labels {"Home"} give
    // "111 [Home]". A null callNumbers throws here, so both array extras must be present.
    for (int index = 0; index < callNumbers.length; index++) {
      adapter.add(callNumbers[index] + " [" + callLabels[index] + "]");
    }
    numberSpinner.setAdapter(adapter);
    // An existing entry keeps its number, so on OK an edit only compares name and dialer.
    if (callId >= 0) {
      numberSpinner.setEnabled(false);
    }

    final Spinner dialerSpinner = (Spinner) layout.findViewById(R.id.direct_call_dialer);
    final ShortcutUtils.ShortcutAdapter dialerAdapter =
      new ShortcutUtils.ShortcutAdapter(activityContext, R.layout.custom_spinner, new DialerList(activityContext));
    dialerSpinner.setAdapter(dialerAdapter);
    // lastDialerPosition is set before the listener is attached, so the initial selection, or a
    // replayed one, matches it and does not open the shortcut picker.
    lastDialerPosition = dialerAdapter.positionOf(callDialer);
    dialerSpinner.setSelection(lastDialerPosition, false);
    // Position 1 on open means the entry already uses a shortcut, so a long toast hint is shown
    // and the inherited hintShown flag is set.
    if (lastDialerPosition == 1) {
      Toast.makeText(getApplicationContext(), R.string.reset_launch_shortcut_hint, Toast.LENGTH_LONG).show();
      hintShown = true;
    }
    dialerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        DebugLog.debug("position=" + position);
        // Only a change onto position 1 opens the picker, with the editor dismissed first. The
        // position is recorded afterwards, so moving away and back to 1 opens the picker again.
        if ((position == 1) && (lastDialerPosition != 1)) {
          dismissDialogSafely(dialogId);
          launchPickShortcut();
        }
        lastDialerPosition = position;
      }
      public void onNothingSelected(AdapterView<?> adapterView) {
        DebugLog.trace();
      }
    });
    // Spinner does not report reselecting the current item, so a long press is the way to pick
    // another shortcut while position 1 is already selected. Returning false elsewhere lets
    // default long-click handling run.
    dialerSpinner.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View view) {
        DebugLog.trace();
        int position = dialerSpinner.getSelectedItemPosition();
        DebugLog.info("position: " + position);
        if (position == 1) {
          dismissDialogSafely(dialogId);
          launchPickShortcut();
          return true;
        }
        return false;
      }
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
    builder.setTitle(title);
    builder.setView(layout);
    builder.setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("OK");
            String name = nameField.getText().toString();
            int numberPosition = numberSpinner.getSelectedItemPosition();
            // The selected spinner position indexes both parallel arrays, so the stored label
            // always matches the chosen number.
            String number = callNumbers[numberPosition];
            String label = callLabels[numberPosition];
            int dialerPosition = dialerSpinner.getSelectedItemPosition();
            String dialer = dialerAdapter.getPackageNameAt(dialerPosition, shortcutIntent);
            DebugLog.info("[" + callId + "] " + name + " : " + number + " : " + dialer);
            // Position 1 without a picked shortcut is refused, and the picker is reopened instead
            // of saving.
            if ((dialerPosition == 1) && (shortcutIntent == null)) {
              Toast.makeText(getApplicationContext(), R.string.unselect_shortcut_error,
                  Toast.LENGTH_SHORT).show();
              launchPickShortcut();
            } else if (name.equals("")) {
              // showPopup starts PopupDialog. When it returns, ExtendedDialogBase reshows the
              // dialog for dialogId, since the button click has already closed this one.
              showPopup(R.string.no_name_error);
            } else {
              List<String> settings = DialerSettings.getDirectCallSettings(activityContext);
              // Stored entries are tab-separated with the number in the second field; lines with
              // fewer than four fields are logged and skipped. The entry's own index is skipped so
              // an edit keeps its number. Example: with callId 2 and "111" stored only at index 2,
              // there is no error; "111" at index 0 gives same_number_error.
              for (int index = 0; index < settings.size(); index++) {
                if (index == callId) {
                  continue;
                }
                String[] tokens = settings.get(index).split("\t");
                if (tokens.length < 4) {
                  DebugLog.verbose("Can't get a call type name, number, label and dialer");
                } else if (number.equals(tokens[1])) {
                  showPopup(R.string.same_number_error);
                  return;
                }
              }
              // A true result means the inherited auto-select rule refused the number; nothing is
              // saved and the activity stays open.
              if (checkAutoSelectRestriction(number)) {
                return;
              }
              if (callId < 0) {
                DialerSettings.addDirectCall(activityContext, name, number, label, dialer);
                Toast.makeText(getApplicationContext(),
                    getString(R.string.added_setting, name), Toast.LENGTH_SHORT).show();
              } else {
                // Writes only when the name or dialer changed; number and label cannot differ
                // because the number spinner is disabled for existing entries.
                if (!name.equals(callName) || !dialer.equals(callDialer)) {
                  DialerSettings.editDirectCall(activityContext, callId, name, number, label, dialer);
                }
              }
              finish();
            }
          }
        });
    builder.setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            DebugLog.debug("Cancel");
            finish();
          }
        });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        DebugLog.trace();
        finish();
      }
    });
    return builder.create();
  }
  
  @Override
  public void finalize() throws Throwable {
    DebugLog.traceInstance(hashCode());
    super.finalize();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    DebugLog.traceInstance(hashCode());
    super.onCreate(savedInstanceState);
    // Restores the fields saved in onSaveInstanceState and returns without calling
    // showDialogSafely or parsing callDialer again.
    if (savedInstanceState != null) {
      DebugLog.verbose("Activity is rebooted");
      callId = savedInstanceState.getInt("EXTRA_DIRECT_CALL_ID", -1);
      callName = savedInstanceState.getString("EXTRA_DIRECT_CALL_NAME");
      callNumbers = savedInstanceState.getStringArray("EXTRA_DIRECT_CALL_NUMBERS");
      callLabels = savedInstanceState.getStringArray("EXTRA_DIRECT_CALL_LABELS");
      callDialer = savedInstanceState.getString("EXTRA_DIRECT_CALL_DIALER");
      return;
    }

    Intent intent = getIntent();
    if (intent == null) {
      DebugLog.error("Can't get the intent");
      finish();
      return;
    }

    callId = intent.getIntExtra("EXTRA_DIRECT_CALL_ID", -1);
    callName = intent.getStringExtra("EXTRA_DIRECT_CALL_NAME");
    callNumbers = intent.getStringArrayExtra("EXTRA_DIRECT_CALL_NUMBERS");
    callLabels = intent.getStringArrayExtra("EXTRA_DIRECT_CALL_LABELS");
    callDialer = intent.getStringExtra("EXTRA_DIRECT_CALL_DIALER");
    if ((callDialer != null) && callDialer.startsWith("launch")) {
      shortcutIntent = ShortcutUtils.parseIntent(callDialer);
    }
    // dialogId was already read from the intent by ExtendedDialogBase.onCreate, which runs inside
    // super.onCreate above.
    showDialogSafely(dialogId);
  }

  @Override
  public Dialog onCreateDialog(int id) {
    DebugLog.debug("id=" + id);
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
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    DebugLog.traceInstance(hashCode());
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("EXTRA_DIRECT_CALL_ID", callId);
    savedInstanceState.putString("EXTRA_DIRECT_CALL_NAME", callName);
    savedInstanceState.putStringArray("EXTRA_DIRECT_CALL_NUMBERS", callNumbers);
    savedInstanceState.putStringArray("EXTRA_DIRECT_CALL_LABELS", callLabels);
    savedInstanceState.putString("EXTRA_DIRECT_CALL_DIALER", callDialer);
  }
}
