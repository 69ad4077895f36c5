package net.velledex.proto.op;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.NfsImplId;
import net.velledex.proto.SessionId;
import net.velledex.proto.SpecData;
import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;

/**
 * A single operation in a COMPOUND request ({@code nfs_argop4}). A compound is an
 * ordered array of these.
 *
 * <p>The implementing record is the arm, {@link #opcode()} is the protocol's own
 * number, and {@link #encodeArgs} writes the body, so a caller can frame an
 * operation without naming its concrete type.
 */
public sealed interface NfsOpArg
        permits NfsOpArg.PutFh, NfsOpArg.PutRootFh, NfsOpArg.PutPubFh, NfsOpArg.GetFh,
                NfsOpArg.SaveFh, NfsOpArg.RestoreFh,
                NfsOpArg.Lookup, NfsOpArg.LookupParent, NfsOpArg.Create,
                NfsOpArg.Remove, NfsOpArg.Rename, NfsOpArg.Link,
                NfsOpArg.ReadLink, NfsOpArg.ReadDir, NfsOpArg.GetAttr,
                NfsOpArg.SetAttr, NfsOpArg.Verify, NfsOpArg.NVerify, NfsOpArg.Access,
                NfsOpArg.Read, NfsOpArg.Write, NfsOpArg.Commit,
                NfsOpArg.Open, NfsOpArg.Close, NfsOpArg.OpenDowngrade,
                NfsOpArg.DelegReturn, NfsOpArg.FreeStateid, NfsOpArg.TestStateid,
                NfsOpArg.Lock, NfsOpArg.LockTest, NfsOpArg.Unlock,
                NfsOpArg.ExchangeId, NfsOpArg.CreateSession, NfsOpArg.DestroySession,
                NfsOpArg.DestroyClientId, NfsOpArg.BindConnToSession,
                NfsOpArg.Sequence, NfsOpArg.ReclaimComplete,
                NfsOpArg.SecInfoName, NfsOpArg.SecInfoNoName,
                NfsOpArg.Illegal {

    /** The operation's protocol opcode (the value the XDR discriminant carries). */
    int opcode();

    /** The operation body, in wire order, with no opcode word. */
    void encodeArgs(Xdr x);

    record PutFh(FileHandle object) implements NfsOpArg {
        public int opcode() {
            return 22;
        }

        public void encodeArgs(Xdr x) {
            object.encode(x);
        }
    }

    record PutRootFh() implements NfsOpArg {
        /**
         * Empty-bodied ops offer a shared INSTANCE; records compare by value, so any new instance
         * is equal to it.
         */
        public static final PutRootFh INSTANCE = new PutRootFh();

        public int opcode() {
            return 24;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    record PutPubFh() implements NfsOpArg {
        public static final PutPubFh INSTANCE = new PutPubFh();

        public int opcode() {
            return 23;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    record GetFh() implements NfsOpArg {
        public static final GetFh INSTANCE = new GetFh();

        public int opcode() {
            return 10;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    record SaveFh() implements NfsOpArg {
        public static final SaveFh INSTANCE = new SaveFh();

        public int opcode() {
            return 32;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    record RestoreFh() implements NfsOpArg {
        public static final RestoreFh INSTANCE = new RestoreFh();

        public int opcode() {
            return 31;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    /** LOOKUP a named component relative to the current filehandle. */
    record Lookup(String name) implements NfsOpArg {
        public int opcode() {
            return 15;
        }

        public void encodeArgs(Xdr x) {
            x.putString(name);
        }
    }

    /** LOOKUPP - look up the parent of the current filehandle. */
    record LookupParent() implements NfsOpArg {
        public static final LookupParent INSTANCE = new LookupParent();

        public int opcode() {
            return 16;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    /**
     * Create a non-regular object in the directory named by the current filehandle.
     * This covers directories, symlinks (with a {@code linkData}) and the device
     * node types (with {@code devData}).
     */
    record Create(int objType, String name, Fattr4 attrs, String linkData, SpecData devData)
            implements NfsOpArg {
        public static Create directory(String name, Fattr4 attrs) {
            // Object type 2 is a directory: no link data and no device data are encoded.
            return new Create(2, name, attrs, null, null);
        }

        public static Create symlink(String name, String target, Fattr4 attrs) {
            // Type 5 is a symlink; encodeArgs writes the target before the name.
            return new Create(5, name, attrs, target, null);
        }

        public int opcode() {
            return 6;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(objType);
            switch (objType) {
                // Types 3 and 4 need non-null devData, and type 5 needs non-null linkData, or
                // encode throws; other types write no type-specific data.
                case 3, 4 -> devData.encode(x);
                case 5 -> x.putString(linkData);
                default -> { }
            }
            x.putString(name);
            attrs.encode(x);
        }
    }

    /** REMOVE the named entry from the directory named by the current filehandle. */
    record Remove(String target) implements NfsOpArg {
        public int opcode() {
            return 28;
        }

        public void encodeArgs(Xdr x) {
            x.putString(target);
        }
    }

    /** RENAME an entry to a new name. */
    record Rename(String oldName, String newName) implements NfsOpArg {
        public int opcode() {
            return 29;
        }

        public void encodeArgs(Xdr x) {
            x.putString(oldName);
            x.putString(newName);
        }
    }

    /** LINK an object under a new name. */
    record Link(String newName) implements NfsOpArg {
        public int opcode() {
            return 11;
        }

        public void encodeArgs(Xdr x) {
            x.putString(newName);
        }
    }

    /** READLINK of the symlink named by the current filehandle. */
    record ReadLink() implements NfsOpArg {
        public static final ReadLink INSTANCE = new ReadLink();

        public int opcode() {
            return 27;
        }

        public void encodeArgs(Xdr x) {
        }
    }

    /** READDIR over the directory named by the current filehandle. */
    record ReadDir(long cookie, Verifier cookieVerifier, long dirCount, long maxCount,
                   Bitmap4 attrRequest) implements NfsOpArg {
        public int opcode() {
            return 26;
        }

        public void encodeArgs(Xdr x) {
            x.putLong(cookie);
            cookieVerifier.encode(x);
            // The counts are written as unsigned 32-bit values held in longs.
            x.putUnsigned(dirCount);
            x.putUnsigned(maxCount);
            attrRequest.encode(x);
        }
    }

    /** GETATTR with an attribute request bitmap. */
    record GetAttr(Bitmap4 attrRequest) implements NfsOpArg {
        public int opcode() {
            return 9;
        }

        public void encodeArgs(Xdr x) {
            attrRequest.encode(x);
        }
    }

    /** SETATTR - change attributes on the current filehandle's object. */
    record SetAttr(Stateid stateid, Fattr4 attrs) implements NfsOpArg {
        public int opcode() {
            return 34;
        }

        public void encodeArgs(Xdr x) {
            stateid.encode(x);
            attrs.encode(x);
        }
    }

    /** VERIFY attributes (fails the compound if they do not match). */
    record Verify(Fattr4 attrs) implements NfsOpArg {
        public int opcode() {
            return 37;
        }

        public void encodeArgs(Xdr x) {
            attrs.encode(x);
        }
    }

    /** NVERIFY attributes (fails the compound if they DO match). */
    record NVerify(Fattr4 attrs) implements NfsOpArg {
        public int opcode() {
            return 17;
        }

        public void encodeArgs(Xdr x) {
            attrs.encode(x);
        }
    }

    /**
     * ACCESS-check a rights mask ({@code ACCESS4_*}) against the current
     * filehandle.
     */
    record Access(int accessMask) implements NfsOpArg {
        public int opcode() {
            return 3;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(accessMask);
        }
    }

    /** READ a byte range from the open file's current filehandle. */
    record Read(Stateid stateid, long offset, long count) implements NfsOpArg {
        public int opcode() {
            return 25;
        }

        public void encodeArgs(Xdr x) {
            stateid.encode(x);
            x.putLong(offset);
            x.putUnsigned(count);
        }
    }

    /**
     * WRITE a byte range to the open file's current filehandle. Null data is
     * written as empty.
     */
    record Write(Stateid stateid, long offset, int stable, byte[] data)
            implements NfsOpArg {
        public Write {
            if (data == null) {
                // A null payload is replaced so that encodeArgs, equals and toString can read
                // data.length without a null check.
                data = Bytes.EMPTY;
            }
        }

        public int opcode() {
            return 38;
        }

        public void encodeArgs(Xdr x) {
            stateid.encode(x);
            x.putLong(offset);
            x.putInt(stable);
            x.putBytes(data);
        }

        // Array component: identity by content, not array reference.
        @Override
        public boolean equals(Object o) {
            // This comparison reads the payload by content; the caller may still mutate the array
            // after construction.
            return o instanceof Write w
                    && w.stateid.equals(stateid)
                    && w.offset == offset
                    && w.stable == stable
                    && Arrays.equals(w.data, data);
        }

        @Override
        public int hashCode() {
            return Objects.hash(stateid, offset, stable, Arrays.hashCode(data));
        }

        @Override
        public String toString() {
            return "WRITE[" + offset + " +" + data.length + " stable=" + stable + "]";
        }
    }

    /** COMMIT buffered WRITEs on the current filehandle. */
    record Commit(long offset, long count) implements NfsOpArg {
        /** Commit the whole file from offset 0. */
        public static Commit whole() {
            // Offset 0 with count 0 covers the whole file.
            return new Commit(0L, 0L);
        }

        public int opcode() {
            return 5;
        }

        public void encodeArgs(Xdr x) {
            x.putLong(offset);
            x.putUnsigned(count);
        }
    }

    /** OPEN with a share spec, an owner, the open mode and the claim. */
    record Open(int shareAccess, int shareDeny, StateOwner owner,
                OpenHow how, OpenClaim claim) implements NfsOpArg {
        public int opcode() {
            return 18;
        }

        public void encodeArgs(Xdr x) {
            // The seqid is zero in all of these v4.0 seqid slots; its place still differs by op,
            // before the stateid here and after it in OpenDowngrade.
            x.putInt(0); // seqid - only used by v4.0 servers
            x.putInt(shareAccess);
            x.putInt(shareDeny);
            owner.encode(x);
            how.encode(x);
            claim.encode(x);
        }
    }

    /** CLOSE the open file named by the current filehandle and stateid. */
    record Close(Stateid openStateid) implements NfsOpArg {
        public int opcode() {
            return 4;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(0); // seqid - only used by v4.0 servers
            openStateid.encode(x);
        }
    }

    /** OPEN_DOWNGRADE of an existing open to a reduced share spec. */
    record OpenDowngrade(Stateid openStateid, int shareAccess, int shareDeny)
            implements NfsOpArg {
        public int opcode() {
            return 21;
        }

        public void encodeArgs(Xdr x) {
            openStateid.encode(x);
            x.putInt(0); // seqid - only used by v4.0 servers
            x.putInt(shareAccess);
            x.putInt(shareDeny);
        }
    }

    /** DELEGRETURN of a delegation, named by its stateid. */
    record DelegReturn(Stateid delegateStateid) implements NfsOpArg {
        public int opcode() {
            return 8;
        }

        public void encodeArgs(Xdr x) {
            delegateStateid.encode(x);
        }
    }

    /** FREE_STATEID (v4.1) - release a stateid's server-side state. */
    record FreeStateid(Stateid stateid) implements NfsOpArg {
        public int opcode() {
            return 45;
        }

        public void encodeArgs(Xdr x) {
            stateid.encode(x);
        }
    }

    /** TEST_STATEID (v4.1) - ask the server which of {@code stateids} are valid. */
    record TestStateid(List<Stateid> stateids) implements NfsOpArg {
        public int opcode() {
            return 55;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(stateids.size());
            for (Stateid s : stateids) {
                s.encode(x);
            }
        }
    }

    /** LOCK a byte range on the open file named by the current filehandle. */
    record Lock(int lockType, boolean reclaim, long offset, long length, Locker locker)
            implements NfsOpArg {
        public int opcode() {
            return 12;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(lockType);
            x.putBool(reclaim);
            x.putLong(offset);
            x.putLong(length);
            locker.encode(x);
        }
    }

    /** LOCKT - query a byte range for a conflicting lock, without acquiring one. */
    record LockTest(int lockType, long offset, long length, StateOwner owner)
            implements NfsOpArg {
        public int opcode() {
            return 13;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(lockType);
            x.putLong(offset);
            x.putLong(length);
            owner.encode(x);
        }
    }

    /** LOCKU - release a byte range from a previously obtained lock stateid. */
    record Unlock(int lockType, Stateid lockStateid, long offset, long length)
            implements NfsOpArg {
        public int opcode() {
            return 14;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(lockType);
            x.putInt(0); // seqid - only used by v4.0 servers
            lockStateid.encode(x);
            x.putLong(offset);
            x.putLong(length);
        }
    }

    /**
     * EXCHANGE_ID (opcode 42) - register the client and obtain a clientid. The
     * implementation id is optional.
     */
    record ExchangeId(ClientOwner clientOwner, int flags, NfsImplId implId)
            implements NfsOpArg {
        public int opcode() {
            return 42;
        }

        public void encodeArgs(Xdr x) {
            clientOwner.encode(x);
            x.putInt(flags);
            // SP4_NONE carries no protection data, so flags follow directly after it.
            x.putInt(0); // state_protect_how = SP4_NONE
            if (implId == null) {
                // The implementation id is an optional array of at most one element: count 0, or
                // count 1 followed by the id.
                x.putInt(0);
            } else {
                x.putInt(1);
                implId.encode(x);
            }
        }
    }

    /**
     * CREATE_SESSION (opcode 43) - establish a session against the clientid from
     * EXCHANGE_ID, negotiating the fore and back channels. Trailing fields:
     * cb_program, then one sec_parms4 slot holding a single AUTH_NONE flavor.
     */
    record CreateSession(long clientId, long sequence, int flags, ChannelAttrs foreChannel,
            ChannelAttrs backChannel, int callbackProgram) implements NfsOpArg {
        public int opcode() {
            return 43;
        }

        public void encodeArgs(Xdr x) {
            x.putLong(clientId);
            x.putUnsigned(sequence);
            x.putInt(flags);
            foreChannel.encode(x);
            backChannel.encode(x);
            // The program number is sent as unsigned, so a negative int maps to its 32-bit
            // unsigned value.
            x.putUnsigned(Integer.toUnsignedLong(callbackProgram));
            // There is exactly one security parameter, and the AUTH_NONE arm carries no body.
            x.putInt(1); // callback_sec_parms<> count
            x.putInt(0); // one sec_parms4 flavor: AUTH_NONE
        }
    }

    /** DESTROY_SESSION (opcode 44) - destroy a session by id. */
    record DestroySession(SessionId sessionId) implements NfsOpArg {
        public int opcode() {
            return 44;
        }

        public void encodeArgs(Xdr x) {
            sessionId.encode(x);
        }
    }

    /** DESTROY_CLIENTID (opcode 57) - tear down the lease identity. */
    record DestroyClientId(long clientId) implements NfsOpArg {
        public int opcode() {
            return 57;
        }

        public void encodeArgs(Xdr x) {
            x.putLong(clientId);
        }
    }

    /** BIND_CONN_TO_SESSION (opcode 41) - bind this connection to a session. */
    record BindConnToSession(SessionId sessionId, int direction, boolean useRdma)
            implements NfsOpArg {
        public int opcode() {
            return 41;
        }

        public void encodeArgs(Xdr x) {
            sessionId.encode(x);
            x.putInt(direction);
            x.putBool(useRdma);
        }
    }

    /** SEQUENCE - the leading operation of a compound on a session. */
    record Sequence(SessionId sessionId, long sequenceId, int slotId, int highestSlotId,
            boolean cacheThis) implements NfsOpArg {
        public int opcode() {
            return 53;
        }

        public void encodeArgs(Xdr x) {
            sessionId.encode(x);
            // The sequence id is sent as an unsigned 32-bit value.
            x.putUnsigned(sequenceId);
            x.putInt(slotId);
            x.putInt(highestSlotId);
            x.putBool(cacheThis);
        }
    }

    /**
     * RECLAIM_COMPLETE. {@code oneFs} FALSE is a global reclaim-complete; TRUE
     * limits it to one filesystem.
     */
    record ReclaimComplete(boolean oneFs) implements NfsOpArg {
        public int opcode() {
            return 58;
        }

        public void encodeArgs(Xdr x) {
            x.putBool(oneFs);
        }
    }

    /** SECINFO - security flavor probe for a named component under the current directory. */
    record SecInfoName(String name) implements NfsOpArg {
        public int opcode() {
            return 33;
        }

        public void encodeArgs(Xdr x) {
            x.putString(name);
        }
    }

    /** SECINFO_NO_NAME - security flavor probe for the current filehandle or its parent. */
    record SecInfoNoName(int style) implements NfsOpArg {
        /** The current filehandle itself. */
        public static final int STYLE_CURRENT_FH = 0;
        /** The current filehandle's parent. */
        public static final int STYLE_PARENT = 1;

        public int opcode() {
            return 52;
        }

        public void encodeArgs(Xdr x) {
            x.putInt(style);
        }
    }

    /**
     * Placeholder for an unknown operation number. Its arguments are never read,
     * so it ends a decoded operation list.
     */
    record Illegal(int rawOpcode) implements NfsOpArg {
        public int opcode() {
            // This opcode is not a real operation number; rawOpcode keeps what arrived and is
            // never encoded, so encoding an Illegal writes only 10044 with no body.
            return 10044;
        }

        public void encodeArgs(Xdr x) {
        }
    }
}
