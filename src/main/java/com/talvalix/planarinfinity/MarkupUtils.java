package com.talvalix.planarinfinity;

/**
 * Escapes text for XML element content and attributes using the predefined entities.
 */
public final class MarkupUtils {

	MarkupUtils() {}

	/**
	 * UTF-8 XML character entity escaper (3 of them &, <, >).
	 *
	 * Note - this method uses entity references not numeric character references,
	 *		e.g. &amp;amp; rather than &amp;#38;.  Most XML parsers should understand
	 *		the predefined entities of XML.
	 *
	 * @param text String to be escaped.
	 * @return Updated string if any of the 3 replacement candidates found, an empty string for null,
	 *		text as was passed otherwise.
	 */
	public static String escapeElementEntities(String text) {
		// Null becomes an empty string here, whereas escapeAttributeEntities returns null.
		if (text == null) return "";
		StringBuilder filtered = null;
		for (int i = 0; i < text.length(); i += 1) {
			char c = text.charAt(i);
			String entityName = null;
			switch(c) {
			case '<':
				entityName = "&lt;";
				break;
			case '>':
				entityName = "&gt;";
				break;
			case '&':
				entityName = "&amp;";
				break;
			}
			// The builder is created only at the first special character, so text needing no
			// escape is returned as the same instance. For "a<b" the prefix "a" is copied, then
			// "&lt;", then "b".
			if (filtered == null) {
				if (entityName != null) {
					// Copy what we have so far and create the StringBuilder.
					filtered = new StringBuilder(text.length()+20);
					filtered.append(text.substring(0, i));
					filtered.append(entityName);
				}
			} else if (entityName == null) {
				filtered.append(c);
			} else {
				filtered.append(entityName);
			}
		}
		return (filtered == null) ? text : filtered.toString();
	}
	
	/**
	 * Escapes the text before wrapping it, so markup in the data cannot open its own tags.
	 */
	public static String embiggen(String data) {
		return "<b><big>" + escapeElementEntities(data) + "</big></b>";
	}

	/**
	 * Escape an XML attribute string as per XML spec.
	 * 
	 * Replaces the following special characters:
	 *		 '&', '<', '>', '&quot;', TAB, LF and CR.
	 * <p>
	 * Note - this method uses entity references not numeric character references,
	 *		e.g. &amp;amp; rather than &amp;#38;.  Most XML parsers should understand
	 *		the predefined entities of XML.
	 * 	
	 * @param text The string to escape.
	 * @return escaped string, or the passed text as is if no special characters encountered.
	 */
	public static String escapeAttributeEntities(String text) {
		if (text == null) return null;
		StringBuilder filtered = null;
		for (int i = 0; i < text.length(); i += 1) {
			char c = text.charAt(i);
			String entityName = null;
			switch(c) {
			case '<':
				entityName = "&lt;";
				break;
			case '>':
				entityName = "&gt;";
				break;
			case '&':
				entityName = "&amp;";
				break;
			case '"':
				entityName = "&quot;";
				break;
			// Whitespace is written as character references so attribute-value normalization
			// doesn't turn it into spaces.
			case '\t':
				entityName = "&#x9;";
				break;
			case '\n':
				entityName = "&#xA;";
				break;
			case '\r':
				entityName = "&#xD;";
				break;
			}
			if (filtered == null) {
				if (entityName != null) {
					// Copy what we have so far and create the StringBuilder.
					filtered = new StringBuilder(text.length()+20);
					filtered.append(text.substring(0, i));
					filtered.append(entityName);
				}
			} else if (entityName == null) {
				filtered.append(c);
			} else {
				filtered.append(entityName);
			}
		}
		return (filtered == null) ? text : filtered.toString();
	}

}
