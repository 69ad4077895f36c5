package com.branevik.as2core.compat;

/** The v1 task's names for the files it writes. */
public class LegacyItemProperties {

	/** The receipt file's name: the message id with '<', '>' and '/' as '_', then ".mdn". */
	public static String mdnFileName(String messageId) {
		return messageId.replace('<', '_').replace('>', '_').replace('/', '_') + ".mdn";
	}
}
