package net.garnolia.client.msrpc;

import net.garnolia.client.SmbException;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Buf;

/**
 * DCE/RPC connection-oriented PDUs (MS-RPCE 2.2.2) — the framing a
 * named-pipe RPC conversation rides on.
 *
 * <p>Every PDU starts with a fixed 16-byte header (version, PDU type, packed
 * data representation, {@code frag_length}, {@code call_id}) followed by a
 * type-specific body. This module builds the {@code request} PDU that carries
 * one RPC operation, and parses the {@code response} PDUs that come back —
 * reassembling a response that spans several fragments.
 *
 * <p>The data representation is required to be {@code 0x10} — little-endian,
 * ASCII, IEEE floats — because this client writes NDR payloads in
 * little-endian.
 */
public final class DcerpcRequest {

    /** PFC flag: this fragment is the first of the call. */
    public static final int PFC_FIRST_FRAG = 0x01;
    /** PFC flag: this fragment is the last of the call. */
    public static final int PFC_LAST_FRAG = 0x02;
    /** Both bits — a whole call in one PDU. */
    public static final int PFC_FIRST_AND_LAST = PFC_FIRST_FRAG | PFC_LAST_FRAG;

    public static final int PTYPE_REQUEST = 0;
    public static final int PTYPE_RESPONSE = 2;
    public static final int PTYPE_FAULT = 3;
    public static final int PTYPE_BIND = 11;
    public static final int PTYPE_BIND_ACK = 12;
    public static final int PTYPE_BIND_NAK = 13;

    /** Size of the fixed common header. */
    public static final int HEADER_SIZE = 16;

    /** Offset of the stub data inside a request PDU: header + alloc_hint + context_id + opnum. */
    public static final int STUB_OFFSET = 24;

    static final int RPC_VERSION = 5;       // rpc_vers
    static final int RPC_VERSION_MINOR = 0; // rpc_vers_minor
    /** Little-endian, ASCII character set, IEEE floats — the packed-drep byte for it. */
    static final int DREP_LITTLE_ENDIAN_ASCII = 0x10;

    private final int opnum;
    private final int callId;
    private final byte[] stub;

    /**
     * @param opnum  the interface method number to invoke
     * @param callId the call ID this request carries; the matching response echoes it
     * @param stub   the NDR-encoded arguments
     */
    public DcerpcRequest(int opnum, int callId, byte[] stub) {
        this.opnum = opnum;
        this.callId = callId;
        this.stub = stub;
    }

    public int opnum() {
        return opnum;
    }

    public int callId() {
        return callId;
    }

    /** Build the on-the-wire request PDU: common header, request body, stub. */
    public byte[] encode() {
        // The buffer is sized exactly: 24 bytes of header and request body, then the stub.
        Buf b = new Buf(STUB_OFFSET + stub.length);
        writeCommonHeader(b, PTYPE_REQUEST, PFC_FIRST_AND_LAST, callId);
        // The allocation hint is set to the stub length, since the whole call goes in a single
        // fragment.
        b.writeUInt(stub.length); // alloc_hint
        b.writeShort(0);          // p_cont_id: the one presentation context we proposed
        // opnum sits at offset 22, directly before the stub at STUB_OFFSET 24.
        b.writeShort(opnum);
        b.writeBytes(stub);
        // This must follow the final write, because frag_length takes the buffer size at that
        // point.
        patchFragLength(b);
        return b.toBytes();
    }

    /**
     * Parse a complete response and return its stub data.
     *
     * <p>A multi-fragment response is reassembled via {@link Reassembler}.
     * A {@code fault} PDU raises {@link SmbProtocolException} with the NCA
     * fault code, and a short or wrong-typed PDU is rejected the same way.
     */
    public static byte[] parseResponseStub(byte[] pdu) throws SmbException {
        Reassembler r = new Reassembler();
        // Feeding the whole array at once lets the reassembler walk every fragment it contains.
        // Bytes after the last fragment are left unread.
        r.feed(pdu);
        // A partial final fragment, or a missing last-fragment flag, leaves the reassembler
        // incomplete and ends up here.
        if (!r.isComplete()) {
            throw new SmbProtocolException("DCERPC response is incomplete: the last-fragment flag"
                    + " was never seen in " + pdu.length + " bytes");
        }
        return r.stub();
    }

    /** Write the 16-byte common header with a placeholder frag_length, patched later. */
    static void writeCommonHeader(Buf b, int ptype, int pfcFlags, int callId) {
        b.writeByte(RPC_VERSION);
        b.writeByte(RPC_VERSION_MINOR);
        b.writeByte(ptype);
        b.writeByte(pfcFlags);
        b.writeByte(DREP_LITTLE_ENDIAN_ASCII);
        b.writeByte(0);     // drep bytes 1..3 are reserved zero
        b.writeByte(0);
        b.writeByte(0);
        // frag_length sits at offset 8, where patchFragLength overwrites it.
        b.writeShort(0);    // frag_length, patched once the PDU size is known
        b.writeShort(0);    // auth_length
        // call_id fills bytes 12 to 15, which completes the 16-byte header.
        b.writeInt(callId);
    }

