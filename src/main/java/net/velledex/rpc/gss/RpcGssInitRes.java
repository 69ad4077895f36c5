package net.velledex.rpc.gss;

import java.util.Arrays;
import java.util.Objects;

import net.velledex.util.Bytes;
import net.velledex.util.Hex;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The body of an accepted `INIT` or `CONTINUE_INIT` reply (RFC 2203 S5): the result of the GSS establishment handshake. The initiator reads it, sends the mech token in `CONTINUE_INIT` until
 * {@code gss_major} is complete, then holds the context by `handle`.
 * <p>
 * The wire layout is `{opaque handle<>, gss_major, gss_minor, seq_window, opaque gss_token<>}`. A major of {@code GSS_S_COMPLETE} (0) or {@code GSS_S_CONTINUE_NEEDED} (1) leaves the
 * handshake going or done; any other major is an authentication failure.
 * <p>
 * {@code seq_window} is the sequence window the acceptor reports.
 * <p>
 * The handle is capped at 400 bytes at decode and the mech token by the decode default. Null arrays are replaced by empty ones.
 *
 * @param handle the context handle, valid on {@link #isComplete()} or {@link #needsContinue()}
 * @param gssMajor the GSS major status ({@code GSS_S_COMPLETE} on success)
 * @param gssMinor the mech minor status
 * @param seqWindow the acceptor's sequence window
 * @param token the mech token to forward
 */
public record RpcGssInitRes(byte[] handle, int gssMajor, int gssMinor, int seqWindow, byte[] token) {

    /** RFC 2203: {@code opaque handle<400>} in the reply, so decode rejects a larger one. */
    private static final int MAX_HANDLE = 400;

    /** Compact constructor: replaces a null handle or token with an empty one. */
    public RpcGssInitRes {
        if (handle == null) {
            handle = Bytes.EMPTY;
        }
        if (token == null) {
            token = Bytes.EMPTY;
        }
    }

    /** Encodes to the RPC reply body (`{handle<>, major, minor, window, token<>}`). */
    public byte[] encode() {
        // Two length words, three ints and up to six pad bytes stay within the 64-byte headroom.
        Xdr x = new Xdr(64 + handle.length + token.length);
        x.putBytes(handle);
        x.putInt(gssMajor);
        x.putInt(gssMinor);
        x.putInt(seqWindow);
        x.putBytes(token);
        return x.toByteArray();
    }

    /** Decodes a reply body from the current position of {@code x}. */
    public static RpcGssInitRes decode(Xdr x) throws XdrException {
        byte[] handle = x.getBytes(MAX_HANDLE);
        int major = x.getInt();
        int minor = x.getInt();
        int window = x.getInt();
        // The token has no per-field cap here; only the decoder's own default limit bounds it.
        byte[] token = x.getBytes();
        return new RpcGssInitRes(handle, major, minor, window, token);
    }

    /** True when the handshake finished: {@code gss_major} is {@code GSS_S_COMPLETE}. */
    public boolean isComplete() {
        // Any major other than 0 or 1 makes both this and needsContinue false, which callers must
        // treat as failure.
        return gssMajor == 0;
    }

    /** True when the peer needs another round trip: {@code gss_major} is {@code GSS_S_CONTINUE_NEEDED}. */
    public boolean needsContinue() {
        return gssMajor == 1;
    }

    @Override
    public boolean equals(Object o) {
        // Compared by array contents, as the default record equality would compare array
        // references.
        return o instanceof RpcGssInitRes r
                && r.gssMajor == gssMajor
                && r.gssMinor == gssMinor
                && r.seqWindow == seqWindow
                && Arrays.equals(r.handle, handle)
                && Arrays.equals(r.token, token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(handle), gssMajor, gssMinor, seqWindow, Arrays.hashCode(token));
    }

    @Override
    public String toString() {
        return "rpc_gss_init_res[handle=" + Hex.brief(handle, 12)
                + " major=" + gssMajor
                + " minor=" + gssMinor
                + " window=" + seqWindow
                + " token=" + token.length + " bytes]";
    }
}
