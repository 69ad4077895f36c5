/*
 * Runs the library's RPC server and client against each other over loopback with a tiny echo
 * program. start() binds a server with a given server auth on a port the OS picks, and connect()
 * opens a client to it. The echo reply carries the principal name the server derived, so each test
 * sees whom the server authenticated. SharedKeyGss is a small GSS mechanism given to both sides,
 * so RPCSEC_GSS can run without Kerberos at each protection level and with a replay check.
 */
package net.velledex.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.Test;

import net.velledex.rpc.auth.AuthSys;
import net.velledex.rpc.auth.RpcSecurity;
import net.velledex.rpc.auth.ServerAuth;
import net.velledex.rpc.auth.SysServerAuth;
import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.rpc.gss.GssService;
import net.velledex.rpc.gss.GssSession;
import net.velledex.rpc.gss.RpcSecGss;
import net.velledex.util.Bytes;
import net.velledex.xdr.Xdr;

/** The tree's RpcServer answering the tree's RpcClient in-process, with AUTH_SYS and RPCSEC_GSS. */
class RpcServerTest {
    /**
     * Program number of the echo program; only version 1 is served.
     */
    private static final int PROG = 0x20000123;

    /** Procedure 1 answers "principal:argument". */
    private static final RpcProgram ECHO = new RpcProgram() {
        @Override public int program() { return PROG; }
        @Override public int lowVersion() { return 1; }
        @Override public int highVersion() { return 1; }
        // Reads the argument with getString(1024) and replies with the caller's principal display
        // name, a colon and that string.
        @Override public void dispatch(RpcRequest request, Xdr results) throws IOException {
            results.putString(request.principal().displayName() + ":" + request.args().getString(1024));
        }
    };

    private static RpcServer start(ServerAuth auth) throws IOException {
        // Port 0 lets the OS pick a free port, and boundPort() reports it to connect().
        RpcServer server = new RpcServer(RpcServerConfig.defaults().port(0)
            .bindAddress(InetAddress.getLoopbackAddress()).auth(auth));
        server.register(ECHO);
        server.start();
        return server;
    }

    private static RpcClient connect(RpcServer server, RpcSecurity sec) throws IOException {
        // The client does not use a privileged local port, and calls time out after 10 000 ms.
        return new RpcClient("127.0.0.1", server.boundPort(), sec,
            RpcConfig.defaults().privilegedPort(false).callTimeoutMs(10_000));
    }

    private static Xdr arg(String s) {
        Xdr x = new Xdr(16);
        x.putString(s);
        return x;
    }

    @Test
    void authSysCallIsAnsweredAndWrongVersionGivesProgMismatch() throws IOException {
        try (RpcServer server = start(SysServerAuth.defaults());
             RpcClient client = connect(server, AuthSys.of("test", 1000, 1000))) {
            // An AUTH_SYS principal displays as uid:<uid>, so uid 1000 and "hello" give
            // uid:1000:hello.
            assertEquals("uid:1000:hello", client.call(PROG, 1, 1, arg("hello")).getString(1024));

            // Version 2 is outside 1..1, so the server answers PROG_MISMATCH and reports the
            // supported range 1 to 1.
            RpcException.Accept e = assertThrows(RpcException.Accept.class,
                () -> client.call(PROG, 2, 1, arg("x")));
            assertEquals(RpcConst.PROG_MISMATCH, e.acceptStat());
            assertEquals(1, e.lowVersion());
            assertEquals(1, e.highVersion());
        }
    }

