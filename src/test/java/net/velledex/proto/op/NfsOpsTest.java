/*
 * Checks the XDR encoding of NFSv4 operations. Each argument and result type is placed in a
 * compound, encoded, decoded and encoded again, and the bytes of each operation must match.
 * Comparing bytes through wire() catches any field that decoding loses or alters. Two more tests
 * decode hand-built bytes: a DACL attribute, and a result compound with an opcode the decoder does
 * not know.
 */
package net.velledex.proto.op;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.ChangeInfo;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Attr;
import net.velledex.proto.Nfs4Const;
import net.velledex.proto.Nfs4Errors;
import net.velledex.proto.NfsAce;
import net.velledex.proto.NfsImplId;
import net.velledex.proto.NfsTime;
import net.velledex.proto.SessionId;
import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** Operation arguments and results survive an encode/decode round trip through {@link NfsOps}. */
class NfsOpsTest {
    private static final Stateid STATE = new Stateid(3, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
    private static final FileHandle FH = new FileHandle(new byte[] {9, 8, 7, 6, 5});
    private static final SessionId SESSION = SessionId.random();
    /**
     * Mixes number, string, time and ACL attributes so each attribute encoder runs; SIZE is 1L <<
     * 33, which needs more than 32 bits.
     */
    private static final Fattr4 ATTRS = Fattr4.builder()
        .setUint(Nfs4Attr.MODE, 0644)
        .setUint(Nfs4Attr.SIZE, 1L << 33)
        .setString(Nfs4Attr.OWNER, "root@localdomain")
        .setTime(Nfs4Attr.TIME_MODIFY, new NfsTime(1_700_000_000L, 5))
        .set(Nfs4Attr.ACL, List.of(new NfsAce(0, 0, 0x1F01FFL, "OWNER@")))
        .build();

    /**
     * Encodes a single argument into a new buffer and returns its bytes, so an original and its
     * decoded copy can be compared.
     */
    private static byte[] wire(NfsOpArg a) {
        Xdr x = new Xdr(64);
        NfsOps.encode(a, x);
        return x.toByteArray();
    }

    /**
     * Does the same for a single result.
     */
    private static byte[] wire(NfsOpRes r) {
        Xdr x = new Xdr(64);
        NfsOps.encode(r, x);
        return x.toByteArray();
    }

    @Test
    void argumentsRoundTrip() throws XdrException {
        StateOwner owner = StateOwner.of(77L, "open-owner");
        ChannelAttrs fore = ChannelAttrs.of(1 << 20, 1 << 20, 8192, 16, 8);
        // One argument of each kind, from Sequence to SecInfoNoName, with two forms each of Create
        // and Open.
        List<NfsOpArg> args = List.of(
            new NfsOpArg.Sequence(SESSION, 1, 0, 7, false),
            new NfsOpArg.PutFh(FH), NfsOpArg.PutRootFh.INSTANCE, NfsOpArg.GetFh.INSTANCE,
            NfsOpArg.SaveFh.INSTANCE, NfsOpArg.RestoreFh.INSTANCE, NfsOpArg.LookupParent.INSTANCE,
            new NfsOpArg.Lookup("dir"), new NfsOpArg.Remove("x"), new NfsOpArg.Rename("a", "b"),
            new NfsOpArg.Link("l"), NfsOpArg.ReadLink.INSTANCE, new NfsOpArg.Access(0x3F),
            new NfsOpArg.Create(5, "sym", ATTRS, "target", null),
            new NfsOpArg.Create(2, "dir", Fattr4.EMPTY, null, null),
            new NfsOpArg.ReadDir(0, Verifier.ZERO, 8192, 65536, Bitmap4.of(Nfs4Attr.TYPE, Nfs4Attr.SIZE)),
            new NfsOpArg.GetAttr(Bitmap4.of(Nfs4Attr.SIZE, Nfs4Attr.LEASE_TIME)),
            new NfsOpArg.SetAttr(STATE, ATTRS), new NfsOpArg.Verify(ATTRS), new NfsOpArg.NVerify(ATTRS),
            new NfsOpArg.Read(STATE, 1L << 40, 65536), new NfsOpArg.Write(STATE, 100, 2, new byte[] {1, 2, 3}),
            new NfsOpArg.Commit(0, 0),
            new NfsOpArg.Open(2, 0, owner, OpenHow.guarded(ATTRS), OpenClaim.ofName("f")),
            new NfsOpArg.Open(1, 0, owner, OpenHow.exclusive(Verifier.random(), ATTRS), OpenClaim.ofName("g")),
            new NfsOpArg.Close(STATE), new NfsOpArg.OpenDowngrade(STATE, 1, 0), new NfsOpArg.DelegReturn(STATE),
            new NfsOpArg.FreeStateid(STATE), new NfsOpArg.TestStateid(List.of(STATE, Stateid.ANONYMOUS)),
            new NfsOpArg.Lock(2, false, 0, 100, Locker.newOwner(STATE, StateOwner.of(77L, "lock-owner"))),
            new NfsOpArg.LockTest(1, 0, -1, owner), new NfsOpArg.Unlock(2, STATE, 0, 100),
            new NfsOpArg.ExchangeId(ClientOwner.of("client-1", Verifier.random()), 0x10000,
                NfsImplId.of("example.org", "test")),
            new NfsOpArg.CreateSession(42L, 1, 0, fore, ChannelAttrs.of(4096, 4096, 0, 2, 1), 0x40000000),
            new NfsOpArg.DestroySession(SESSION), new NfsOpArg.DestroyClientId(42L),
            new NfsOpArg.BindConnToSession(SESSION, 3, false), new NfsOpArg.ReclaimComplete(false),
            new NfsOpArg.SecInfoName("f"), new NfsOpArg.SecInfoNoName(0));

        Xdr all = new Xdr(4096);
        // Encoded as one compound, so each decoder must consume exactly its own bytes; any slip
        // would shift every later operation.
        Compound.Args.of("round-trip", args).encode(all);
        Compound.Args back = Compound.Args.decode(new Xdr(all.toByteArray()));
        assertEquals(args.size(), back.operations().size());
        for (int i = 0; i < args.size(); i++) {
            // The opcode is checked first, then the bytes; the op's toString names it when the
            // check fails.
            assertEquals(args.get(i).opcode(), back.operations().get(i).opcode());
            assertArrayEquals(wire(args.get(i)), wire(back.operations().get(i)), args.get(i).toString());
        }
    }

    @Test
    void resultsRoundTrip() throws XdrException {
        ChangeInfo ci = new ChangeInfo(true, 1, 2);
        ChannelAttrs fore = ChannelAttrs.of(1 << 20, 1 << 20, 8192, 16, 8);
        // Mostly status-0 results, plus a Lock that fails with DENIED and carries a LockDenied
        // body, and a Read that fails with null data, since failed results encode differently from
        // OK ones.
        List<NfsOpRes> results = List.of(
            new NfsOpRes.Sequence(0, SESSION, 1, 0, 7, 7, 1),
            NfsOpRes.Status.ok(Nfs4Const.OP_PUTFH),
            new NfsOpRes.Access(0, 0x3F, 0x1F), new NfsOpRes.GetAttr(0, ATTRS),
            new NfsOpRes.SetAttr(0, Bitmap4.of(Nfs4Attr.MODE)), new NfsOpRes.GetFh(0, FH),
            new NfsOpRes.Create(0, ci, Bitmap4.EMPTY), new NfsOpRes.Remove(0, ci), new NfsOpRes.Rename(0, ci, ci),
            new NfsOpRes.Link(0, ci), new NfsOpRes.ReadLink(0, "target"),
            new NfsOpRes.ReadDir(0, Verifier.random(), List.of(new DirEntry(5, "a", ATTRS), new DirEntry(9, "b",
                Fattr4.EMPTY)), true),
            new NfsOpRes.Read(0, true, new byte[] {1, 2, 3, 4, 5}),
            new NfsOpRes.Write(0, 3, 2, Verifier.random()), new NfsOpRes.Commit(0, Verifier.random()),
            new NfsOpRes.Open(0, STATE, ci, 4, Bitmap4.of(Nfs4Attr.MODE), OpenDelegation.NONE),
            new NfsOpRes.Close(0, STATE), new NfsOpRes.OpenDowngrade(0, STATE),
            new NfsOpRes.TestStateid(0, new int[] {0, 10025}), new NfsOpRes.Lock(0, STATE, null),
            new NfsOpRes.Lock(Nfs4Errors.NFS4ERR_DENIED, null, new LockDenied(0, 10, 2, StateOwner.of(1, "o"))),
            new NfsOpRes.Unlock(0, STATE),
            new NfsOpRes.CreateSession(0, SESSION, 1, 0, fore, fore),
            new NfsOpRes.SecInfoList(33, 0, List.of(SecInfo.of(1))),
            new NfsOpRes.Read(Nfs4Errors.NFS4ERR_ACCESS, false, null));

        Xdr all = new Xdr(4096);
        // The compound status is NFS4ERR_ACCESS, which matches only the last result.
        new Compound.Res(Nfs4Errors.NFS4ERR_ACCESS, "t", results).encode(all);
        Compound.Res back = Compound.Res.decode(new Xdr(all.toByteArray()));
        assertEquals(results.size(), back.results().size());
        for (int i = 0; i < results.size(); i++) {
            assertArrayEquals(wire(results.get(i)), wire(back.results().get(i)), results.get(i).toString());
        }
        // failedOp must report the ACCESS status carried by the final Read, not the earlier DENIED
        // Lock.
        assertEquals(Nfs4Errors.NFS4ERR_ACCESS, back.failedOp().status());
        // name maps a numeric status to its constant name.
        assertEquals("NFS4ERR_BADSESSION", Nfs4Errors.name(10052));
    }

    @Test
    void daclReadsItsFlagBeforeTheAces() throws XdrException {
        NfsAce ace = new NfsAce(0, 0, 0x1F01FFL, "OWNER@");
        // Builds a DACL value by hand after a bitmap that names only DACL: a flag word, then an
        // ACE count of 1, then the ACE.
        Xdr value = new Xdr(64);
        // The flag word, which must be read before the ACE array or the count and the ACE would be
        // misread.
        value.putInt(1);
        // The number of ACEs that follow.
        value.putInt(1);
        ace.encode(value);
        Xdr x = new Xdr(64);
        Bitmap4.of(Nfs4Attr.DACL).encode(x);
        // putBytes writes the value as one opaque field after the bitmap.
        x.putBytes(value.toByteArray());
        assertEquals(List.of(ace), Fattr4.decode(new Xdr(x.toByteArray())).acl(Nfs4Attr.DACL));
    }

    @Test
    void unknownResultOpcodeStopsDecoding() {
        Xdr x = new Xdr(16);
        // Compound status 0, followed by an empty tag.
        x.putInt(0);
        x.putString("");
        // One result follows.
        x.putInt(1);
        // Opcode 99, which the decoder does not know; decode must throw XdrException instead of
        // skipping it.
        x.putInt(99);
        x.putInt(0);
        assertThrows(XdrException.class, () -> Compound.Res.decode(new Xdr(x.toByteArray())));
    }
}