    /** Back-patch frag_length (offset 8) with the final PDU size. */
    static void patchFragLength(Buf b) {
        // frag_length is a 16-bit field, so a PDU over 65535 bytes cannot be described.
        b.writeShortAt(8, b.size());
    }

    /** A decoded common header. */
    static final class Common {
        int ptype;
        int pfcFlags;
        int fragLength;
        int authLength;
        int callId;

        boolean isLast() {
            return (pfcFlags & PFC_LAST_FRAG) != 0;
        }
    }

    /**
     * Decode and sanity-check the common header at {@code (data, off)}.
     *
     * <p>Rejects any header that is not connection-oriented version 5 with
     * little-endian ASCII data representation, or whose frag_length is
     * shorter than the header.
     */
    static Common decodeCommonHeader(byte[] data, int off, int len) throws SmbException {
        if (len < HEADER_SIZE) {
            throw new SmbProtocolException("DCERPC PDU truncated: " + len
                    + " bytes, need at least " + HEADER_SIZE);
        }
        Buf b = new Buf(data, off, len);
        Common c = new Common();
        int vers = b.readUByte();
        int versMinor = b.readUByte();
        // Only the major version is enforced. The minor version is read so it can appear in the
        // message.
        if (vers != RPC_VERSION) {
            throw new SmbProtocolException("DCERPC version " + vers + "." + versMinor
                    + " is not the connection-oriented version 5.0");
        }
        c.ptype = b.readUByte();
        c.pfcFlags = b.readUByte();
        int drep = b.readUByte();
        b.skip(3);
        // Any byte order other than little-endian is rejected, since every field read after this
        // point assumes it.
        if (drep != DREP_LITTLE_ENDIAN_ASCII) {
            throw new SmbProtocolException("DCERPC peer replied with data representation 0x"
                    + Integer.toHexString(drep) + ", expected 0x10 (little-endian, ASCII)");
        }
        c.fragLength = b.readUShort();
        c.authLength = b.readUShort();
        c.callId = b.readInt();
        // Without this check, a zero frag_length would stop the reassembler from advancing and it
        // would loop forever on the same bytes.
        if (c.fragLength < HEADER_SIZE) {
            throw new SmbProtocolException("DCERPC frag_length " + c.fragLength
                    + " is shorter than the header");
        }
        return c;
    }

    /** Build the exception describing a {@code fault} PDU. */
    static SmbException faultException(byte[] data, int off, int len) {
        // The fault status is the 4-byte field at offset 24, right after the common header and the
        // 8-byte response body prefix.
        if (len < STUB_OFFSET + 4) {
            return new SmbProtocolException("DCERPC fault PDU truncated to " + len + " bytes");
        }
        Buf b = new Buf(data, off, len);
        b.position(STUB_OFFSET);
        long status = b.readUInt();
        return new SmbProtocolException("DCERPC fault 0x" + hex8(status) + " (" + faultName(status) + ")");
    }

