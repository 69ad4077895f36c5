/*
 * Runs a templated SQL statement over JDBC once for each item that passes sourceFilter,
 * substituting escaped item and info values into the text, and appends each returned row as a new
 * item. With no input, one placeholder item makes the statement run once, and it is removed from
 * the output at the end. In rollback mode the whole run is one transaction, committed at the end
 * or rolled back on error. getConnection loads drivers from configured jar files once and keeps
 * them in a cache shared by all instances.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SQLTask extends Task {
  /**
   * Shared by every SQLTask; maps "driverFiles:driverClass" to a loaded Driver instance so jars
   * are loaded once.
   */
  static Properties driverCache = new Properties();

  public SQLTask(Properties prefs, Vector items, Properties info, Vector tracker) {
    super(prefs, items, info, tracker);
  }

  public void run() {
    Connection conn = null;
    Properties fake_item = null;
    try {
      newItems = (Vector) items.clone();

      // The placeholder is added after newItems was cloned; it can only reach newItems through the
      // error path, and the removal at the end covers that.
      if (items.size() == 0) {
        fake_item = new Properties();
        fake_item.put("url", "virtual://nothing");
        fake_item.put("name", "fake empty name");
        fake_item.put("the_file_name", "fake empty name");
        fake_item.put("the_file_path", "/nothing/");
        items.addElement(fake_item);
      }
      conn = getConnection();
      // Rollback mode turns off autocommit so all statements commit together after the loop.
      if (prefs.getProperty("rollback", "false").equals("true"))
        conn.setAutoCommit(false);
      // Info is escaped once for the whole run; each item is escaped again right before its query.
      Properties info_escaped = sqlEscapeProps(info, 0);

      for (int x = 0; x < items.size(); x++) {
        Start.checkStatus(tracker, this);

        Properties item = (Properties) items.elementAt(x);
        lastItem = item;

        String url = item.getProperty("url");
        if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
          Start.checkStatus(tracker, this);

          // Values are substituted into the SQL text itself, so the escaping is the only treatment
          // they get; the prepared statement takes no parameters.
          String sql = replace_vars_line(prefs.getProperty("db_query"), sqlEscapeProps(item, 0), info_escaped);
          PreparedStatement ps = conn.prepareStatement(sql);
          msg("Executing SQL:" + sql);
          int count = 0;
          ps.execute();
          boolean bad_oracle = false;
          msg("Looping through query results...");
          // An update count is stored as result_count, a null result set with a negative count
          // ends the loop, and the first result set found is read fully and then ends the loop.
          for (int loops = 0; loops < 10; loops++) {
            ResultSet rs = ps.getResultSet();
            if (rs == null) {
              count = ps.getUpdateCount();
              if (count >= 0) {
                msg("Result count:" + count);
                item.put("result_count", count + "");
              }
            } else {
              msg("Got ResultSet for query...");
            }
            if (rs == null && count < 0)
              break;
            if (rs == null)
              continue;
            Vector cols = new Vector();
            // Timestamps are formatted with the pattern from the branevik.log_date_format system
            // property, or the default, in US locale.
            SimpleDateFormat logDateFormat = new SimpleDateFormat(System.getProperty("branevik.log_date_format", "MM/dd/yyyy hh:mm:ss aa"), Locale.US);
            while (rs.next()) {
              count++;
              Properties p = new Properties();
              // Row numbers are 1-based because count starts at 0 whenever a result set is read.
              p.put("row", count + "");
              for (int xx = 0; xx < rs.getMetaData().getColumnCount(); xx++) {
                String key = rs.getMetaData().getColumnLabel(xx + 1);
                if (rs.getMetaData().getColumnTypeName(xx + 1).equalsIgnoreCase("TIMESTAMP")) {
                  try {
                    p.put(key, logDateFormat.format(new Date(rs.getTimestamp(xx + 1).getTime())));
                  } catch (Exception e) {
                    msg(e);
                  }
                } else if (rs.getMetaData().getColumnTypeName(xx + 1).equalsIgnoreCase("DOUBLE")) {
                  try {
                    double d = rs.getDouble(xx + 1);
                    // Whole-number doubles lose their fraction, so 3.0 becomes "3" while 3.5 stays
                    // "3.5".
                    p.put(key, d == (long) d ? (long) d + "" : d + "");
                  } catch (Exception e) {
                    msg(e);
                  }
                } else {
                  String val = null;
                  try {
                    val = rs.getString(xx + 1);
                  } catch (Exception e) {
                    // A driver error saying next was not called stops the column loop, the row
                    // loop and the item loop, without failing the task.
                    if ((e + "").toUpperCase().indexOf("RESULTSET.NEXT WAS NOT CALLED") >= 0) {
                      bad_oracle = true;
                      break;
                    } else {
                      msg(e);
                    }
                  }
                  // SQL NULL is stored as the text "null", since Properties cannot hold null.
                  if (val == null)
                    val = "null";
                  p.put(key, val);
                }
                if (!bad_oracle) {
                  // Each column is also stored under its lower-case label so templates can use
                  // either case.
                  p.put(key.toLowerCase(), p.getProperty(key, ""));
                  cols.addElement(key);
                }
              }
              if (bad_oracle) {
                break;
              }
              // Row values are merged into the source item, so after the loop it holds the last
              // row's values.
              item.putAll(p);
              if (!p.containsKey("url"))
                p.put("url", "sql://" + count + "/" + p);
              newItems.addElement(p);
              addStat(p, true);
              msg("Result:" + p);
              // Drivers that close the result set on their own end the row loop here; drivers that
              // cannot answer isClosed are ignored.
              try {
                if (rs.isClosed())
                  break;
              } catch (Throwable e) {
              }
            }
            rs.close();
            item.put("sql_columns", cols);
            msg("Finished looping through query results...:" + count);
            break;
          }
          if (bad_oracle) {
            break;
          }
          ps.close();
          log(true, "true", item);
          // process_first stops after the first item the filter matched.
          if (prefs.getProperty("process_first", "false").equals("true"))
            break;
        }
      }
      if (prefs.getProperty("rollback", "false").equals("true"))
        conn.commit();
    } catch (Exception e) {
      // Errors whose text contains FETCH OUT OF SEQUENCE are dropped: no error is recorded and
      // nothing is rolled back, though the current item is still passed on.
      if ((e + "").toUpperCase().indexOf("FETCH OUT OF SEQUENCE") < 0) {
        error = e;
        msg(e);
        log(false, e.toString(), null);
        try {
          if (conn != null)
            if (prefs.getProperty("rollback", "false").equals("true"))
              conn.rollback();
        } catch (SQLException ee) {
          msg(ee);
          log(false, ee.toString(), null);
        }
      }
      if (newItems.indexOf(lastItem) < 0)
        newItems.addElement(lastItem);
    }
    msg("Ending SQL with newItems.size:" + newItems.size());
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (Exception e) {
    }
    // The placeholder is taken out so an empty input only yields real result rows.
    if (fake_item != null)
      newItems.remove(fake_item);
  }

  /**
   * Backslashes and percent signs become underscores, single quotes are doubled and the
   * {sql_start}/{sql_end} markers are broken up, so O'Brien 50% becomes O''Brien 50_.
   */
  private static String sqlEscapeValue(String v) {
    v = Common.replace_str(v, "\\", "_");
    v = Common.replace_str(v, "%", "_");
    v = Common.replace_str(v, "'", "''");
    v = Common.replace_str(v, "{sql_start}", "_sql_start_");
    v = Common.replace_str(v, "{sql_end}", "_sql_end_");
    return v;
  }

  /**
   * Returns an escaped copy, with strings escaped inside nested Properties and inside Vectors one
   * level deep; past depth 20 the copy is returned unescaped.
   */
  private static Properties sqlEscapeProps(Properties p, int depth) {
    if (p == null)
      return null;
    Properties out = (Properties) p.clone();
    if (depth > 20)
      return out;
    Enumeration keys = out.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement().toString();
      Object val = out.get(key);
      if (val instanceof String) {
        out.put(key, sqlEscapeValue((String) val));
      } else if (val instanceof Properties) {
        out.put(key, sqlEscapeProps((Properties) val, depth + 1));
      } else if (val instanceof Vector) {
        Vector tmp = (Vector) val;
        Vector out2 = new Vector();
        for (int i = 0; i < tmp.size(); i++) {
          Object el = tmp.elementAt(i);
          if (el instanceof Properties) {
            out2.addElement(sqlEscapeProps((Properties) el, depth + 1));
          } else if (el instanceof String) {
            out2.addElement(sqlEscapeValue((String) el));
          } else {
            out2.addElement(el);
          }
        }
        out.put(key, out2);
      }
    }
    return out;
  }

  public Connection getConnection() throws Exception {
    Connection conn = null;
    // A fixed placeholder item lets the connection settings be expanded as templates that do not
    // depend on any real item.
    Properties fake_item = new Properties();
    fake_item.put("url", "ftp://127.0.0.1/");
    String db_url = replace_vars_line(prefs.getProperty("db_url"), fake_item, info);
    try {
      String db_pass = "";

      // The stored password is decrypted first and only then expanded as a template.
      db_pass = Common.encryptDecrypt(prefs.getProperty("db_pass"), false);
      db_pass = replace_vars_line(db_pass, fake_item, info);
      String db_user = replace_vars_line(prefs.getProperty("db_user"), fake_item, info);
      String db_driver_file = replace_vars_line(prefs.getProperty("db_driver_file"), fake_item, info);
      String db_driver = replace_vars_line(prefs.getProperty("db_driver"), fake_item, info);
      // Driver class names containing DERBY in any case are refused before anything is loaded.
      if (db_driver.toUpperCase().indexOf("DERBY") >= 0)
        throw new Exception("Derby driver is not allowed for SQLTask due to security risks.");
      // db_driver_file may list several jars separated by semicolons; when it is empty the driver
      // class comes from the common class loader instead.
      if (!db_driver_file.equals("")) {
        if (!driverCache.containsKey(db_driver_file + ":" + db_driver)) {
          String[] db_drv_files = db_driver_file.split(";");
          URL[] urls = new URL[db_drv_files.length];
          for (int x = 0; x < db_drv_files.length; x++) {
            urls[x] = new File_U(db_drv_files[x]).toURI().toURL();
          }
          AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
              try {
                Driver driver = null;
                ClassLoader cl = null;
                // A separate URLClassLoader over the listed jars is used only when
                // branevik.security.classloader=true. Otherwise the shared common class loader is
                // used.
                if (!System.getProperty("branevik.security.classloader", "false").equals("true")) {
                  cl = Common.common_classLoader;
                } else {
                  cl = new URLClassLoader(urls);
                }
                // A failure to load or create the driver is only reported, so nothing is cached
                // under that key.
                driver = (Driver) cl.loadClass(db_driver).newInstance();
                driverCache.put(db_driver_file + ":" + db_driver, driver);
              } catch (Exception e) {
                msg(e);
              }
              return null;
            }
          });
        }

        Properties props = new Properties();

        props.setProperty("user", db_user);
        props.setProperty("password", db_pass);
        conn = ((Driver) driverCache.get(db_driver_file + ":" + db_driver)).connect(db_url, props);
      } else {
        Class drvCls = Common.common_classLoader.loadClass(db_driver);
        Driver driver = (Driver) drvCls.newInstance();
        Properties props = new Properties();

        props.setProperty("user", db_user);
        props.setProperty("password", db_pass);
        conn = driver.connect(db_url, props);
      }

      // The connection always starts in autocommit; run() switches it off afterwards for rollback
      // mode.
      conn.setAutoCommit(true);
    } catch (Exception e) {
      // Connection errors are only reported here, and the method then returns null.
      msg(e);
    }
    return conn;
  }
}
