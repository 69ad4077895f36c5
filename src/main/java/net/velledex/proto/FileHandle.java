package net.velledex.proto;

import java.util.Arrays;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * An opaque NFSv4 filehandle, capped at 128 bytes (RFC 5661, NFS4_FHSIZE).
 *
 * <p>The value is defensively copied both on the way in and on the way out, so
 * the identity of a filehandle cannot be changed after it is compared or used
 * as a map key. Equality, hashing and ordering compare the bytes' contents,
 * since a record's default {@code equals} would compare the arrays by
 * reference.</p>
 */
public record FileHandle(byte[] value) implements Comparable<FileHandle> {

    /** The empty, "no filehandle" value. */
    public static final FileHandle NONE = new FileHandle(Bytes.EMPTY);

    /**
     * A null value becomes the empty handle, so the array is never null.
     */
    public FileHandle {
        if (value == null) {
            value = Bytes.EMPTY;
        }
        if (value.length > 128) {
            throw new IllegalArgumentException("filehandle is " + value.length
                    + " bytes, RFC 5661 caps it at 128");
        }
        // The array is copied after the length check, so later changes to the caller's array
        // cannot alter this handle.
        value = value.clone();
    }

    /** Returns a defensive copy of the underlying bytes. */
    public byte[] value() {
        // Each call returns a fresh copy; use length() or isEmpty() to avoid the allocation.
        return value.clone();
    }

    /** The length in bytes. */
    public int length() {
        return value.length;
    }

    /** True if this is the empty filehandle. */
    public boolean isEmpty() {
        return value.length == 0;
    }

    /** Encodes as an XDR variable-length {@code nfs_fh4}. */
    public void encode(Xdr x) {
        x.putBytes(value);
    }

    /**
     * Decodes a filehandle from the XDR stream, enforcing the 128-byte ceiling.
     *
     * @throws XdrException if the declared length exceeds 128 bytes
     */
    public static FileHandle decode(Xdr x) throws XdrException {
        // The 128-byte limit is applied while reading, before anything is allocated.
        return new FileHandle(x.getBytes(128));
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the byte contents, so two handles with equal bytes are interchangeable
        // as map keys.
        return (o instanceof FileHandle fh) && Arrays.equals(value, fh.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public int compareTo(FileHandle other) {
        // Unsigned, shortest-prefix-first: a total order, stable across runs.
        return Arrays.compareUnsigned(value, other.value);
    }

    @Override
    public String toString() {
        return "fh[" + Hex.brief(value, 16) + "]";
    }
}
