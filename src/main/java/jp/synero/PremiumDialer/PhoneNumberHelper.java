/*
 * Gets a dialable number from an incoming intent and rewrites it with the prefix codes from the
 * settings. getPhoneNumber takes the number either from shared text or from the intent data.
 * applyPrefix adds a code before dialing, normalizeNumber takes configured codes off again, and
 * stripPrefix is the shared step that removes a leading code.
 */
package jp.synero.PremiumDialer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import java.util.List;

@SuppressWarnings("WeakerAccess")
class PhoneNumberHelper {
	/**
	 * template is a colon-separated type such as "default:0036" or "default:0036:03"; the second
	 * field is prepended, and an optional third is first stripped from the number's start.
	 * Example: "default:0036:03" with 0312345678 gives 0036 + 12345678. A template with no colon
	 * leaves the number as it is.
	 */
	static String applyPrefix(String template, String phoneNumber) {
		DebugLog.trace();
		String[] elems = template.split(":");
		if (elems.length > 1) {
			String prefix = elems[1];
			if (elems.length > 2) {
				phoneNumber = stripPrefix(phoneNumber, elems[2]);
			}
			phoneNumber = prefix + phoneNumber;
			DebugLog.info("Prefix code: " + prefix);
		}
		DebugLog.info("Phone number: " + phoneNumber);
		return phoneNumber;
	}

	/**
	 * Builds an anchored regex from the prefix, escaping + and * so they match literally; the
	 * prefix is removed only when it sits at the start.
	 */
	private static String stripPrefix(String phoneNumber, String prefix) {
		String escapedPrefix = prefix.replaceAll("\\+", "\\\\+");
		escapedPrefix = escapedPrefix.replaceAll("\\*", "\\\\*");
		return phoneNumber.replaceFirst("^" + escapedPrefix, "");
	}

	/**
	 * Shared text goes through getNumberFromSendText, and any other intent is read from its data
	 * URI. A null intent gives null.
	 */
	static String getPhoneNumber(Context context, Intent intent) {
		DebugLog.trace();
		String phoneNumber = null;
		if (intent != null) {
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				phoneNumber = getNumberFromSendText(intent);
			} else {
				phoneNumber = getNumberFromData(context, intent);
			}
		}
		DebugLog.info("Phone number: " + phoneNumber);
		return phoneNumber;
	}

	private static String getNumberFromData(Context context, Intent intent) {
		DebugLog.trace();

		if (intent.getData() == null) {
			return null;
		}

		String number = PhoneNumberUtils.getNumberFromIntent(intent, context);
		if (number == null) {
			return null;
		}

		return cleanNumber(number);
	}

	private static String getNumberFromSendText(Intent intent) {
		DebugLog.trace();
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}

		String text = extras.getString(Intent.EXTRA_TEXT);
		if (text == null) {
			return null;
		}

		// Normalize zenkaku numbers.
		final char ZENKAKU_ZERO      = 0xff10;
		final char ZENKAKU_NINE      = 0xff19;
		final char ZENKAKU_PLUS      = 0xff0b;
		final char ZENKAKU_ASTERISK1 = 0xff0a;
		final char ZENKAKU_ASTERISK2 = 0x26b9;
		final char ZENKAKU_SHARP1    = 0xff03;
		final char ZENKAKU_SHARP2    = 0x266f;

		// Maps the ten full-width digits from ZENKAKU_ZERO up to ZENKAKU_NINE onto '0' to '9' by
		// their offset.
		for (int ch = 0; ch <= (ZENKAKU_NINE - ZENKAKU_ZERO); ch++) {
			text = text.replace((char)(ZENKAKU_ZERO + ch), (char)('0' + ch));
		}
		text = text.replace(ZENKAKU_PLUS, '+');
		text = text.replace(ZENKAKU_ASTERISK1, '*');
		text = text.replace(ZENKAKU_ASTERISK2, '*');
		text = text.replace(ZENKAKU_SHARP1, '#');
		text = text.replace(ZENKAKU_SHARP2, '#');

		// Keeps only ASCII digits, +, * and #; text such as "call 03-1234" becomes "031234", and
		// text with none of these gives null.
		String digits = text.replaceAll("[^\\d+*#]", "");
		return (digits.length() > 0) ? digits : null;
	}

	static boolean isEmergencyNumber(String number) {
		DebugLog.trace();

		boolean result;
		try {
			// Any exception from the platform check counts as not an emergency number.
			result = PhoneNumberUtils.isEmergencyNumber(number);
		} catch (Exception e) {
			DebugLog.warning("Can't use PhoneNumberUtils.isEmergencyNumber()");
			result = false;
		}
		DebugLog.info("Emergency number is " + result);
		return result;
	}

	@SuppressWarnings("UnusedReturnValue")
	static String normalizeNumber(Context context, String phoneNumber) {
		DebugLog.trace();
		String lastPhoneNumber;
		do {
			lastPhoneNumber = phoneNumber;
			List<String> prefixSettings = DialerSettings.getPrefixSettings(context);
			for (int i = 0; i < prefixSettings.size(); i++) {
				String setting = prefixSettings.get(i);
				String[] elems = setting.split("\t");
				if (elems.length < 2) {
					DebugLog.warning("Can't get a prefix name and code");
					continue;
				}
				String[] codeParts = elems[1].split(":");
				String prefix = codeParts[0];
				String areaCode = (codeParts.length > 1) ? codeParts[1] : null;

				if (phoneNumber.startsWith(prefix)) {
					phoneNumber = stripPrefix(phoneNumber, prefix);
					if (areaCode != null && !phoneNumber.startsWith(areaCode) && !phoneNumber.startsWith("0")) {
						phoneNumber = areaCode + phoneNumber;
					}
					break;
				}
			}
		} while (!phoneNumber.equals(lastPhoneNumber));

		DebugLog.info("Phone number: " + phoneNumber);
		return phoneNumber;
	}

	/**
	 * Example: "03 (1234) 5678@x" becomes "0312345678".
	 */
	static String cleanNumber(String number) {
		// Remove whitespace and separator characters.
		String separatorsRemoved = number.replaceAll("[\\s\\-/.()]", "");
		// Drop everything from the first '@'.
		return separatorsRemoved.split("@")[0];
	}
}
