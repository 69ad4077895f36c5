package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garnolia.client.util.Buf;

/**
 * [MS-SMB2] 2.2.26 SMB2 LOCK Request.
 *
 * <p>Acquires or releases byte-range locks on a file.  The body is a
 * fixed 48-byte part naming the file, followed by one 24-byte
 * {@code SMB2_LOCK_ELEMENT} per range:
 * <pre>
 * StructureSize (2)            // 48
 * LockCount     (2)
 * LockSequence  (4)            // LockSequenceIndex + LockSequenceNumber
 * FileId        (16)
 * Locks         (LockCount * 24)
 *
 * each element:
 *   Offset  (8)
 *   Length  (8)
 *   Flags   (4)                // SHARED_LOCK / EXCLUSIVE_LOCK / UNLOCK / FAIL_IMMEDIATELY
 *   Reserved (4)
 * </pre>
 * All locks in a single request share one operation: it is either a
 * lock attempt or an unlock, never a mixture.
 */
public final class Smb2LockRequest extends Smb2Request {

    /**
     * The fixed part is 48 bytes but the element list follows it, so the encoded body is 24 + 24 ×
     * LockCount bytes.
     */
    public static final int STRUCTURE_SIZE = 48;

    /** Size of one {@code SMB2_LOCK_ELEMENT}. */
    public static final int LOCK_ELEMENT_SIZE = 24;

    /**
     * One byte-range lock element.  The flags word is the
     * {@code SMB2_LOCKFLAG_*} bit field.
     */
    public static final class Lock {

        /** Bit 0: a shared (read) lock. */
        public static final int FLAG_SHARED_LOCK = 0x00000001;
        /** Bit 1: an exclusive (write) lock. */
        public static final int FLAG_EXCLUSIVE_LOCK = 0x00000002;
        /** Bit 2: release the range rather than acquire it. */
        public static final int FLAG_UNLOCK = 0x00000004;
        /** Bit 4: do not wait for a blocked range, fail at once. */
        public static final int FLAG_FAIL_IMMEDIATELY = 0x00000010;

        /** Byte offset of the first locked byte. */
        public long offset;
        /** Number of bytes in the range. */
        public long length;
        /**
         * The SMB2_LOCKFLAG_* bits; FAIL_IMMEDIATELY is only meaningful on a lock, which is why
         * unlock() leaves it out.
         */
        public int flags;

        public Lock() {
        }

        public Lock(long offset, long length, int flags) {
            this.offset = offset;
            this.length = length;
            this.flags = flags;
        }

        /** An exclusive lock of {@code length} bytes at {@code offset}. */
        public static Lock exclusive(long offset, long length) {
            // FAIL_IMMEDIATELY makes the server answer at once if the range is held, rather than
            // leaving the request pending.
            return new Lock(offset, length, FLAG_EXCLUSIVE_LOCK | FLAG_FAIL_IMMEDIATELY);
        }

        /** A shared lock of {@code length} bytes at {@code offset}. */
        public static Lock shared(long offset, long length) {
            return new Lock(offset, length, FLAG_SHARED_LOCK | FLAG_FAIL_IMMEDIATELY);
        }

        /** Release the range {@code offset..offset+length}. */
        public static Lock unlock(long offset, long length) {
            return new Lock(offset, length, FLAG_UNLOCK);
        }

        public boolean isUnlock() {
            return (flags & FLAG_UNLOCK) != 0;
        }

        @Override
        public String toString() {
            return (isUnlock() ? "unlock[" : "lock[") + offset + "+" + length
                + " flags=0x" + Integer.toHexString(flags) + "]";
        }
    }

    public byte[] fileId;

    /** The ranges to lock or unlock. */
    public List<Lock> locks = new ArrayList<>(2);

    /** High 28 bits of the 32-bit LockSequence. */
    public int lockSequenceIndex;
    /** Low 4 bits of LockSequence. */
    public int lockSequenceNumber;

