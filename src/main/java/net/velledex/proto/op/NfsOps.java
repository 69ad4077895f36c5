/*
 * Translates NFS compound operations between Java objects and XDR. The encode methods write the
 * opcode first and then let the argument or result write its own body. decodeArg and decodeRes
 * read the opcode (results also read a status word) and dispatch to a per-operation reader. Every
 * reader consumes fields in wire order from the shared Xdr cursor, so each must read exactly the
 * bytes its operation carries or every later operation in the stream misparses. An unknown
 * argument opcode becomes Illegal, while an unknown result opcode aborts with XdrException;
 * notSupportedStatus chooses the status for operations left unimplemented.
 */
package net.velledex.proto.op;

import java.util.ArrayList;
import java.util.List;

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
import net.velledex.rpc.RpcConst;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

public final class NfsOps {

    public static final int MAX_OPS_PER_COMPOUND = 4096;

    private NfsOps() {}

    /**
     * The opcode goes out before the body because decodeArg reads the opcode first to pick which
     * reader consumes the rest.
     */
    public static void encode(NfsOpArg arg, Xdr x) {
        x.putInt(arg.opcode());
        arg.encodeArgs(x);
    }

    /**
     * Reads one operation argument. Fields come off the stream left to right because Java
     * evaluates constructor arguments in order: Read, for example, takes the stateid, then the
     * 64-bit offset, then the unsigned 32-bit count widened to a long.
     */
    public static NfsOpArg decodeArg(Xdr x) throws XdrException {
        int op = x.getInt();
        return switch (op) {
            case 3 -> new NfsOpArg.Access(x.getInt());
            case 4 -> decodeClose(x);
            case 5 -> new NfsOpArg.Commit(x.getLong(), x.getUnsigned());
            case 6 -> decodeCreate(x);
            case 8 -> new NfsOpArg.DelegReturn(Stateid.decode(x));
            case 9 -> new NfsOpArg.GetAttr(Bitmap4.decode(x));
            case 10 -> NfsOpArg.GetFh.INSTANCE;
            case 11 -> new NfsOpArg.Link(component(x));
            case 12 -> decodeLock(x);
            case 13 -> decodeLockTest(x);
            case 14 -> decodeUnlock(x);
            case 15 -> new NfsOpArg.Lookup(component(x));
            case 16 -> NfsOpArg.LookupParent.INSTANCE;
            case 17 -> new NfsOpArg.NVerify(Fattr4.decode(x));
            case 18 -> decodeOpen(x);
            case 21 -> decodeOpenDowngrade(x);
            case 22 -> new NfsOpArg.PutFh(FileHandle.decode(x));
            case 23 -> NfsOpArg.PutPubFh.INSTANCE;
            case 24 -> NfsOpArg.PutRootFh.INSTANCE;
            case 25 -> new NfsOpArg.Read(Stateid.decode(x), x.getLong(), x.getUnsigned());
            case 26 -> decodeReadDir(x);
            case 27 -> NfsOpArg.ReadLink.INSTANCE;
            case 28 -> new NfsOpArg.Remove(component(x));
            // Rename reads the old name and then the new name, relying on the two component calls
            // running in argument order.
            case 29 -> new NfsOpArg.Rename(component(x), component(x));
            case 31 -> NfsOpArg.RestoreFh.INSTANCE;
            case 32 -> NfsOpArg.SaveFh.INSTANCE;
            case 33 -> new NfsOpArg.SecInfoName(component(x));
            case 34 -> new NfsOpArg.SetAttr(Stateid.decode(x), Fattr4.decode(x));
            case 37 -> new NfsOpArg.Verify(Fattr4.decode(x));
            case 38 -> decodeWrite(x);
            case 41 ->
                    new NfsOpArg.BindConnToSession(SessionId.decode(x), x.getInt(), x.getBool());
            case 42 -> decodeExchangeId(x);
            case 43 -> decodeCreateSession(x);
            case 44 -> new NfsOpArg.DestroySession(SessionId.decode(x));
            case 45 -> new NfsOpArg.FreeStateid(Stateid.decode(x));
            case 52 -> new NfsOpArg.SecInfoNoName(x.getInt());
            case 53 -> decodeSequence(x);
            case 55 -> decodeTestStateid(x);
            case 57 -> new NfsOpArg.DestroyClientId(x.getLong());
            case 58 -> new NfsOpArg.ReclaimComplete(x.getBool());
            // Any opcode without a case, such as 7 or 19, is kept as Illegal with its raw number
            // rather than throwing, and no body bytes are read for it.
            default -> new NfsOpArg.Illegal(op);
        };
    }

    /**
     * Reads a name component capped at 255 by the getString limit; Link, Lookup, Remove, Rename,
     * SecInfoName and Create all share this cap.
     */
    private static String component(Xdr x) throws XdrException {
        String s = x.getString(255);
        return s;
    }

