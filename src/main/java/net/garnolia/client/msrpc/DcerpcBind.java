package net.garnolia.client.msrpc;

import net.garnolia.client.SmbException;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.util.Buf;

/**
 * The DCE/RPC {@code bind} PDU (MS-RPCE {@code DCE_RPC_BIND}).
 *
 * <p>A bind PDU carries one or more <em>presentation context</em> proposals, each
 * naming an abstract interface and the set of transfer syntaxes acceptable
 * for it; the peer answers with a {@code bind_ack} or a {@code bind_nak}.
 * This client proposes exactly one context: the supplied interface UUID and
 * version, with the NDR transfer syntax, context ID 0.
 *
 * <p>The transmit fragment size granted by the {@code bind_ack} is capped at
 * this client's own maximum ({@value #MAX_XMIT_FRAG}).
 */
public final class DcerpcBind {

    /** Fragment-size maxima proposed in the bind. */
    public static final int MAX_XMIT_FRAG = 4280;
    public static final int MAX_RECV_FRAG = 4280;

    /** The NDR transfer syntax UUID, version 2.0. */
    public static final String NDR_SYNTAX_UUID = "8a885d04-1ceb-11c9-9fe8-08002b104860";
    public static final int NDR_SYNTAX_VERSION = 2;

    /** Bind PDU size: 16 header + 56 context data (one context, one syntax). */
    public static final int BIND_PDU_SIZE = 72;

    /** Presentation-context result meaning the context was accepted. */
    public static final int RESULT_ACCEPTANCE = 0;

    private final String interfaceUuid;
    private final int versionMajor;
    private final int versionMinor;
    private final int callId;

    public DcerpcBind(String interfaceUuid, int versionMajor, int versionMinor, int callId) {
        this.interfaceUuid = interfaceUuid;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.callId = callId;
    }

    public int callId() {
        return callId;
    }

    /** Build the bind PDU (a single presentation context, NDR syntax). */
    public byte[] encode() {
        // Sized for exactly one context with one transfer syntax; adding a context or syntax means
        // growing BIND_PDU_SIZE to match.
        Buf b = new Buf(BIND_PDU_SIZE);
        DcerpcRequest.writeCommonHeader(b, DcerpcRequest.PTYPE_BIND, DcerpcRequest.PFC_FIRST_AND_LAST, callId);
        b.writeShort(MAX_XMIT_FRAG);          // max_xmit_frag
        b.writeShort(MAX_RECV_FRAG);          // max_recv_frag
        b.writeInt(0);                        // assoc_group_id: 0 = new group
        b.writeByte(1);                       // ctx_num
        b.writeByte(0);                       // reserved
        b.writeShort(0);                      // reserved2
        // --- presentation context 0 ---
        b.writeShort(0);                      // p_cont_id
        b.writeByte(1);                       // n_transfer_syn
        b.writeByte(0);                       // reserved
        b.writeBytes(Ndr.uuidToBytes(interfaceUuid)); // abstract syntax: the interface
        // The version field packs minor into the high 16 bits and major into the low 16, so 1.0
        // becomes 0x00000001 and 3.2 becomes 0x00020003.
        b.writeInt((versionMinor << 16) | (versionMajor & 0xFFFF));
        b.writeBytes(Ndr.uuidToBytes(NDR_SYNTAX_UUID)); // transfer syntax: NDR
        b.writeInt(NDR_SYNTAX_VERSION);
        // Must stay the last write, since frag_length is the buffer size at this point.
        DcerpcRequest.patchFragLength(b);
        return b.toBytes();
    }

    /**
     * Validate a {@code bind_ack} and return the granted maximum transmit
     * fragment size.
     *
     * <p>A {@code fault}, a {@code bind_nak}, a wrong PDU type, a non-matching
     * call ID, or a non-zero presentation-context result all raise
     * {@link SmbProtocolException}.
     */
    public int parseAck(byte[] binding) throws SmbException {
        return parseAck(binding, 0, binding.length);
    }

