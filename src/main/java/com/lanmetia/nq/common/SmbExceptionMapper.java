/*
 * Converts an SmbException into an NqException whose error code is looked up in a fixed table of
 * SMB status codes. The static block fills that table once, when the class loads, and
 * mapSmbException only reads it afterwards. On each call, mapSmbException first reads the
 * SMBEXCEPTION_MAPPING flag from Config.jnq. If the flag is false, or reading it throws, the
 * original exception is returned as it is. Otherwise a new NqException is built with the same
 * message, with the original attached, and with either the mapped code or the original code.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;
import com.lanmetia.nq.config.Config;

import java.util.HashMap;
import java.util.Map;

@Corporate
@Standalone
@Iot
@Lite
public class SmbExceptionMapper {

  /**
   * The private constructor blocks instantiation, so the class is used only through its static
   * method.
   */
  private SmbExceptionMapper() {
    // Intentionally empty
  }

  /**
   * Keys are SMB status codes held as Java ints, so hex literals above 0x7FFFFFFF, such as
   * 0xC0000001, are stored as negative numbers and must match what getErrCode returns. Many
   * different keys map to the same NQ code.
   */
  private static final Map<Integer, Integer> nqExceptionMap = new HashMap<Integer, Integer>();



  /**
   * Never returns null: it returns either e itself or a new NqException built from it.
   */
  public static NqException mapSmbException(SmbException e) {
    NqException nqExceptionResult;
    try {
      // With mapping turned off, callers get back the SmbException object they passed in, not a
      // copy.
      if (!Config.jnq.getBool("SMBEXCEPTION_MAPPING")) {
        return e;
      }
    } catch (NqException ex) {
      // A failure to read the flag is only logged and is treated like mapping turned off, so the
      // caller never sees the configuration error.
      TraceLog.get().error("SMB Exception Mapping = ", ex, 2000);
      return e;
    }

    // getErrCode is boxed to an Integer for the lookup, and a missing key yields null, which picks
    // the fallback branch below.
    Integer nqExceptionCode = nqExceptionMap.get(e.getErrCode());
    if (null == nqExceptionCode) {
      // Unknown status codes still produce an NqException, but it keeps the raw SMB code, so
      // callers can get either kind of code back.
      nqExceptionResult = new NqException(e.getMessage(), e, e.getErrCode());
      TraceLog.get().message("Error code " + e.getErrCode() + " has no mapping.", 2000);

    } else {
      // For example, status 0xC0000001 finds -23 in the table, so the new exception carries -23
      // and keeps the original message.
      nqExceptionResult = new NqException(e.getMessage(), e, nqExceptionCode);
      TraceLog.get().message("Mapped exception " + e + " to exception " + nqExceptionResult, 2000);
    }
    return nqExceptionResult;
  }

  // SMB status code -> NQ error code
  static {
    nqExceptionMap.put(0xC0000001, -23);
    nqExceptionMap.put(0xC000000D, -20);
    nqExceptionMap.put(0xC0000057, -20);
    nqExceptionMap.put(0xC000006D, -18);
    nqExceptionMap.put(0xC000015B, -18);
    nqExceptionMap.put(0xC0000022, -105);
    nqExceptionMap.put(0xC000006E, -113);
    nqExceptionMap.put(0xC0000121, -113);
    nqExceptionMap.put(0xC0000034, -114);
    nqExceptionMap.put(0xC000000F, -114);
    nqExceptionMap.put(0xC00000CC, -115);
    nqExceptionMap.put(0xC0000043, -116);
    nqExceptionMap.put(0xC0000035, -117);
    nqExceptionMap.put(0xC0000257, -148);
    nqExceptionMap.put(0xC0000279, -104);
    nqExceptionMap.put(0xC0000008, -104);
    nqExceptionMap.put(0xC0000017, -17);
    nqExceptionMap.put(0xC000007F, -118);
    nqExceptionMap.put(0xC0000012, -119);
    nqExceptionMap.put(0xC000016A, -120);
    nqExceptionMap.put(0xC000009E, -120);
    // Status codes starting with 0x8 are also negative as ints and are looked up the same way as
    // the 0xC ones.
    nqExceptionMap.put(0x80000010, -120);
    nqExceptionMap.put(0xC00000BE, -121);
    nqExceptionMap.put(0xC000003A, -121);
    nqExceptionMap.put(0xC00000BA, -121);
    nqExceptionMap.put(0xC0000004, -122);
    nqExceptionMap.put(0xC00000A3, -123);
    nqExceptionMap.put(0xC0000013, -123);
    nqExceptionMap.put(0xC0000015, -124);
    nqExceptionMap.put(0xC0000016, -104);
    nqExceptionMap.put(0x80000005, -125);
    // This key is written in decimal, unlike its neighbours, so it is a small positive int that
    // matches only when getErrCode returns exactly 261.
    nqExceptionMap.put(261, -125);
    nqExceptionMap.put(0xC0000023, -125);
    nqExceptionMap.put(0x80000006, -104);
    nqExceptionMap.put(0xC0000033, -126);
    nqExceptionMap.put(0xC0000106, -126);
    nqExceptionMap.put(0xC0000002, -110);
    nqExceptionMap.put(0xC000003E, -106);
    nqExceptionMap.put(0xC000002A, -127);
    nqExceptionMap.put(0xC0000055, -127);
    nqExceptionMap.put(0xC000006A, -18);
    nqExceptionMap.put(0xC0000098, -23);
    nqExceptionMap.put(0xC00000A2, -128);
    nqExceptionMap.put(0xC00000AD, -129);
    nqExceptionMap.put(0xC00000AE, -130);
    nqExceptionMap.put(0xC00000D9, -130);
    nqExceptionMap.put(0xC00000B1, -131);
    nqExceptionMap.put(0xC00000B0, -132);
    nqExceptionMap.put(0xC00000CB, -133);
    nqExceptionMap.put(0xC00000BB, -22);
    nqExceptionMap.put(0xC0000162, -22);
    nqExceptionMap.put(0xC0000010, -22);
    nqExceptionMap.put(0xC00000D4, -134);
    nqExceptionMap.put(0xC000000E, -134);
    nqExceptionMap.put(0xC000011F, -135);
    nqExceptionMap.put(0xC000020A, -136);
    nqExceptionMap.put(0xC0000103, -137);
    nqExceptionMap.put(0xC0000003, -137);
    nqExceptionMap.put(0xC0000234, -138);
    nqExceptionMap.put(0xC0000193, -139);
    nqExceptionMap.put(0xC0000072, -140);
    nqExceptionMap.put(0xC000006F, -141);
    nqExceptionMap.put(0xC0000011, -104);
    nqExceptionMap.put(0xC0000063, -142);
    nqExceptionMap.put(0xC000018B, -143);
    nqExceptionMap.put(0xC0000073, -143);
    nqExceptionMap.put(0xC000026E, -144);
    nqExceptionMap.put(0xC0000101, -145);
    nqExceptionMap.put(0xC00000C4, -115);
    nqExceptionMap.put(0xC00000BD, -115);
    nqExceptionMap.put(0xC00000C9, -115);
    nqExceptionMap.put(0xC00000BF, -115);
    nqExceptionMap.put(0xC000023C, -115);
    nqExceptionMap.put(0xC000023D, -102);
    nqExceptionMap.put(0xC000020C, -111);
    nqExceptionMap.put(0xC0000236, -111);
    nqExceptionMap.put(0xC000020D, -111);
    nqExceptionMap.put(0xC00000D6, -111);
    nqExceptionMap.put(0xC00000BC, -111);
    nqExceptionMap.put(0xC00000C3, -111);
    nqExceptionMap.put(0xC00000D0, -111);
    nqExceptionMap.put(0xC0000192, -111);
    nqExceptionMap.put(0xC000005F, -111);
    nqExceptionMap.put(0xC0000203, -146);
    nqExceptionMap.put(0xC0000128, -111);
    nqExceptionMap.put(0xC000019C, -148);
    nqExceptionMap.put(0xC000026D, -148);
    nqExceptionMap.put(0xC00000CF, -149);
    nqExceptionMap.put(0xC00000B5, -109);
    nqExceptionMap.put(0xC000009A, -147);
    nqExceptionMap.put(0xC0000466, -150);
    nqExceptionMap.put(0xC0000480, -151);
  }

}
