/*
 * Configures Raspberry Pi GPIO pins through Pi4J from key/value pairs, then waits for input pins
 * to change state, for a change count to be reached, or for a timeout. After that it writes one
 * record per configured pin into newItems. The first pass over the keys sets each pin's mode, and
 * the second pass provisions the pins using that mode. A pin that Pi4J already provisioned under
 * the same name is reused when its direction matches. Input pins carry this task as their tag, so
 * their listener calls stateChange on the task that is currently running. stateChange clears a
 * pin's blocking flag and counts down required_changes, which is what ends the wait loop.
 */
package tasks;

import QualaLor.Start;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListener;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RaspberryPi extends Task {
	/**
	 * Indexes 0 to 29 are filled, one per wiring pin number.
	 */
	Pin[] PINS = new Pin[30];
	/**
	 * The constructor creates this shared controller only when it is null.
	 */
	static GpioController gpio = null;
	/**
	 * Maps a pin number held as a string to that pin's settings and state: mode, modal, state,
	 * changes, name, pin, blocking and url. The listener thread updates it through stateChange
	 * under its lock.
	 */
	Properties pins = new Properties();
	boolean kill_controller = true;
	/**
	 * Set from state_changes and decremented on each state change. The wait loop continues while
	 * it is above zero.
	 */
	int required_changes = 0;
	/**
	 * The timeout is in milliseconds, and 0 means no limit.
	 */
	long timeout = 0;
	/**
	 * When true, only pins with at least one change are written to the output.
	 */
	boolean add_changed = true;
	public RaspberryPi(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
		if(gpio == null) {
			gpio = GpioFactory.getInstance();
		}
		// Each array index equals the wiring number, so a configured pin number must be 0 to 29 to
		// index PINS.
		int x = 0;
		PINS[x++] = RaspiPin.GPIO_00;
		PINS[x++] = RaspiPin.GPIO_01;
		PINS[x++] = RaspiPin.GPIO_02;
		PINS[x++] = RaspiPin.GPIO_03;
		PINS[x++] = RaspiPin.GPIO_04;
		PINS[x++] = RaspiPin.GPIO_05;
		PINS[x++] = RaspiPin.GPIO_06;
		PINS[x++] = RaspiPin.GPIO_07;
		PINS[x++] = RaspiPin.GPIO_08;
		PINS[x++] = RaspiPin.GPIO_09;

		PINS[x++] = RaspiPin.GPIO_10;
		PINS[x++] = RaspiPin.GPIO_11;
		PINS[x++] = RaspiPin.GPIO_12;
		PINS[x++] = RaspiPin.GPIO_13;
		PINS[x++] = RaspiPin.GPIO_14;
		PINS[x++] = RaspiPin.GPIO_15;
		PINS[x++] = RaspiPin.GPIO_16;
		PINS[x++] = RaspiPin.GPIO_17;
		PINS[x++] = RaspiPin.GPIO_18;
		PINS[x++] = RaspiPin.GPIO_19;

		PINS[x++] = RaspiPin.GPIO_20;
		PINS[x++] = RaspiPin.GPIO_21;
		PINS[x++] = RaspiPin.GPIO_22;
		PINS[x++] = RaspiPin.GPIO_23;
		PINS[x++] = RaspiPin.GPIO_24;
		PINS[x++] = RaspiPin.GPIO_25;
		PINS[x++] = RaspiPin.GPIO_26;
		PINS[x++] = RaspiPin.GPIO_27;
		PINS[x++] = RaspiPin.GPIO_28;
		PINS[x++] = RaspiPin.GPIO_29;
	}

	public Task go() {
		run();
		return null;
	}

	public void run() {
		try {
			newItems.addAll(items);
			msg("Raspberry Pi");
			GpioController gpio = GpioFactory.getInstance();
			// Later duplicate keys overwrite earlier ones. A missing val becomes an empty string.
			Vector v = (Vector) prefs.get("prop_item");
			Properties prop_item = new Properties();
			for (int x = 0; x < v.size(); x++) {
				Properties p = (Properties) v.elementAt(x);
				prop_item.put(p.getProperty("key"), p.getProperty("val", ""));
			}

			// This pass runs separately because Properties enumeration has no defined order, and
			// provisioning needs each pin's mode already set.
			Enumeration keys = prop_item.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement() + "";
				String val = prop_item.getProperty(key, "").trim();
				if (key.endsWith(".read")) {
					// For example, the key "3.read" gives pin 3.
					int i = Integer.parseInt(key.substring(0, key.indexOf(".")).trim());
					// get or add new properties
					Properties p = (Properties) pins.get(i + "");
					if (p == null) {
						p = new Properties();
						
					}
					pins.put(i + "", p);
					p.put("mode", "read");

					// A read pin is modal (waits for a change) only when its value is "block".
					p.put("modal", val.equalsIgnoreCase("block") ? "true" : "false");

				} else if (key.endsWith(".write")) {
					int i = Integer.parseInt(key.substring(0, key.indexOf(".")).trim());
					// get or add new properties
					Properties p = (Properties) pins.get(i + "");
					if (p == null) {
						p = new Properties();
						
					}
					pins.put(i + "", p);
					p.put("mode", "write");

					// Output pins never block the wait loop.
					p.put("modal",  "false");
					
					// Any value other than "high", ignoring case, gives LOW.
					p.put("state", val.equalsIgnoreCase("high") ? "HIGH" : "LOW");

				} else if (key.equalsIgnoreCase("state_changes")) {
					required_changes = Integer.parseInt(val);
				} else if (key.equalsIgnoreCase("timeout")) {
					timeout = Long.parseLong(val);
				} else if (key.equalsIgnoreCase("kill")) {
					kill_controller = !val.equalsIgnoreCase("false");
				} else if (key.equalsIgnoreCase("add_changed")) {
					add_changed = val.equalsIgnoreCase("true");
				}
			}

			// provision every configured pin
			keys = prop_item.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement() + "";
				String val = prop_item.getProperty(key);
				if(key.endsWith(".pin")) {
					int i = Integer.parseInt(key.substring(0,key.indexOf(".")).trim());
					// PULL_DOWN is used when the value mentions none of DOWN, UP or OFF. For
					// example, "up" gives PULL_UP.
					PinPullResistance ppr = PinPullResistance.PULL_DOWN;
					if (val.toUpperCase().indexOf("DOWN") >= 0) {
						ppr = PinPullResistance.PULL_DOWN;
					} else if (val.toUpperCase().indexOf("UP") >= 0) {
						ppr = PinPullResistance.PULL_UP;
					} else if (val.toUpperCase().indexOf("OFF") >= 0) {
						ppr = PinPullResistance.OFF;
					}
					Properties p = (Properties) pins.get(i + "");
					if (p == null) {
						p = new Properties();
					}

					pins.put(i + "", p);

					// The change counter restarts at 0 on each run.
					p.put("changes", "0");

					// A pin configured only by ".pin" defaults to modal, and to read mode at the
					// mode check below.
					p.put("modal", p.getProperty("modal", "true") + "");
					p.put("name", i+"");

					// Finds an earlier provisioned pin by the name set with setName, which lets it
					// be reused across runs while the controller lives.
					Collection col = gpio.getProvisionedPins();
					Object provisionedPins[] = col.toArray();
					GpioPin existingPin = null;
					for (int x = 0; x < provisionedPins.length; x++) {
						existingPin = (GpioPin) provisionedPins[x];
						if (existingPin.getName().equals(i+"")) {
							break;
						}
						existingPin = null;
					}
					if (p.getProperty("mode", "read").equalsIgnoreCase("read")) {
						// A pin provisioned in the other direction is unprovisioned and created
						// again as an input.
						if (existingPin != null && existingPin instanceof GpioPinDigitalInput == false) {
							gpio.unprovisionPin(new GpioPin[] { existingPin });
							existingPin = null;
						}

						GpioPinDigitalInput pin = null;
						if (existingPin != null) {
							pin = (GpioPinDigitalInput) existingPin;
						} else {
							pin = gpio.provisionDigitalInputPin(PINS[i], ppr);
						}
						pin.setName(i+"");
						p.put("pin", pin);
						p.put("state", pin.getState() + "");

					} else if (p.getProperty("mode", "read").equalsIgnoreCase("write")) {
						if (existingPin != null && existingPin instanceof GpioPinDigitalOutput == false) {
							gpio.unprovisionPin(new GpioPin[] { existingPin });
							existingPin = null;
						}

						GpioPinDigitalOutput pin = null;
						if (existingPin != null) {
							pin = (GpioPinDigitalOutput) existingPin;
						} else {
							pin = gpio.provisionDigitalOutputPin(PINS[i],
									(p.getProperty("state", "LOW").equalsIgnoreCase("HIGH") ? PinState.HIGH : PinState.LOW));
						}
						// The state is set even on a reused pin, so the configured level takes
						// effect on every run.
						pin.setState(p.getProperty("state", "LOW").equalsIgnoreCase("HIGH") ? PinState.HIGH : PinState.LOW);
						pin.setName(i+"");
						p.put("pin", pin);
						p.put("state", pin.getState()+"");

					}
				}
			}

			// add listeners for the input pins
			for (int x = 0; x < 31; x++) {
				Properties p = (Properties) pins.get(x+"");
				if (p != null && p.getProperty("mode", "read").equalsIgnoreCase("read")) {
					final GpioPinDigitalInput pin = (GpioPinDigitalInput) p.get("pin");
					// The tag routes events to this task. The listener is added only once per pin,
					// and later runs take over the pin by replacing the tag.
					pin.setTag(this);
					if (pin.getListeners().size() == 0) {
						pin.addListener(new GpioPinListener[] { new GpioPinListenerDigital() {

							public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {
								RaspberryPi thisObj = (RaspberryPi) event.getPin().getTag();
								if (thisObj != null) {
									thisObj.stateChange(Integer.parseInt(event.getPin().getName()), event.getState() + "");
								}
							}
						} });
					}
					// Only modal input pins start out blocking.
					if (p.getProperty("modal", "true").equals("true")) {
						p.put("blocking", "true");
					}
				}
			}

			// Starting at 1 forces at least one pass of the loop.
			int blocking_count = 1;
			long start = System.currentTimeMillis();
			// For example, with state_changes=2 and one "block" pin, the first change clears
			// blocking and leaves 1 required. The second change brings it to 0, and the loop
			// exits.
			while (blocking_count > 0 || required_changes > 0) {
				blocking_count = 0;
				Start.checkStatus(tracker, this);
				// loop and check for any blocking pins
				for (int x = 0; x < 31; x++) {
					Properties p = (Properties) pins.get(x+"");
					if (p != null) {
						if (p.getProperty("mode", "read").equalsIgnoreCase("read")) {
							if (p.getProperty("modal", "true").equals("true") && p.getProperty("blocking", "").equalsIgnoreCase("true")) {
								blocking_count++;
							}
						}
						Start.checkStatus(tracker, this);
					}
				}
				// check timeout
				if (timeout > 0 && (System.currentTimeMillis() - start) > timeout) {
					break;
				}

				// The loop polls every 100 ms for changes made by the listener thread.
				Thread.sleep(100);
			}

			if (kill_controller) {
				gpio.shutdown();
				gpio = null;
			}

			// remove earlier entries for the configured pins
			for (int x = newItems.size() - 1; x >= 0; x--) {
				Properties p = (Properties) newItems.elementAt(x);
				// Removes earlier records for pins configured in this run, so each pin has one
				// current record.
				if (p.getProperty("url").startsWith("pin:/")) {
					// check to remove pin status updates and write the new one;
					if (pins.containsKey(p.getProperty("name"))) {
						newItems.removeElementAt(x);
					}
				}
				Start.checkStatus(tracker, this);
			}

			// put properties
			for (int x = 0; x < 31; x++) {
				Properties p = (Properties) pins.get(x+"");
				if (p != null) {
					p.put("url", "pin://" + x + "/" + p.getProperty("mode") + "/" + p.getProperty("state"));
					if (!add_changed || Integer.parseInt(p.getProperty("changes")) > 0) {
						// The clone drops the GpioPin object, so the output record holds only the
						// pin's text properties.
						Properties copy = (Properties) p.clone();
						copy.remove("pin");
						newItems.addElement(copy);
					}
					Start.checkStatus(tracker, this);
					// detach this task from the pin's listener
					((GpioPin) p.get("pin")).setTag(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg(e);
			error = e;
		}

	}

	/**
	 * Called from the Pi4J listener thread. It locks pins while clearing the blocking flag and
	 * counting the change. required_changes can drop below zero, which still satisfies the loop's
	 * check for a value above zero.
	 */
	public void stateChange(int i, String state) {
		// update pin list
		synchronized(pins) {
			Properties p = (Properties) pins.get(i+"");
			p.put("state", state);
			p.put("blocking","false");
			msg("State change for pin "+i+":"+state);
			p.put("changes", (Integer.parseInt(p.getProperty("changes","0"))+1)+"");
			required_changes--;
		}
	}

}
