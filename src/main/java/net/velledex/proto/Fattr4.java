package net.velledex.proto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * {@code fattr4}: a bitmap naming which attributes follow, and those attribute
 * values packed in ascending id order.
 *
 * <p>The packed values cannot be walked without knowing each attribute's width,
 * which is why the dispatch table in {@link Nfs4Attr} exists. Values are held as
 * typed Java objects keyed by numeric id.</p>
 */
public final class Fattr4 {

    /** The empty attribute set. */
    public static final Fattr4 EMPTY = new Fattr4(Bitmap4.EMPTY, Collections.emptyMap());

    private final Bitmap4 mask;
    private final Map<Integer, Object> values;

    private Fattr4(Bitmap4 mask, Map<Integer, Object> values) {
        this.mask = mask;
        this.values = values;
    }

    // ------------------------------------------------------------------
    //  bitmap masks
    // ------------------------------------------------------------------

    /** The attributes a directory listing normally needs. */
    public static Bitmap4 requestable() {
        return Bitmap4.of(
                Nfs4Attr.TYPE, Nfs4Attr.CHANGE, Nfs4Attr.SIZE, Nfs4Attr.FSID,
                Nfs4Attr.RDATTR_ERROR, Nfs4Attr.FILEID, Nfs4Attr.MODE, Nfs4Attr.NUMLINKS,
                Nfs4Attr.OWNER, Nfs4Attr.OWNER_GROUP, Nfs4Attr.RAWDEV, Nfs4Attr.SPACE_USED,
                Nfs4Attr.TIME_ACCESS, Nfs4Attr.TIME_METADATA, Nfs4Attr.TIME_MODIFY,
                Nfs4Attr.MOUNTED_ON_FILEID);
    }

    /** Volume-level attributes. */
    public static Bitmap4 volumeAttrs() {
        return Bitmap4.of(
                Nfs4Attr.FILES_AVAIL, Nfs4Attr.FILES_FREE, Nfs4Attr.FILES_TOTAL,
                Nfs4Attr.SPACE_AVAIL, Nfs4Attr.SPACE_FREE, Nfs4Attr.SPACE_TOTAL,
                Nfs4Attr.MAXFILESIZE, Nfs4Attr.MAXNAME, Nfs4Attr.MAXREAD, Nfs4Attr.MAXWRITE);
    }

    // ------------------------------------------------------------------
    //  access
    // ------------------------------------------------------------------

    /** Which attributes are present. */
    public Bitmap4 mask() {
        return mask;
    }

    /** True if the given attribute was returned. */
    public boolean has(int attrId) {
        return values.containsKey(attrId);
    }

    /** The number of attributes returned. */
    public int size() {
        return values.size();
    }

    /** Raw typed value for any attribute id, or null if not returned. */
    public Object raw(int attrId) {
        return values.get(attrId);
    }

