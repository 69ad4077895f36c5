/*
 * Searches a directory tree for files and folders that pass date, size, type and keyword filters,
 * and collects each hit as a listing record. walkParallel hands this object to Files.walkFileTree
 * as the visitor. Each visited entry goes to test, which starts a background worker. The worker
 * runs searchItemMatcher, builds a record with getItem and appends it to the shared list. The walk
 * stops once the list holds maxItems entries. filter_items applies the same filters again, without
 * any content search, to records already in the list and drops those that fail.
 */
package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

public class FindMatcher implements FileVisitor<Path>, BiPredicate<Path, BasicFileAttributes> {

	/**
	 * Supplies the filter settings read in the constructor, plus rootPath, urlPath, previews_path
	 * and the search_*_also switches that are read again while matching.
	 */
	Properties config = null;
	/**
	 * Worker threads and the walking thread both touch this list. Vector's methods are
	 * synchronized; filter_items expects every element to be a Properties record.
	 */
	Vector list = null;
	/**
	 * After the constructor this always ends in "/", so the startsWith prefix test in filter_items
	 * compares whole directory names.
	 */
	String path = "";
	long index = 0;
	int maxItems = 1000;

	String keyword = "";
	/**
	 * Built by splitting the keyword on single spaces, so "annual report" becomes two keywords.
	 */
	String[] keywords = null;
	/**
	 * In name checks, exact requires the whole name to equal the full phrase; in content checks,
	 * each keyword must sit on its own CRLF-delimited line.
	 */
	boolean exact = false;
	boolean all_keywords = false;
	
	/**
	 * Each filter has an enabled flag and an action: before/after for dates, bigger than/smaller
	 * than for sizes, file/folder for the type. Date values are MM/dd/yyyy and size values are in
	 * kilobytes.
	 */
	boolean date1 = false;
	String date1_action = "";
	String date1_value = "";
	boolean date2 = false;
	String date2_action = "";
	String date2_value = "";
	boolean size1 = false;
	String size1_action = "";
	String size1_value = "";
	boolean size2 = false;
	String size2_action = "";
	String size2_value = "";
	boolean type1 = false;
	String type1_action = "";

	/**
	 * Defaults to OR. Any include_type other than "or" switches to AND, in which every keyword
	 * must match.
	 */
	boolean or_type = false;
	boolean keywords_only = false;

	/**
	 * Counts workers that have been started and not yet finished; test waits while it is 8 or
	 * more.
	 */
	AtomicInteger counter = new AtomicInteger(0);

	public FindMatcher(String path, Vector list, Properties config) {
		super();
		this.config = config;
		this.list = list;
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		this.path = path;
		// Plus signs are turned into spaces before URL-decoding, so form-encoded spaces become
		// keyword separators.
		keyword = Common.url_decode(config.getProperty("keyword", "").replace('+', ' ')).trim();
		keywords = keyword.split(" ");
		exact = config.getProperty("exact", "").equalsIgnoreCase("true");
		all_keywords = (config.getProperty("all_keywords", "false")).equalsIgnoreCase("true");

		date1 = (config.getProperty("date1", "")).equalsIgnoreCase("true");
		date1_action = Common.url_decode(config.getProperty("date1_action", "").replace('+', ' '));
		date1_value = config.getProperty("date1_value", "");

		date2 = (config.getProperty("date2", "")).equalsIgnoreCase("true");
		date2_action = Common.url_decode(config.getProperty("date2_action", "").replace('+', ' '));
		date2_value = config.getProperty("date2_value", "");

		size1 = (config.getProperty("size1", "")).equalsIgnoreCase("true");
		size1_action = Common.url_decode(config.getProperty("size1_action", "").replace('+', ' '));
		size1_value = config.getProperty("size1_value", "");

		size2 = (config.getProperty("size2", "")).equalsIgnoreCase("true");
		size2_action = Common.url_decode(config.getProperty("size2_action", "").replace('+', ' '));
		size2_value = config.getProperty("size2_value", "");

		type1 = (config.getProperty("type1", "")).equalsIgnoreCase("true");
		type1_action = Common.url_decode(config.getProperty("type1_action", "").replace('+', ' '));

		or_type = (config.getProperty("include_type", "or")).equalsIgnoreCase("or"); // AND/OR
		keywords_only = (config.getProperty("keywords_only", "false")).equals("true");
		// Throws NumberFormatException when max_item is not an integer.
		maxItems = Integer.parseInt(config.getProperty("max_item", "1000"));
	}

