package com.branevik.as2core.as2;

/**
 * AS2-From / AS2-To values (RFC 4130 6.2): 1 to 128 printable ASCII characters, sent as a
 * quoted-string (with backslash escapes) when they hold a space, a quote or a backslash.
 */
public class As2Ids {

	/** The name in a header value; throws when it is not a valid AS2 name. */
	public static String parse(String value) {
		if (value == null)
			throw new IllegalArgumentException("no AS2 name");
		String v = value.trim();
		// Only a value wrapped in quotes is unescaped. For example "A\"B" gives A"B.
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
			StringBuilder sb = new StringBuilder();
			for (int x = 1; x < v.length() - 1; x++) {
				char c = v.charAt(x);
				// A backslash right before the closing quote has nothing to escape, so it is kept
				// as a literal.
				if (c == '\\' && x + 1 < v.length() - 1)
					c = v.charAt(++x);
				sb.append(c);
			}
			v = sb.toString();
		}
		// Quoted or not, the result must pass the same length and character rules.
		return check(v);
	}

	/** The header value for a name, quoted when needed. */
	public static String format(String name) {
		check(name);
		// Quoting is needed only for a space, a quote or a backslash.
		if (name.indexOf(' ') < 0 && name.indexOf('"') < 0 && name.indexOf('\\') < 0)
			return name;
		return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String check(String name) {
		// Length is counted in chars.
		if (name == null || name.length() < 1 || name.length() > 128)
			throw new IllegalArgumentException("an AS2 name has 1 to 128 characters");
		// The range ' ' to '~' is 0x20 to 0x7E, so a space is allowed and tabs and non-ASCII are
		// not.
		for (int x = 0; x < name.length(); x++)
			if (name.charAt(x) < ' ' || name.charAt(x) > '~')
				throw new IllegalArgumentException("an AS2 name holds printable ASCII only");
		return name;
	}
}
