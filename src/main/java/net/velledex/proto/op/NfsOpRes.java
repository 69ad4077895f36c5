/*
 * Models the result of each operation in an NFSv4 COMPOUND reply as one record per result shape,
 * each able to write its own body to an Xdr stream and read it back. Neither encodeResult nor
 * decode touches the status word: the caller writes or reads the status itself, then calls
 * encodeResult or passes the status into the matching static decode. Most records write and read a
 * body only when the status is zero. On error, decode reads nothing and fills in null, zero or
 * empty placeholders. SetAttr, Lock and LockTest follow their own status rules. Records that hold
 * arrays override equals and hashCode so that two results with equal contents compare equal.
 */
package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChangeInfo;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.NfsImplId;
import net.velledex.proto.SessionId;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The result of a single operation within a COMPOUND reply.
 *
 * <p>Modelled as a sealed interface with one record per result shape; each
 * carries an {@code opcode} ({@code OP_*} from {@link net.velledex.proto.Nfs4Const})
 * and an {@code nfsstat4} {@code status}. The wire format is an
 * {@code nfsstat4 status} prefix followed by the arm payload for that status.
 *
 * <p>The {@code isOk()} helper short-circuits to {@code status == 0}.
 */
public sealed interface NfsOpRes
        permits NfsOpRes.Status, NfsOpRes.Access, NfsOpRes.GetAttr,
                NfsOpRes.SetAttr, NfsOpRes.GetFh, NfsOpRes.Create,
                NfsOpRes.Remove, NfsOpRes.Rename, NfsOpRes.Link,
                NfsOpRes.ReadLink, NfsOpRes.ReadDir, NfsOpRes.Read,
                NfsOpRes.Write, NfsOpRes.Commit, NfsOpRes.Open, NfsOpRes.Close,
                NfsOpRes.OpenDowngrade, NfsOpRes.TestStateid,
                NfsOpRes.Lock, NfsOpRes.LockTest, NfsOpRes.Unlock,
                NfsOpRes.ExchangeId, NfsOpRes.CreateSession,
                NfsOpRes.Sequence, NfsOpRes.BindConnToSession,
                NfsOpRes.SecInfoList {

    /** Wire-side opcode (one of {@code OP_*} from {@link net.velledex.proto.Nfs4Const}). */
    int opcode();

    /** Wire status code, or {@code 0} (NFS4_OK). */
    int status();

    /** Encode the per-op result body for the current status. */
    void encodeResult(Xdr x);

    /** Convenience: {@code status() == Nfs4Errors.NFS4_OK}. */
    default boolean isOk() { return status() == Nfs4Errors.NFS4_OK; }

    // ---- Catch-all status-only result (for unmodelled ops) ----

    /** Status-only result for ops without a modelled result body. */
    record Status(int opcode, int status) implements NfsOpRes {
        /**
         * Because encodeResult writes no body, a Status result stands for any op whose encoded
         * reply is only the status word the caller writes.
         */
        public static Status ok(int opcode) { return new Status(opcode, Nfs4Errors.NFS4_OK); }
        public static Status error(int opcode, int status) { return new Status(opcode, status); }
        /**
         * The body is empty on every status, so the encoded result consists only of the status
         * prefix written by the caller.
         */
        @Override public void encodeResult(Xdr x) { /* status only, no body */ }
        @Override
        public String toString() {
            // Prints the opcode and status by their symbolic names from the constant tables, not
            // as raw integers.
            return Nfs4Const.opName(opcode) + " -> " + Nfs4Errors.name(status);
        }
    }

    // ---- ACCESS ----

    record Access(int status, int supported, int access) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_ACCESS; }
        @Override public void encodeResult(Xdr x) {
            // A status of 0 is NFS4_OK, so every error arm writes nothing and the supported and
            // access fields are ignored.
            if (status != 0) return;
            // Writes supported before access. Decode reads them in that same order, because Java
            // evaluates the two getInt arguments left to right.
            x.putInt(supported);
            x.putInt(access);
        }

        /**
         * Runs after the caller has consumed the status. On error it reads no bytes and fills both
         * masks with zero.
         */
        static Access decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new Access(status, x.getInt(), x.getInt())
                    : new Access(status, 0, 0);
        }
    }

    // ---- GETATTR ----

    record GetAttr(int status, Fattr4 attrs) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_GETATTR; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // When the status is OK, attrs must be non-null, since it is encoded without a check.
            attrs.encode(x);
        }
        static GetAttr decode(Xdr x, int status) throws XdrException {
            // On error, Fattr4.EMPTY is used in place of null, so a decoded GetAttr never has null
            // attrs.
            return status == Nfs4Errors.NFS4_OK
                    ? new GetAttr(status, Fattr4.decode(x))
                    : new GetAttr(status, Fattr4.EMPTY);
        }
    }

    // ---- SETATTR ----

    /** SETATTR result: {@code attrsset} is present on every status. */
    record SetAttr(int status, Bitmap4 attrsSet) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_SETATTR; }
        /**
         * Has no status guard, so the bitmap is written on every status. A SetAttr built with an
         * error status still needs a non-null attrsSet, and decode mirrors this by always reading
         * one bitmap.
         */
        @Override public void encodeResult(Xdr x) { attrsSet.encode(x); }
        static SetAttr decode(Xdr x, int status) throws XdrException {
            return new SetAttr(status, Bitmap4.decode(x));
        }
    }

    // ---- GETFH ----

    record GetFh(int status, FileHandle fileHandle) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_GETFH; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // The handle must be non-null when the status is OK. On error, decode puts
            // FileHandle.NONE here instead.
            fileHandle.encode(x);
        }
        static GetFh decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new GetFh(status, FileHandle.decode(x))
                    : new GetFh(status, FileHandle.NONE);
        }
    }

    // ---- CREATE ----

    record Create(int status, ChangeInfo changeInfo, Bitmap4 attrsSet) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_CREATE; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Writes the change info before the attribute bitmap. Decode reads them in the same
            // order.
            changeInfo.encode(x);
            attrsSet.encode(x);
        }
        static Create decode(Xdr x, int status) throws XdrException {
            // On error, changeInfo is left null while attrsSet becomes Bitmap4.EMPTY, so callers
            // should check isOk before using changeInfo.
            return status == Nfs4Errors.NFS4_OK
                    ? new Create(status, ChangeInfo.decode(x), Bitmap4.decode(x))
                    : new Create(status, null, Bitmap4.EMPTY);
        }
    }

    // ---- REMOVE ----

    /**
     * REMOVE wire shape is {@code REMOVE4resok { change_info4 cinfo }}.
     * On failure ({@code status != 0}) {@code changeInfo} is {@code null}.
     */
    record Remove(int status, ChangeInfo changeInfo) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_REMOVE; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Reached only on NFS4_OK, so changeInfo is non-null whenever it is encoded.
            changeInfo.encode(x);
        }
        static Remove decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new Remove(status, ChangeInfo.decode(x))
                    : new Remove(status, null);
        }
    }

    // ---- RENAME ----

    record Rename(int status, ChangeInfo sourceChangeInfo, ChangeInfo targetChangeInfo)
            implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_RENAME; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // The source directory's change info precedes the target's.
            sourceChangeInfo.encode(x);
            targetChangeInfo.encode(x);
        }
        static Rename decode(Xdr x, int status) throws XdrException {
            // Left-to-right argument evaluation makes the first ChangeInfo decoded the source and
            // the second the target. On error, both are null.
            return status == Nfs4Errors.NFS4_OK
                    ? new Rename(status, ChangeInfo.decode(x), ChangeInfo.decode(x))
                    : new Rename(status, null, null);
        }
    }

    // ---- LINK ----

    record Link(int status, ChangeInfo changeInfo) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_LINK; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Encodes the single change info of the success arm. Nothing is written on error.
            changeInfo.encode(x);
        }
        static Link decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new Link(status, ChangeInfo.decode(x))
                    : new Link(status, null);
        }
    }

    // ---- READLINK ----

    record ReadLink(int status, String link) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_READLINK; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // link must be non-null on success. Decode sets it to null on error.
            x.putString(link);
        }
        static ReadLink decode(Xdr x, int status) throws XdrException {
            // Passes 4096 as the limit to getString for the link text.
            return status == Nfs4Errors.NFS4_OK
                    ? new ReadLink(status, x.getString(4096))
                    : new ReadLink(status, null);
        }
    }

    // ---- READDIR ----

    /**
     * READDIR result. {@code entries} is the chained dirlist; {@code eof}
     * marks the end of the directory.
     */
    record ReadDir(int status, Verifier cookieVerifier, List<DirEntry> entries, boolean eof)
            implements NfsOpRes {
        /**
         * A null list becomes an empty list, and List.copyOf stores an unmodifiable copy. Later
         * changes to the caller's list therefore do not affect the record, and a null element
         * throws NullPointerException.
         */
        public ReadDir {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
        @Override public int opcode() { return Nfs4Const.OP_READDIR; }

        @Override
        public void encodeResult(Xdr x) {
            if (status != 0) return;
            // When the status is OK, cookieVerifier must be non-null.
            cookieVerifier.encode(x);
            // The struct dirlist4 has zero or more entries terminated by a
            // bool=false, followed by another bool for the eof flag.
            for (DirEntry e : entries) {
                // A true marker precedes each entry. For two entries the stream is true, e1, true,
                // e2, false, then the eof bool.
                x.putBool(true);
                e.encode(x);
            }
            // This false ends the entry chain, including when entries is empty, so an empty
            // listing is encoded as false followed by eof.
            x.putBool(false);
            // The eof flag comes after the chain terminator, not inside it.
            x.putBool(eof);
        }

        static ReadDir decode(Xdr x, int status) throws XdrException {
            if (status != 0) {
                // On error, no bytes are read and Verifier.ZERO is used in place of a null
                // verifier.
                return new ReadDir(status, Verifier.ZERO, List.of(), false);
            }
            Verifier verf = Verifier.decode(x);
            List<DirEntry> entries = new ArrayList<>();
            // Reads a bool before each entry and stops at the first false. The bool after that
            // false is the eof flag, read next.
            while (x.getBool()) {
                entries.add(DirEntry.decode(x));
            }
            boolean eof = x.getBool();
            // Passing the list through the constructor turns the ArrayList built here into an
            // unmodifiable copy.
            return new ReadDir(status, verf, entries, eof);
        }

        @Override
        public String toString() {
            // Shows only the entry count and an eof marker, not the entries themselves.
            return "READDIR -> " + Nfs4Errors.name(status) + " " + entries.size()
                    + " entries" + (eof ? " eof" : "");
        }
    }

    // ---- READ ----

    record Read(int status, boolean eof, byte[] data) implements NfsOpRes {
        /**
         * A null array is replaced by Bytes.EMPTY, so putBytes and data.length in toString always
         * get an array. Any other array is stored as the same reference.
         */
        public Read { data = data == null ? Bytes.EMPTY : data; }
        @Override public int opcode() { return Nfs4Const.OP_READ; }

        @Override
        public void encodeResult(Xdr x) {
            if (status != 0) return;
            // The eof bool is written before the opaque data, matching the read order in decode.
            x.putBool(eof);
            x.putBytes(data);
        }

        static Read decode(Xdr x, int status) throws XdrException {
            if (status != Nfs4Errors.NFS4_OK) {
                // On error, decode reads nothing and reports eof as false with empty data.
                return new Read(status, false, Bytes.EMPTY);
            }
            boolean eof = x.getBool();
            byte[] data = x.getBytes();
            return new Read(status, eof, data);
        }

        @Override
        public boolean equals(Object o) {
            // A record's generated equals would compare the array by reference. This compares
            // status, eof and the bytes by content.
            return o instanceof Read r
                    && r.status == status
                    && r.eof == eof
                    && Arrays.equals(r.data, data);
        }
        @Override public int hashCode() {
            // Hashes the array by content, so equal Read results get equal hash codes.
            return Objects.hash(status, eof, Arrays.hashCode(data));
        }

        @Override
        public String toString() {
            return "READ -> " + Nfs4Errors.name(status) + " " + data.length
                    + " bytes" + (eof ? " eof" : "");
        }
    }

    // ---- WRITE ----

    record Write(int status, long count, int committed, Verifier writeVerifier)
            implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_WRITE; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // count is held as a long and goes through putUnsigned, paired with getUnsigned on
            // decode.
            x.putUnsigned(count);
            x.putInt(committed);
            writeVerifier.encode(x);
        }
        static Write decode(Xdr x, int status) throws XdrException {
            if (status != Nfs4Errors.NFS4_OK) {
                // On error, all fields are zero and Verifier.ZERO is used for the verifier.
                return new Write(status, 0, 0, Verifier.ZERO);
            }
            long count = x.getUnsigned();
            int committed = x.getInt();
            // The verifier is decoded last, after count and committed have been read into locals,
            // which keeps the wire order.
            return new Write(status, count, committed, Verifier.decode(x));
        }
    }

    // ---- COMMIT ----

    record Commit(int status, Verifier writeVerifier) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_COMMIT; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // The verifier is written only on success. On error, decode substitutes Verifier.ZERO.
            writeVerifier.encode(x);
        }
        static Commit decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new Commit(status, Verifier.decode(x))
                    : new Commit(status, Verifier.ZERO);
        }
    }

    // ---- OPEN ----

    record Open(int status, Stateid stateid, ChangeInfo changeInfo,
                int rflags, Bitmap4 attrsSet, OpenDelegation delegation) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_OPEN; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // The fields go out as stateid, change info, rflags, attribute bitmap, then
            // delegation. Decode reads them through locals in exactly this order.
            stateid.encode(x);
            changeInfo.encode(x);
            x.putInt(rflags);
            attrsSet.encode(x);
            delegation.encode(x);
        }
        static Open decode(Xdr x, int status) throws XdrException {
            if (status != Nfs4Errors.NFS4_OK) {
                // On error, stateid and changeInfo are null, while attrsSet and delegation use the
                // EMPTY and NONE placeholders.
                return new Open(status, null, null, 0, Bitmap4.EMPTY, OpenDelegation.NONE);
            }
            Stateid s = Stateid.decode(x);
            ChangeInfo ci = ChangeInfo.decode(x);
            int rflags = x.getInt();
            Bitmap4 attrs = Bitmap4.decode(x);
            OpenDelegation deleg = OpenDelegation.decode(x);
            return new Open(status, s, ci, rflags, attrs, deleg);
        }
    }

    // ---- CLOSE ----

    record Close(int status, Stateid openStateid) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_CLOSE; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Success carries the stateid returned for the closed open. On error, decode sets it
            // to null.
            openStateid.encode(x);
        }
        static Close decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new Close(status, Stateid.decode(x))
                    : new Close(status, null);
        }
    }

    // ---- OPEN_DOWNGRADE ----

    record OpenDowngrade(int status, Stateid openStateid) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_OPEN_DOWNGRADE; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Encodes the updated open stateid on success only.
            openStateid.encode(x);
        }
        static OpenDowngrade decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new OpenDowngrade(status, Stateid.decode(x))
                    : new OpenDowngrade(status, null);
        }
    }

    // ---- TEST_STATEID ----

    /**
     * Result of {@code TEST_STATEID}. {@code statusCodes[i]} is the per-
     * stateid verdict for the {@code i}-th id in the matching args.
     */
    record TestStateid(int status, int[] statusCodes) implements NfsOpRes {
        /**
         * A null array becomes a new empty array. Any other array is stored as the same reference.
         */
        public TestStateid { statusCodes = statusCodes == null ? new int[0] : statusCodes; }
        @Override public int opcode() { return Nfs4Const.OP_TEST_STATEID; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Written only on success. decode reads the array with getIntArray, and on error it
            // produces an empty array.
            x.putIntArray(statusCodes);
        }
        static TestStateid decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new TestStateid(status, x.getIntArray())
                    : new TestStateid(status, new int[0]);
        }
        @Override
        public boolean equals(Object o) {
            // Compares statusCodes by content rather than by array reference.
            return o instanceof TestStateid t
                    && t.status == status
                    && Arrays.equals(t.statusCodes, statusCodes);
        }
        /**
         * Combines status and the array's content hash, so it stays consistent with equals. For
         * status 0 it equals Arrays.hashCode(statusCodes).
         */
        @Override public int hashCode() { return status * 31 + Arrays.hashCode(statusCodes); }
    }

    // ---- LOCK / LOCKT / LOCKU ----

    /**
     * LOCK result. The success arm carries the new lock stateid; the
     * {@code NFS4ERR_DENIED} arm carries the conflicting lock owner.
     */
    record Lock(int status, Stateid lockStateid, LockDenied denied) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_LOCK; }
        @Override public void encodeResult(Xdr x) {
            // Has three arms. NFS4_OK writes the lock stateid, NFS4ERR_DENIED writes the
            // conflicting lock details, and any other status writes nothing.
            if (status == Nfs4Errors.NFS4_OK) {
                lockStateid.encode(x);
            } else if (status == Nfs4Errors.NFS4ERR_DENIED) {
                denied.encode(x);
            }
        }
        static Lock decode(Xdr x, int status) throws XdrException {
            if (status == Nfs4Errors.NFS4_OK) {
                return new Lock(status, Stateid.decode(x), null);
            }
            if (status == Nfs4Errors.NFS4ERR_DENIED) {
                // The denied arm sets only denied, leaving lockStateid null.
                return new Lock(status, null, LockDenied.decode(x));
            }
            // Any other error reads no body and leaves both fields null.
            return new Lock(status, null, null);
        }
    }

    /**
     * Only NFS4ERR_DENIED carries a body for LOCKT. NFS4_OK and every other status encode and
     * decode nothing, and denied is null in those cases.
     */
    record LockTest(int status, LockDenied denied) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_LOCKT; }
        @Override public void encodeResult(Xdr x) {
            if (status == Nfs4Errors.NFS4ERR_DENIED) denied.encode(x);
        }
        static LockTest decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4ERR_DENIED
                    ? new LockTest(status, LockDenied.decode(x))
                    : new LockTest(status, null);
        }
    }

    record Unlock(int status, Stateid lockStateid) implements NfsOpRes {
        /**
         * Reports OP_LOCKU, whose success body is the updated lock stateid.
         */
        @Override public int opcode() { return Nfs4Const.OP_LOCKU; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            lockStateid.encode(x);
        }
        static Unlock decode(Xdr x, int status) throws XdrException {
            return status == Nfs4Errors.NFS4_OK
                    ? new Unlock(status, Stateid.decode(x))
                    : new Unlock(status, null);
        }
    }

    // ---- EXCHANGE_ID ----

    /** Result of {@code EXCHANGE_ID}. */
    record ExchangeId(int status,
                      long clientId,
                      long sequenceId,
                      int flags,
                      ServerOwner serverOwner,
                      byte[] serverScope,
                      NfsImplId serverImplId) implements NfsOpRes {
        /**
         * A null scope becomes Bytes.EMPTY, so putBytes always gets an array. Any other array is
         * stored as given.
         */
        public ExchangeId { serverScope = serverScope == null ? Bytes.EMPTY : serverScope; }
        @Override public int opcode() { return Nfs4Const.OP_EXCHANGE_ID; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // clientId is written as a full long, while sequenceId goes through putUnsigned and is
            // read back with getUnsigned.
            x.putLong(clientId);
            x.putUnsigned(sequenceId);
            x.putInt(flags);
            // Always writes 0 for the protection mode and no protection body. Decode accepts only
            // 0, so the two sides agree.
            x.putInt(0);              // state_protect_how4 = SP4_NONE
            serverOwner.encode(x);
            x.putBytes(serverScope);
            // Encodes the optional impl id as an array of length 0 or 1: either a count of 1
            // followed by the entry, or a count of 0 alone.
            if (serverImplId != null) {
                x.putInt(1);
                serverImplId.encode(x);
            } else {
                x.putInt(0);          // empty nfs_impl_id<1>
            }
        }
        static ExchangeId decode(Xdr x, int status) throws XdrException {
            if (status != 0) {
                // On error, serverOwner and serverImplId are null and serverScope is empty.
                return new ExchangeId(status, 0, 0, 0, null, Bytes.EMPTY, null);
            }
            long clientId = x.getLong();
            long sequence = x.getUnsigned();
            int flags = x.getInt();
            // This word must be 0. Any other mode would be followed by a body that this decoder
            // does not read, so it throws XdrException instead.
            int protectHow = x.getInt();
            // Only SP4_NONE is supported on decode.
            if (protectHow != 0) {
                throw new XdrException(
                        "server returned state protection mode " + protectHow
                        + " but SP4_NONE was requested");
            }
            ServerOwner owner = ServerOwner.decode(x);
            // Passes 1024 as the length limit for the server scope.
            byte[] scope = x.getBytes(1024);      // bounded server scope
            NfsImplId implId = null;
            // `nfs_impl_id<1>` is a variable-length array of zero or one
            // entries; anything more is rejected as a protocol error.
            int n = x.countOf(4);
            // A count of 2 or more throws XdrException, a count of 1 decodes one NfsImplId, and a
            // count of 0 leaves implId null.
            if (n > 1) {
                throw new XdrException("eir_server_impl_id has " + n
                        + " entries, max is 1");
            }
            if (n == 1) {
                implId = NfsImplId.decode(x);
            }
            return new ExchangeId(status, clientId, sequence, flags, owner, scope, implId);
        }

        /** Convenience: {@code true} iff the {@code EXCHGID4_FLAG_CONFIRMED_R} bit is set. */
        public boolean isConfirmed() {
            // Tests one flag bit. A nonzero result of the AND means the server marked the client
            // ID as confirmed.
            return (flags & Nfs4Const.EXCHGID4_FLAG_CONFIRMED_R) != 0;
        }

        @Override
        public boolean equals(Object o) {
            // Compares serverScope by content and the object fields with Objects.equals, which
            // treats two nulls as equal.
            return o instanceof ExchangeId e
                    && e.status == status
                    && e.clientId == clientId
                    && e.sequenceId == sequenceId
                    && e.flags == flags
                    && Objects.equals(e.serverOwner, serverOwner)
                    && Arrays.equals(e.serverScope, serverScope)
                    && Objects.equals(e.serverImplId, serverImplId);
        }
        @Override
        public int hashCode() {
            // Uses Arrays.hashCode for the scope, so it agrees with the content-based equals.
            return Objects.hash(status, clientId, sequenceId, flags,
                    serverOwner, Arrays.hashCode(serverScope), serverImplId);
        }
    }

    // ---- CREATE_SESSION ----

    record CreateSession(int status,
                         SessionId sessionId,
                         long sequence,
                         int flags,
                         ChannelAttrs foreChannel,
                         ChannelAttrs backChannel) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_CREATE_SESSION; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Writes the session id, the sequence (unsigned), flags, then the fore-channel and
            // back-channel attributes. Decode reads them in the same order.
            sessionId.encode(x);
            x.putUnsigned(sequence);
            x.putInt(flags);
            foreChannel.encode(x);
            backChannel.encode(x);
        }
        static CreateSession decode(Xdr x, int status) throws XdrException {
            if (status != 0) {
                // On error, the session id and both channel attribute objects are null.
                return new CreateSession(status, null, 0, 0, null, null);
            }
            SessionId id = SessionId.decode(x);
            long sequence = x.getUnsigned();
            int flags = x.getInt();
            // The fore channel is decoded before the back channel, matching the encode order.
            ChannelAttrs fore = ChannelAttrs.decode(x);
            ChannelAttrs back = ChannelAttrs.decode(x);
            return new CreateSession(status, id, sequence, flags, fore, back);
        }
    }

    // ---- SEQUENCE ----

    record Sequence(int status,
                    SessionId sessionId,
                    long sequenceId,
                    int slotId,
                    int highestSlotId,
                    int targetHighestSlotId,
                    int statusFlags) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_SEQUENCE; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Writes the session id, sequence id, slot id, highest slot, target highest slot, then
            // status flags. Decode reads them in the same order.
            sessionId.encode(x);
            x.putUnsigned(sequenceId);
            x.putInt(slotId);
            x.putInt(highestSlotId);
            x.putInt(targetHighestSlotId);
            x.putInt(statusFlags);
        }
        static Sequence decode(Xdr x, int status) throws XdrException {
            if (status != 0) {
                // On error, the session id is null and every number is zero, so both flag helpers
                // below return false.
                return new Sequence(status, null, 0, 0, 0, 0, 0);
            }
            SessionId id = SessionId.decode(x);
            long seq = x.getUnsigned();
            int slot = x.getInt();
            int highest = x.getInt();
            int target = x.getInt();
            int flags = x.getInt();
            return new Sequence(status, id, seq, slot, highest, target, flags);
        }

        /** Convenience: any of the {@code SEQ4_STATUS_*_REVOKED} flag bits (0x08..0x40) set? */
        public boolean hasRevokedState() {
            // 0x78 is 0x08|0x10|0x20|0x40. For example, statusFlags 0x20 gives 0x20 & 0x78 = 0x20,
            // so this returns true, while statusFlags 0x100 gives 0 and returns false.
            return (statusFlags & 0x78) != 0;
        }
        /** Convenience: is the reclaim-needed flag bit (0x100) set? */
        public boolean needsReclaim() {
            // Tests only bit 0x100. For example, statusFlags 0x120 makes both this and
            // hasRevokedState return true.
            return (statusFlags & 0x100) != 0;
        }
    }

    // ---- BIND_CONN_TO_SESSION ----

    record BindConnToSession(int status,
                             SessionId sessionId,
                             int direction,
                             boolean useRdma) implements NfsOpRes {
        @Override public int opcode() { return Nfs4Const.OP_BIND_CONN_TO_SESSION; }
        @Override public void encodeResult(Xdr x) {
            if (status != 0) return;
            sessionId.encode(x);
            // direction is written as a plain int, followed by the RDMA bool.
            x.putInt(direction);
            x.putBool(useRdma);
        }
        static BindConnToSession decode(Xdr x, int status) throws XdrException {
            if (status != 0) {
                // On error, the session id is null, direction is 0 and useRdma is false.
                return new BindConnToSession(status, null, 0, false);
            }
            SessionId id = SessionId.decode(x);
            int dir = x.getInt();
            boolean rdma = x.getBool();
            return new BindConnToSession(status, id, dir, rdma);
        }
    }

    // ---- SECINFO / SECINFO_NO_NAME ----

    /**
     * Tagged result type. {@code opcode} disambiguates between regular
     * {@code OP_SECINFO} and {@code OP_SECINFO_NO_NAME}. The wire body is
     * the same {@code SECINFO4resok} for both.
     */
    record SecInfoList(int opcode, int status, List<SecInfo> flavors) implements NfsOpRes {
        /**
         * A null list becomes empty, and List.copyOf stores an unmodifiable copy that rejects null
         * elements.
         */
        public SecInfoList { flavors = flavors == null ? List.of() : List.copyOf(flavors); }
        /**
         * Unlike the other records, opcode is a component here, so it reports whichever opcode it
         * was built with.
         */
        @Override
        public void encodeResult(Xdr x) {
            if (status != 0) return;
            // Writes the flavour count followed by each flavour. Decode reads the count with
            // countOf and then exactly that many entries.
            x.putInt(flavors.size());
            for (SecInfo s : flavors) s.encode(x);
        }

        /**
         * Takes the opcode as an extra argument, because the body alone cannot tell the two ops
         * apart.
         */
        static SecInfoList decode(Xdr x, int opcode, int status) throws XdrException {
            if (status != 0) {
                // On error, no bytes are read. The empty list still passes through the
                // constructor's copy.
                return new SecInfoList(opcode, status, Collections.emptyList());
            }
            int n = x.countOf(4);
            // The list is pre-sized to the decoded count before that many flavours are read into
            // it.
            List<SecInfo> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(SecInfo.decode(x));
            return new SecInfoList(opcode, status, out);
        }
    }
}
