package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] 2.2.3 SMB2 NEGOTIATE Request.
 *
 * <p>The first message an SMB 3.x client sends on a connection.  It
 * carries the dialects the client can speak, the client's GUID and the
 * capability flags.
 *
 * <p>For SMB 3.1.1 an extra variable section is appended: the negotiate
 * contexts, starting on an 8-byte boundary.  Its offset and count take
 * the place of the {@code ClientStartTime} field.
 */
public final class Smb2NegotiateRequest extends Smb2Request {

    public static final int STRUCTURE_SIZE = 36;

    public int securityMode = 1;
    public int capabilities;
    public byte[] clientGuid = new byte[16];
    /** ClientStartTime, used when no negotiate contexts are carried. */
    public long clientStartTime;
    /** Dialects offered, in the order they were written. */
    public int[] dialects = new int[0];
    /**
     * The SMB 3.1.1 negotiate contexts.  When empty the request carries
     * no context section.
     */
    public final List<Smb2NegotiateContext> contexts = new ArrayList<>();

    public Smb2NegotiateRequest() {
        super(0);
    }

    public Smb2NegotiateRequest(int[] dialects, int securityMode, int capabilities, byte[] clientGuid) {
        this();
        // The array is copied, so later changes to the caller's array do not alter the request.
        this.dialects = (dialects == null) ? new int[0] : dialects.clone();
        this.securityMode = securityMode;
        this.capabilities = capabilities;
        if (clientGuid != null) {
            this.clientGuid = clientGuid.clone();
        }
    }

    /**
     * Every concrete dialect from {@code minimum} through {@code maximum}
     * inclusive.  SMB2_WILDCARD and SMB_1 are excluded: a client never
     * offers them here.
     */
    public static int[] dialectRange(Smb2Dialect minimum, Smb2Dialect maximum) {
        if (minimum.value() > maximum.value()) {
            throw new IllegalArgumentException(
                "minimum dialect " + minimum + " exceeds maximum " + maximum);
        }
        // Sized for every enum constant as an upper bound, then trimmed to the n dialects actually
        // kept.
        int[] out = new int[Smb2Dialect.values().length];
        int n = 0;
        for (Smb2Dialect d : Smb2Dialect.values()) {
            // Both are skipped before the range test, so a range that contains them still leaves
            // them out.
            if (d == Smb2Dialect.SMB_2_WILDCARD || d == Smb2Dialect.SMB_1) {
                continue;
            }
            if (d.value() >= minimum.value() && d.value() <= maximum.value()) {
                out[n++] = d.value();
            }
        }
        if (n == 0) {
            throw new IllegalArgumentException(
                "no dialects between " + minimum + " and " + maximum);
        }
        int[] trimmed = new int[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    public boolean offersDialect(int d) {
        for (int x : dialects) {
            if (x == d) {
                return true;
            }
        }
        return false;
    }

    public boolean hasContexts() {
        return !contexts.isEmpty();
    }

    @Override
    public void encodeBody(Buf buf) {
        if (dialects.length == 0) {
            throw new IllegalStateException("NEGOTIATE must offer at least one dialect");
        }
        if (clientGuid == null || clientGuid.length != 16) {
            throw new IllegalStateException("ClientGuid must be exactly 16 bytes, was "
                + (clientGuid == null ? "null" : String.valueOf(clientGuid.length)));
        }
        buf.writeShort(STRUCTURE_SIZE); // StructureSize
        buf.writeShort(dialects.length); // DialectCount
        buf.writeShort(securityMode);
        buf.writeShort(0); // Reserved
        buf.writeInt(capabilities);
        buf.writeBytes(clientGuid, 0, 16);
        // ClientStartTime (3.0.2 and below) and NegotiateContextOffset/
        // Count (3.1.1) share these eight bytes; which one depends on
        // whether contexts are about to follow.
        boolean smb311 = hasContexts();
        int fixOffsetAt = buf.position();
        if (smb311) {
            buf.writeInt(0); // NegotiateContextOffset, patched below
            buf.writeShort(contexts.size()); // NegotiateContextCount
            buf.writeShort(0); // Reserved2
        } else {
            buf.writeLong(clientStartTime);
        }
        for (int d : dialects) {
            buf.writeShort(d);
        }
        if (smb311) {
            // The context section starts on an 8-byte boundary after the dialect array; its offset
            // is that aligned position in the buffer.
            buf.align(Smb2NegotiateContext.ALIGNMENT);
            buf.writeIntAt(fixOffsetAt, buf.position());
            Smb2NegotiateContext.encodeList(buf, contexts);
        }
    }

    @Override
    public void decodeBody(Buf buf) {
        // The length check comes first, so a short body fails with this size message instead of a
        // read error.
        if (buf.remaining() < STRUCTURE_SIZE) {
            throw new Smb2DecodeException("NEGOTIATE request is " + buf.remaining()
                + " bytes, shorter than its " + STRUCTURE_SIZE + "-byte fixed part");
        }
        expectStructureSize(buf, STRUCTURE_SIZE, "NEGOTIATE request");
        int dialectCount = buf.readUShort();
        this.securityMode = buf.readUShort();
        buf.skip(2); // Reserved
        this.capabilities = buf.readInt();
        this.clientGuid = buf.readRaw16();
        // The 8 shared bytes are remembered here and interpreted only after the dialects show
        // whether 3.1.1 is offered.
        int tailAt = buf.position();
        buf.skip(8);
        // Each dialect takes two bytes; reject a count the PDU cannot hold.
        if (dialectCount < 1) {
            throw new Smb2DecodeException("NEGOTIATE request offers no dialects");
        }
        if (2L * dialectCount > buf.remaining()) {
            throw new Smb2DecodeException("NEGOTIATE request claims " + dialectCount
                + " dialects but only " + buf.remaining() + " bytes remain");
        }
        this.dialects = new int[dialectCount];
        for (int i = 0; i < dialectCount; i++) {
            this.dialects[i] = buf.readUShort();
        }
        this.contexts.clear();
        this.clientStartTime = 0L;
        // Decoding keys on 3.1.1 being offered, while encoding keys on contexts being present; the
        // two agree only if contexts are sent exactly when 3.1.1 is offered.
        if (offersDialect(Smb2Dialect.SMB_3_1_1.value())) {
            long ctxOffset = buf.readUIntAt(tailAt);
            int ctxCount = buf.readUShortAt(tailAt + 4);
            if (ctxCount > 0) {
                // The offset is measured from the start of the 64-byte header.
                if (ctxOffset < 64L || ctxOffset > buf.limit()) {
                    throw new Smb2DecodeException("NEGOTIATE request NegotiateContextOffset "
                        + ctxOffset + " lies outside the " + buf.limit() + "-byte PDU");
                }
                buf.position((int) ctxOffset);
                this.contexts.addAll(Smb2NegotiateContext.decodeList(buf, ctxCount));
            }
        } else {
            this.clientStartTime = buf.readLongAt(tailAt);
        }
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2NegotiateResponse();
    }
}
