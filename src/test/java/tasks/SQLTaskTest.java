/*
 * Runs SQL task jobs through JobRun against an H2 in-memory database that the helpers also open
 * directly. sql builds a task with the shared connection settings plus extra name/value pairs,
 * while update and count open their own connections to prepare and inspect tables. The tests cover
 * rows turned into items, rollback of a failed batch, driver loading from a jar list and the
 * refusal of the Derby driver.
 */
package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** SQL jobs run through Start against an in-process H2 database. */
class SQLTaskTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * tables made by update still exist when the job connects.
	 */
	static final String URL = "jdbc:h2:mem:sqltask;DB_CLOSE_DELAY=-1";

	static Properties sql(String name, String query, String... prefs) {
		Properties t = task("SQL", name, "db_url", URL, "db_driver", "org.h2.Driver", "db_driver_file", "", "db_user", "sa", "db_pass", "", "db_query", query);
		// Extra arguments are read as name, value pairs, and an odd trailing name is ignored. A
		// pair overrides the default, as db_driver_file and db_driver do below.
		for (int x = 0; x + 1 < prefs.length; x += 2)
			t.put(prefs[x], prefs[x + 1]);
		return t;
	}

	static int update(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
			return s.executeUpdate(sql);
		}
	}

	static int count(String table) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void selectGivesOneItemPerRow() throws Exception {
		update("create table people(id int primary key, name varchar(40))");
		// O''Neil is the SQL-escaped form of O'Neil. {name} in the query is filled with Bob from
		// the input item's URL.
		update("insert into people values (1, 'Ann'), (2, 'O''Neil')");
		JobRun r = JobRun.run(job("sql_select", sql("select", "select id, name from people where name <> '{name}' order by id")), items(item("file:///in/Bob")));
		assertEquals("completed", r.status());
		Vector out = r.newItems("select");
		// Three items come out with the O'Neil row at index 2. Its columns appear both under the
		// upper-case name H2 reports and in lower case.
		assertEquals(3, out.size());
		Properties row = (Properties) out.elementAt(2);
		assertEquals("O'Neil", row.getProperty("NAME"));
		assertEquals("O'Neil", row.getProperty("name"));
		assertEquals("2", row.getProperty("id"));
		assertTrue(row.getProperty("url").startsWith("sql://2/"));
	}

	@Test
	void errorInTransactionCommitsNothing() throws Exception {
		update("create table orders(id int primary key)");
		Properties t = sql("insert", "insert into orders values ({id})", "rollback", "true");
		// The third item repeats id 1 and breaks the primary key. With rollback set, the two
		// earlier inserts are undone as well, leaving count 0.
		JobRun r = JobRun.run(job("sql_rollback", t), items(item("file:///a", "id", "1"), item("file:///b", "id", "2"), item("file:///c", "id", "1")));
		assertEquals("completed-errors", r.status());
		assertTrue(r.log().indexOf("Unique index or primary key violation") >= 0);
		assertEquals(0, count("orders"));
	}

	@Test
	void driverJarsAndDerbyRefusal() throws Exception {
		String jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		System.setProperty("branevik.security.classloader", "true");
		try {
			// db_driver_file is a semicolon-separated jar list. A missing first entry must not
			// stop the H2 jar after it from loading the driver.
			JobRun r = JobRun.run(job("sql_driver_file", sql("one", "select 1 as a", "db_driver_file", "/nowhere/other.jar;" + jar)), new Vector());
			assertEquals("completed", r.status());
			assertEquals("1", ((Properties) r.newItems("one").elementAt(0)).getProperty("a"));
		} finally {
			System.clearProperty("branevik.security.classloader");
		}
		// Naming the Derby embedded driver makes the run fail with its own refusal message in the
		// log.
		JobRun r = JobRun.run(job("sql_derby", sql("derby", "select 1", "db_driver", "org.apache.derby.jdbc.EmbeddedDriver")), new Vector());
		assertEquals("completed-errors", r.status());
		assertTrue(r.log().indexOf("Derby driver is not allowed") >= 0);
	}
}
