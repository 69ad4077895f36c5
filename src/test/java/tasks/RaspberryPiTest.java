package tasks;

import static QualaLor.JobRun.job;
import static QualaLor.JobRun.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import QualaLor.JobRun;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioProvider;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** GPIO jobs run through Start on pi4j's simulated provider (there is no GPIO device here). */
class RaspberryPiTest {
	/**
	 * The simulated provider of the current test, used to change pin states from outside the job.
	 */
	SimulatedGpioProvider provider;

	/** A RaspberryPi task whose prop_item holds the key/value pairs given. */
	static Properties pi(String name, String... pairs) {
		// Each key/value pair becomes one Properties with "key" and "val"; an odd trailing
		// argument is ignored.
		Vector v = new Vector();
		for (int x = 0; x + 1 < pairs.length; x += 2) {
			Properties p = new Properties();
			p.put("key", pairs[x]);
			p.put("val", pairs[x + 1]);
			v.addElement(p);
		}
		Properties t = task("RaspberryPi", name);
		t.put("prop_item", v);
		return t;
	}

	/** A new GPIO controller over this provider for each test (null: the platform's own, as on a Pi). */
	static void useProvider(GpioProvider provider) throws Exception {
		// The controller field is cleared by reflection so the next getInstance builds a new
		// controller over the provider set below.
		Field f = GpioFactory.class.getDeclaredField("controller");
		f.setAccessible(true);
		f.set(null, null);
		GpioFactory.setDefaultProvider(provider);
		// The task's static gpio is cleared too, so no controller from an earlier test remains
		// there.
		RaspberryPi.gpio = null;
	}

	@BeforeEach
	void simulated() throws Exception {
		useProvider(provider = new SimulatedGpioProvider());
	}

	static Properties pin(JobRun r, String task_name, String url) {
		// Returns the first new item whose url matches, or fails listing all new items.
		Vector v = r.newItems(task_name);
		for (int x = 0; x < v.size(); x++)
			if (((Properties) v.elementAt(x)).getProperty("url").equals(url))
				return (Properties) v.elementAt(x);
		throw new AssertionError(url + " not in " + v);
	}

	@Test
	void writeHighThenReadItBack() throws Exception {
		// Two tasks in one job: the first writes pin 1 high, the second reads it back at once.
		JobRun r = JobRun.run(job("pi_write_read", pi("write", "1.pin", "down", "1.write", "high", "add_changed", "false", "kill", "false"), pi("read", "1.pin", "down", "1.read", "now", "add_changed", "false", "kill", "false")), new Vector());
		assertEquals("completed", r.status());
		assertEquals("HIGH", pin(r, "write", "pin://1/write/HIGH").getProperty("state"));
		assertEquals("HIGH", pin(r, "read", "pin://1/read/HIGH").getProperty("state"));
	}

	@Test
	void waitsForAChange() throws Exception {
		// start returns while the job runs; the block read with a 30000 ms timeout waits on pin 2.
		JobRun r = JobRun.start(job("pi_wait", pi("wait", "2.pin", "up", "2.read", "block", "timeout", "30000", "kill", "false")), new Vector(), new Properties());
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s until pin 2 is provisioned with a listener, so the change below is
		// not made before the task watches for it.
		while (GpioFactory.getInstance().getProvisionedPin("2") == null || GpioFactory.getInstance().getProvisionedPin("2").getListeners().isEmpty())
			if (System.currentTimeMillis() < end)
				Thread.sleep(20);
			else
				throw new AssertionError("pin 2 not provisioned");
		long changed = System.currentTimeMillis();
		provider.setState(RaspiPin.GPIO_02, PinState.HIGH);
		r.join(20000);
		// Finishing within 10 s of the change, well under the 30 s timeout, shows the change ended
		// the wait.
		assertTrue(System.currentTimeMillis() - changed < 10000);
		assertEquals("completed", r.status());
		assertEquals("1", pin(r, "wait", "pin://2/read/HIGH").getProperty("changes"));
	}

	@Test
	void offAPiTheJobFails() throws Exception {
		// A null provider leaves pi4j to its platform default, which this machine cannot supply.
		useProvider(null);
		JobRun r = JobRun.run(job("pi_none", pi("none", "3.pin", "down", "3.write", "high")), new Vector());
		assertEquals("completed-errors", r.status());
		// pi4j's native loader fails with UnsatisfiedLinkError on ARM, and in its class initializer on other machines
		String error = "" + r.info.get("last_error");
		// Either error is accepted, matching the two ways the native loader fails described above.
		assertTrue(error.indexOf("UnsatisfiedLinkError") >= 0 || error.indexOf("ExceptionInInitializerError") >= 0, error + r.info);
	}
}
