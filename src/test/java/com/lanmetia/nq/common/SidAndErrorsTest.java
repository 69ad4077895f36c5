/*
 * Checks four helpers. Sid is round-tripped through its text and wire forms. ErrorCodesSummary is
 * checked for how it formats codes, SmbExceptionMapper for how it depends on the shared
 * SMBEXCEPTION_MAPPING setting, and BerToDerConverter for how it normalises lengths.
 */
package com.lanmetia.nq.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmetia.nq.common.utility.BerToDerConverter;
import com.lanmetia.nq.config.Config;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * SIDs in text and wire form, status and error code names, the SMB status mapping and the
 * BER-to-DER conversion.
 */
class SidAndErrorsTest {

	@Test
	void sidTextAndBytesRoundTrip() throws Exception {
		Sid sid = new Sid("S-1-5-21-1-2-3-500");
		BufferWriter writer = new BufferWriter(new byte[64], 0, false);
		sid.write(writer);
		byte[] wire = Arrays.copyOf(writer.getDest(), writer.getOffset());
		// Standard SID wire layout: revision 1, sub-authority count 5, a 6-byte big-endian
		// identifier authority of 5, then the sub-authorities 21, 1, 2, 3 and 500 as little-endian
		// 4-byte words; 500 is 0x1F4, written as F4 01 00 00.
		assertArrayEquals(new byte[] { 1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0,
				(byte) 0xF4, 1, 0, 0 }, wire);

		Sid read = new Sid();
		read.read(new BufferReader(wire, 0, false));
		assertEquals("S-1-5-21-1-2-3-500", read.getSidValue());
		// The RID is the last sub-authority, 500 here.
		assertEquals(500, read.getRid());
	}

	@Test
	void badSidTextIsRefused() {
		assertThrows(NqException.class, () -> new Sid("X-1-5"));
	}

	@Test
	void statusCodesAreNamed() {
		// A known NT status gives its name, its hex form and its signed int value (0xC0000022 is
		// -1073741790). A known internal negative code gives its name and decimal value. An
		// unknown value gives only the bracketed number.
		assertEquals("[STATUS_ACCESS_DENIED,0xc0000022 (-1073741790)]", ErrorCodesSummary.formatStatusCode(0xC0000022));
		assertEquals("[ERR_BADPARAM,-103]", ErrorCodesSummary.formatStatusCode(-103));
		assertEquals("[5]", ErrorCodesSummary.formatStatusCode(5));
	}

	@Test
	void smbStatusIsMappedOnlyWhenMappingIsOn() throws Exception {
		SmbException denied = new SmbException("access denied", 0xC0000022);
		SmbException unmapped = new SmbException("odd", 0xC0FFEE00);
		try {
			Config.jnq.set("SMBEXCEPTION_MAPPING", true);
			NqException mapped = SmbExceptionMapper.mapSmbException(denied);
			assertEquals(-105, mapped.getErrCode());
			assertSame(denied, mapped.getCause());
			// A status with no mapping still comes back as an exception carrying the original
			// code.
			assertEquals(0xC0FFEE00, SmbExceptionMapper.mapSmbException(unmapped).getErrCode());

			Config.jnq.set("SMBEXCEPTION_MAPPING", false);
			assertSame(denied, SmbExceptionMapper.mapSmbException(denied));
		} finally {
			// The setting is left on whatever the assertions do, since Config.jnq is shared by the
			// whole test JVM.
			Config.jnq.set("SMBEXCEPTION_MAPPING", true);
		}
	}

	@Test
	void berIsConvertedToDer() throws Exception {
		// In this indefinite-length BER, 0x80 opens the length and the two zero octets end the
		// contents. DER needs the definite length 3 and no end marker, which gives 30 03 02 01 05.
		// Input that is already DER comes back equal.
		byte[] indefinite = { 0x30, (byte) 0x80, 0x02, 0x01, 0x05, 0x00, 0x00 };
		assertArrayEquals(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05 }, BerToDerConverter.convert(indefinite));
		byte[] der = { 0x30, 0x03, 0x02, 0x01, 0x05 };
		assertArrayEquals(der, BerToDerConverter.convert(der));
	}
}
