package com.branevik.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

/**
 * Test peer: an SFTP server (Apache MINA SSHD, in-process) on 127.0.0.1 on a free port, started
 * once per test JVM and stopped when the JVM exits. One user, {@link #USER}, logs in with
 * {@link #PASSWORD} (also keyboard-interactive) or with the RSA key in {@link #keyFile()}
 * (OpenSSH format, passphrase {@link #KEY_PASS}); its home, "/" over SFTP, is {@link #root()}.
 *
 * <pre>{@code
 * SftpPeer p = SftpPeer.start();
 * GenericClient c = Common.getClient(p.url(), "test", null);   // sftp://tester:...@127.0.0.1:port/
 * c.login(SftpPeer.USER, SftpPeer.PASSWORD, "");
 * }</pre>
 */
public final class SftpPeer {
    public static final String USER = "tester";
    public static final String PASSWORD = "tester1234";
    public static final String KEY_PASS = "keypass";

    private static SftpPeer peer;

    private final SshServer sshd;
    private final Path dir;
    private final Path root;
    private final Path keyFile;

    private SftpPeer(SshServer sshd, Path dir, Path root, Path keyFile) {
        this.sshd = sshd;
        this.dir = dir;
        this.root = root;
        this.keyFile = keyFile;
    }

    /** The running peer, started on first use. */
    public static synchronized SftpPeer start() throws Exception {
        if (peer == null) {
            Path dir = Files.createTempDirectory("sftp-peer-");
            Path root = Files.createDirectories(dir.resolve("home"));
            SshKeyPair pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 2048);
            Path keyFile = dir.resolve("id_rsa");
            SshKeyUtils.createPrivateKeyFile(pair, KEY_PASS, keyFile.toFile());
            PublicKey authorized = pair.getPublicKey().getJCEPublicKey();

            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setPort(0);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
            sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
            sshd.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && KeyUtils.compareKeys(authorized, key));
            sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
            sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
            sshd.start();
            peer = new SftpPeer(sshd, dir, root, keyFile);
            Runtime.getRuntime().addShutdownHook(new Thread(peer::stop));
        }
        return peer;
    }

    void stop() {
        try {
            sshd.stop(true);
        } catch (IOException e) {
        }
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
        }
    }

    public int port() {
        return sshd.getPort();
    }

    /** The user's home on disk: "/" over SFTP. */
    public Path root() {
        return root;
    }

    public Path keyFile() {
        return keyFile;
    }

    /** sftp://USER:PASSWORD@127.0.0.1:port/ */
    public String url() {
        return "sftp://" + USER + ":" + PASSWORD + "@127.0.0.1:" + port() + "/";
    }
}
