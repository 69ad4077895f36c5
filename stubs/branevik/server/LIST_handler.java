package branevik.server;

import com.branevik.client.Common;

import java.util.Properties;

/**
 * Stand-in for the file-transfer server's listing handler (the server is a host program that is
 * not here). Only the members the tasks call.
 */
public class LIST_handler {
	/**
	 * Whether an item may be shown: false for no item, or when its name matches one of the
	 * user's file_filter patterns (comma-separated wildcards of hidden names; blank hides none).
	 */
	public static boolean checkName(Properties item, boolean a, boolean b, String file_filter, Object c) {
		if (item == null)
			return false;
		String[] filters = file_filter.split(",");
		for (int x = 0; x < filters.length; x++)
			if (!filters[x].trim().equals("") && Common.do_search(filters[x].trim(), item.getProperty("name", ""), false, 0))
				return false;
		return true;
	}
}
