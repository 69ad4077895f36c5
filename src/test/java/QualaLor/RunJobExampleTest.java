/*
 * Each test starts examples/RunJob.java as a separate java process in its own temp working folder,
 * then checks what the child prints, the job log it names, and the files it leaves under that
 * folder. The first test runs the same job file twice in one folder, so the second run can read
 * the value the first run persisted. The second test waits until the child's job log shows the
 * pause, then writes "resume" to the child's standard input and expects a normal end.
 */
package QualaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** examples/RunJob.java, launched as a single source file on the README's example job, twice, and on a job that stops at a breakpoint. */
class RunJobExampleTest {
	static Process start(File dir, String job) throws Exception {
		// The child uses this JVM's own java binary and class path, so the single-file launch sees
		// the same engine classes. The working directory is dir, which is where the tests later
		// look for jobs/ and logs/jobs. Stderr is merged into stdout so a single read collects
		// everything.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), new File("examples/RunJob.java").getAbsolutePath(), job)
				.directory(dir).redirectErrorStream(true).start();
	}

	static String runJob(File dir) throws Exception {
		Process p = start(dir, new File("examples/demo_job.XML").getAbsolutePath());
		// All output is read until the child closes it, before waitFor, so the child never blocks
		// on a full output pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("status: completed"), out);
		// The log path is everything after "job log: " (9 characters) to the end of the output,
		// trimmed, so that label has to be printed last.
		return new String(Files.readAllBytes(Path.of(out.substring(out.indexOf("job log: ") + 9).trim())), StandardCharsets.UTF_8);
	}

	@Test
	void theExampleJobRunsAndRecallsThePreviousRun() throws Exception {
		File dir = Files.createTempDirectory("runjob").toFile();
		String first = runJob(dir);
		// On the first run no stored value exists yet, so the recall line shows the variable
		// reference unreplaced.
		assertTrue(first.contains("[recall] previous_run={PERSIST_last_run}"), first);
		String second = runJob(dir);
		// 25 is the length of "[stamp] PERSIST_last_run=". The value runs to the CRLF that ends
		// the log line.
		String stored = first.substring(first.indexOf("[stamp] PERSIST_last_run=") + 25).split("\r\n")[0];
		assertTrue(second.contains("[recall] previous_run=" + stored), second);
		// Two runs leave two history files beside the inprogress folder, three entries in all.
		assertTrue(new File(dir, "jobs/demo").list().length == 3, "two history files and inprogress/");
	}

	@Test
	void aBreakpointWaitsForResumeOnStandardInput() throws Exception {
		File dir = Files.createTempDirectory("runjob").toFile();
		Common.writeXMLObject(dir + "/bp.XML", JobRun.job("bp", JobRun.task("Breakpoint", "stop")), "job");
		Process p = start(dir, dir + "/bp.XML");
		File[] logs = null;
		// Polls every 100 ms (the sleep sits in the loop update), up to 300 times, about 30 s,
		// until the first job log contains "Job paused.".
		for (int x = 0; x < 300 && (logs == null || logs.length == 0 || !Files.readString(logs[0].toPath()).contains("Job paused.")); x++, Thread.sleep(100))
			logs = new File(dir, "logs/jobs").listFiles();
		p.getOutputStream().write("resume\n".getBytes());
		p.getOutputStream().flush();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// The output is read only if the child ended; otherwise "still paused" becomes the failure
		// message. destroyForcibly makes sure a stuck child does not outlive the test.
		String out = ended ? new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "still paused";
		p.destroyForcibly();
		assertTrue(ended && p.exitValue() == 0 && out.contains("job running") && out.contains("status: completed"), out);
	}
}
