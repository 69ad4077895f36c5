package net.garnolia.client.dfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * One referral entry of a DFS referral response: the common entry header plus the
 * version-specific fields, all on one parsed value so a caller never branches on raw versions.
 *
 * <p>Version 1 carries its network address inline. Versions 2, 3 and 4 name their strings through
 * UTF-16 string offsets relative to the start of the entry; versions 3 and 4 either use the
 * name-list form ({@link #FLAG_NAME_LIST_REFERRAL}) or the link form, which may carry a 16-byte
 * site GUID. Strings are decoded with bounds checks against the response; a malformed offset
 * surfaces as {@link Smb2DecodeException} rather than a buffer overrun.
 */
public final class DfsReferral {

    /** Length of the referral-entry common header: Version, Size, ServerType and flags (2 each). */
    static final int COMMON_HEADER_SIZE = 8;

    /** Minimum size of a version 2 entry: common header, two UInts and three offsets. */
    private static final int V2_FIXED_SIZE = 22;

    /** Size of a version 3/4 link entry including the site GUID. */
    private static final int V34_LINK_FIXED_SIZE = 34;

    /** Minimum size of a version 3/4 entry: common header, one UInt and three UShorts. */
    private static final int V34_NAME_LIST_FIXED_SIZE = 18;

    /** Size of the ServiceSiteGUID field. */
    private static final int GUID_SIZE = 16;

    /** The referral points at a link target. */
    public static final int SERVER_TYPE_LINK = 0x0000;

    /** The referral points at a root target. */
    public static final int SERVER_TYPE_ROOT = 0x0001;

    /** Version 3/4 entry uses the name-list representation. */
    public static final int FLAG_NAME_LIST_REFERRAL = 0x0002;

    /** End of the prioritized target set. */
    public static final int FLAG_TARGET_SET_BOUNDARY = 0x0004;

    private final int version;

    private final int size;

    private final int serverType;

    private final int entryFlags;

    private final int proximity;

    private final int timeToLive;

    private final String dfsPath;

    private final String dfsAlternatePath;

    private final String networkAddress;

    private final byte[] serviceSiteGuid;

    private final String specialName;

    private final List<String> expandedNames;

    DfsReferral(
            final int version,
            final int size,
            final int serverType,
            final int entryFlags,
            final int proximity,
            final int timeToLive,
            final String dfsPath,
            final String dfsAlternatePath,
            final String networkAddress,
            final byte[] serviceSiteGuid,
            final String specialName,
            final List<String> expandedNames) {
        this.version = version;
        this.size = size;
        this.serverType = serverType;
        this.entryFlags = entryFlags;
        this.proximity = proximity;
        this.timeToLive = timeToLive;
        this.dfsPath = dfsPath;
        this.dfsAlternatePath = dfsAlternatePath;
        this.networkAddress = networkAddress;
        this.serviceSiteGuid = serviceSiteGuid;
        this.specialName = specialName;
        this.expandedNames =
                expandedNames == null || expandedNames.isEmpty()
                        ? Collections.<String>emptyList()
                        : Collections.unmodifiableList(new ArrayList<String>(expandedNames));
    }

    /**
     * Parses one entry located at {@code base} within the buffer's current limit. The buffer
     * position changes; callers walking a response advance by {@link #size()}.
     *
     * @throws Smb2DecodeException if the entry header or fixed fields are malformed, or a string
     *     offset lands outside the response
     */
    static DfsReferral parse(final Buf buf, final int base) {
        // Every field is read relative to base, so the caller's position before the call does not
        // matter; the position is left wherever the version-specific reads stop.
        buf.position(base);
        final int version = buf.readUShort();
        final int size = buf.readUShort();
        // Version 0 is rejected, and any version above 2 falls through to the version 3/4 branch
        // below.
        if (version < 1) {
            throw new Smb2DecodeException("DFS referral entry version " + version + " at " + base);
        }
        // A size below the common header would leave the caller's walk either stuck (size 0) or
        // inside this same entry, so it is rejected here.
        if (size < COMMON_HEADER_SIZE) {
            throw new Smb2DecodeException("DFS referral entry size " + size + " at " + base);
        }
        // The declared size must fit inside the response limit, which keeps the next entry's base
        // within bounds as well.
        if (base + size > buf.limit()) {
            throw new Smb2DecodeException(
                    "DFS referral entry at " + base + " claims " + size + " bytes but only "
                            + (buf.limit() - base) + " remain");
        }
        final int serverType = buf.readUShort();
        final int entryFlags = buf.readUShort();

        int proximity = 0;
        int timeToLive = 0;
        String dfsPath = null;
        String dfsAlternatePath = null;
        String networkAddress = null;
        byte[] serviceSiteGuid = null;
        String specialName = null;
        List<String> expandedNames = null;

        // Version 1 reads the address at the current position with no check against size, so the
        // string may run past the declared end of the entry.
        if (version == 1) {
            // Version 1 carries the network address inline after the header.
            networkAddress = buf.readUnicodeZ();
        } else if (version == 2) {
            // The requireSize checks compare against the declared size only; the earlier limit
            // check is what makes those fixed-field reads stay inside the buffer.
            requireSize(size, V2_FIXED_SIZE, base, "version 2");
            proximity = buf.readInt();
            timeToLive = buf.readInt();
            final int dfsPathOffset = buf.readUShort();
            final int dfsAlternatePathOffset = buf.readUShort();
            final int networkAddressOffset = buf.readUShort();
            // Offsets are relative to this entry's base, not to the response, so example values of
            // base 8 and offset 34 read the string at byte 42.
            dfsPath = stringAt(buf, base, dfsPathOffset);
            dfsAlternatePath = stringAt(buf, base, dfsAlternatePathOffset);
            networkAddress = stringAt(buf, base, networkAddressOffset);
        } else {
            // Version 3 and 4.
            timeToLive = buf.readInt();
            if ((entryFlags & FLAG_NAME_LIST_REFERRAL) != 0) {
                requireSize(size, V34_NAME_LIST_FIXED_SIZE, base, "name list referral");
                final int specialNameOffset = buf.readUShort();
                final int expandedNameCount = buf.readUShort();
                final int expandedNamesOffset = buf.readUShort();
                specialName = stringAt(buf, base, specialNameOffset);
                // The names are only read here; the count is trusted only up to the buffer limit,
                // and stringsAt caps it there.
                expandedNames = stringsAt(buf, base, expandedNamesOffset, expandedNameCount);
            } else {
                // The link form is checked against the name-list minimum, 18 bytes, not the
                // 34-byte link size, because the GUID is optional.
                requireSize(size, V34_NAME_LIST_FIXED_SIZE, base, "version " + version);
                final int dfsPathOffset = buf.readUShort();
                final int dfsAlternatePathOffset = buf.readUShort();
                final int networkAddressOffset = buf.readUShort();
                // The site GUID follows the offsets only when the entry is large enough to hold it.
                if (size >= V34_LINK_FIXED_SIZE && base + V34_LINK_FIXED_SIZE <= buf.limit()) {
                    serviceSiteGuid = buf.readRaw16();
                }
                // The strings are read after the GUID because stringAt restores the position it
                // was given, so the order of reads within the fixed area is kept.
                dfsPath = stringAt(buf, base, dfsPathOffset);
                dfsAlternatePath = stringAt(buf, base, dfsAlternatePathOffset);
                networkAddress = stringAt(buf, base, networkAddressOffset);
            }
        }
        return new DfsReferral(
                version,
                size,
                serverType,
                entryFlags,
                proximity,
                timeToLive,
                dfsPath,
                dfsAlternatePath,
                networkAddress,
                serviceSiteGuid,
                specialName,
                expandedNames);
    }

    /**
     * The what text goes into the error message only.
     */
    private static void requireSize(
            final int size, final int minimum, final int base, final String what)
    {
        if (size < minimum) {
            throw new Smb2DecodeException(
                    "DFS " + what + " entry at " + base + " has size " + size
                            + ", minimum " + minimum);
        }
    }

    /**
     * Reads the UTF-16 Z string at {@code offset} bytes after the entry {@code base}. An offset of
     * zero means the string is absent and yields {@code null}; an offset landing outside the
     * response is a decode error.
     */
    private static String stringAt(final Buf buf, final int base, final int offset) {
        // Offset 0 is treated as absent, since it would point back at the entry's own Version
        // field.
        if (offset == 0) {
            return null;
        }
        final int abs = base + offset;
        // abs == limit is allowed; reading there is left to readUnicodeZ and its own end-of-buffer
        // handling.
        if (abs < 0 || abs > buf.limit()) {
            throw new Smb2DecodeException(
                    "DFS referral string offset " + offset + " from entry " + base
                            + " lands outside the response (" + buf.limit() + " bytes)");
        }
        // The position is restored even if decoding throws, so any later fixed-field read
        // continues where it left off.
        final int saved = buf.position();
        try {
            buf.position(abs);
            return buf.readUnicodeZ();
        } finally {
            buf.position(saved);
        }
    }

    /**
     * Reads up to {@code count} consecutive UTF-16 Z strings starting at {@code offset} bytes after
     * the entry {@code base}. A zero offset or count means absent and yields an empty list.
     */
    private static List<String> stringsAt(
            final Buf buf, final int base, final int offset, final int count)
    {
        // A negative count cannot come from the readUShort callers, but it still yields an empty
        // list.
        if (offset == 0 || count <= 0) {
            return Collections.emptyList();
        }
        final int abs = base + offset;
        if (abs < 0 || abs > buf.limit()) {
            throw new Smb2DecodeException(
                    "DFS expanded name offset " + offset + " from entry " + base
                            + " lands outside the response (" + buf.limit() + " bytes)");
        }
        final int saved = buf.position();
        // The initial capacity is capped at 64 so a large declared count does not allocate up
        // front.
        final List<String> out = new ArrayList<String>(Math.min(count, 64));
        try {
            buf.position(abs);
            // The loop stops early at the end of the buffer, so the list can hold fewer than count
            // names without raising an error.
            for (int i = 0; i < count && buf.hasRemaining(); i++) {
                out.add(buf.readUnicodeZ());
            }
        } finally {
            buf.position(saved);
        }
        return out;
    }

    /** Referral entry version. */
    public int version() {
        return version;
    }

    /** Declared length of this entry in bytes. */
    public int size() {
        return size;
    }

    /** {@link #SERVER_TYPE_LINK} or {@link #SERVER_TYPE_ROOT}. */
    public int serverType() {
        return serverType;
    }

    /** Raw referral entry flags. */
    public int entryFlags() {
        return entryFlags;
    }

    /** True if this entry uses the version 3/4 name-list representation. */
    public boolean isNameListReferral() {
        return (entryFlags & FLAG_NAME_LIST_REFERRAL) != 0;
    }

    /** True if this entry is the last one in its prioritized target set. */
    public boolean isTargetSetBoundary() {
        return (entryFlags & FLAG_TARGET_SET_BOUNDARY) != 0;
    }

    /** True if this entry is a root referral. */
    public boolean isRootTarget() {
        return serverType == SERVER_TYPE_ROOT;
    }

    /** Proximity value; set only for version 2 entries, otherwise 0. */
    public int proximity() {
        return proximity;
    }

    /** Cache lifetime of this entry in seconds. */
    public int timeToLive() {
        return timeToLive;
    }

    /**
     * The DFS path this entry refers to, or {@code null} for version 1 and name-list referrals,
     * which carry {@link #specialName()} and {@link #expandedNames()} instead.
     */
    public String dfsPath() {
        return dfsPath;
    }

    /** Alternate form of {@link #dfsPath()}; may be {@code null}. */
    public String dfsAlternatePath() {
        return dfsAlternatePath;
    }

    /** UNC path of the target this entry redirects to, or {@code null} for name-list referrals. */
    public String networkAddress() {
        return networkAddress;
    }

    /** 16-byte ServiceSite GUID of a version 3/4 link entry, or {@code null}. */
    public byte[] serviceSiteGuid() {
        // Returns a copy so callers cannot modify the stored GUID bytes.
        return serviceSiteGuid == null ? null : serviceSiteGuid.clone();
    }

    /** Special name of a name-list referral, else {@code null}. */
    public String specialName() {
        return specialName;
    }

    /** Expanded names of a name-list referral, else an empty list. */
    public List<String> expandedNames() {
        return expandedNames;
    }

    /**
     * True if this entry points at a storage target the client can redirect itself to: a non-empty
     * network address on a non name-list referral.
     */
    public boolean isStorageTarget() {
        // An empty address is treated like a missing one, so the resolver never redirects to an
        // empty string.
        return !isNameListReferral() && networkAddress != null && !networkAddress.isEmpty();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(96);
        sb.append("DfsReferral[v").append(version).append(" size=").append(size)
                .append(isRootTarget() ? " root" : " link");
        if (isTargetSetBoundary()) {
            sb.append(" setBoundary");
        }
        sb.append(" ttl=").append(timeToLive).append('s');
        if (isNameListReferral()) {
            sb.append(" nameList ").append(specialName).append(' ').append(expandedNames);
        } else {
            sb.append(' ').append(dfsPath).append(" -> ").append(networkAddress);
        }
        if (serviceSiteGuid != null) {
            sb.append(" site=").append(Hex.guid(serviceSiteGuid));
        }
        return sb.append(']').toString();
    }
}