	public void walkParallel(int depth) throws IOException {
		// No FileVisitOption is passed, so symbolic links to directories are not followed; depth
		// caps how many levels are entered.
		Files.walkFileTree(new File_U(path).toPath(), EnumSet.noneOf(FileVisitOption.class), depth, this);
	}

	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// Directories are candidates too, so a folder whose name matches is listed. Its children
		// are still walked.
		test(dir, attrs);
		// The size only counts records that workers have already added, so the walk may go on
		// briefly after enough hits are pending.
		if (list.size() >= maxItems)
			return FileVisitResult.TERMINATE;
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		// Unreadable entries are skipped so one failure does not abort the whole search.
		return FileVisitResult.SKIP_SUBTREE;
	}

	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		test(file, attrs);
		if (list.size() >= maxItems)
			return FileVisitResult.TERMINATE;
		return FileVisitResult.CONTINUE;
	}

	@Override
	public boolean test(Path p, BasicFileAttributes attrs) {
		// test always returns false; matches reach the caller only by being appended to the list
		// from the worker thread.
		Runnable r = new Runnable() {
			public void run() {
				try {
					// One-element array used as an out-parameter, so searchItemMatcher can report
					// that the hit came from file contents.
					boolean[] content_match = new boolean[1];
					boolean ok = searchItemMatcher(p, attrs, content_match);
					if (ok) {
						Properties item = getItem(p);
						// item is null when getItem logged an exception; that null is still added
						// to the list.
						if (content_match[0] && item != null)
							item.put("search_content_match", "true");
						if (list.size() < maxItems)
							list.add(item);
					}
				} catch (Exception e) {
					Common.log("FILE_CLIENT", 1, e);
				} finally {
					// Runs even when matching throws, so a failed worker still frees its slot.
					counter.getAndDecrement();
				}
			}
		};

		// wait up to 3 minutes while 8 or more workers are still busy
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 180000 && counter.get() >= 8) {
		}
		try {
			Worker.startWorker(r);
			// Incremented only after a successful start, so a failed start never holds a slot.
			counter.getAndIncrement();
		} catch (IOException e) {
			Common.log("FILE_CLIENT", 1, e);
		}
		return false;
	}

	/**
	 * Builds an ls-style record with placeholder owner, group and permissions. On any exception it
	 * logs and returns null.
	 */
	private Properties getItem(Path p) {
		Properties item = new Properties();
		try {
			String name = p.getFileName().toString();
			// An empty name becomes localhost on Unix-like machines, or the two-character drive
			// prefix such as C: on Windows.
			if (name.equals("") && (Common.machine_is_x() || Common.machine_is_unix() || Common.machine_is_linux())) {
				name = "localhost";
			} else if (name.equals("") && Common.machine_is_windows()) {
				name = p.toFile().getPath().substring(0, 2);
			}
			// Carriage returns and line feeds become percent sequences, so the stored name holds
			// no raw line breaks.
			item.put("name", name.replaceAll("\r", "%0A").replaceAll("\n", "%0D"));
			item.put("size", "0");
			item.put("type", "FILE");
			// Directories get a fixed size of 1 and the search_ignore_recursive_list flag instead
			// of a real length.
			if (p.toFile().isDirectory()) {
				item.put("type", "DIR");
				item.put("permissions", "drwxrwxrwx");
				item.put("size", "1");
				item.put("search_ignore_recursive_list", "true");
			} else {
				item.put("permissions", "-rwxrwxrwx");
				item.put("size", "" + p.toFile().length());
			}

			String temp_url = Common.url_decode(p.toUri().toURL().toExternalForm()).replaceAll("\r", "%0A").replaceAll("\n", "%0D");
			if (temp_url.toLowerCase().startsWith("file:/") && !temp_url.toLowerCase().startsWith("file://")) {
				temp_url = Common.replace_str(temp_url, "file:/", "file://");
			}
			item.put("url", temp_url);
			item.put("link", "false");
			item.put("num_items", "1");
			item.put("owner", "user");
			item.put("group", "group");
			item.put("protocol", "file");

			String file_path = p.toFile().getPath();
			// Drops as many leading characters as urlPath has: with urlPath /data/ and path
			// /data/docs/a.txt this leaves docs/a.txt.
			String root_dir = file_path.substring(config.getProperty("urlPath", "").length());
			if (root_dir.endsWith("/"))
				root_dir = root_dir.substring(0, root_dir.length() - 1);

			String vfsPath = config.getProperty("rootPath", "");
			// A rootPath of "/" adds nothing, so the prefix does not add a second slash.
			if (vfsPath.equals("/")) {
				vfsPath = "";
			}
			root_dir = Common.all_but_last(root_dir);
			item.put("root_dir", vfsPath + root_dir);

			Date itemDate = new Date(p.toFile().lastModified());
			item.put("modified", "" + itemDate.getTime());

			SimpleDateFormat mm = new SimpleDateFormat("MM", Locale.US);
			// The MM format gives 1 to 12, which is used directly as the index into months; March
			// reads index 3.
			item.put("month", GenericClient.months[Integer.parseInt(mm.format(itemDate))]);
			SimpleDateFormat dd = new SimpleDateFormat("dd", Locale.US);
			item.put("day", dd.format(itemDate));
			SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
			String time_or_year = hhmm.format(itemDate);
			SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", Locale.US);
			// Mirrors ls, which shows the year instead of the time for items outside the current
			// year, or always when branevik.ls.year is true.
			if (!yyyy.format(itemDate).equals(yyyy.format(new Date())) || System.getProperty("branevik.ls.year", "false").equals("true")) {
				time_or_year = yyyy.format(itemDate);
			}
			item.put("time_or_year", time_or_year);
			item.put("path", root_dir);
			item.put("owner", "user");
			item.put("group", "group");
			item.put("protocol", "file");
			item.put("search_filter_match", "true");
		} catch (Exception e) {
			Common.log("FILE_CLIENT", 1, e);
			return null;
		}
		return item;
	}

	/**
	 * Convenience form for callers that do not need to know whether the match came from file
	 * contents.
	 */
	public boolean searchItemMatcher(Path p, BasicFileAttributes attrs) throws Exception {
		return searchItemMatcher(p, attrs, new boolean[1]);
	}

	/**
	 * Combines all enabled filters with AND, then applies keyword matching. Throws when a date or
	 * size value cannot be parsed.
	 */
	public boolean searchItemMatcher(Path p, BasicFileAttributes attrs, boolean[] content_match) throws Exception {
		boolean date_ok = true, size_ok = true;
		boolean type_ok = true;
		int name_count = 0;
		SimpleDateFormat mmddyyyy = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		if (date1) {
			long modified1 = attrs.lastModifiedTime().toMillis();
			// The parsed date is midnight at the start of that day in the default time zone. With
			// before, the item must be modified strictly earlier; with after, strictly later.
			long modified2 = mmddyyyy.parse(date1_value).getTime();
			if (date1_action.equalsIgnoreCase("before") && modified2 <= modified1) {
				date_ok = false;
			} else if (date1_action.equalsIgnoreCase("after") && modified2 >= modified1) {
				date_ok = false;
			}
		}
		// A second date filter allows a range, for example after one day and before another.
		if (date2) {
			long modified1 = attrs.lastModifiedTime().toMillis();
			long modified2 = mmddyyyy.parse(date2_value).getTime();
			if (date2_action.equalsIgnoreCase("before") && modified2 <= modified1) {
				date_ok = false;
			} else if (date2_action.equalsIgnoreCase("after") && modified2 >= modified1) {
				date_ok = false;
			}
		}

		if (size1) {
			long file_size1 = attrs.size();
			// Kilobytes are turned into bytes: a value of 10 gives 10240. With bigger than, a file
			// of exactly 10240 bytes is rejected.
			long file_size2 = Long.parseLong(size1_value) * 1024L;
			if (size1_action.equalsIgnoreCase("bigger than") && file_size2 >= file_size1) {
				size_ok = false;
			} else if (size1_action.equalsIgnoreCase("smaller than") && file_size2 <= file_size1) {
				size_ok = false;
			}
		}

		if (size2) {
			long file_size1 = attrs.size();
			long file_size2 = Long.parseLong(size2_value) * 1024L;
			if (size2_action.equalsIgnoreCase("bigger than") && file_size2 >= file_size1) {
				size_ok = false;
			} else if (size2_action.equalsIgnoreCase("smaller than") && file_size2 <= file_size1) {
				size_ok = false;
			}
		}

		if (type1) {
			// Any type1_action other than file or folder accepts both kinds.
			String item_type1 = attrs.isDirectory() ? "dir" : "file";
			if (type1_action.equalsIgnoreCase("file") && !item_type1.equalsIgnoreCase("file")) {
				type_ok = false;
			} else if (type1_action.equalsIgnoreCase("folder") && !item_type1.equalsIgnoreCase("dir")) {
				type_ok = false;
			}
		}

		if (date_ok && size_ok && type_ok && keywords.length > 0) {
			String name = p.getFileName().toString();
			if (!keywords_only)
				name_count = checkItemName(name);
			// Falls back to file contents or the keyword index only when the name gave no hit,
			// which is always the case with keywords_only.
			if (name_count == 0 && (config.getProperty("search_keywords_also", "false").equals("true") || config.getProperty("search_file_contents_also", "false").equals("true"))) {
				Common.log("FILE_CLIENT", 1, "name still not found, trying more...");
				String indexText = "";
				String temp_url = Common.url_decode(p.toUri().toURL().toExternalForm()).replaceAll("\r", "%0A").replaceAll("\n", "%0D");
				if (config.getProperty("search_file_contents_also", "false").equals("true")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (temp_url.toLowerCase().startsWith("file:/") && !temp_url.toLowerCase().startsWith("file://")) {
						temp_url = Common.replace_str(temp_url, "file:/", "file://");
					}
					VRL vrl = new VRL(temp_url);
					if (vrl.getProtocol().equalsIgnoreCase("FILE")) {
						File_U temp_item = new File_U(vrl.getPath());
						if (temp_item.exists() && temp_item.isFile()) {
							Common.log("FILE_CLIENT", 1, "Getting file contents to search..." + vrl.safe() + ":" + temp_item.length());
							// only files under 5MB have their contents searched
							if (temp_item.length() < 1024 * 1024 * 5)
								Common.streamCopier(new FileInputStream(temp_item), baos, false, true, true);
							else
								Common.log("FILE_CLIENT", 2, "Skipping file contents (too big) to search..." + vrl.safe() + ":" + temp_item.length());
						}
					}
					// Directories, missing files and files of 5 MB or more leave the text empty.
					// The content flag is still set here and is cleared below if no keyword is
					// found.
					indexText = new String(baos.toByteArray(), "UTF8");
					content_match[0] = true;
				} else if (!config.getProperty("search_keywords_also", "false").equals("true")) {
					indexText = "";
				} else {
					// A null preview path means the item has no keyword index, so there is nothing
					// to search.
					String the_dir = Common.getPreviewPath(config.getProperty("previews_path", ""), temp_url, "1", 1);
					if (the_dir == null)
						indexText = "";
					else {
						String index = config.getProperty("previews_path", "") + the_dir.substring(1);
						indexText = Common.getKeywordsContent(Common.all_but_last(index));
					}
				}

				// Matching ignores case. In OR mode the loop stops at the first hit.
				for (int x = 0; x < keywords.length; x++) {
					Common.log("FILE_CLIENT", 2, "search item indexText:" + indexText + " vs. " + keywords[x]);
					if (!exact && indexText.toUpperCase().indexOf(keywords[x].toUpperCase().trim()) >= 0) {
						name_count++;
					}
					if (exact && indexText.toUpperCase().indexOf("\r\n" + keywords[x].toUpperCase().trim() + "\r\n") >= 0) {
						name_count++;
					}
					if (name_count > 0 && or_type)
						break;
				}
				// For a multi-word phrase, finding the whole phrase anywhere in the text counts as
				// every keyword matching.
				if (exact && keywords_only) {
					if (keywords.length > 1 && indexText.toUpperCase().indexOf(keyword.toUpperCase()) >= 0) {
						name_count = keywords.length;
						Common.log("FILE_CLIENT", 2, "Search:Found full text exact match.");
					}
				}
			}
			// In AND mode a partial hit counts as none: two hits out of three keywords set the
			// count to 0.
			if (!or_type && name_count < keywords.length) {
				Common.log("FILE_CLIENT", 2, "search item or_type:" + or_type + " name_count:" + name_count + " versus keyword count:" + keywords.length);
				name_count = 0;
			}
		} else {
			// Reached when a filter failed or there are no keywords. If a filter failed, the final
			// check still returns false.
			name_count++;
		}
		if (name_count == 0)
			content_match[0] = false;
		if (name_count > 0 && date_ok && size_ok && type_ok) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns how many keywords hit the name, ignoring case, or 0. With all_keywords, each keyword
	 * is searched from where the previous one started, so order matters. For keywords "a b" and
	 * the name "xbxa", "a" is found at 3, "b" is not found from there, and the result is 0.
	 */
	public int checkItemName(String name) {
		int name_count = 0;
		String name_upper = name.toUpperCase();
		int last_loc = 0;
		for (int loop = 0; loop < keywords.length; loop++) {
			Common.log("SEARCH", 2, "search item name:" + name + " vs. " + keywords[loop]);
			if (!exact && !all_keywords && name_upper.indexOf(keywords[loop].toUpperCase().trim()) >= 0) {
				name_count++;
			}
			// This test does not depend on the loop keyword, so an exact name match adds one for
			// each iteration until the OR break.
			if (exact && name_upper.equals(keyword.toUpperCase())) {
				name_count++;
			}
			if (all_keywords && name_upper.indexOf(keywords[loop].toUpperCase().trim(), last_loc) >= 0) {
				last_loc = name_upper.indexOf(keywords[loop].toUpperCase().trim(), last_loc);
				name_count++;
			}
			if (name_count > 0 && !all_keywords && or_type) {
				break;
			}
		}
		if (all_keywords && name_count < keywords.length) {
			name_count = 0;
		}
		return name_count;
	}

	/**
	 * Walks the list backwards so removing index x does not shift entries still to be visited. It
	 * uses the stored modified, size, type and name fields instead of file attributes.
	 */
	public void filter_items() throws Exception {
		SimpleDateFormat mmddyyyy = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		for (int x = list.size() - 1; x >= 0; x--) {
			Properties p = (Properties) list.get(x);

			// Every record needs a path property. Records outside the search root are dropped
			// unless ignore_path_check is true.
			if (!p.getProperty("path").startsWith(path) && !config.getProperty("ignore_path_check", "false").equals("true")) {
				list.remove(x);
			} else {
				p.put("search_filter_match", "true");

				String parentPath = config.getProperty("rootPath", "");
				if (parentPath.equals("/")) {
					parentPath = "";
				}
				// Overwrites root_dir with rootPath plus the record's path; a rootPath of "/" adds
				// nothing.
				p.put("root_dir", parentPath + p.getProperty("path", path));

				boolean date_ok = true, size_ok = true;
				boolean type_ok = true;
				int name_count = 0;
				if (date1) {
					long modified1 = Long.parseLong(p.getProperty("modified", "0"));
					long modified2 = mmddyyyy.parse(date1_value).getTime();
					if (date1_action.equalsIgnoreCase("before") && modified2 <= modified1) {
						date_ok = false;
					} else if (date1_action.equalsIgnoreCase("after") && modified2 >= modified1) {
						date_ok = false;
					}
				}
				if (date2) {
					long modified1 = Long.parseLong(p.getProperty("modified", "0"));
					long modified2 = mmddyyyy.parse(date2_value).getTime();
					if (date2_action.equalsIgnoreCase("before") && modified2 <= modified1) {
						date_ok = false;
					} else if (date2_action.equalsIgnoreCase("after") && modified2 >= modified1) {
						date_ok = false;
					}
				}

				if (size1) {
					// The size property must hold a number, or parseLong throws and the whole
					// filter stops.
					long file_size1 = Long.parseLong(p.getProperty("size", ""));
					long file_size2 = Long.parseLong(size1_value) * 1024L;
					if (size1_action.equalsIgnoreCase("bigger than") && file_size2 >= file_size1) {
						size_ok = false;
					} else if (size1_action.equalsIgnoreCase("smaller than") && file_size2 <= file_size1) {
						size_ok = false;
					}
				}

				if (size2) {
					long file_size1 = Long.parseLong(p.getProperty("size", ""));
					long file_size2 = Long.parseLong(size2_value) * 1024L;
					if (size2_action.equalsIgnoreCase("bigger than") && file_size2 >= file_size1) {
						size_ok = false;
					} else if (size2_action.equalsIgnoreCase("smaller than") && file_size2 <= file_size1) {
						size_ok = false;
					}
				}

				if (type1) {
					String item_type1 = p.getProperty("type", "FILE").equalsIgnoreCase("DIR") ? "dir" : "file";
					if (type1_action.equalsIgnoreCase("file") && !item_type1.equalsIgnoreCase("file")) {
						type_ok = false;
					} else if (type1_action.equalsIgnoreCase("folder") && !item_type1.equalsIgnoreCase("dir")) {
						type_ok = false;
					}
				}

				if (date_ok && size_ok && type_ok && keywords.length > 0) {
					String name = p.getProperty("name", "");
					if (!keywords_only)
						name_count = checkItemName(name);

					if (!or_type && name_count < keywords.length) {
						name_count = 0;
					}
				} else {
					name_count++;
				}
				// Drops any record that failed a filter or ended with no keyword hit.
				if (!(name_count > 0 && date_ok && size_ok && type_ok)) {
					list.remove(x);
				}
			}
		}
	}
}