    @ParameterizedTest
    @EnumSource(GssService.class)
    void gssCallsAreProtectedAndReplaysRefused(GssService service) throws IOException {
        try (RpcServer server = start(GssServerAuth.using(new SharedKeyGss()));
             RpcClient client = connect(server, RpcSecGss.using(new SharedKeyGss(), service, PROG, 1))) {
            // The server sees the name the initiator sent in its first token, and the reply
            // arrives intact at each service level.
            assertEquals("alice@TEST:hello " + service, client.call(PROG, 1, 1, arg("hello " + service)).getString(1024));

            // A second call under the same credential repeats its sequence number.
            RpcSecGss sec = RpcSecGss.using(new SharedKeyGss(), service, PROG, 1);
            try (RpcClient second = connect(server, sec)) {
                // beginCall fixes one credential, including its sequence number, so passing it to
                // two calls sends that number twice.
                RpcSecurity.Call once = sec.beginCall();
                second.call(PROG, 1, 1, arg("first"), once);
                // The second use is refused with an auth error instead of being run again.
                RpcException.Denied replay = assertThrows(RpcException.Denied.class,
                    () -> second.call(PROG, 1, 1, arg("again"), once));
                assertEquals(14, replay.authStat()); // RPCSEC_GSS_CTXPROBLEM
            }
        }
    }

    /**
     * A test GSS mechanism: both sides hold one key; the initiator sends its name in one token,
     * MICs are HMAC-SHA256 and wrap is AES-GCM.
     */
    static final class SharedKeyGss implements GssSession.Factory {
        /**
         * "shared test key" is 15 bytes, so copyOf pads it with one zero byte to the 16 bytes of
         * an AES-128 key.
         */
        private static final byte[] KEY = Arrays.copyOf("shared test key".getBytes(), 16);

        @Override public GssSession newInitiator() { return new Session(true); }
        @Override public GssSession newAcceptor() { return new Session(false); }

        private static final class Session implements GssSession {
            private final boolean initiator;
            private boolean established;
            private String peer;

            Session(boolean initiator) { this.initiator = initiator; }

            /**
             * The handshake is one exchange. On an empty inbound token the initiator sends its
             * name; the acceptor records that name and answers with a MIC over "accepted"; the
             * initiator checks that MIC, which proves the acceptor holds the key, and both sides
             * are then established. The initiator's peer name is fixed rather than read from a
             * token.
             */
            @Override public byte[] step(byte[] inbound) throws IOException {
                if (initiator) {
                    if (inbound.length == 0) {
                        return "alice@TEST".getBytes();
                    }
                    if (!Arrays.equals(inbound, mic("accepted".getBytes()))) {
                        throw new IOException("acceptor did not prove the key");
                    }
                    peer = "server@TEST";
                    established = true;
                    return Bytes.EMPTY;
                }
                peer = new String(inbound);
                established = true;
                return mic("accepted".getBytes());
            }

            @Override public boolean isEstablished() { return established; }
            @Override public String peerName() { return peer; }
            @Override public void close() { }

            @Override public byte[] getMic(byte[] message) throws IOException { return mic(message); }

            @Override public void verifyMic(byte[] token, byte[] message) throws IOException {
                // MessageDigest.isEqual compares the tokens in time independent of where they
                // first differ.
                if (!MessageDigest.isEqual(token, mic(message))) {
                    throw new IOException("bad MIC");
                }
            }

            @Override public byte[] wrap(byte[] plain) throws IOException {
                // A new random 12-byte IV for each wrap; the token is the IV followed by the GCM
                // ciphertext and its 16-byte tag.
                byte[] iv = Bytes.random(12);
                byte[] sealed = crypt(Cipher.ENCRYPT_MODE, iv, plain);
                return ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array();
            }

            @Override public byte[] unwrap(byte[] token) throws IOException {
                // Splits the token at byte 12 into IV and ciphertext; any changed byte fails GCM
                // authentication, which crypt reports as an IOException.
                return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(token, 12), Arrays.copyOfRange(token, 12, token.length));
            }

            /**
             * HMAC-SHA256 over the message with KEY, giving a 32-byte MIC; a new Mac on each call
             * means no Mac state is shared between threads.
             */
            private static byte[] mic(byte[] message) throws IOException {
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
                    return mac.doFinal(message);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }

            /**
             * One routine both encrypts and decrypts, chosen by mode, with a 128-bit GCM tag; any
             * crypto failure, including a tag mismatch on decrypt, becomes an IOException.
             */
            private static byte[] crypt(int mode, byte[] iv, byte[] data) throws IOException {
                try {
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(mode, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
                    return c.doFinal(data);
                } catch (GeneralSecurityException e) {
                    throw new IOException("unwrap failed", e);
                }
            }
        }
    }
}
