package common.utils;

/**
 * Text helpers of the ERP.
 */
public class Utils {

	/**
	 * Escapes text for an HTML page inside a single-quoted JS string. '&' is left alone, so text
	 * escaped twice reads as escaped once.
	 */
	public static String specialChar(String str) {
		return str.replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Turns the entities of specialChar, and &amp;, back into characters. */
	public static String specialReal(String str) {
		return str.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&");
	}

	/** Doubles single quotes for a SQL literal. */
	public static String pasteStr(String str) {
		return str.replace("'", "''");
	}

	/** "" is 0. */
	public static int emptyStrToInteger(String str) {
		return str.trim().isEmpty() ? 0 : Integer.parseInt(str.trim());
	}

	/** null or "" is the default. */
	public static String nullToDefault(String value, String defaultValue) {
		return value == null || value.isEmpty() ? defaultValue : value;
	}
}