    public int parseAck(byte[] data, int off, int len) throws SmbException {
        DcerpcRequest.Common c = DcerpcRequest.decodeCommonHeader(data, off, len);
        // Faults are checked before the PDU type and call ID, so a fault is reported even when its
        // call ID does not match.
        if (c.ptype == DcerpcRequest.PTYPE_FAULT) {
            // The length passed on is clamped to frag_length so that trailing bytes beyond this
            // PDU are never read as fault data.
            throw DcerpcRequest.faultException(data, off, Math.min(len, c.fragLength));
        }
        if (c.ptype == DcerpcRequest.PTYPE_BIND_NAK) {
            // A bind_nak is reported whatever its call ID, since the type checks run before the
            // call-ID check.
            throw new SmbProtocolException("DCERPC bind rejected: " + nakReason(data, off, len));
        }
        if (c.ptype != DcerpcRequest.PTYPE_BIND_ACK) {
            throw new SmbProtocolException("expected a DCERPC bind_ack but got PDU type " + c.ptype);
        }
        if (c.callId != callId) {
            throw new SmbProtocolException("DCERPC bind_ack carries call_id " + c.callId
                    + ", expected " + callId);
        }
        // The length is checked against frag_length only after the type and call ID pass;
        // everything below reads within frag_length bytes.
        if (len < c.fragLength) {
            throw new SmbProtocolException("DCERPC bind_ack truncated: " + len
                    + " of " + c.fragLength + " bytes");
        }

        Buf b = new Buf(data, off, c.fragLength);
        // The body starts right after the 16-byte common header.
        b.position(16);
        int maxXmitFrag = b.readUShort();
        b.readUShort();                       // max_recv_frag
        b.readInt();                          // assoc_group_id
        // The secondary address length counts its bytes, including any terminator, and the bytes
        // follow inline.
        int secAddrLen = b.readUShort();
        if (secAddrLen > b.remaining()) {
            throw new SmbProtocolException("DCERPC bind_ack sec_addr length " + secAddrLen
                    + " runs past the end of the PDU");
        }
        b.skip(secAddrLen);
        // The result list is aligned on a 4-byte boundary after the secondary address.
        int pad = (4 - (b.position() % 4)) % 4;
        // The 8 bytes are the 4-byte result-list header plus the first result entry of 2+2 bytes;
        // both are read unchecked below.
        if (b.remaining() < pad + 8) {
            throw new SmbProtocolException("DCERPC bind_ack has no room for a result list");
        }
        b.skip(pad);
        int nResults = b.readUByte();
        b.skip(3);                            // reserved
        // Only the first result is examined, because this client proposed exactly one context.
        if (nResults < 1) {
            throw new SmbProtocolException("DCERPC bind_ack contains no presentation context results");
        }
        int result = b.readUShort();
        int reason = b.readUShort();
        if (result != 0) {
            throw new SmbProtocolException("DCERPC bind of interface " + interfaceUuid
                    + " v" + versionMajor + "." + versionMinor + " was refused: "
                    + resultName(result) + " / " + reasonName(reason));
        }
        // A peer that grants more than this client's maximum is capped, so callers never fragment
        // above 4280. A smaller grant is returned as is.
        return Math.min(maxXmitFrag, MAX_XMIT_FRAG);
    }

    /** The reason carried by a {@code bind_nak} PDU, or a note that it is absent. */
    private static String nakReason(byte[] data, int off, int len) {
        // The reason is a 2-byte field right after the 16-byte header, so fewer than 18 bytes
        // means it is absent.
        if (len < 18) {
            return "reason unavailable (truncated bind_nak)";
        }
        Buf b = new Buf(data, off, len);
        b.position(16);
        int reason = b.readUShort();
        switch (reason) {
            case 0: return "reason not specified";
            case 1: return "temporary congestion";
            case 2: return "local limit exceeded";
            case 3: return "called paddr unknown";
            case 4: return "protocol version not supported";
            case 5: return "default context not supported";
            case 6: return "user data not readable";
            case 7: return "no PSAP available";
            case 8: return "authentication type not recognized";
            case 9: return "invalid checksum";
            default: return "reject reason " + reason;
        }
    }

    private static String resultName(int result) {
        switch (result) {
            case 0: return "acceptance";
            case 1: return "user rejection";
            case 2: return "provider rejection";
            case 3: return "negotiate ack";
            default: return "result " + result;
        }
    }

    private static String reasonName(int reason) {
        switch (reason) {
            case 0: return "reason not specified";
            case 1: return "abstract syntax not supported";
            case 2: return "proposed transfer syntaxes not supported";
            case 3: return "local limit exceeded";
            default: return "reason " + reason;
        }
    }
}