    private static String hex8(long v) {
        // The value is masked to 32 bits so that statuses with the top bit set still print as 8
        // hex digits.
        String s = Long.toHexString(v & 0xFFFFFFFFL);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < 8; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /** Name a fault status; anything not listed is "unknown fault". */
    static String faultName(long status) {
        // Narrowing to int keeps the low 32 bits, which is all a status holds, so each case
        // matches the unsigned value read.
        switch ((int) status) {
            case 0x1c000001: return "nca_s_fault_int_div_by_zero";
            case 0x1c000002: return "nca_s_fault_addr_error";
            case 0x1c000003: return "nca_s_fault_fp_div_zero";
            case 0x1c000004: return "nca_s_fault_fp_underflow";
            case 0x1c000005: return "nca_s_fault_fp_overflow";
            case 0x1c000006: return "nca_s_fault_invalid_tag";
            case 0x1c000007: return "nca_s_fault_invalid_bound";
            case 0x1c000008: return "nca_rpc_version_mismatch";
            case 0x1c000009: return "nca_unspec_reject";
            case 0x1c00000a: return "nca_s_bad_actid";
            case 0x1c00000b: return "nca_who_are_you_failed";
            case 0x1c00000c: return "nca_manager_not_entered";
            case 0x1c00000d: return "nca_s_fault_cancel";
            case 0x1c00000e: return "nca_s_fault_ill_inst";
            case 0x1c00000f: return "nca_s_fault_fp_error";
            case 0x1c000010: return "nca_s_fault_int_overflow";
            case 0x1c000012: return "nca_s_fault_unspec";
            case 0x1c000013: return "nca_s_fault_remote_comm_failure";
            case 0x1c000014: return "nca_s_fault_pipe_empty";
            case 0x1c000015: return "nca_s_fault_pipe_closed";
            case 0x1c000016: return "nca_s_fault_pipe_order";
            case 0x1c000017: return "nca_s_fault_pipe_discipline";
            case 0x1c000018: return "nca_s_fault_pipe_comm_error";
            case 0x1c000019: return "nca_s_fault_pipe_memory";
            case 0x1c00001a: return "nca_s_fault_context_mismatch";
            case 0x1c00001b: return "nca_s_fault_remote_no_memory";
            case 0x1c00001c: return "nca_invalid_pres_context_id";
            case 0x1c00001d: return "nca_unsupported_authn_level";
            case 0x1c00001f: return "nca_invalid_checksum";
            case 0x1c000020: return "nca_invalid_crc";
            case 0x1c010002: return "nca_op_rng_error";
            case 0x1c010003: return "nca_unk_if";
            case 0x1c010006: return "nca_wrong_boot_time";
            case 0x1c010009: return "nca_s_you_crashed";
            case 0x1c01000b: return "nca_proto_error";
            case 0x1c010013: return "nca_out_args_too_big";
            case 0x1c010014: return "nca_server_too_busy";
            case 0x1c010017: return "nca_unsupported_type";
            case 0x000006f7: return "nca_s_fault_ndr (RPC_X_BAD_STUB_DATA)";
            case 0x00000005: return "nca_s_fault_access_denied";
            case 0x000006d3: return "RPC_S_UNKNOWN_AUTHN_SERVICE";
            default: return "unknown fault";
        }
    }

    /**
     * Reassembles a response that spans several fragments.
     *
     * <p>Feed PDUs in wire order; the reassembler accepts as many complete
     * fragments as have arrived and accumulates their stub data, stopping
     * after the last fragment. Bytes that do not yet form a whole fragment
     * are buffered. A call ID that changes mid-stream is a protocol error.
     */
    public static final class Reassembler {

        private final Buf pending = new Buf(4096); // bytes not yet forming a whole PDU
        private final Buf stub = new Buf(4096);
        private boolean complete;
        private int callId = -1;
        private boolean callIdKnown;

        public void feed(byte[] data) throws SmbException {
            feed(data, 0, data.length);
        }

        public void feed(byte[] data, int off, int len) throws SmbException {
            // The append position is moved to the end, since drain may have left the cursor
            // anywhere.
            pending.position(pending.size());
            pending.writeBytes(data, off, len);
            drain();
        }

        private void drain() throws SmbException {
            // The copy is a snapshot: pending is cleared and refilled below from this array.
            byte[] buf = pending.toBytes();
            int pos = 0;
            while (buf.length - pos >= HEADER_SIZE) {
                // A header with a bad version, byte order or frag_length throws here, even when it
                // is a later fragment.
                Common c = decodeCommonHeader(buf, pos, buf.length - pos);
                if (buf.length - pos < c.fragLength) {
                    break; // whole fragment not here yet
                }
                accept(buf, pos, c);
                pos += c.fragLength;
                // Stopping at the last fragment leaves trailing bytes in pending instead of
                // misreading them as this call's data.
                if (complete) {
                    // the call is finished: anything after this PDU is not ours to read
                    break;
                }
            }
            // everything up to pos is consumed; carry the tail over to the next feed
            pending.clear();
            if (pos < buf.length) {
                pending.writeBytes(buf, pos, buf.length - pos);
            }
        }

        private void accept(byte[] buf, int fragOff, Common c) throws SmbException {
            if (c.ptype == PTYPE_FAULT) {
                throw faultException(buf, fragOff, c.fragLength);
            }
            if (c.ptype != PTYPE_RESPONSE) {
                throw new SmbProtocolException("expected a DCERPC response PDU but got type " + c.ptype);
            }
            if (!callIdKnown) {
                callId = c.callId;
                callIdKnown = true;
            } else if (c.callId != callId) {
                throw new SmbProtocolException("DCERPC response fragment carries call_id " + c.callId
                        + ", expected " + callId);
            }
            // The stub lies between the 24-byte request prefix and the auth trailer. For example,
            // frag_length 100 with auth_length 16 gives 100 - 24 - 16 = 60 bytes.
            int stubLen = c.fragLength - STUB_OFFSET - c.authLength;
            if (stubLen < 0) {
                throw new SmbProtocolException("DCERPC response fragment has a negative stub length");
            }
            // Appending at the end keeps fragments in arrival order.
            stub.position(stub.size());
            stub.writeBytes(buf, fragOff + STUB_OFFSET, stubLen);
            if (c.isLast()) {
                complete = true;
            }
        }

        public boolean isComplete() {
            return complete;
        }

        /** The reassembled stub data; valid once {@link #isComplete()}. */
        public byte[] stub() {
            return stub.toBytes();
        }

        public int callId() {
            return callId;
        }
    }
}
