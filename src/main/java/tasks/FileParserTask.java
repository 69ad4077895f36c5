/*
 * Reads the file behind each matching item through a local or remote client and turns its contents
 * into new items or extra item properties. run filters items by the sourceFilter pattern and
 * checks that the resolved path stays inside the item's folder. It then logs in and takes one of
 * three paths: the whole file into file_contents, a properties file merged into the item, or
 * line-by-line parsing. In line mode, add_line builds one Properties per line through parseLine
 * and appends it to newItems, which starts as a copy of items. A header line instead fills the
 * shared columns map that names the fields of later lines.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class FileParserTask extends Task{
	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads); 
	}
	public void run() {
		try {
			// 0 means no limit, a positive value keeps the first N lines, and a negative value
			// keeps the last |N| lines read from a tail window of the file.
			int max_count=Integer.parseInt(prefs.getProperty("max_count", "0"));
			newItems=(Vector)items.clone();
			// Throwing here, before the loop, means no item is processed; the catch below records
			// the error.
			if(Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0){
				throw new Exception("This feature is only for Enterprise licenses.");
			}
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				
				// The pattern gets variable replacement and URL decoding and is matched against
				// the decoded url; items that do not match stay in newItems unchanged.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					GenericClient client2 = null;
					Start.checkStatus(tracker, this);
					int count=0;
					{
						String itemPath=item.getProperty("url");
						// The path and the folder both go through normalizeUrl so the prefix test
						// compares like forms; a url whose ../ segments make Common.dots lead to a
						// parent folder no longer starts with the item's folder.
						String path=resolveUrl(itemPath);
						String itemFolder=normalizeUrl(Common.all_but_last(itemPath));
						// Make sure the resolved file resides in the same folder as the item
						if(!path.startsWith(itemFolder)){
							msg("File Parser: refusing to read " + new VRL(path).safe() + ", the item is in " + new VRL(itemFolder).safe());
							log(false, "parse_outside_item", item);
							addStat(item, false);
							// Skips login and the success log; the item itself stays in newItems.
							continue;
						}
						VRL vrl=new VRL(path);
						client2 = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", clientLogIn);
						setClientConfig(prefs, client2, vrl);
						
						Properties tempPrefs = GenericClient.copyConnectionItems(item);
						client2.setupConfig(tempPrefs, item);
						// S3 clients log in with the file's parent folder as their starting path,
						// while other clients get an empty one.
						if(client2 instanceof S3CrushClient){
							client2.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
						}
						else
							client2.login(vrl.getUsername(), vrl.getPassword(), "");
						if (prefs.getProperty("read_as_text_blob", "false").equals("true")) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Common.streamCopier(null, null, client2.download(vrl.getPath(), 0, -1, prefs.getProperty("ascii", "false").equals("false")), baos, false, true, true);
							// RAW keeps the bytes as they are; any other value is used as the
							// charset name for decoding.
							if(prefs.getProperty("text_encoding", "UTF8").equalsIgnoreCase("RAW"))
								item.put("file_contents", baos.toByteArray());
							else
								item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
						} else if (!prefs.getProperty("read_as_properties", "false").equals("true")) {
							// Entries look like "2:name:10": the 1-based column 2 is stored under
							// key "1" with value "name:10". Appending ": " guarantees a third
							// part, so "2:name" yields {"2","name"," "}, and an empty entry yields
							// an empty first part that is skipped.
							String[] column_override = (prefs.getProperty("column_override", "")).split(",");
							Properties columns = new Properties();
							for (int i = 0; i < column_override.length; i++) {
								String[] col_parts = (column_override[i] + ": ").split(":");
								if (!col_parts[0].equals(""))
									columns.put((Integer.parseInt(col_parts[0]) - 1) + "", col_parts[1] + ":" + col_parts[2]);
							}
							long pos = 0;
							if (max_count < 0)
								pos = client2.getLength(vrl.getPath()) - 65536;
							BufferedReader br = null;
							try {
								br = new BufferedReader(new InputStreamReader(client2.download(vrl.getPath(), (pos < 0 ? 0 : pos), -1, prefs.getProperty("ascii", "false").equals("false")), prefs.getProperty("text_encoding", "UTF8")));
								String line = "";
								if (max_count >= 0) {
									// With max_count 3, lines get counts 0, 1 and 2 and the loop
									// stops.
									while ((line = br.readLine()) != null && (max_count == 0 || count < max_count)) {
										add_line(line, count, columns);
										count++;
									}
								} else if (max_count < 0) {
									Vector lines = new Vector();
									while ((line = br.readLine()) != null) {
										lines.add(line);
									}
									// Adds lines from the end backwards: with max_count -2 and
									// lines A, B, C, C gets count 0 and B gets count 1.
									for (int i = lines.size() - 1; i >= 0 && (count < Math.abs(max_count)); i--) {
										add_line(lines.elementAt(i) + "", count, columns);
										count++;
									}
								}
							} finally {
								// Closing in finally also releases the download stream when
								// parsing throws.
								if (br != null)
									br.close();
							}
						} else {
							// Existing item values are copied over the file's values first, so on
							// a key clash the item keeps its current value when the merge goes
							// back into the item.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							Common.streamCopier(null, null, client2.download(vrl.getPath(), 0, -1, prefs.getProperty("ascii", "false").equals("false")), baos, false, true, true);
							ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
							Properties fileProps = new Properties();
							fileProps.load(bais);
							bais.close();
							fileProps.putAll(item); // Current info.
							item.putAll(fileProps);
							item.put("file_contents", new String(baos.toByteArray(), prefs.getProperty("text_encoding", "UTF8")));
						}
						// count is only raised in line mode, so blob and properties modes report
						// 0.
						client2.logout();
						msg("Result count:" + count);
						item.put("result_count", count + "");
					}
					log(true, true + "", item);
					addStat(item, true);
					// When set, the loop stops after the first item that matched the filter.
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}
		} catch (Exception e) {
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// On failure, the item being processed is kept in the output list unless it is already
			// there.
			if(newItems.indexOf(lastItem)<0)
			{
				newItems.addElement(lastItem);
			}
		}
	}
	private String resolveUrl(String url){
		return normalizeUrl(Common.dots(url));
	}
	/**
	 * When the url has no ":////", backslashes become slashes. "://" is masked as ":\\\\" so that
	 * collapsing "//" to "/" does not touch it, and the mask is then restored.
	 */
	private String normalizeUrl(String url){
		if(url.indexOf(":////") < 0){
			url = Common.replace_str(url, "\\", "/");
			url = Common.replace_str(url, "://", ":\\\\");
			url = Common.replace_str(url, "//", "/");
			url = Common.replace_str(url, ":\\\\", "://");
		}
		if(url.startsWith("/")){
			url = "file:/" + url;
		}
		if(url.toLowerCase().startsWith("file:/") && !url.toLowerCase().startsWith("file://")){
			url = "file://" + url.substring(("file:/").length());
		}
		return url;
	}
	/**
	 * Data rows are numbered from 1 either way: with headers the header is count 0 and is not
	 * emitted, and without headers row is count+1.
	 */
	public void add_line(String line, int count, Properties columns) {

		Properties p = new Properties();
		p.put("row", prefs.getProperty("column_headers", "false").equals("true") ? (count + "") : ((count + 1) + ""));
		p.put("line", line.trim());

		// Only the first line, with headers on and a delimited format, is read as a header; it is
		// parsed into a fresh map so its values land under index keys "0", "1", and so on.
		boolean readColumns = ((count == 0) && (prefs.getProperty("column_headers", "false").equals("true")) && (!prefs.getProperty("delimiter", "").equals("fixed")));
		parseLine(line, p, readColumns ? new Properties() : columns);
		// Overrides from column_override replace header names, then consecutive index keys up to
		// 1000 are copied into columns, so later lines are stored under those names.
		if(readColumns){
			p.putAll(columns);
			for(int x=0; x<1000; x++){
				if(!p.containsKey((x)+""))
					break;
				columns.put(x+"", p.getProperty(x+""));
			}
			columns.put("row", "0");
		}else{
			if(!p.containsKey("url"))
				p.put("url", "text://" + p.getProperty("row") + "/" + p);
			newItems.addElement(p);
		}
	}
	public void parseLine(String line, Properties p, Properties columns) {
		// The named delimiters map to their characters; any other configured value is used
		// literally as the separator.
		String delim = ",";
		if(prefs.getProperty("delimiter", "").equals("tab"))
			delim = "\t";
		else if(prefs.getProperty("delimiter", "").equals("semicolon"))
			delim = ";";
		else if(prefs.getProperty("delimiter", "").equals("comma"))
			delim = ",";
		else if(prefs.getProperty("delimiter", "").equals("fixed"))
			delim = "fixed";
		else if(prefs.getProperty("delimiter", "").equals("colon"))
			delim = ":";
		else
			delim = prefs.getProperty("delimiter", ",");
		// Fixed mode reads "name:width" for consecutive column indexes from 0. For "ab12345" with
		// 0→"id:2" and 1→"n:5", it yields id=ab and n=12345, and a short last field is cut at the
		// line's end.
		if(delim.equals("fixed")){
			int pos=0;
			for(int x=0; columns.containsKey(x+""); x++){
				String[] col_info=columns.getProperty(x+"").split(":");
				int len=Integer.parseInt(col_info[1]);
				String val="";
				if(pos+len>line.length())
					val=line.substring(pos);
				else
					val=line.substring(pos, pos+len);
				p.put(col_info[0], val);
				pos=pos+len;
			}
		}else{
			if(line.indexOf("\"") < 0){
				// Pattern.quote makes characters such as "|" split literally. String.split drops
				// trailing empty fields, so the else branch below fills known columns with "", for
				// example the third header column for "a,b,".
				String[] parts = line.split(java.util.regex.Pattern.quote(delim));
				for(int x=0; x<1000; x++){
					if(x<parts.length){
						String part = parts[x].trim();
						if(part.startsWith("\"") && part.endsWith("\""))
							part =  part.substring(1, part.length() - 1);
						p.put(columns.getProperty(x + "", x + "").split(":")[0], part);
					}else{
						if(!columns.containsKey(x + ""))
							break;
						String column_name = columns.getProperty(x + "", x + "").trim();
						if(column_name.endsWith(":"))
							column_name = column_name.substring(0, column_name.length() - 1);
						p.put(column_name, "");
					}
				}
			}else{
				// loc is the scan cursor. A field counts as quoted when the next quote comes at or
				// before the next delimiter: for a,"x,y",b the fields are a, then x,y (the closing
				// quote is skipped past the inner comma), then b.
				int loc = 0;
				for(int x=0; 1==1; x++){
					// A trailing delimiter leaves loc at the line's end, so no empty final field
					// is added.
					if(loc >= line.length())
						break;
					if(line.indexOf(delim, loc) < 0){
						String part = line.substring(loc).trim();
						if(part.length() > 1 && part.startsWith("\"") && part.endsWith("\""))
							part =  part.substring(1, part.length() - 1);
						p.put(columns.getProperty(x + "", x + "").split(":")[0], part);
						break;
					}
					String part = "";
					if(line.indexOf(delim, loc) >= line.indexOf("\"", loc) && line.indexOf("\"", loc) >= 0){
						int start_loc = loc;
						loc = line.indexOf("\"", loc + 1);
						loc = line.indexOf(delim, loc);
						if(loc < 0)
							loc = line.length();
						part = line.substring(start_loc, loc).trim();
						if(part.startsWith("\"") && part.endsWith("\""))
							part =  part.substring(1, part.length() - 1);
						loc = loc + 1;
					}else{
						part = line.substring(loc, line.indexOf(delim, loc)).trim();
						loc = line.indexOf(delim, loc) + 1;
					}
					p.put(columns.getProperty(x + "", x + "").split(":")[0], part);
				}
			}
		}
	}
}
