/*
 * Carries one channel's negotiated session limits as a record, and reads and writes them in XDR
 * order: six unsigned fields, then a counted list of RDMA ird values. The compact constructor
 * turns a null ird array into an empty one, so encode, equals and hashCode can use it without null
 * checks. clampTo combines a requested set of attributes with a limiting set, field by field.
 */
package net.velledex.proto;

import java.util.Arrays;
import java.util.Objects;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * channel_attrs4: the size limits and the slot count of one direction of a session.
 */
public record ChannelAttrs(
        long headerPadSize,
        long maxRequestSize,
        long maxResponseSize,
        long maxResponseSizeCached,
        long maxOperations,
        long maxRequests,
        long[] rdmaIrd) {

    /**
     * A null ird array becomes an empty one, so encode writes a count of 0 instead of failing.
     */
    public ChannelAttrs {
        if (rdmaIrd == null) {
            rdmaIrd = new long[0];
        }
    }

    /** Channel attributes with no header padding and no RDMA ird values. */
    public static ChannelAttrs of(long maxRequestSize, long maxResponseSize,
                                  long maxResponseSizeCached, long maxOperations, long maxRequests) {
        return new ChannelAttrs(0, maxRequestSize, maxResponseSize, maxResponseSizeCached,
                maxOperations, maxRequests, new long[0]);
    }

    /** Every field the smaller of this and the limit's; the RDMA ird values are this one's. */
    public ChannelAttrs clampTo(ChannelAttrs limit) {
        // Each limit is the smaller of the two: clamping maxRequests of 64 to a limit of 16 gives
        // 16, and the ird values are kept from this side whatever the limit holds.
        return new ChannelAttrs(
                Math.min(headerPadSize, limit.headerPadSize),
                Math.min(maxRequestSize, limit.maxRequestSize),
                Math.min(maxResponseSize, limit.maxResponseSize),
                Math.min(maxResponseSizeCached, limit.maxResponseSizeCached),
                Math.min(maxOperations, limit.maxOperations),
                Math.min(maxRequests, limit.maxRequests),
                rdmaIrd);
    }

    public void encode(Xdr x) {
        x.putUnsigned(headerPadSize);
        x.putUnsigned(maxRequestSize);
        x.putUnsigned(maxResponseSize);
        x.putUnsigned(maxResponseSizeCached);
        x.putUnsigned(maxOperations);
        x.putUnsigned(maxRequests);
        // The ird list goes out as a count followed by each value, the same layout decode reads
        // back.
        x.putInt(rdmaIrd.length);
        for (long v : rdmaIrd) {
            x.putUnsigned(v);
        }
    }

    public static ChannelAttrs decode(Xdr x) throws XdrException {
        long pad = x.getUnsigned();
        long maxReq = x.getUnsigned();
        long maxRes = x.getUnsigned();
        long maxResCached = x.getUnsigned();
        long maxOps = x.getUnsigned();
        long maxRequests = x.getUnsigned();
        int n = x.countOf(4);
        long[] ird = new long[n];
        for (int i = 0; i < n; i++) {
            ird[i] = x.getUnsigned();
        }
        return new ChannelAttrs(pad, maxReq, maxRes, maxResCached, maxOps, maxRequests, ird);
    }

    @Override
    public boolean equals(Object o) {
        // The record's generated equals would compare the array component by reference, so
        // Arrays.equals is used to compare the ird values by content.
        return o instanceof ChannelAttrs c && c.headerPadSize == headerPadSize
                && c.maxRequestSize == maxRequestSize && c.maxResponseSize == maxResponseSize
                && c.maxResponseSizeCached == maxResponseSizeCached && c.maxOperations == maxOperations
                && c.maxRequests == maxRequests && Arrays.equals(c.rdmaIrd, rdmaIrd);
    }

    @Override
    public int hashCode() {
        // The ird array is hashed by content so that equal records hash alike.
        return Objects.hash(headerPadSize, maxRequestSize, maxResponseSize,
                maxResponseSizeCached, maxOperations, maxRequests, Arrays.hashCode(rdmaIrd));
    }

    @Override
    public String toString() {
        return "channel_attrs4[req<=" + maxRequestSize + " res<=" + maxResponseSize
                + " cached<=" + maxResponseSizeCached + " ops<=" + maxOperations
                + " slots=" + maxRequests + "]";
    }
}
