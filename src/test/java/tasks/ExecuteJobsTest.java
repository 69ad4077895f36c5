package tasks;

import static QualaLor.JobRun.item;
import static QualaLor.JobRun.items;
import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Execute jobs: a local command per item, run through Start; refused in restricted mode. */
class ExecuteJobsTest {

	@Test
	void executeRunsACommandPerItemUnlessRestricted(@TempDir Path dir) throws Exception {
		Path f = Files.write(dir.resolve("f.txt"), "x".getBytes());
		// the working directory defaults to {real_path}; a file's folder is taken
		Properties job = job("execute", task("Execute", "echo", "command", "/bin/echo", "argument", "hello;{name}"));
		JobRun r = JobRun.run(job, items(item("file://" + f, "real_path", f.toString())));
		assertEquals("completed", r.status());
		Properties done = (Properties) r.newItems("echo").elementAt(0);
		assertEquals("hello f.txt", done.getProperty("execute_log"));
		assertEquals("0", done.getProperty("error_code"));

		System.setProperty("branevik.security.exec", "false");
		try {
			r = JobRun.run(job, items(item("file://" + f, "real_path", f.toString())));
		} finally {
			System.clearProperty("branevik.security.exec");
		}
		assertEquals("completed-errors", r.status());
		assertTrue(("" + r.info.get("last_error")).contains("RESTRICTED MODE"), "" + r.info.get("last_error"));
	}

	@Test
	void anArgumentWithAPasswordIsNotLogged(@TempDir Path dir) throws Exception {
		Path f = Files.write(dir.resolve("f.txt"), "x".getBytes());
		JobRun r = JobRun.run(job("execute_unsafe", task("Execute", "login_UNSAFE_VARIABLE", "command", "/bin/true", "argument", "--password=s3cret;{name}")), items(item("file://" + f, "real_path", f.toString())));
		assertEquals("completed", r.status());
		assertFalse(r.log().contains("s3cret"), r.log());
	}
}
