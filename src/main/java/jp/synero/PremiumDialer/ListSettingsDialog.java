/*
 * Hosts five dialogs for one dialer's list settings: visibility, start time, end time, default
 * dialer label and prefix label format. onCreate picks one through the inherited dialogId, and
 * onCreateDialog builds it. Visibility lives in a list of tab-separated entries from
 * DialerSettings.getDisabledDialers. loadVisibilityMode finds the entry for packageName and
 * remembers its index, and saveVisibilityMode replaces that entry, so the load must run before any
 * save. Choosing the time-window option chains visibility to start time to end time, and the
 * fields hold the times until the end dialog's OK saves them.
 */
package jp.synero.PremiumDialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.List;

public class ListSettingsDialog extends ExtendedDialogBase
{
	/**
	 * Position of this package's entry in disabledDialers, as found by loadVisibilityMode; -1
	 * means there is no entry, so saveVisibilityMode only appends.
	 */
	private int selectedDialerIndex = -1;
	/**
	 * Working copy of the disabled-dialer list; loadVisibilityMode fills it and saveVisibilityMode
	 * writes it back whole.
	 */
	private List<String> disabledDialers;
	private String packageName;

	// Times are stored as hour * 100 + minute
	private int startTime = 0;
	/**
	 * For example, 21:05 is stored as 2105 and read back as 2105 / 100 = 21 hours and 2105 % 100 =
	 * 5 minutes.
	 */
	private int endTime = 0;
	/**
	 * Taken from the system setting when the time-window option is chosen, and kept across
	 * restarts so both time pickers use the same clock style.
	 */
	private boolean is24HourFormat;

	/**
	 * Label templates. The raw template text, not the filled label, is what gets stored, so these
	 * strings must equal what DialerSettings.getPrefixLabelFormat returns for the checkmark to
	 * find the current one.
	 */
	private static final String[] formatOptions = {
		"defaultDialer (prefixName)",
		"prefixName (defaultDialer)",
		"prefixName",
	};

	private Dialog buildPrefixFormatDialog()
	{
		DebugLog.trace();

		String currentPrefixLabelFormat = DialerSettings.getPrefixLabelFormat(activityContext);
		String currentDefaultDialerLabel = DialerSettings.getDefaultDialerLabel(activityContext);
		String prefixNameLabel = getString(R.string.select_dialer_prefix_label_format_prefix_name);
		CharSequence[] items = new CharSequence[formatOptions.length];
		// Stays 0, the first format, when the stored format matches no template.
		int checked = 0;

		for (int id = 0; id < items.length; id++)
		{
			String formatOption = formatOptions[id];

			// Fills each template with the current default dialer label and the prefix name text,
			// so the user sees a real example of each format.
			items[id] = DialerSettings.fillLabelTemplate(formatOption, currentDefaultDialerLabel, prefixNameLabel);

			if (formatOption.equals(currentPrefixLabelFormat))
			{
				checked = id;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(R.string.select_dialer_prefix_label_format);
		builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("id=" + id);

				// The list index doubles as the index into formatOptions; a selection saves at
				// once and closes, with no OK step.
				DialerSettings.setPrefixLabelFormat(activityContext, formatOptions[id]);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("Cancel");
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				DebugLog.trace();
				finish();
			}
		});

