package QualaLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** examples/RunJob.java, launched as a single source file on the README's example job, twice. */
class RunJobExampleTest {
	static String runJob(File dir) throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), new File("examples/RunJob.java").getAbsolutePath(),
				new File("examples/demo_job.XML").getAbsolutePath()).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("status: completed"), out);
		return new String(Files.readAllBytes(Path.of(out.substring(out.indexOf("job log: ") + 9).trim())), StandardCharsets.UTF_8);
	}

	@Test
	void theExampleJobRunsAndRecallsThePreviousRun() throws Exception {
		File dir = Files.createTempDirectory("runjob").toFile();
		String first = runJob(dir);
		assertTrue(first.contains("[recall] previous_run={PERSIST_last_run}"), first);
		String second = runJob(dir);
		String stored = first.substring(first.indexOf("[stamp] PERSIST_last_run=") + 25).split("\r\n")[0];
		assertTrue(second.contains("[recall] previous_run=" + stored), second);
		assertTrue(new File(dir, "jobs/demo").list().length == 3, "two history files and inprogress/");
	}
}
