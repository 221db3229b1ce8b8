package jp.synero.PremiumDialer;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Database library for getting from and setting to the database of this application
 */
class DialerSettings {

	/**
	 * Path that stores user settings data
	 */
	private static final String settingsFilePath = 
			Environment.getExternalStorageDirectory().toString() + "/PremiumDialer.dat";

	/**
	 * Classes that may appear in user settings data
	 */
	private static final List<String> settingsClassNames = Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.lang.String",
			"java.lang.Number",
			"java.lang.Boolean",
			"java.lang.Float",
			"java.lang.Integer",
			"java.lang.Long");

	/**
	 * Outputs user settings data to the SD card
	 * @param context the context
	 * @return whether the operation succeeded
	 */
	static boolean exportSettings(Context context) {
		DebugLog.trace();

		try (FileOutputStream file = new FileOutputStream(new File(settingsFilePath));
				ObjectOutputStream output = new ObjectOutputStream(file)) {
			// Any existing file is overwritten. The whole preference map is written as one
			// serialized object, in the form importSettings reads back.

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			output.writeObject(sp.getAll());
			output.flush();
		} catch (Exception e) {
			DebugLog.error("Can't output settings to " + settingsFilePath);
			return false;
		}

		DebugLog.info("Outputted settings to " + settingsFilePath);
		return true;
	}

	/**
	 * Escapes slashes and dots in a string
	 * @param name the string
	 * @return the escaped string
	 */
	static String encodeSlashes(String name) {
		name = name.replace('/', '|');
		name = name.replace('.', '?');
		return name;
	}

	/**
	 * Converts a call type code into a regular expression
	 * @param code a call type code
	 * @return the regular expression
	 */
	static String toCodePattern(String code) {
		// '/' and '|' both separate alternatives, and '.' and '?' both become the one-character
		// wildcard '.'. '<' and '>' group, '_' stands for '-', and '+' and '*' are matched
		// literally. For example, "+81/0081" becomes the pattern (\+81|0081).*
		code = encodeSlashes(code);
		code = code.replace('?', '.');
		code = code.replace('<', '(');
		code = code.replace('>', ')');
		code = code.replace('_', '-');
		code = code.replaceAll("\\+", "\\\\+");
		code = code.replaceAll("\\*", "\\\\*");
		// String.matches must cover the whole number, so a code without a wildcard gets ".*"
		// appended and acts as a leading prefix. A code with a wildcard gets no suffix and must
		// fit the whole number: "12??" matches only four-character numbers that start with 12.
		if (!code.contains("."))
			code = "(" + code + ").*";
		return code;
	}

	/**
	 * Returns a complete dialer label
	 * @param labelFormat the label format
	 * @param defaultDialerLabel the default dialer label
	 * @param prefixName the prefix name
	 * @return the complete dialer label
	 */
	static String fillLabelTemplate(String labelFormat, String defaultDialerLabel, String prefixName) {
		// "defaultDialer" is replaced before "prefixName", so a default dialer label that itself
		// contains "prefixName" gets substituted too. With the stored default format
		// "defaultDialer (prefixName)", the labels "Phone" and "Work" give "Phone (Work)".
		String dialerLabel = labelFormat;
		dialerLabel = dialerLabel.replace("defaultDialer", defaultDialerLabel);
		dialerLabel = dialerLabel.replace("prefixName", prefixName);
		return dialerLabel;
	}

	/**
	 * Sets default values of necessary keys
	 * @param context the context
	 */
	static void initDefaults(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// select_dialer is set only when absent, so the user's choice survives. The other three
		// flags are overwritten on every call.
		if (!sp.contains("select_dialer")) {
			editor.putBoolean("select_dialer", false);
		}
		editor.putBoolean("user_policy_accepted", true);
		editor.putBoolean("completely_free_of_charge", true);
		editor.putBoolean("extension_install", true);
		editor.commit();
	}

	/**
	 * Sets call type settings
	 * @param context the context
	 * @param callTypeList a call type list
	 */
	static void setCallTypeSettings(Context context, List<String> callTypeList) {
		DebugLog.trace();

		// Every entry, including the last, is followed by '\n', which is the form splitLines
		// expects. An empty list is stored as "" and reads back as an empty list.
		StringBuilder callTypeSettings = new StringBuilder();
		for (int i = 0; i < callTypeList.size(); i++) {
			callTypeSettings.append(callTypeList.get(i));
			callTypeSettings.append('\n');
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("callTypeSettings", callTypeSettings.toString());
		editor.commit();
	}

	/**
	 * Sets a default dialer label
	 * @param context the context
	 * @param defaultDialerLabel a default dialer label
	 */
	static void setDefaultDialerLabel(Context context, String defaultDialerLabel) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("defaultDialerLabel", defaultDialerLabel);
		editor.commit();
	}

	/**
	 * Sets direct call settings
	 * @param context the context
	 * @param directCallList a direct call list
	 */
	static void setDirectCallSettings(Context context, List<String> directCallList) {
		DebugLog.trace();

		StringBuilder directCallSettings = new StringBuilder();
		for (int i = 0; i < directCallList.size(); i++) {
			directCallSettings.append(directCallList.get(i));
			directCallSettings.append('\n');
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("directCallSettings", directCallSettings.toString());
		editor.commit();
	}

	/**
	 * Sets disabled dialer settings
	 * @param context the context
	 * @param disabledDialerList a disabled dialer list
	 */
	static void setDisabledDialers(Context context, List<String> disabledDialerList) {
		DebugLog.trace();

		// An empty list is stored as "" rather than removed, so getDisabledDialers does not seed
		// its defaults again.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < disabledDialerList.size(); i++) {
			builder.append(disabledDialerList.get(i));
			builder.append('\n');
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("disabledDialers", builder.toString());
		editor.commit();
	}

	/**
	 * Sets dialer order settings
	 * @param context the context
	 * @param dialerList a dialer list
	 */
	static void setOrderOfDialers(Context context, List<String> dialerList) {
		DebugLog.trace();

		StringBuilder dialerSettings = new StringBuilder();
		for (int i = 0; i < dialerList.size(); i++) {
			dialerSettings.append(dialerList.get(i));
			dialerSettings.append('\n');
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("orderOfDialers", dialerSettings.toString());
		editor.commit();
	}

	/**
	 * Sets prefix label format
	 * @param context the context
	 * @param prefixLabelFormat a prefix label format
	 */
	static void setPrefixLabelFormat(Context context, String prefixLabelFormat) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("prefixLabelFormat", prefixLabelFormat);
		editor.commit();
	}

	/**
	 * Sets record label settings
	 * @param context the context
	 * @param recordLabelList a record label list
	 */
	static void setRecordSettings(Context context, List<String> recordLabelList) {
		DebugLog.trace();

		StringBuilder recordSettings = new StringBuilder();
		for (int i = 0; i < recordLabelList.size(); i++) {
			recordSettings.append(recordLabelList.get(i));
			recordSettings.append('\n');
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("recordSettings", recordSettings.toString());
		editor.commit();
	}

	/**
	 * Replaces a call type settings
	 * @param context the context
	 * @param index an index number of a call type settings
	 * @param name a call type name
	 * @param code a call type code
	 * @param dialer a call type dialer
	 */
	static void editCallType(Context context, int index, String name, String code, String dialer) {
		DebugLog.trace();

		List<String> callTypeList = getCallTypeSettings(context);
		// index must lie within the list. Otherwise remove throws IndexOutOfBoundsException before
		// anything is written.
		callTypeList.remove(index);
		callTypeList.add(index, name + "\t" + code + "\t" + dialer);
		setCallTypeSettings(context, callTypeList);
	}

	/**
	 * Replaces a direct call settings
	 * @param context the context
	 * @param index an index number of a direct call settings
	 * @param name a direct call name
	 * @param number a direct call phone number
	 * @param label a direct call label
	 * @param dialer a direct call dialer
	 */
	static void editDirectCall(Context context, int index, String name, String number, String label, String dialer) {
		DebugLog.trace();

		List<String> directCallList = getDirectCallSettings(context);
		// Same range rule as editCallType; the line keeps its position and the four tab-separated
		// fields.
		directCallList.remove(index);
		directCallList.add(index, name + "\t" + number + "\t" + label + "\t" + dialer);
		setDirectCallSettings(context, directCallList);
	}

	/**
	 * Replaces a prefix setting and updates the dialer order and disabled dialers that refer to it
	 * @param context the context
	 * @param index an index number of a prefix setting
	 * @param name a prefix name
	 * @param code a new prefix code
	 * @param oldCode the previous prefix code
	 * @param dialer a dialer package name
	 */
	static void editPrefix(Context context, int index, String name, String code, String oldCode, String dialer) {
		DebugLog.trace();

		List<String> dialerList = getOrderOfDialers(context);
		for (int i = 0; i < dialerList.size(); i++) {
			// Dialer order entries for prefixes are "default:" plus the prefix code. Only the
			// first match is renamed.
			if (dialerList.get(i).equals("default:" + oldCode)) {
				dialerList.remove(i);
				dialerList.add(i, "default:" + code);
				setOrderOfDialers(context, dialerList);
				break;
			}
		}

		List<String> disabledDialerList = getDisabledDialers(context);
		for (int i = 0; i < disabledDialerList.size(); i++) {
			String[] prefixElements = disabledDialerList.get(i).split("\t");
			if (prefixElements.length < 1) {
				DebugLog.verbose("Can't get a disabled dialer");
			} else if (prefixElements[0].equals("default:" + oldCode)) {
				disabledDialerList.remove(disabledDialerList.get(i));
				StringBuilder disabledDialer = new StringBuilder();
				disabledDialer.append("default:");
				disabledDialer.append(code);
				if (prefixElements.length >= 3) {
					disabledDialer.append("\t");
					disabledDialer.append(prefixElements[1]);
					disabledDialer.append("\t");
					disabledDialer.append(prefixElements[2]);
				}
				disabledDialerList.add(disabledDialer.toString());
				setDisabledDialers(context, disabledDialerList);
				break;
			}
		}

		List<String> prefixList = getPrefixSettings(context);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < prefixList.size(); i++) {
			// Only the line at index is rebuilt. An index out of range leaves every prefix line as
			// it was.
			if (i == index) {
				if (dialer != null && !dialer.equals("")) {
					builder.append(name);
					builder.append('\t');
					builder.append(code);
					builder.append('\t');
					builder.append(dialer);
				} else {
					builder.append(name);
					builder.append('\t');
					builder.append(code);
				}
			} else {
				builder.append(prefixList.get(i));
			}
			builder.append('\n');
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("prefixSettings", builder.toString());
		editor.commit();
		DialerBroadcasts.shareAllPrefixSettings(context);
	}

	/**
	 * Adds a call type settings to the database of this application
	 * @param context the context
	 * @param name a call type name
	 * @param code a call type code
	 * @param dialer a call type dialer
	 */
	static void addCallType(Context context, String name, String code, String dialer) {
		DebugLog.trace();

		List<String> callTypeList = getCallTypeSettings(context);
		callTypeList.add(name + "\t" + code + "\t" + dialer);
		setCallTypeSettings(context, callTypeList);
	}

	/**
	 * Adds a direct call settings to the database of this application
	 * @param context the context
	 * @param name a direct call name
	 * @param number a direct call phone number
	 * @param label a direct call label
	 * @param dialer a direct call dialer
	 */
	static void addDirectCall(Context context, String name, String number, String label, String dialer) {
		DebugLog.trace();

		List<String> directCallList = getDirectCallSettings(context);
		directCallList.add(name + "\t" + number + "\t" + label + "\t" + dialer);
		setDirectCallSettings(context, directCallList);
	}

	/**
	 * Adds a prefix setting to the database of this application
	 * @param context the context
	 * @param name a prefix name
	 * @param code a prefix code
	 * @param dialer a dialer package name
	 */
	static void addPrefix(Context context, String name, String code, String dialer) {
		DebugLog.trace();

		// Makes sure the disabled dialers are initialized before the prefixes change
		getDisabledDialers(context);
		// If the disabled list was seeded just above, it names only the existing prefixes, so the
		// prefix added here starts enabled.
		List<String> prefixList = getPrefixSettings(context);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < prefixList.size(); i++) {
			builder.append(prefixList.get(i));
			builder.append('\n');
		}
		// The dialer is left out when it is null or empty, giving "name\tcode". Otherwise the line
		// is "name\tcode\tdialer", the same layout editPrefix writes.
		if (dialer == null || dialer.equals("")) {
			builder.append(name);
			builder.append('\t');
			builder.append(code);
		} else {
			builder.append(name);
			builder.append('\t');
			builder.append(code);
			builder.append('\t');
			builder.append(dialer);
		}
		builder.append('\n');

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("prefixSettings", builder.toString());
		editor.commit();
		// Each write of "prefixSettings" is followed by this broadcast, so the shared copy follows
		// the stored list.
		DialerBroadcasts.shareAllPrefixSettings(context);
	}

	/**
	 * Splits a string into lines
	 * @param lines multiple lines
	 * @return a line array
	 */
	private static List<String> splitLines(String lines) {
		if (lines != null) {
			// Collapses the final newline and any whitespace after it into a single newline.
			// String.split then drops the trailing empty element, so "a\nb\n" gives [a, b]. Null
			// or empty input gives an empty list. The result is a new ArrayList, so callers may
			// add to it and remove from it.
			lines = lines.replaceFirst("\\n\\s+$", "\n");
		} else {
			lines = "";
		}

		List<String> list;
		if (!lines.equals("")) {
			String[] array = lines.split("\n");
			list = new ArrayList<>(Arrays.asList(array));
		} else {
			list = new ArrayList<>();
		}
		return list;
	}

	/**
	 * Removes a call type settings
	 * @param context the context
	 * @param index an index number of a call type settings
	 */
	static void removeCallType(Context context, int index) {
		DebugLog.trace();

		List<String> callTypeList = getCallTypeSettings(context);
		callTypeList.remove(index);
		setCallTypeSettings(context, callTypeList);
	}

	/**
	 * Removes a direct call settings
	 * @param context the context
	 * @param index an index number of a direct call settings
	 */
	static void removeDirectCall(Context context, int index) {
		DebugLog.trace();

		List<String> directCallList = getDirectCallSettings(context);
		directCallList.remove(index);
		setDirectCallSettings(context, directCallList);
	}

	/**
	 * Removes a prefix setting
	 * @param context the context
	 * @param index an index number of a prefix setting
	 * @param prefixCode a prefix code
	 */
	static void removePrefix(Context context, int index, String prefixCode) {
		DebugLog.trace();

		List<String> dialerList = getOrderOfDialers(context);
		if (dialerList.contains("default:" + prefixCode)) {
			dialerList.remove("default:" + prefixCode);
			setOrderOfDialers(context, dialerList);
		}

		List<String> disabledDialerList = getDisabledDialers(context);
		int disabledDialerListSize = disabledDialerList.size();
		for (int i = 0; i < disabledDialerListSize; i++) {
			String disabledPrefix = disabledDialerList.get(i);
			String[] prefixElements = disabledPrefix.split("\t");
			if (prefixElements.length < 1) {
				DebugLog.verbose("Can't get a disabled dialer");
			} else {
				if (prefixElements[0].equals("default:" + prefixCode)) {
					disabledDialerList.remove(disabledDialerList.get(i));
					setDisabledDialers(context, disabledDialerList);
					// The loop stops at the first match. Its bound was taken before the removal,
					// so continuing could read past the end of the shortened list.
					break;
				}
			}
		}

		List<String> prefixList = getPrefixSettings(context);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < prefixList.size(); i++) {
			// Every line except the one at index is kept. An index out of range keeps them all.
			if (i != index) {
				builder.append(prefixList.get(i));
				builder.append('\n');
			}
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("prefixSettings", builder.toString());
		editor.commit();
		DialerBroadcasts.shareAllPrefixSettings(context);
	}

	/**
	 * Removes legacy preference keys
	 * @param context the context
	 */
	static void removeLegacyKeys(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("upgrade_version");
		editor.remove("expired_time");
		editor.remove("select_dialer->record_original_number");
		editor.remove("select_dialer->record_when_selected_dialer");
		editor.commit();
	}

	/**
	 * Resolves a dialer name from a called phone number
	 * @param context the context
	 * @param calledNumber a called phone number
	 * @return a dialer name
	 */
	static String resolveDialerPackage(Context context, String calledNumber) {
		DebugLog.trace();

		String selectedDialerName = "select";

		List<String> callTypeList = getCallTypeSettings(context);
		int listLength = callTypeList.size();
		for (int i = 0; i < listLength; i++) {
			String callType = callTypeList.get(i);
			String[] callTypeElements = callType.split("\t");
			if (callTypeElements.length < 3) {
				DebugLog.verbose("Can't get a call type name, code and dialer");
			} else {
				// The first call type line is the catch-all. Its code is never matched and its
				// dialer becomes the fallback. After that, the first later line whose code matches
				// the whole number wins. If the first line has fewer than three fields, the
				// fallback stays "select".
				if (i == 0) {
					selectedDialerName = callTypeElements[2];
				} else {
					// A code that is not a valid regular expression after conversion throws here.
					// The line is logged and skipped, and later lines are still tried.
					try {
						//Check if the code is included
						if (calledNumber.matches(toCodePattern(callTypeElements[1]))) {
							DebugLog.info("Call type name: " + callTypeElements[0]);
							selectedDialerName = callTypeElements[2];
							break;
						}
					} catch (Exception e) {
						DebugLog.error("Illegal code error");
						DebugLog.error("Call type name: " + callTypeElements[0]);
						DebugLog.error("Call type code: " + callTypeElements[1]);
					}
				}
			}
		}

		// Direct calls are checked after call types, so a matching direct call overrides the call
		// type choice. The stored number is cleaned before the comparison, but calledNumber is
		// compared exactly as given.
		List<String> directCallList = getDirectCallSettings(context);
		listLength = directCallList.size();
		for (int i = 0; i < listLength; i++) {
			String directCall = directCallList.get(i);
			String[] directCallElements = directCall.split("\t");
			if (directCallElements.length < 4) {
				DebugLog.verbose("Can't get a direct call name, number, label and dialer");
			} else {
				if (calledNumber.equals(PhoneNumberHelper.cleanNumber(directCallElements[1]))) {
					DebugLog.info("Direct call name: " + directCallElements[0]);
					selectedDialerName = directCallElements[3];
					break;
				}
			}
		}

		DebugLog.info("Package name: " + selectedDialerName);
		return selectedDialerName;
	}

	/**
	 * Returns call type settings from the database of this application
	 * @param context the context
	 * @return call type settings
	 */
	static List<String> getCallTypeSettings(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String callTypeSettings = sp.getString("callTypeSettings", null);
		// The list always has a first line after seeding. It is built from two string resources
		// and serves as the catch-all in resolveDialerPackage.
		if (callTypeSettings == null) {
			String firstLineWithoutCode = 
					context.getString(R.string.select_dialer_default_call_type_name) + 
					context.getString(R.string.select_dialer_call_type_settings_default);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("callTypeSettings", firstLineWithoutCode);
			editor.commit();
			callTypeSettings = firstLineWithoutCode;
		}

		List<String> callTypeList = splitLines(callTypeSettings);
		return callTypeList;
	}

	/**
	 * Returns a default dialer label from the database of this application
	 * @param context the context
	 * @return a default dialer label
	 */
	static String getDefaultDialerLabel(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("defaultDialerLabel", context.getString(R.string.default_dialer));
	}

	/**
	 * Returns direct call settings from the database of this application
	 * @param context the context
	 * @return direct call settings
	 */
	static List<String> getDirectCallSettings(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String directCallSettings = sp.getString("directCallSettings", "");
		List<String> directCallList = splitLines(directCallSettings);
		return directCallList;
	}

	/**
	 * Returns disabled dialer settings from the database of this application
	 * @param context the context
	 * @return disabled dialer settings
	 */
	static List<String> getDisabledDialers(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String dialers = sp.getString("disabledDialers", null);
		// With no stored value, every prefix starts out disabled and is stored as "default:" plus
		// its code. A prefix line holds a name, a code and an optional dialer separated by tabs.
		// Lines with fewer than two fields are skipped.
		if (dialers == null) {
			List<String> prefixList = getPrefixSettings(context);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < prefixList.size(); i++) {
				String prefix = prefixList.get(i);
				String[] prefixElements = prefix.split("\t");
				if (prefixElements.length < 2) {
					DebugLog.verbose("Can't get a prefix name and code");
				} else {
					builder.append("default:");
					builder.append(prefixElements[1]);
					builder.append('\n');
				}
			}
			dialers = builder.toString();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("disabledDialers", dialers);
			editor.commit();
		}

		List<String> dialerList = splitLines(dialers);
		return dialerList;
	}

	/**
	 * Returns settings of the order of dialers from the database of this application
	 * @param context the context
	 * @return settings of the order of dialers
	 */
	static List<String> getOrderOfDialers(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String orderOfDialers = sp.getString("orderOfDialers", "");
		List<String> dialerList = splitLines(orderOfDialers);
		return dialerList;
	}

	/**
	 * Returns a prefix label format from the database of this application
	 * @param context the context
	 * @return a prefix label format
	 */
	static String getPrefixLabelFormat(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("prefixLabelFormat", "defaultDialer (prefixName)");
	}

	/**
	 * Returns prefix settings from the database of this application
	 * @param context the context
	 * @return prefix settings
	 */
	static List<String> getPrefixSettings(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String prefixSettings = sp.getString("prefixSettings", null);
		// First-time setup takes the defaults from a string resource and migrates the legacy
		// single custom prefix if one is present. Calling getDisabledDialers here would recurse,
		// because it calls this method while prefixSettings is still unset.
		if (prefixSettings == null) {
			prefixSettings = context.getString(R.string.select_dialer_prefix_settings_default);
			String customPrefix = sp.getString("select_dialer->custom_prefix", null);
			if (customPrefix != null) {
				String disabledDialers = sp.getString("disabledDialers", null);
				if (disabledDialers != null) {
					// Legacy package entries are renamed to "default". The telecom line is dropped
					// when a "default" entry already exists, so the list never gets a second one.
					String tmpDisabledDialers = disabledDialers.replace("com.android.phone", "default");
					disabledDialers = tmpDisabledDialers.replace("com.android.server.telecom\n", 
							tmpDisabledDialers.contains("default") ? "" : "default\n");
					SharedPreferences.Editor setDisabledDialerEditor = sp.edit();
					setDisabledDialerEditor.putString("disabledDialers", disabledDialers);
					setDisabledDialerEditor.commit();
				}

				// An empty legacy value adds no prefix and its key is kept. The prefixSettings
				// write below still prevents this migration from running again.
				if (!customPrefix.equals("")) {
					prefixSettings += 
							context.getString(R.string.select_dialer_custom_prefix_name) + 
							"\t" + 
							customPrefix + 
							"\n";
					DebugLog.info("Custom prefix: " + customPrefix);
					SharedPreferences.Editor removeCustomPrefixEditor = sp.edit();
					removeCustomPrefixEditor.remove("select_dialer->custom_prefix");
					removeCustomPrefixEditor.commit();
				}
			}

			// The value is written even when nothing was migrated, so later calls use the stored
			// value and skip this block.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("prefixSettings", prefixSettings);
			editor.commit();
			DialerBroadcasts.shareAllPrefixSettings(context);
		}

		List<String> prefixList = splitLines(prefixSettings);
		return prefixList;
	}

	/**
	 * Returns settings of using audio recording function from the database of this application
	 * @param context the context
	 * @return settings of using audio recording function
	 */
	static List<String> getRecordSettings(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String recordSettings = sp.getString("recordSettings", "");
		List<String> recordList = splitLines(recordSettings);
		return recordList;
	}

	/**
	 * Resets call type settings on the database of this application
	 * @param context the context
	 */
	static void resetCallTypeSettings(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("callTypeSettings");
		editor.commit();
		// Reading right after the removal stores the default call type line again, so the list
		// never lacks its catch-all.
		getCallTypeSettings(context);
	}

	/**
	 * Resets direct call settings on the database of this application
	 * @param context the context
	 */
	static void resetDirectCallSettings(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// No reseeding is needed here, because the getter treats a missing key as an empty list.
		editor.remove("directCallSettings");
		editor.commit();
	}

	/**
	 * Resets prefix settings on the database of this application
	 * @param context the context
	 */
	static void resetPrefixSettings(Context context) {
		DebugLog.trace();

		// Entries for the current prefixes are removed from the order and disabled lists before
		// the defaults are written. Every default prefix is then added as disabled, so after a
		// reset no prefix is in the order list and all of them are disabled.
		List<String> dialerList = getOrderOfDialers(context);
		List<String> disabledDialerList = getDisabledDialers(context);
		List<String> prefixList = getPrefixSettings(context);
		int prefixListSize = prefixList.size();
		for (int j = 0; j < prefixListSize; j++) {
			String prefix = prefixList.get(j);
			String[] prefixElements = prefix.split("\t");
			if (prefixElements.length < 2) {
				DebugLog.verbose("Can't get a prefix name and code");
			} else {
				dialerList.remove("default:" + prefixElements[1]);

				int disabledDialerListSize = disabledDialerList.size();
				for (int i = 0; i < disabledDialerListSize; i++) {
					String disabledPrefix = disabledDialerList.get(i);
					String[] disabledElements = disabledPrefix.split("\t");
					if (disabledElements.length < 1) {
						DebugLog.verbose("Can't get a disabled dialer");
					} else {
						if (disabledElements[0].equals("default:" + prefixElements[1])) {
							disabledDialerList.remove(disabledDialerList.get(i));
							// The loop stops after one removal because its bound was taken before
							// the list shrank.
							break;
						}
					}
				}
			}
		}
		setOrderOfDialers(context, dialerList);

		String defaultPrefixSettings = context.getString(R.string.select_dialer_prefix_settings_default);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("prefixSettings", defaultPrefixSettings);
		editor.commit();
		DialerBroadcasts.shareAllPrefixSettings(context);

		// prefixSettings is stored at this point, so this call reads the defaults back without
		// running the first-time migration.
		prefixList = getPrefixSettings(context);
		prefixListSize = prefixList.size();
		for (int i = 0; i < prefixListSize; i++) {
			String prefix = prefixList.get(i);
			String[] prefixElements = prefix.split("\t");
			if (prefixElements.length < 2) {
				DebugLog.verbose("Can't get a prefix name and code");
			} else {
				disabledDialerList.add("default:" + prefixElements[1]);
			}
		}
		setDisabledDialers(context, disabledDialerList);
	}

	/**
	 * Inputs user settings data from the SD card
	 * @param context the context
	 * @return whether the operation succeeded
	 */
	@SuppressWarnings("unchecked")
	static boolean importSettings(Context context) {
		DebugLog.trace();

		try (FileInputStream file = new FileInputStream(new File(settingsFilePath));
				ObjectInputStream input = new ObjectInputStream(file) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Every class descriptor in the stream passes through here, superclasses
					// included, which is why java.lang.Number is in the list: the Integer, Long
					// and Float descriptors carry it. Any class outside the list rejects the whole
					// file, and the resulting InvalidClassException reaches the catch below, which
					// returns false.
					if (!settingsClassNames.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in settings");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					// A preference map never contains proxy classes, so any proxy descriptor
					// rejects the file.
					throw new InvalidClassException("Unexpected proxy class in settings");
				}
			}) {

			// The cast is unchecked. A file whose top object is not a map fails here with
			// ClassCastException and counts as a failed import.
			Map<String, Object> preferenceMap = (Map<String, Object>)input.readObject();

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			// Clearing first makes the file replace the stored preferences instead of merging with
			// them, so keys missing from the file are removed. Nothing is applied until the commit
			// below, so a failure anywhere in this block leaves the stored preferences unchanged.
			editor.clear();

			for (Map.Entry<String, ?> entry : preferenceMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				// Only the five scalar types that SharedPreferences stores are copied. Other
				// values, such as a set that passed the class filter, are logged but not stored.
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean)value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float)value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer)value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long)value);
				} else if (value instanceof String) {
					editor.putString(key, (String)value);
				}

				DebugLog.info("[" + key + "]\n" + value.toString().replaceAll("\\t", " : "));
			}

			editor.commit();
		} catch (Exception e) {
			DebugLog.error("Can't input settings from " + settingsFilePath);
			return false;
		}

		DebugLog.info("Input settings from " + settingsFilePath);
		return true;
	}

	/**
	 * Returns whether to use default auto select
	 * @param context the context
	 * @return whether to use default auto select
	 */
	static boolean isAutoSelect(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isAutoSelect = sp.getBoolean("select_dialer->auto_select", false);
		DebugLog.info("Auto select is " + isAutoSelect);
		return isAutoSelect;
	}

	/**
	 * Returns whether to confirm a prefix when there are multiple candidates at a prefix selecting in an outgoing call
	 * @param context the context
	 * @return whether to confirm a prefix
	 */
	static boolean isCallConfirm(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isConfirm = sp.getBoolean("select_dialer->call_confirm", true);
		DebugLog.info("Call confirm is " + isConfirm);
		return isConfirm;
	}

	/**
	 * Returns whether to enable if a called phone number is for emergency in an outgoing call
	 * @param context the context
	 * @return whether to enable if emergency
	 */
	static boolean isEnableIfEmergency(Context context) {
		DebugLog.trace();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isEnableIfEmergency = sp.getBoolean("select_dialer->enable_if_emergency", false);
		DebugLog.info("Enable if emergency is " + isEnableIfEmergency);
		return isEnableIfEmergency;
	}

	/**
	 * Returns whether an external storage is removable
	 * @return whether the external storage is removable
	 */
	static boolean isStorageRemovable() {
		DebugLog.trace();

		boolean isExternalStorageRemovable = false;
		// isExternalStorageRemovable exists only from API level 9. Earlier devices are treated as
		// removable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			isExternalStorageRemovable = Environment.isExternalStorageRemovable();
		} else {
			isExternalStorageRemovable = true;
		}
		DebugLog.info("External storage removable is " + isExternalStorageRemovable);
		return isExternalStorageRemovable;
	}

	/**
	 * Returns whether to use the default dialer on an outgoing call
	 * @param context the context
	 * @param calledNumber a called phone number
	 * @return whether to use the default dialer
	 */
	static boolean shouldUseDefaultDialer(Context context, String calledNumber) {
		DebugLog.trace();

		boolean shouldUseDefaultDialer = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// These three checks apply only when the key was saved explicitly. For a missing key, the
		// true default passed to getBoolean is never reached.
		if (sp.contains("select_dialer->disable_if_starts_with_asterisk")) {
			if (sp.getBoolean("select_dialer->disable_if_starts_with_asterisk", true) && 
					calledNumber.startsWith("*")) {
				DebugLog.info("Starts with asterisk");
				shouldUseDefaultDialer = true;
			}
		}
		if (sp.contains("select_dialer->disable_if_starts_with_number_sign")) {
			if (sp.getBoolean("select_dialer->disable_if_starts_with_number_sign", true) && 
					calledNumber.startsWith("#")) {
				DebugLog.info("Starts with number sign");
				shouldUseDefaultDialer = true;
			}
		}
		if (sp.contains("select_dialer->disable_if_starts_with_00_code")) {
			if (sp.getBoolean("select_dialer->disable_if_starts_with_00_code", true) && 
					calledNumber.startsWith("00")) {
				DebugLog.info("Starts with \"00\"");
				shouldUseDefaultDialer = true;
			}
		}

		if (sp.getBoolean("select_dialer->disable_if_prefix_is_added", false)) {
			List<String> prefixSettingList = getPrefixSettings(context);
			int prefixListSize = prefixSettingList.size();
			for (int i = 0; i < prefixListSize; i++) {
				String prefixSetting = prefixSettingList.get(i);
				String[] prefixSettingElements = prefixSetting.split("\t");
				if (prefixSettingElements.length < 2) {
					DebugLog.verbose("Can't get a prefix name and code");
				} else {
					// Only the text before the first ':' of the code is compared, so "123:abc"
					// tests for numbers starting with "123". If nothing comes before the ':', the
					// empty string matches every number.
					String prefixCode = prefixSettingElements[1].split(":")[0];
					if (calledNumber.startsWith(prefixCode)) {
						DebugLog.info("Prefix is added");
						shouldUseDefaultDialer = true;
						break;
					}
				}
			}
		}
		// The checks do not stop early. Each condition that applies sets the flag and is logged.
		if (sp.getBoolean("select_dialer->disable_in_screenlock", false)) {
			KeyguardManager keyguard = (KeyguardManager)context.getSystemService(
					Context.KEYGUARD_SERVICE);
			if (keyguard != null && keyguard.inKeyguardRestrictedInputMode()) {
				DebugLog.info("In screen lock");
				shouldUseDefaultDialer = true;
			}
		}

		if (sp.getBoolean("select_dialer->disable_when_bluetooth_is_enabled", false)) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				DebugLog.info("Bluetooth is enabled");
				shouldUseDefaultDialer = true;
			}
		}

		DebugLog.info("Use default dialer is " + shouldUseDefaultDialer);
		return shouldUseDefaultDialer;
	}

}