		return builder.create();
	}

	private Dialog buildEndTimeDialog()
	{
		DebugLog.trace();

		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View view = inflater.inflate(R.layout.custom_timepicker,
				(ViewGroup) findViewById(R.id.custom_timepicker));
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);

		timePicker.setIs24HourView(is24HourFormat);
		// Splits the stored hhmm value into hour and minute; a time that was never set, 0, opens
		// at 0:00.
		timePicker.setCurrentHour(endTime / 100);
		timePicker.setCurrentMinute(endTime % 100);

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(R.string.end_time);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("OK");

				// Packs the picker back into hhmm, e.g. 7:45 gives 7 * 100 + 45 = 745, then saves
				// mode 1 with both times; this OK is the only place a time-window entry is
				// written.
				endTime = timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute();
				saveVisibilityMode(1);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("Cancel");
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				DebugLog.trace();
				finish();
			}
		});

		return builder.create();
	}

	private Dialog buildStartTimeDialog()
	{
		DebugLog.trace();

		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View view = inflater.inflate(R.layout.custom_timepicker,
				(ViewGroup) findViewById(R.id.custom_timepicker));
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);

		timePicker.setIs24HourView(is24HourFormat);
		timePicker.setCurrentHour(startTime / 100);
		timePicker.setCurrentMinute(startTime % 100);

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(R.string.start_time);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("OK");

				// Keeps the start time only in the field and moves on to the end time dialog;
				// nothing is saved before that dialog's OK, so cancelling there discards both
				// times.
				startTime = timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute();
				showDialogSafely(2);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("Cancel");
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				DebugLog.trace();
				finish();
			}
		});

		return builder.create();
	}

	private Dialog buildDefaultLabelDialog()
	{
		DebugLog.trace();

		LayoutInflater inflater = LayoutInflater.from(activityContext);
		View view = inflater.inflate(R.layout.edit_default_dialer_label,
				(ViewGroup) findViewById(R.id.edit_default_dialer_label));
		final EditText labelInput = (EditText) view.findViewById(R.id.default_dialer_label);

		// Prefills the current label so that OK without edits changes nothing.
		labelInput.setText(DialerSettings.getDefaultDialerLabel(activityContext));

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setTitle(R.string.select_dialer_default_dialer_label);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("OK");

				String defaultDialerLabel = labelInput.getText().toString();

				DebugLog.info("Default dialer Label: " + defaultDialerLabel);

				// An empty label is refused with a popup, and the handler returns without saving
				// or finishing.
				if (defaultDialerLabel.equals(""))
				{
					showPopup(R.string.no_label_error);

					return;
				}

				// Writes only when the label differs from the stored one.
				if (!defaultDialerLabel.equals(DialerSettings.getDefaultDialerLabel(activityContext)))
				{
					DialerSettings.setDefaultDialerLabel(activityContext, defaultDialerLabel);
				}

				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("Cancel");
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				DebugLog.trace();
				finish();
			}
		});

		return builder.create();
	}

	/**
	 * Finishes and returns null when the package is not in DialerList. The choice indices 0 always,
	 * 1 time window and 2 never must match loadVisibilityMode and saveVisibilityMode.
	 */
	private Dialog buildVisibilityDialog()
	{
		DebugLog.trace();

		// The dialog's icon and title come from this package's DialerList entry.
		DialerList dialerList = new DialerList(activityContext);
		DialerList.DialerItem dialerItem = dialerList.findDialer(packageName);

		if (dialerItem == null)
		{
			finish();
			return null;
		}

		CharSequence[] items = {
			getString(R.string.list_visibility_always),
			getString(R.string.list_visibility_never_if_specified_time),
			getString(R.string.list_visibility_never),
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

		builder.setIcon(dialerItem.icon);
		builder.setTitle(dialerItem.label);
		// loadVisibilityMode runs here, so it also fills disabledDialers and selectedDialerIndex
		// before any choice can be saved.
		builder.setSingleChoiceItems(items, loadVisibilityMode(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("id=" + id);

				if (id == 1)
				{
					// The time-window choice saves nothing yet: it records the clock style, opens
					// the start time dialog and dismisses this list so the chain continues there.
					is24HourFormat = DateFormat.is24HourFormat(activityContext);

					showDialogSafely(1);
					dialog.dismiss();

					return;
				}

				// Always and never save at once; mode 0 only removes any existing entry.
				saveVisibilityMode(id);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				DebugLog.debug("Cancel");
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				DebugLog.trace();
				finish();
			}
		});

		return builder.create();
	}

	private int loadVisibilityMode()
	{
		DebugLog.trace();

		int id = 0;

		disabledDialers = DialerSettings.getDisabledDialers(activityContext);

		for (int index = 0; index < disabledDialers.size(); index++)
		{
			String disabledDialer = disabledDialers.get(index);

			// Entry format: packageName[\tstartTime\tendTime]
			String[] elems = disabledDialer.split("\t");

			if (elems.length < 1)
			{
				DebugLog.verbose("Can't get a disabled dialer");

				continue;
			}

			String disabledPackage = elems[0];

			if (disabledPackage.equals(packageName))
			{
				// A bare package name, with fewer than three fields, means never. Three fields
				// mean the time window, and its times are parsed into startTime and endTime; a
				// non-numeric time field makes Integer.parseInt throw NumberFormatException.
				if (elems.length < 3)
				{
					id = 2;
				}
				else
				{
					id = 1;

					startTime = Integer.parseInt(elems[1]);
					endTime = Integer.parseInt(elems[2]);
				}

				// Only the first matching entry is recorded, because the loop stops there.
				selectedDialerIndex = index;

				break;
			}
		}

		// Returns 0 (always) when no entry names this package.
		return id;
	}

	private void saveVisibilityMode(int id)
	{
		DebugLog.trace();

		if (selectedDialerIndex >= 0)
		{
			// Removes the old entry by value; the index came from the first match, so
			// remove(Object) deletes that same first equal string. Without this step every save
			// would add a duplicate entry for the package.
			disabledDialers.remove(disabledDialers.get(selectedDialerIndex));
		}

		switch (id)
		{
			case 0:
							break;

			case 1:
							// For a window from 22:00 to 7:30 the entry is the package name, a
							// tab, 2200, a tab, 730.
							disabledDialers.add(packageName + "\t" + startTime + "\t" + endTime);

							break;

			case 2:
							disabledDialers.add(packageName);

							break;
		}

		// The whole list is written back, also when mode 0 only removed an entry.
		DialerSettings.setDisabledDialers(activityContext, disabledDialers);
	}

	@Override
	public void finalize() throws Throwable
	{
		DebugLog.traceInstance(hashCode());

		super.finalize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		DebugLog.traceInstance(hashCode());

		super.onCreate(savedInstanceState);

		// On restore the state comes from the bundle, including packageName, and the disabled list
		// is loaded again for the dialog that the system restores. The intent is not read and no
		// dialog is requested here.
		if (savedInstanceState != null)
		{
			DebugLog.verbose("Activity is rebooted");

			packageName = savedInstanceState.getString("EXTRA_PACKAGE_NAME");
			// Reloads the list and the entry index so a restored dialog can save. It also reads
			// the stored times, which the next two lines replace with the in-progress values from
			// the bundle, so this order must stay.
			loadVisibilityMode();
			startTime = savedInstanceState.getInt("KEY_START_TIME");
			endTime = savedInstanceState.getInt("KEY_END_TIME");
			is24HourFormat = savedInstanceState.getBoolean("KEY_IS_HOUR_FORMAT");

			return;
		}

		Intent intent = getIntent();

		if (intent == null)
		{
			DebugLog.error("Can't get the intent");

			finish();

			return;
		}

		packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");

		// Shows the dialog picked by the inherited dialogId; a launch without the package extra
		// leaves packageName null.
		showDialogSafely(dialogId);
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		DebugLog.debug("id=" + id);

		switch (id)
		{
			case 0:
							// Ids 0 to 4 choose the dialog; any other id finishes the activity and
							// returns null.
							return buildVisibilityDialog();

			case 1:
							return buildStartTimeDialog();

			case 2:
							return buildEndTimeDialog();

			case 3:
							return buildDefaultLabelDialog();

			case 4:
							return buildPrefixFormatDialog();
		}

		finish();

		return null;
	}

	@Override
	public void onDestroy()
	{
		DebugLog.traceInstance(hashCode());

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		DebugLog.traceInstance(hashCode());

		super.onSaveInstanceState(outState);

		// Saves the same keys that onCreate reads back on restore; packageName must be saved
		// because the intent is not read again then.
		outState.putString("EXTRA_PACKAGE_NAME", packageName);
		outState.putInt("KEY_START_TIME", startTime);
		outState.putInt("KEY_END_TIME", endTime);
		outState.putBoolean("KEY_IS_HOUR_FORMAT", is24HourFormat);
	}
}