    private static NfsOpArg decodeClose(Xdr x) throws XdrException {
        x.getInt();                         // seqid, skipped
        // The skipped word must still be read so that the stateid starts at the right offset.
        Stateid s = Stateid.decode(x);
        return new NfsOpArg.Close(s);
    }

    private static NfsOpArg decodeCreate(Xdr x) throws XdrException {
        int type = x.getInt();
        String link = null;
        SpecData spec = null;
        // Only type 5 carries a link target (up to 4096) and only types 3 and 4 carry SpecData;
        // any other type reads nothing here and leaves both null before the shared name and
        // attributes are read.
        switch (type) {
            case 5 -> link = x.getString(4096);
            case 3, 4 -> spec = SpecData.decode(x);
            default -> { }
        }
        String name = component(x);
        return new NfsOpArg.Create(type, name, Fattr4.decode(x), link, spec);
    }

    private static NfsOpArg decodeLock(Xdr x) throws XdrException {
        int type = x.getInt();
        boolean reclaim = x.getBool();
        long offset = x.getLong();
        long length = x.getLong();
        Locker locker = Locker.decode(x);
        return new NfsOpArg.Lock(type, reclaim, offset, length, locker);
    }

    private static NfsOpArg decodeLockTest(Xdr x) throws XdrException {
        int type = x.getInt();
        long offset = x.getLong();
        long length = x.getLong();
        StateOwner owner = StateOwner.decode(x);
        return new NfsOpArg.LockTest(type, offset, length, owner);
    }

    private static NfsOpArg decodeUnlock(Xdr x) throws XdrException {
        int type = x.getInt();
        x.getInt();                         // seqid, skipped
        Stateid s = Stateid.decode(x);
        long offset = x.getLong();
        long length = x.getLong();
        return new NfsOpArg.Unlock(type, s, offset, length);
    }

    private static NfsOpArg decodeOpen(Xdr x) throws XdrException {
        x.getInt();                         // seqid, skipped
        int access = x.getInt();
        int deny = x.getInt();
        StateOwner owner = StateOwner.decode(x);

        // OpenHow and OpenClaim each read their own discriminant and then only the arm it selects,
        // so the length of an Open argument depends on both.
        OpenHow how = OpenHow.decode(x);

        OpenClaim claim = OpenClaim.decode(x);

        return new NfsOpArg.Open(access, deny, owner, how, claim);
    }

    private static NfsOpArg decodeOpenDowngrade(Xdr x) throws XdrException {
        Stateid s = Stateid.decode(x);
        // Here the skipped word comes after the stateid, whereas Close and Unlock skip it before
        // the stateid.
        x.getInt();                         // seqid, skipped
        int access = x.getInt();
        int deny = x.getInt();
        return new NfsOpArg.OpenDowngrade(s, access, deny);
    }

    private static NfsOpArg decodeReadDir(Xdr x) throws XdrException {
        long cookie = x.getLong();
        Verifier verf = Verifier.decode(x);
        long dircount = x.getUnsigned();
        long maxcount = x.getUnsigned();
        return new NfsOpArg.ReadDir(cookie, verf, dircount, maxcount, Bitmap4.decode(x));
    }

    private static NfsOpArg decodeWrite(Xdr x) throws XdrException {
        Stateid s = Stateid.decode(x);
        long offset = x.getLong();
        int stable = x.getInt();
        byte[] data = x.getBytes();
        return new NfsOpArg.Write(s, offset, stable, data);
    }

    private static NfsOpArg decodeExchangeId(Xdr x) throws XdrException {
        ClientOwner owner = ClientOwner.decode(x);
        int flags = x.getInt();
        int spProt = x.getInt();
        // A nonzero protection mode throws, so the stream is never read past this point for those
        // modes.
        if (spProt != 0)
            throw new XdrException("state protection mode " + spProt
                    + " is not supported; only SP4_NONE is implemented");
        NfsImplId implId = null;
        int n = x.countOf(4);   // each nfs_impl_id4 holds at least 4 bytes
        // The array may hold zero or one entry: two or more throw, and zero leaves implId null.
        if (n > 1)
            throw new XdrException("eia_client_impl_id has " + n + " entries, max is 1");
        if (n == 1)
            implId = NfsImplId.decode(x);
        return new NfsOpArg.ExchangeId(owner, flags, implId);
    }

    private static NfsOpArg decodeCreateSession(Xdr x) throws XdrException {
        long c = x.getLong();
        long seq = x.getUnsigned();
        int flags = x.getInt();
        ChannelAttrs fore = ChannelAttrs.decode(x);
        ChannelAttrs back = ChannelAttrs.decode(x);
        long cbProg = x.getUnsigned();
        int n = x.countOf(4); // callsec4 is a union on its first word
        // Each entry begins with a flavor word. Flavor 0 has no body, flavor 1 is followed by
        // authsys_parms that are read and discarded, and any other flavor throws with its name
        // from RpcConst.flavorName.
        for (int i = 0; i < n; i++) {
            int f = x.getInt();
            switch (f) {
                case 0 -> {
                }
                case 1 -> skipAuthSysParms(x);
                default -> throw new XdrException("callback security flavor "
                        + RpcConst.flavorName(f) + " is not supported for the back channel");
            }
        }
        // cbProg is read unsigned into a long and then narrowed, so values above 2147483647 come
        // out negative; for example, 0x80000000 becomes -2147483648.
        return new NfsOpArg.CreateSession(c, seq, flags, fore, back, (int) cbProg);
    }

