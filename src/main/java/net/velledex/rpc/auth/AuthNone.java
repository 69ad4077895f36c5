package net.velledex.rpc.auth;

import net.velledex.rpc.OpaqueAuth;

/**
 * {@code AUTH_NONE}: no credential, no verifier. The anonymous flavor ({@code flavor} {@code 0}).
 * <p>
 * Think of it as walking into a building with no badge: the server learns nothing about who is calling, and may refuse it
 * for anything it wants an identity for.
 * <p>
 * <strong>It is a shared singleton.</strong> It holds no per-call state, which is what lets it be {@link #INSTANCE}, used
 * from any number of callers at once without anything to lock.
 *
 * @see RpcSecurity
 */
public final class AuthNone implements RpcSecurity, RpcSecurity.Call {

    /**
     * Shared by every caller; safe because no field exists that a call could change.
     */
    public static final AuthNone INSTANCE = new AuthNone();

    private AuthNone() {}

    @Override
    public int flavor() {
        // Flavor 0 is the anonymous flavor; CompositeServerAuth and SysServerAuth route and accept
        // calls by this number.
        return 0;
    }

    @Override
    public RpcSecurity.Call beginCall() {
        // Returning this means beginCall never allocates and never throws, unlike the IOException
        // the interface allows.
        return this; // stateless, so it is its own per-call handle
    }

    @Override
    public OpaqueAuth credential() {
        return OpaqueAuth.NONE;
    }

    @Override
    public OpaqueAuth verifier(byte[] callHeader) {
        return OpaqueAuth.NONE;
    }

    @Override
    public byte[] wrapArgs(byte[] plain) {
        // Same array back, not a copy, so a caller that later changes it changes what is sent.
        return plain;
    }

    @Override
    public byte[] unwrapResults(byte[] wire) {
        return wire;
    }

    @Override
    public void verifyReply(OpaqueAuth replyVerifier) {
        // AUTH_NONE speaks no reply verifier; anything the server sent is ignored.
    }

    @Override
    public String toString() {
        return "AUTH_NONE";
    }
}
