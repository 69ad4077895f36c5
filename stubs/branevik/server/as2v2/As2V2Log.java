package branevik.server.as2v2;

/**
 * Stand-in for the file-transfer server's AS2 v2 log helper (part of the host program, which is
 * not here): the masking the AS2 v2 task uses before a text is shown or logged.
 */
public class As2V2Log {

	/** Control characters become spaces; null gives "". */
	public static String clean(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			sb.append(c < ' ' || (c >= 0x7f && c <= 0x9f) ? ' ' : c);
		}
		return sb.toString();
	}

	/** "scheme://user:pw@host" becomes "scheme://***@host", everywhere in the text. */
	public static String stripUserInfo(String s) {
		if (s == null)
			return "";
		return s.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)(?!\\*\\*\\*@)[^/@\\s]+@", "$1***@");
	}

	/** A client alias ("-_-" and its token) becomes "-_-***". */
	public static String maskAliases(String s) {
		if (s == null)
			return "";
		return s.replaceAll("-_-(?!\\*\\*\\*)[^\\s,;)\\]}\"'<>]+", "-_-***");
	}

	/** The class's simple name and its masked message. */
	public static String describe(Throwable e) {
		if (e == null)
			return "";
		return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + maskAliases(stripUserInfo(clean(e.getMessage()))));
	}
}