    /** All returned values keyed by attribute id; unmodifiable. */
    public Map<Integer, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }

    /** An unsigned integer attribute, widened to a long. */
    public long uint(int attrId, long dflt) {
        Object v = values.get(attrId);
        // Any Number matches and is widened to its long value.
        return (v instanceof Number n) ? n.longValue() : dflt;
    }

    /** A boolean attribute. */
    public boolean bool(int attrId, boolean dflt) {
        Object v = values.get(attrId);
        return (v instanceof Boolean b) ? b : dflt;
    }

    /** A UTF-8 string attribute, or null. */
    public String str(int attrId) {
        Object v = values.get(attrId);
        return (v instanceof String s) ? s : null;
    }

    /** A time attribute, or null. */
    public NfsTime time(int attrId) {
        Object v = values.get(attrId);
        return (v instanceof NfsTime t) ? t : null;
    }

    /** A bitmap attribute, or null. */
    public Bitmap4 bitmap(int attrId) {
        Object v = values.get(attrId);
        return (v instanceof Bitmap4 b) ? b : null;
    }

    /** An ACL attribute, or null; for {@code dacl} and {@code sacl} their ACEs. */
    @SuppressWarnings("unchecked")
    public List<NfsAce> acl(int attrId) {
        Object v = values.get(attrId);
        if (v instanceof Acl41 a) {
            return a.aces();
        }
        return (v instanceof List<?> l) ? (List<NfsAce>) l : null;
    }

    /** A {@code dacl} or {@code sacl} value: its {@code aclflag4} and its ACEs. */
    public record Acl41(int flag, List<NfsAce> aces) {
    }

    // ------------------------------------------------------------------
    //  common attributes
    // ------------------------------------------------------------------

    /** {@code TYPE}, or 0 (NF4NONE) if not returned. */
    public int type() {
        return (int) uint(Nfs4Attr.TYPE, 0L);
    }

    /** True if {@code TYPE} is {@code NF4DIR} (2). */
    public boolean isDirectory() {
        return type() == 2;
    }

    /** True if {@code TYPE} is {@code NF4REG} (1). */
    public boolean isRegular() {
        return type() == 1;
    }

    /** True if {@code TYPE} is {@code NF4LNK} (5). */
    public boolean isSymlink() {
        return type() == 5;
    }

    /** {@code SIZE} in bytes. */
    public long fileSize() {
        return uint(Nfs4Attr.SIZE, 0L);
    }

    /** {@code CHANGE}, the change attribute. */
    public long change() {
        return uint(Nfs4Attr.CHANGE, 0L);
    }

    /** {@code MODE} permission bits, or -1 if not returned. */
    public int mode() {
        // The -1 default tells an absent MODE apart from a mode of 0.
        return (int) uint(Nfs4Attr.MODE, -1L);
    }

    /** {@code FILEID}. */
    public long fileId() {
        return uint(Nfs4Attr.FILEID, 0L);
    }

    /** {@code NUMLINKS}. */
    public long numLinks() {
        // An absent NUMLINKS reads as 1 rather than 0.
        return uint(Nfs4Attr.NUMLINKS, 1L);
    }

    /** {@code OWNER}, or null. */
    public String owner() {
        return str(Nfs4Attr.OWNER);
    }

    /** {@code OWNER_GROUP}, or null. */
    public String ownerGroup() {
        return str(Nfs4Attr.OWNER_GROUP);
    }

    /** {@code TIME_MODIFY}, or null. */
    public NfsTime timeModify() {
        return time(Nfs4Attr.TIME_MODIFY);
    }

    /** {@code TIME_ACCESS}, or null. */
    public NfsTime timeAccess() {
        return time(Nfs4Attr.TIME_ACCESS);
    }

    /** {@code TIME_METADATA}, or null. */
    public NfsTime timeMetadata() {
        return time(Nfs4Attr.TIME_METADATA);
    }

    /** {@code FSID}, or null. */
    public FsId fsid() {
        Object v = values.get(Nfs4Attr.FSID);
        return (v instanceof FsId f) ? f : null;
    }

    /** {@code FILEHANDLE}, or null. */
    public FileHandle fileHandle() {
        Object v = values.get(Nfs4Attr.FILEHANDLE);
        return (v instanceof FileHandle f) ? f : null;
    }

    /** {@code RDATTR_ERROR}, or 0 (NFS4_OK) if not returned. */
    public int rdattrError() {
        return (int) uint(Nfs4Attr.RDATTR_ERROR, 0L);
    }

    /**
     * {@code SUPPORTED_ATTRS}, the attributes the <em>server</em> can produce.
     * Returns the empty mask if not returned.
     */
    public Bitmap4 supportedAttrs() {
        Bitmap4 b = bitmap(Nfs4Attr.SUPPORTED_ATTRS);
        return (b == null) ? Bitmap4.EMPTY : b;
    }

    // ------------------------------------------------------------------
    //  encoding
    // ------------------------------------------------------------------

    /** Encodes this structure as {@code fattr4} into {@code x}. */
    public void encode(Xdr x) {
        // The initial capacity is only a size hint: 12 bytes per value, with a floor of 32 for
        // tiny sets.
        Xdr packed = new Xdr(Math.max(32, values.size() * 12));
        // Values are written in the mask's set-bit order, which must match the ascending id order
        // the decoder walks; the mask, not the map, decides which ids are written.
        mask.forEachSet(id -> encodeValue(packed, id, values.get(id)));
        // The bitmap must precede the packed values, since a reader needs it to know which values
        // follow.
        mask.encode(x);
        // The packed values go out as one length-prefixed opaque, so the receiver can find the end
        // of the block without knowing every attribute's width.
        x.putBytes(packed.toByteArray());
    }

    /**
     * Decodes {@code fattr4} from {@code x}.
     *
     * @throws XdrException if any returned attribute is not decodable
     */
    public static Fattr4 decode(Xdr x) throws XdrException {
        Bitmap4 mask = Bitmap4.decode(x);
        byte[] packed = x.getBytes();
        Xdr in = new Xdr(packed);
        // A TreeMap keeps the values in ascending id order, matching the wire order.
        Map<Integer, Object> out = new TreeMap<>();
        int[] ids = mask.toArray();
        // The ids are walked in ascending order because fattr4 packs values that way; reading them
        // out of order would misalign every following value.
        for (int id : ids) {
            Nfs4Attr.Kind kind = Nfs4Attr.kindOf(id);
            // One unknown id stops the whole decode: its width is unknown, so no later value could
            // be located.
            if (kind == Nfs4Attr.Kind.UNSUPPORTED) {
                throw new XdrException("attribute " + id + " (" + Nfs4Attr.name(id)
                        + ") is not one this library can decode, and an unknown attribute"
                        + " cannot be skipped because fattr4 carries no per-value length");
            }
            out.put(id, decodeValue(in, id, kind));
        }
        // Leftover bytes mean the mask and the values disagree, so the whole set is rejected.
        if (!in.isEmpty()) {
            throw new XdrException(in.remaining() + " bytes left over after decoding "
                    + ids.length + " attributes; the bitmap and the values disagree");
        }
        return new Fattr4(mask, out);
    }

    /** Writes one value in its wire layout, looked up by attribute id. */
    private static void encodeValue(Xdr x, int attrId, Object value) {
        switch (Nfs4Attr.kindOf(attrId)) {
            case BOOL -> x.putBool((Boolean) value);
            // The mask keeps only the low 32 bits, so -1 is written as 0xFFFFFFFF and a larger
            // long is truncated to its low 32 bits.
            case UINT32 -> x.putUnsigned(((Number) value).longValue() & 0xFFFF_FFFFL);
            // A Number is written as its 64-bit long value, so an unsigned value above
            // Long.MAX_VALUE travels as a negative long.
            case UINT64 -> x.putLong(((Number) value).longValue());
            case TIME -> ((NfsTime) value).encode(x);
            case SETTIME -> ((SetTime) value).encode(x);
            case BITMAP -> ((Bitmap4) value).encode(x);
            case FSID -> ((FsId) value).encode(x);
            case SPECDATA -> ((SpecData) value).encode(x);
            case UTF8 -> x.putString((String) value);
            case FILEHANDLE -> ((FileHandle) value).encode(x);
            case ACL -> {
                @SuppressWarnings("unchecked")
                List<NfsAce> aces = (List<NfsAce>) value;
                x.putInt(aces.size());
                for (NfsAce ace : aces) {
                    ace.encode(x);
                }
            }
            case ACL41 -> {
                Acl41 acl = (Acl41) value;
                x.putInt(acl.flag());
                encodeValue(x, Nfs4Attr.ACL, acl.aces());
            }
            case UNSUPPORTED -> throw new IllegalArgumentException("cannot encode attribute "
                    + attrId + " (" + Nfs4Attr.name(attrId) + "): its layout is not implemented");
        }
    }

    /** Reads one value in its wire layout, selected by its kind. */
    private static Object decodeValue(Xdr x, int attrId, Nfs4Attr.Kind kind) throws XdrException {
        return switch (kind) {
            case BOOL -> x.getBool();
            // UINT32 values come back as Longs.
            case UINT32 -> x.getUnsigned();
            case UINT64 -> x.getLong();
            case TIME -> NfsTime.decode(x);
            case SETTIME -> SetTime.decode(x);
            case BITMAP -> Bitmap4.decode(x);
            case FSID -> FsId.decode(x);
            case SPECDATA -> SpecData.decode(x);
            // Strings longer than 1024 bytes are rejected by the reader.
            case UTF8 -> x.getString(1024);
            case FILEHANDLE -> FileHandle.decode(x);
            case ACL -> {
                // An ACE is at least 16 bytes.
                int n = x.countOf(16);
                List<NfsAce> aces = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    aces.add(NfsAce.decode(x));
                }
                // The decoded ACL list cannot be modified by callers.
                yield Collections.unmodifiableList(aces);
            }
            case ACL41 -> {
                int flag = x.getInt();
                @SuppressWarnings("unchecked")
                List<NfsAce> aces = (List<NfsAce>) decodeValue(x, Nfs4Attr.ACL, Nfs4Attr.Kind.ACL);
                yield new Acl41(flag, aces);
            }
            case UNSUPPORTED -> throw new XdrException("attribute " + attrId + " is not decodable");
        };
    }

    // ------------------------------------------------------------------
    //  construction
    // ------------------------------------------------------------------

    /** Returns a new {@code fattr4} builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns a builder seeded with this attribute set. */
    public Builder toBuilder() {
        Builder b = new Builder();
        // The builder gets its own map, so later edits leave this instance unchanged.
        b.values.putAll(values);
        return b;
    }

    /** Builds a {@link Fattr4}, validating each value against its declared kind. */
    public static final class Builder {

        private final Map<Integer, Object> values = new TreeMap<>();

        private Builder() {
        }

        /**
         * Adds an attribute by id, checking the value's Java type against the
         * attribute's declared layout.
         *
         * @throws IllegalArgumentException if the attribute has no layout or the
         *         value's type does not match
         */
        public Builder set(int attrId, Object value) {
            Nfs4Attr.Kind kind = Nfs4Attr.kindOf(attrId);
            if (kind == Nfs4Attr.Kind.UNSUPPORTED) {
                throw new IllegalArgumentException("attribute " + attrId
                        + " (" + Nfs4Attr.name(attrId) + ") has no implemented wire layout");
            }
            checkType(attrId, kind, value);
            values.put(attrId, value);
            return this;
        }

        public Builder setUint(int attrId, long value) {
            // The long is boxed to Long, which satisfies the UINT check and matches what uint()
            // reads back.
            return set(attrId, value);
        }

        public Builder setBool(int attrId, boolean value) {
            return set(attrId, value);
        }

        public Builder setString(int attrId, String value) {
            return set(attrId, value);
        }

        public Builder setTime(int attrId, NfsTime value) {
            return set(attrId, value);
        }

        /** Removes an attribute if present. */
        public Builder clear(int attrId) {
            values.remove(attrId);
            return this;
        }

        /** True if the attribute has been set. */
        public boolean has(int attrId) {
            return values.containsKey(attrId);
        }

        public Fattr4 build() {
            // An empty builder returns the shared EMPTY instance rather than a new one.
            if (values.isEmpty()) {
                return EMPTY;
            }
            // The TreeMap key set is in ascending order, so the ids reach Bitmap4.of sorted.
            int[] ids = new int[values.size()];
            int at = 0;
            for (Integer id : values.keySet()) {
                ids[at++] = id;
            }
            // The map is copied, so building again or editing the builder later does not change
            // this result.
            return new Fattr4(Bitmap4.of(ids), new LinkedHashMap<>(values));
        }

        /** Rejects a value whose Java type does not match the attribute's layout. */
        private static void checkType(int attrId, Nfs4Attr.Kind kind, Object value) {
            boolean ok = switch (kind) {
                case BOOL -> value instanceof Boolean;
                // Any Number passes for either width; encodeValue narrows it to the declared wire
                // size.
                case UINT32, UINT64 -> value instanceof Number;
                case TIME -> value instanceof NfsTime;
                case SETTIME -> value instanceof SetTime;
                case BITMAP -> value instanceof Bitmap4;
                case FSID -> value instanceof FsId;
                case SPECDATA -> value instanceof SpecData;
                case UTF8 -> value instanceof String;
                case FILEHANDLE -> value instanceof FileHandle;
                // Only the raw List type is checked here; a non-NfsAce element fails later, during
                // encoding.
                case ACL -> value instanceof List;
                case ACL41 -> value instanceof Acl41;
                case UNSUPPORTED -> false;
            };
            if (!ok) {
                throw new IllegalArgumentException("attribute " + Nfs4Attr.name(attrId)
                        + " is a " + kind + " but the value is a "
                        + (value == null ? "null" : value.getClass().getSimpleName()));
            }
        }
    }

    // ------------------------------------------------------------------
    //  object
    // ------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        // Both the mask and the values must match.
        return (o instanceof Fattr4 f) && f.mask.equals(mask) && f.values.equals(values);
    }

    @Override
    public int hashCode() {
        return mask.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("fattr4{");
        boolean first = true;
        // Entries are printed in map iteration order, which is ascending id for decoded and built
        // sets.
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(Nfs4Attr.name(e.getKey())).append('=').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
