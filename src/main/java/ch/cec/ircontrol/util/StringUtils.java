/*
 * Collects null-tolerant string checks and small conversions used across the app. Each check has
 * one full method: isEmpty, isBlank, isInteger, isFloat, isColor or toKey. The other names simply
 * delegate to one of these, so changing a full method changes all of its aliases.
 */
package ch.cec.ircontrol.util;

import android.graphics.Color;

/**
 * Static checks and conversions on strings. Several callers use other names for the same check;
 * those names are kept as aliases of the one full method.
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		// trim drops only characters up to U+0020, so "  " is blank but a string of non-breaking
		// spaces is not.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean hasText(String s) {
		return isNotBlank(s);
	}

	public static boolean hasValue(String s) {
		return isNotBlank(s);
	}

	/**
	 * A response handler without an id is a parameter handler: it publishes under its parameter
	 * name only.
	 */
	public static boolean isParameter(String handlerId) {
		return isEmpty(handlerId);
	}

	/** True when Integer.parseInt accepts the text. */
	public static boolean isInteger(String s) {
		if (s == null) {
			return false;
		}
		try {
			// Accepts an optional sign followed by decimal digits within int range; "2147483648"
			// and " 5" both give false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isValidInt(String s) {
		return isInteger(s);
	}

	/** True for a non-empty string of digits only. */
	public static boolean isNumeric(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits, and there is no length limit, so
			// true here does not mean parseInt will succeed.
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** True when Float.parseFloat accepts the text. */
	public static boolean isFloat(String s) {
		// Blank text is ruled out first because parseFloat trims surrounding whitespace; it also
		// accepts "NaN", "Infinity" and a trailing "f".
		if (isBlank(s)) {
			return false;
		}
		try {
			Float.parseFloat(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isDecimal(String s) {
		return isFloat(s);
	}

	/** True when Color.parseColor accepts the text ("#RRGGBB", "#AARRGGBB" or a colour name). */
	public static boolean isColor(String s) {
		if (isEmpty(s)) {
			return false;
		}
		try {
			Color.parseColor(s);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean isHexColor(String s) {
		return isColor(s);
	}

	public static boolean isValidColor(String s) {
		return isColor(s);
	}

	/** Lower-case key of a label: every character other than a-z and 0-9 becomes '_'. */
	public static String toKey(String label) {
		if (label == null) {
			return null;
		}
		// Lower-casing uses the default locale, and letters outside a-z such as é become '_'; for
		// example, " TV Room! " gives "tv_room_".
		return label.trim().toLowerCase().replaceAll("[^a-z0-9]", "_");
	}

	public static String toIdentifier(String name) {
		return toKey(name);
	}

	/** Hex pairs separated by spaces, e.g. "0A FF 10". */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// & 0xFF maps a negative byte into 0-255, so -1 prints as FF rather than FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/** One stack frame a line, lines separated by "\r\n". */
	public static String stackTraceToString(StackTraceElement[] trace) {
		StringBuilder sb = new StringBuilder();
		if (trace != null) {
			for (int i = 0; i < trace.length; i++) {
				if (i > 0) {
					sb.append("\r\n");
				}
				// A null or empty trace gives an empty string; each line starts with a tab and "at
				// ", as in a printed stack trace.
				sb.append("\tat ").append(trace[i]);
			}
		}
		return sb.toString();
	}
}
