import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.job.JobBroker;

import QualaLor.Start;

/**
 * Runs one job the way the file-transfer server runs its job plug-in, doing only the host's part:
 * the system properties the engine reads, the shared class loader, the persistent job variables
 * kept from earlier runs, then Start with the job's settings and run(info) with action=event.
 * While it runs, a line pause, resume or cancel on standard input sets the job tracker's status
 * to paused, running or cancelled, as the server's admin does. Prints the final status and the
 * job log's path; exits 0 when the job completed.
 *
 * <pre>java -cp &lt;classpath&gt; examples/RunJob.java job.XML</pre>
 *
 * job.XML is the job's settings in the XML object format (see the README). The engine's files go
 * to the current folder unless -Dbranevik.jobs_location=dir/, -Dbranevik.log_location=dir/server.log
 * and -Dbranevik.prefs=dir/ say otherwise: dir/jobs/name/ (inprogress/, history; the job.XML of a saved job is read there, not written),
 * dir/logs/jobs/ (job logs), dir/persistent_job_variables.XML. The server's stand-ins read the
 * host's settings from dir/server_settings.XML (see the README).
 */
public class RunJob {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -cp <classpath> examples/RunJob.java job.XML");
            System.exit(2);
        }
        // Defaults apply only where no -D value was given, and they are set before any engine
        // class runs.
        if (System.getProperty("branevik.jobs_location") == null)
            System.setProperty("branevik.jobs_location", "./");
        if (System.getProperty("branevik.log_location") == null)
            System.setProperty("branevik.log_location", "./server.log");
        if (System.getProperty("branevik.prefs") == null)
            System.setProperty("branevik.prefs", "./");
        // The engine loads its classes through this shared loader.
        Common.common_classLoader = RunJob.class.getClassLoader();
        // Variables kept from earlier runs are loaded before the job starts.
        JobBroker.loadPersistentVariables();

        // Anything other than a Properties object is refused with exit code 2, the same as a usage
        // error.
        Object job = Common.readXMLObject(new File_S(args[0]));
        if (!(job instanceof Properties)) {
            System.err.println("Not a job settings file: " + args[0]);
            System.exit(2);
        }
        Start start = new Start();
        // The job's defaults come first and the file's settings override them, key by key.
        Properties settings = start.getDefaults();
        settings.putAll((Properties) job);
        start.setSettings(settings);

        Properties info = new Properties();
        info.put("action", "event");
        info.put("event", new Properties());
        info.put("items", new Vector());
        // The tracker is read back from info after run. When it is absent, the status reported is
        // "error".
        info.put("return_tracker", "true");
        // Daemon thread, so a readLine blocked on standard input never keeps the JVM alive. The
        // job is matched by scheduleName, or "" when the setting is missing.
        Thread controls = new Thread(() -> control(settings.getProperty("scheduleName", "")));
        controls.setDaemon(true);
        controls.start();
        start.run(info);

        Properties tracker = (Properties) info.get("tracker");
        String status = tracker == null ? "error" : tracker.getProperty("status", "");
        System.out.println("status: " + status);
        System.out.println("job log: " + info.getProperty("log_file", ""));
        // Exit code 0 only for "completed"; every other status gives 1.
        System.exit(status.equals("completed") ? 0 : 1);
    }

    /** Reads the host's controls from standard input and sets the running job's tracker status. */
    static void control(String scheduleName) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until standard input closes. Each line is one command.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String control = line.trim();
                String status = control.equals("pause") ? "paused" : control.equals("resume") ? "running" : control.equals("cancel") ? "cancelled" : null;
                Properties tracker = null;
                // The list is scanned under its own lock, and the first tracker with a matching
                // scheduleName wins.
                synchronized (JobBroker.running_tasks) {
                    for (Object t : JobBroker.running_tasks)
                        if (tracker == null && ((Properties) t).getProperty("scheduleName", "").equals(scheduleName))
                            tracker = (Properties) t;
                }
                if (status == null || tracker == null) {
                    System.out.println(status == null ? "pause, resume or cancel" : "job not running");
                } else {
                    // The status is set outside the lock.
                    tracker.put("status", status);
                    System.out.println("job " + status);
                }
            }
        } catch (Exception e) {
        }
    }
}
