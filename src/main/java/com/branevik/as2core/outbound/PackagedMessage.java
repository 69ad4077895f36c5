package com.branevik.as2core.outbound;

import com.branevik.as2core.as2.Mic;
import com.branevik.as2core.crypto.DigestAlg;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message ready to POST: its HTTP header lines ("Name: value", Content-Type included), the body
 * file, the MDN mode and the MICs a receipt may confirm.
 */
public record PackagedMessage(String uuid, String messageId, List<String> headers, Path body, long bodyLength, MdnMode mdnMode, List<Mic> expectedMics) {

	/** The message as flat attributes: pm.uuid, pm.message_id, pm.body, pm.body_length, pm.mdn_mode, pm.mic.N, pm.header_count, pm.header.N. */
	public Map<String, String> toAttributes() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("pm.uuid", uuid);
		m.put("pm.message_id", messageId);
		m.put("pm.body", body.toString());
		m.put("pm.body_length", bodyLength + "");
		m.put("pm.mdn_mode", mdnMode.name());
		// The counts say how far to read: pm.mic_count 2 means pm.mic.0 and pm.mic.1, kept in the
		// list's order.
		m.put("pm.mic_count", expectedMics.size() + "");
		for (int x = 0; x < expectedMics.size(); x++)
			m.put("pm.mic." + x, expectedMics.get(x).format(DigestAlg.MicalgStyle.AS2));
		// Header lines keep their order, from pm.header.0 up to pm.header_count minus one.
		m.put("pm.header_count", headers.size() + "");
		for (int x = 0; x < headers.size(); x++)
			m.put("pm.header." + x, headers.get(x));
		return m;
	}
}
