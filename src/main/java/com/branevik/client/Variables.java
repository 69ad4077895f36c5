package com.branevik.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/** Date variables in templates: {yyyy}, {MM}, {dd}, {HH}, {mm}, {ss} ... filled from one date. */
public class Variables {
	static final String[] date_tokens = { "yyyy", "yy", "MMMM", "MMM", "MM", "M", "dd", "d", "EEEE", "EEE", "HH", "H", "hh", "h", "mm", "m", "ss", "s", "SSS", "aa", "a", "z", "Z", "D", "w" };
	Date d = new Date();

	public void setDate(Date d) {
		this.d = d;
	}

	/** Replaces each open + token + close (for example "{yyyy}") with the date formatted by that token. */
	public String replace_vars_line_date(String line, Properties item, String open, String close) {
		if (line == null)
			return null;
		for (int x = 0; x < date_tokens.length; x++) {
			String token = open + date_tokens[x] + close;
			if (line.indexOf(token) >= 0)
				line = Common.replace_str(line, token, new SimpleDateFormat(date_tokens[x], Locale.US).format(d));
		}
		return line;
	}
}