    /**
     * Skips authsys_parms: stamp, machine name, uid, gid, gid[].
     */
    private static void skipAuthSysParms(Xdr x) throws XdrException {
        x.getUnsigned();                    // stamp
        x.getString(255);                   // machine name
        x.getInt();                         // uid
        x.getInt();                         // gid
        x.getIntArray();                    // aux groups
    }

    private static NfsOpArg decodeSequence(Xdr x) throws XdrException {
        SessionId id = SessionId.decode(x);
        long seqid = x.getUnsigned();
        int slot = x.getInt();
        int hiSlot = x.getInt();
        boolean cache = x.getBool();
        return new NfsOpArg.Sequence(id, seqid, slot, hiSlot, cache);
    }

    private static NfsOpArg decodeTestStateid(Xdr x) throws XdrException {
        // 16 is passed as the minimum bytes per entry, as the 4 is at the other countOf calls, and
        // the list is presized to the returned count.
        int n = x.countOf(16);
        List<Stateid> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(Stateid.decode(x));
        return new NfsOpArg.TestStateid(out);
    }

    /**
     * Opcode and status precede the body, which are the same two words decodeRes reads before it
     * dispatches.
     */
    public static void encode(NfsOpRes res, Xdr x) {
        x.putInt(res.opcode());
        x.putInt(res.status());
        res.encodeResult(x);
    }

    /**
     * Each body reader receives the status already read. SecInfoList serves both 33 and 52 and
     * also receives op to tell them apart.
     */
    public static NfsOpRes decodeRes(Xdr x) throws XdrException {
        int op = x.getInt();
        int st = x.getInt();
        return switch (op) {
            case 3 -> NfsOpRes.Access.decode(x, st);
            case 4 -> NfsOpRes.Close.decode(x, st);
            case 5 -> NfsOpRes.Commit.decode(x, st);
            case 6 -> NfsOpRes.Create.decode(x, st);
            case 9 -> NfsOpRes.GetAttr.decode(x, st);
            case 10 -> NfsOpRes.GetFh.decode(x, st);
            case 11 -> NfsOpRes.Link.decode(x, st);
            case 12 -> NfsOpRes.Lock.decode(x, st);
            case 13 -> NfsOpRes.LockTest.decode(x, st);
            case 14 -> NfsOpRes.Unlock.decode(x, st);
            case 18 -> NfsOpRes.Open.decode(x, st);
            case 21 -> NfsOpRes.OpenDowngrade.decode(x, st);
            case 25 -> NfsOpRes.Read.decode(x, st);
            case 26 -> NfsOpRes.ReadDir.decode(x, st);
            case 27 -> NfsOpRes.ReadLink.decode(x, st);
            case 28 -> NfsOpRes.Remove.decode(x, st);
            case 29 -> NfsOpRes.Rename.decode(x, st);
            case 33, 52 -> NfsOpRes.SecInfoList.decode(x, op, st);
            case 34 -> NfsOpRes.SetAttr.decode(x, st);
            case 38 -> NfsOpRes.Write.decode(x, st);
            case 41 -> NfsOpRes.BindConnToSession.decode(x, st);
            case 42 -> NfsOpRes.ExchangeId.decode(x, st);
            case 43 -> NfsOpRes.CreateSession.decode(x, st);
            case 53 -> NfsOpRes.Sequence.decode(x, st);
            case 55 -> NfsOpRes.TestStateid.decode(x, st);
            // Status-only results: no body follows.
            case 7, 8, 15, 16, 17, 19, 22, 23, 24, 31, 32, 37, 40, 44, 45,
                 46, 47, 48, 49, 50, 51, 54, 56, 57, 58, 10044 -> new NfsOpRes.Status(op, st);
            // Unlike decodeArg, an unexpected opcode throws here, because with no reader the body
            // length is unknown and later results cannot be located.
            default -> throw new XdrException("server returned operation code "
                    + op + " which was never sent; the reply cannot be parsed further");
        };
    }

    /** Status to send for an operation we deliberately do not implement. */
    public static int notSupportedStatus(int opcode) {
        // Opcodes in either case get 10004. Every other opcode gets 10044, including opcodes that
        // decodeArg does decode.
        return switch (opcode) {
            case 7, 8, 19, 40, 46, 47, 48, 49, 50, 51, 54, 56 -> 10004;
            case 20, 30, 35, 36, 39 -> 10004;
            // Everything else is an unknown opcode to us.
            default -> 10044;
        };
    }
}