    public Smb2LockRequest() {
        super(10);
    }

    public Smb2LockRequest(byte[] fileId) {
        this();
        this.fileId = fileId;
    }

    /** Convenience: a request locking the given ranges on {@code fileId}. */
    public Smb2LockRequest(byte[] fileId, Lock... elements) {
        this(fileId);
        this.locks.addAll(Arrays.asList(elements));
    }

    public Smb2LockRequest add(Lock lock) {
        this.locks.add(lock);
        return this;
    }

    /** The LockSequence word: number in the low 4 bits, index in the high 28. */
    public int packedLockSequence() {
        // Inputs are masked, so an oversized index or number cannot spill into the other field;
        // number 3 and index 5 give 0x00000053.
        return ((lockSequenceIndex & 0x0FFFFFFF) << 4) | (lockSequenceNumber & 0x0F);
    }

    @Override
    public void encodeBody(Buf buf) {
        if (fileId == null || fileId.length != 16) {
            throw new IllegalStateException("LOCK: fileId must be 16 bytes");
        }
        if (locks.isEmpty()) {
            throw new IllegalStateException("LOCK: LockCount must be at least 1");
        }
        // LockCount is written as an unsigned 16-bit word, so more than 65535 elements cannot be
        // expressed.
        if (locks.size() > 0xFFFF) {
            throw new IllegalStateException("LOCK: " + locks.size() + " elements exceeds LockCount");
        }
        // The first element decides whether this is a lock or an unlock request, and every other
        // element must match it.
        boolean unlock = locks.get(0).isUnlock();
        for (Lock lock : locks) {
            if (lock.isUnlock() != unlock) {
                throw new IllegalStateException(
                    "LOCK: a single request may not mix unlock and lock elements");
            }
        }
        buf.writeShort(STRUCTURE_SIZE);
        buf.writeShort(locks.size());
        // The LockSequence goes in the 4 bytes that follow LockCount.
        buf.writeInt(packedLockSequence());
        buf.writeBytes(fileId, 0, 16);
        for (Lock lock : locks) {
            buf.writeLong(lock.offset);
            buf.writeLong(lock.length);
            buf.writeInt(lock.flags);
            buf.writeInt(0); // Reserved
        }
    }

    @Override
    public void decodeBody(Buf buf) {
        expectStructureSize(buf, STRUCTURE_SIZE, "LOCK request");
        int count = buf.readUShort();
        int seq = buf.readInt();
        lockSequenceNumber = seq & 0x0F;
        lockSequenceIndex = (seq >>> 4) & 0x0FFFFFFF;
        fileId = buf.readRaw16();
        // The count is checked after the fixed fields are read, so an empty request fails only
        // once the whole 24-byte fixed part has been consumed.
        if (count < 1) {
            throw new Smb2DecodeException("LOCK request: LockCount must be at least 1");
        }
        // 24 bytes per element: a count the buffer cannot hold is a lie,
        // not a request for memory.
        long need = (long) count * LOCK_ELEMENT_SIZE;
        if (need > buf.remaining()) {
            throw new Smb2DecodeException("LOCK request: LockCount " + count + " needs " + need
                + " bytes but only " + buf.remaining() + " remain in the PDU");
        }
        locks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Lock lock = new Lock();
            lock.offset = buf.readLong();
            lock.length = buf.readLong();
            lock.flags = buf.readInt();
            buf.skip(4); // Reserved
            locks.add(lock);
        }
    }

    @Override
    public Smb2Response createResponse() {
        return new Smb2LockResponse();
    }

    @Override
    public int suggestedBufferSize() {
        // 88 is the 64-byte header plus the 24-byte fixed body, and room for at least one element
        // is always reserved.
        return 88 + LOCK_ELEMENT_SIZE * Math.max(1, locks.size());
    }

    @Override
    public String toString() {
        return "LOCK" + this.locks;
    }
}
