package net.garnolia.client.dfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;

/**
 * Parsed DFS referral response: an 8-byte common header followed by zero or more referral
 * entries.
 *
 * <p>Common header: {@code PathConsumed} USHORT at offset 0, {@code NumberOfReferrals} USHORT at
 * offset 2, {@code ReferralHeaderFlags} ULONG at offset 4. {@link #pathConsumed()} is in bytes as
 * transmitted; {@link #pathConsumedChars()} is that value halved for callers that reason in UTF-16
 * code units.
 *
 * <p>This type is a pure parse/encode layer; it performs no I/O.
 */
public final class DfsReferralResponse {

    /** The returned referral entries include referral servers. */
    public static final int FLAG_REFERRAL_SERVERS = 0x00000001;

    /** The returned referral entries include storage servers. */
    public static final int FLAG_STORAGE_SERVERS = 0x00000002;

    /** Target failback is enabled. */
    public static final int FLAG_TARGET_FAILBACK = 0x00000004;

    /** Common header size: PathConsumed + NumberOfReferrals + ReferralHeaderFlags. */
    public static final int HEADER_SIZE = 8;

    /** Maximum referral level sent by {@link #encodeRequest(String)}. */
    public static final int DEFAULT_MAX_REFERRAL_LEVEL = 4;

    /**
     * Sanity bound on the number of referral entries materialized from one response, so a hostile
     * server cannot make the parser loop on a huge declared count.
     */
    private static final int MAX_ENTRIES = 4096;

    private final int pathConsumed;

    private final int declaredReferralCount;

    private final int headerFlags;

    private final List<DfsReferral> referrals;

    private DfsReferralResponse(final int pathConsumed, final int declaredReferralCount,
            final int headerFlags, final List<DfsReferral> referrals)
    {
        this.pathConsumed = pathConsumed;
        this.declaredReferralCount = declaredReferralCount;
        this.headerFlags = headerFlags;
        this.referrals = Collections.unmodifiableList(referrals);
    }

    /**
     * Encodes a referral request input buffer for the given path using
     * {@link #DEFAULT_MAX_REFERRAL_LEVEL}. See {@link #encodeRequest(int, String)} for the exact
     * bytes.
     */
    public static byte[] encodeRequest(final String requestFileName) {
        return encodeRequest(DEFAULT_MAX_REFERRAL_LEVEL, requestFileName);
    }

    /**
     * Encodes a referral request input buffer: the 16-bit maximum referral level followed by the
     * null-terminated UTF-16 {@code RequestFileName}.
     *
     * @throws IllegalArgumentException if the request file name is null
     */
    public static byte[] encodeRequest(final int maxReferralLevel, final String requestFileName) {
        if (requestFileName == null) {
            throw new IllegalArgumentException("null request path");
        }
        // The capacity is 2 bytes for the level plus two bytes per UTF-16 unit including the
        // terminator; for example, "a\b" gives 2 + 4 * 2 = 10 bytes.
        final Buf buf = new Buf(2 + (requestFileName.length() + 1) * 2);
        buf.writeShort(maxReferralLevel);
        buf.writeUnicodeZ(requestFileName);
        return buf.toBytes();
    }

    /**
     * Decodes a referral response output buffer.
     *
     * @throws Smb2DecodeException if the header truncates or an entry is malformed
     */
    public static DfsReferralResponse decode(final byte[] response) {
        if (response == null) {
            throw new IllegalArgumentException("null referral response");
        }
        return decode(new Buf(response));
    }

    public static DfsReferralResponse decode(final Buf buf) {
        if (buf.limit() < HEADER_SIZE) {
            throw new Smb2DecodeException(
                    "DFS referral response is " + buf.limit() + " bytes, minimum " + HEADER_SIZE);
        }
        // Parsing is from absolute offset 0 regardless of the buffer's incoming position.
        buf.position(0);
        final int pathConsumed = buf.readUShort();
        final int declaredReferralCount = buf.readUShort();
        // ReferralHeaderFlags is a ULONG read into an int; a value with the top bit set comes out
        // negative, but the bit tests below still work.
        final int headerFlags = buf.readInt();

        // The initial capacity is capped at 16 so the declared count alone cannot force a large
        // allocation.
        final List<DfsReferral> referrals =
                new ArrayList<DfsReferral>(Math.min(declaredReferralCount, 16));
        final int maxToMaterialize = Math.min(declaredReferralCount, MAX_ENTRIES);
        int offset = HEADER_SIZE;
        // The walk stops at whichever comes first: the declared count, MAX_ENTRIES, or too few
        // bytes left for another entry header. Stopping on short bytes is not an error.
        for (int i = 0; i < maxToMaterialize && offset + DfsReferral.COMMON_HEADER_SIZE
                <= buf.limit(); i++)
        {
            final DfsReferral referral = DfsReferral.parse(buf, offset);
            referrals.add(referral);
            // Because parse rejects size < 8, offset grows by at least 8 bytes per entry, so this
            // loop always ends.
            offset += referral.size();
        }
        return new DfsReferralResponse(pathConsumed, declaredReferralCount, headerFlags, referrals);
    }

    /** Bytes of the request path the server consumed. */
    public int pathConsumed() {
        return pathConsumed;
    }

    /** {@link #pathConsumed()} expressed in UTF-16 code units (bytes / 2). */
    public int pathConsumedChars() {
        // Integer division, so an odd byte count such as 7 gives 3 characters.
        return pathConsumed / 2;
    }

    /** {@code NumberOfReferrals} as declared on the wire (entries actually parsed may differ). */
    public int declaredReferralCount() {
        return declaredReferralCount;
    }

    /** Raw {@code ReferralHeaderFlags}. */
    public int headerFlags() {
        return headerFlags;
    }

    public boolean hasReferralServers() {
        return (headerFlags & FLAG_REFERRAL_SERVERS) != 0;
    }

    public boolean hasStorageServers() {
        return (headerFlags & FLAG_STORAGE_SERVERS) != 0;
    }

    public boolean hasTargetFailback() {
        return (headerFlags & FLAG_TARGET_FAILBACK) != 0;
    }

    /** The parsed referral entries, in order. */
    public List<DfsReferral> referrals() {
        return referrals;
    }

    /** True if this response has entries and every entry is a name-list referral. */
    public boolean isDomainReferral() {
        if (referrals.isEmpty()) {
            return false;
        }
        for (final DfsReferral referral : referrals) {
            if (!referral.isNameListReferral()) {
                return false;
            }
        }
        return true;
    }

    /** First storage target entry, or {@code null} when the response holds none. */
    public DfsReferral firstStorageTarget() {
        for (final DfsReferral referral : referrals) {
            if (referral.isStorageTarget()) {
                return referral;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The flags are printed as 8 hex digits so a negative int shows its unsigned bit pattern.
        return "DfsReferralResponse[pathConsumed=" + pathConsumed + "B declared="
                + declaredReferralCount + " flags=0x"
                + String.format("%08X", headerFlags) + " entries=" + referrals + "]";
    }
}
