package net.velledex.rpc.gss;

import java.util.Arrays;
import java.util.Objects;

import net.velledex.rpc.OpaqueAuth;
import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The RPCSEC_GSS credential body (RFC 2203 S5). This travels as the opaque body of an RPC `AUTH_RPCSEC_GSS` credential. The layout is {@code {version, gss_proc, seq_num, service, handle<>}}.
 * {@code handle} is the variable-length opaque the receiver holds the context under: empty in an `INIT` (the context does not exist yet) and the context handle the acceptor minted in later calls.
 * <p>
 * The handle is capped at 400 bytes at decode, RFC 2203's `handle<400>`. A null handle is replaced by an empty one.
 *
 * @param version the RPCSEC_GSS protocol version
 * @param gssProc the operation (`DATA`, `INIT`, `CONTINUE_INIT`, `DESTROY`); see {@link GssConst}
 * @param seqNum the per-context sequence number; zero for `INIT` and `CONTINUE_INIT`
 * @param service the protection level (`NONE`, `INTEGRITY`, `PRIVACY`); see {@link GssService}
 * @param handle the context handle; empty for `INIT`
 */
public record RpcGssCred(int version, int gssProc, long seqNum, int service, byte[] handle) {

    /** RFC 2203: {@code opaque handle<400>} in the credential, so the receiver caps the decoded size. */
    private static final int MAX_HANDLE = 400;

    /** Compact constructor: replaces a null handle with an empty one. */
    public RpcGssCred {
        if (handle == null) {
            handle = Bytes.EMPTY;
        }
    }

    /** Builds an `INIT` credential for an empty handle, or a `CONTINUE_INIT` credential otherwise. */
    public static RpcGssCred forInit(byte[] handle, GssService service) {
        // An empty handle means no context exists yet, so this is the first INIT; any handle
        // continues an existing exchange.
        int proc = (handle.length == 0) ? 1 : 2; // INIT : CONTINUE_INIT
        // Establishment calls always carry sequence number zero.
        return new RpcGssCred(1, proc, 0L, service.wireValue(), handle);
    }

    /** Builds a `DATA` credential: the handle of an established context, plus the call sequence number. */
    public static RpcGssCred forData(byte[] handle, long seqNum, GssService service) {
        return new RpcGssCred(1, 0, seqNum, service.wireValue(), handle);
    }

    /** Builds a `DESTROY` credential: the handle of the context to tear down, plus its sequence number. */
    public static RpcGssCred forDestroy(byte[] handle, long seqNum, GssService service) {
        return new RpcGssCred(1, 3, seqNum, service.wireValue(), handle);
    }

    /** Wraps this credential as an RPC `AUTH_RPCSEC_GSS` {@link OpaqueAuth}, ready for the call header. */
    public OpaqueAuth toOpaqueAuth() {
        // Four fixed 4-byte fields, a 4-byte length and padding fit well inside 32 bytes plus the
        // handle.
        Xdr x = new Xdr(32 + handle.length);
        x.putInt(version);
        x.putInt(gssProc);
        // seqNum is a long so the full unsigned 32-bit range fits; values above 2^32-1 do not fit
        // the wire field.
        x.putUnsigned(seqNum);
        x.putInt(service);
        x.putBytes(handle);
        return new OpaqueAuth(6, x.toByteArray()); // 6 = RPCSEC_GSS flavor
    }

    /** Decodes a credential body (the opaque inside an `AUTH_RPCSEC_GSS` credential). */
    public static RpcGssCred decode(byte[] body) throws XdrException {
        Xdr x = new Xdr(body);
        int version = x.getInt();
        int proc = x.getInt();
        long seq = x.getUnsigned();
        int service = x.getInt();
        // A length prefix over 400 is rejected at decode so an oversized handle is never
        // allocated.
        byte[] handle = x.getBytes(MAX_HANDLE);
        return new RpcGssCred(version, proc, seq, service, handle);
    }

    /** True for a `DATA` call under an established context; false for control procedures. */
    public boolean isData() {
        return gssProc == 0;
    }

    /** True for a context-establishment call (`INIT` or `CONTINUE_INIT`). */
    public boolean isInit() {
        return gssProc == 1 || gssProc == 2;
    }

    /** The protection level as an enum. */
    public GssService serviceEnum() {
        return GssService.fromWire(service);
    }

    @Override
    public boolean equals(Object o) {
        // Records compare arrays by reference, so equality is redefined to compare handle
        // contents.
        return o instanceof RpcGssCred c
                && c.version == version
                && c.gssProc == gssProc
                && c.seqNum == seqNum
                && c.service == service
                && Arrays.equals(c.handle, handle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, gssProc, seqNum, service, Arrays.hashCode(handle));
    }

    @Override
    public String toString() {
        return "rpc_gss_cred[v" + version
                + ' ' + GssConst.procName(gssProc) + " seq=" + seqNum
                + ' ' + GssConst.serviceName(service)
                + " handle=" + Hex.brief(handle, 12) + ']';
    }
}
