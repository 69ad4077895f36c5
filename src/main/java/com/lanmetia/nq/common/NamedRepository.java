/*
 * A raw-typed concurrent hash map that adds two ways to show its values: dump sends each value to
 * the trace log, and toString joins them. Keys are never shown.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

@Corporate
@Standalone
@Iot
@Lite
public class NamedRepository extends ConcurrentHashMap {

	private static final long serialVersionUID = 2564849036967876728L;
	
	public void dump() {
		// The map's iterator is weakly consistent, so entries changed during the walk may or may
		// not be logged.
		Iterator iter = this.values().iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			TraceLog.get().message(value, 1000);
		}
	}

	public String toString() {
		if (this.values() == null)
			return "Named Repository is null";

		StringBuilder buf = new StringBuilder("NamedRepository [");

		Iterator iter = this.values().iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			// ConcurrentHashMap rejects null values. Values are joined with no separator, so "a"
			// and "b" give "NamedRepository [ab ]".
			buf.append(value.toString());
		}
		buf.append(" ]");

		return buf.toString();
	}

}
