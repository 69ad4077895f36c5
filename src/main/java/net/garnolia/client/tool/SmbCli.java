/*
 * Command line front end for the SMB library: main parses argv into an Options record plus
 * positional words, then run dispatches the first word to one command method. Each command builds
 * its own client from configOf and resolves credentials through credentialsOf inside a
 * try-with-resources header, so any password prompt comes after the UNC has been checked. Most
 * commands open a share; shares instead connects and authenticates to a bare host. Failures map to
 * exit codes: 2 for usage errors, 1 for SMB, I/O or other runtime failures, and 0 otherwise. The
 * password is held as a char array in Options so it can be zero-filled once the command ends.
 */
package net.garnolia.client.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbConnection;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbFileInfo;
import net.garnolia.client.SmbSession;
import net.garnolia.client.SmbShareInfo;
import net.garnolia.client.SmbVolumeInfo;
import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbPaths;

/**
 * {@code smb3} -- a command line client for the SMB 3.1.1 library. Run it with
 * {@code --help} for the commands and options.
 */
public final class SmbCli {

    /**
     * Uses the host's default time zone, so listing and stat times are shown in local time rather
     * than UTC.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private SmbCli() {
    }

    public static void main(String[] args) {
        Options opts = new Options();
        List<String> positional = new ArrayList<>();
        try {
            // parse throws IllegalArgumentException for an unknown option or an option missing its
            // value; usageError then exits with 2, and the return only satisfies the compiler
            // because System.exit does not return normally.
            parse(args, opts, positional);
        } catch (IllegalArgumentException e) {
            usageError(e.getMessage());
            return;
        }
        // Help is checked before the command, so "smb3 ls \\s\x -h" prints the usage and exits 0
        // without touching the network.
        if (opts.help) {
            System.out.print(USAGE);
            System.exit(0);
            return;
        }
        if (positional.isEmpty()) {
            usageError("no command given");
            return;
        }

        // Stays 0 only when run completes without throwing.
        int code = 0;
        try {
            run(positional, opts);
        } catch (SmbException e) {
            System.err.println(statusLine(e));
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } catch (IOException e) {
            System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } catch (IllegalArgumentException e) {
            opts.wipe();
            usageError(e.getMessage());
            return;
        } catch (RuntimeException e) {
            System.err.println(e);
            if (opts.verbose) {
                e.printStackTrace(System.err);
            }
            code = 1;
        } finally {
            // Clears the password after a success and after every failure caught above except the
            // usage path, which already wiped it.
            opts.wipe();
        }
        System.exit(code);
    }

    /**
     * An NT status is most useful as its name; without one the exception message is
     * shown.
     */
    private static String statusLine(SmbException e) {
        // A status of -1 marks an exception that carries no NT status. String.valueOf turns a null
        // message into the text "null" instead of failing.
        return e.status() == -1 ? String.valueOf(e.getMessage()) : NtStatus.name(e.status());
    }

    // ---------------------------------------------------------------------------------------
    // Usage
    // ---------------------------------------------------------------------------------------

    private static final String PASSWORD_ENV = "SMB3_PASSWORD";
    /**
     * The Java escapes yield the two-backslash form \\server\share in error messages.
     */
    private static final String UNC_SHAPE = "\\\\server\\share";

    /**
     * The text passes through String.format: %1$s is the server placeholder, %2$s the password
     * variable name and %3$s the example host. Any literal percent sign added to it would have to
     * be written as %% to survive formatting.
     */
    private static final String USAGE = String.format("""
            smb3 - SMB 3.1.1 client

            usage: smb3 <command> [options] <arguments>

            commands:
              ls     <unc> [-l]        list a directory; -l adds size, attributes and mtime
              get    <unc> <local>     download a file ("-" writes to stdout)
              put    <local> <unc>     upload a file
              rm     <unc>             delete a file, or an empty directory
              mkdir  <unc>             create a directory, including missing parents
              mv     <unc> <unc>       rename within one share
              stat   <unc>             print every field of the file information
              shares \\\\%1$s        enumerate the shares a server offers
              info   <unc>             dialect, signing, encryption and volume space

            options:
              -u DOMAIN/user           user name; also accepts user@domain and a bare name
              -p PASSWORD              password on the command line (INSECURE: it is visible in
                                       the shell history and in the process list of every user
                                       on this host -- prefer -P or %2$s)
              -P                       prompt for the password on the terminal, with no echo
              -k                       use Kerberos instead of NTLM
                  --no-encrypt         do not offer SMB3 encryption
                  --min-dialect REV    lowest dialect to accept: 2.0.2, 2.1, 3.0, 3.0.2, 3.1.1
                  --smb1               speak SMB1 (NT LM 0.12) instead, for Windows XP / Server
                                       2003 era servers; no encryption, and never tries SMB2
                  --timeout SECONDS    connect, socket and request timeout
              -v                       print a stack trace when something fails
              -h, --help               this text

            When neither -p nor -P is given the password is taken from the %2$s environment
            variable, and failing that you are prompted if a terminal is attached.

            Add -Dsmb3.trace=true to the java command line to log every PDU.

            examples:
              smb3 ls \\\\%3$s\\projects\\2026 -l -u CORP/alice -P
              smb3 get \\\\%3$s\\projects\\plan.xlsx ./plan.xlsx -u alice@corp -P
              smb3 info \\\\%3$s\\projects -k
            """, "<server>", PASSWORD_ENV, "fileserver");

    /**
     * A null or empty message prints only the usage text; in both cases the process exits with
     * status 2.
     */
    private static void usageError(String message) {
        PrintStream err = System.err;
        if (message != null && !message.isEmpty()) {
            err.println("smb3: " + message);
        }
        err.print(USAGE);
        System.exit(2);
    }

    // ---------------------------------------------------------------------------------------
    // Options
    // ---------------------------------------------------------------------------------------

    private static final class Options {
        String user;
        /**
         * Kept as a char array, not a String, so wipe can overwrite the contents in place.
         */
        char[] password;
        boolean promptPassword;
        boolean kerberos;
        boolean longFormat;
        boolean verbose;
        boolean help;
        /**
         * Defaults to true so encryption is offered unless --no-encrypt is given.
         */
        boolean encrypt = true;
        /**
         * Null leaves the library's default minimum in place; configOf only overrides it when set.
         */
        Smb2Dialect minDialect;
        boolean smb1;
        /**
         * Zero means no --timeout was given; intOf rejects zero and negatives, so any set value is
         * positive.
         */
        int timeoutSeconds;

        /**
         * Safe to call repeatedly: after the first call password is null and nothing more happens.
         */
        void wipe() {
            if (password != null) {
                Arrays.fill(password, '\0');
                password = null;
            }
        }
    }

    /**
     * Options and positional words may be mixed in any order. A value-taking option advances i, so
     * its value is never read as an option even when it begins with '-'. A repeated option keeps
     * its last value.
     */
    private static void parse(String[] args, Options opts, List<String> positional) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "-u" -> opts.user = argOf(args, ++i, "-u");
                case "-p" -> opts.password = argOf(args, ++i, "-p").toCharArray();
                case "-P" -> opts.promptPassword = true;
                case "-k" -> opts.kerberos = true;
                case "-l" -> opts.longFormat = true;
                case "-v" -> opts.verbose = true;
                case "-h", "--help" -> opts.help = true;
                case "--no-encrypt" -> opts.encrypt = false;
                case "--min-dialect" -> opts.minDialect = dialectOf(argOf(args, ++i, "--min-dialect"));
                case "--smb1" -> opts.smb1 = true;
                case "--timeout" -> opts.timeoutSeconds = intOf(argOf(args, ++i, "--timeout"), "--timeout");
                default -> {
                    // A lone "-" is one character long, so it passes through as a positional word;
                    // get relies on this to mean stdout.
                    if (arg.length() > 1 && arg.charAt(0) == '-') {
                        throw new IllegalArgumentException("unknown option " + arg);
                    }
                    positional.add(arg);
                }
            }
        }
    }

    /**
     * The caller has already advanced i past the option, so i equal to args.length means the
     * option was the last word.
     */
    private static String argOf(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return args[i];
    }

    /**
     * Zero and negative values are rethrown as NumberFormatException so one message covers them
     * along with non-numbers and overflow. For example "--timeout 0" and "--timeout 99999999999"
     * both report "--timeout needs a positive number".
     */
    private static int intOf(String s, String option) {
        try {
            int v = Integer.parseInt(s);
            if (v <= 0) {
                throw new NumberFormatException(s);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(option + " needs a positive number, not " + s);
        }
    }

    /**
     * Matches either the dialect label such as "3.0.2" or the enum constant name, ignoring case.
     * The wildcard and SMB_1 entries are skipped, so SMB1 can only be chosen with --smb1.
     */
    private static Smb2Dialect dialectOf(String s) {
        for (Smb2Dialect d : Smb2Dialect.values()) {
            if (d == Smb2Dialect.SMB_2_WILDCARD || d == Smb2Dialect.SMB_1) {
                continue;
            }
            if (d.label().equalsIgnoreCase(s) || d.name().equalsIgnoreCase(s)) {
                return d;
            }
        }
        throw new IllegalArgumentException("unknown dialect " + s + "; try 2.0.2, 2.1, 3.0, 3.0.2 or 3.1.1");
    }

    private static SmbConfig configOf(Options opts) {
        // Starts from the library defaults and overrides only what the user set.
        SmbConfig c = SmbConfig.defaults();
        if (!opts.encrypt) {
            c.encryptionEnabled(false);
        }
        if (opts.minDialect != null) {
            c.minDialect(opts.minDialect);
        }
        if (opts.smb1) {
            c.smb1(true);
        }
        if (opts.timeoutSeconds > 0) {
            // One value feeds all three timeouts; --timeout 30 gives 30000 ms each for connect,
            // socket and request.
            int ms = opts.timeoutSeconds * 1000;
            c.connectTimeoutMs(ms).socketTimeoutMs(ms).requestTimeoutMs(ms);
        }
        return c;
    }

    /**
     * Where the password comes from, in order: {@code -P} (prompt), {@code -p} (argv),
     * then {@value #PASSWORD_ENV}, then a prompt if a user is named. A missing or blank
     * {@code -u} means anonymous, or the current Subject with {@code -k}.
     */
    private static SmbCredentials credentialsOf(Options opts) {
        if (opts.promptPassword) {
            Console console = System.console();
            if (console == null) {
                throw new IllegalArgumentException("-P needs a terminal; use " + PASSWORD_ENV + " instead");
            }
            // Clears any -p value first, so -P wins when both are given and the argv copy does not
            // linger.
            opts.wipe();
            opts.password = console.readPassword("Password: ");
        }
        // The environment variable is consulted only when neither -P nor -p supplied a password.
        if (opts.password == null) {
            String fromEnv = System.getenv(PASSWORD_ENV);
            if (fromEnv != null) {
                opts.password = fromEnv.toCharArray();
            }
        }
        // Without a user the current Subject is used and any password is ignored. With a user but
        // no password, Kerberos receives an empty array rather than null.
        if (opts.kerberos) {
            return opts.user == null || opts.user.isEmpty()
                    ? SmbCredentials.kerberosFromSubject()
                    : SmbCredentials.kerberos(opts.user, opts.password == null ? new char[0] : opts.password);
        }
        // An anonymous login ignores any password gathered above.
        if (opts.user == null || opts.user.isEmpty()) {
            return SmbCredentials.anonymous();
        }
        if (opts.password == null) {
            Console console = System.console();
            // Without a terminal, for example under a pipe or a scheduler, the login proceeds with
            // an empty password instead of failing.
            opts.password = console != null ? console.readPassword("Password for %s: ", opts.user) : new char[0];
        }
        return SmbCredentials.of(opts.user, opts.password);
    }

    // ---------------------------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------------------------

    private static void run(List<String> positional, Options opts) throws IOException {
        // Lowercased with Locale.ROOT so "LS" and "ls" match whatever the host locale is.
        String command = positional.get(0).toLowerCase(Locale.ROOT);
        // A view over the words after the command; one and two check how many there are.
        List<String> rest = positional.subList(1, positional.size());
        switch (command) {
            case "ls"     -> list(one(rest, "ls"), opts);
            case "get"    -> { String[] a = two(rest, "get"); get(a[0], a[1], opts); }
            case "put"    -> { String[] a = two(rest, "put"); put(a[0], a[1], opts); }
            case "rm"     -> remove(one(rest, "rm"), opts);
            case "mkdir"  -> makeDirectory(one(rest, "mkdir"), opts);
            case "mv"     -> { String[] a = two(rest, "mv"); move(a[0], a[1], opts); }
            case "stat"   -> stat(one(rest, "stat"), opts);
            case "shares" -> shares(one(rest, "shares"), opts);
            case "info"   -> info(one(rest, "info"), opts);
            default       -> throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private static String one(List<String> args, String command) {
        if (args.size() != 1) {
            throw new IllegalArgumentException(command + " takes exactly one argument");
        }
        return args.get(0);
    }

    private static String[] two(List<String> args, String command) {
        if (args.size() != 2) {
            throw new IllegalArgumentException(command + " takes exactly two arguments");
        }
        return new String[]{args.get(0), args.get(1)};
    }

    /** Parse a UNC or die with a message worth reading. */
    private static String[] unc(String s) {
        // Callers use index 0 as the server, index 1 as the share and index 2 as the path inside
        // the share, where an empty path means the share root.
        try {
            return SmbPaths.parseUnc(s);
        } catch (IllegalArgumentException e) {
            // Rethrown as IllegalArgumentException so main still treats a malformed UNC as a usage
            // error with exit 2.
            throw new IllegalArgumentException(e.getMessage() + " (expected a path of the form " + UNC_SHAPE + ")");
        }
    }

    private static void list(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            for (SmbFileInfo f : share.list(parts[2])) {
                if (opts.longFormat) {
                    // Long format prints the attribute letters padded to 8, the size right-aligned
                    // in 14 columns, the time in 19 columns, then the name.
                    System.out.printf(Locale.ROOT, "%-8s %14d  %-19s  %s%n",
                            NtCreate.describeAttributes(f.attributes()),
                            f.size(),
                            timestamp(f.lastWriteTime()),
                            f.name());
                } else {
                    // A trailing backslash marks directories in short format.
                    System.out.println(f.isDirectory() ? f.name() + "\\" : f.name());
                }
            }
        }
    }

    /**
     * {@code get path -} streams to stdout, which lets the tool sit in a pipe:
     * {@code smb3 get \\server\log\big.log - | gzip > big.log.gz}. The throughput always
     * goes to stderr, so it never contaminates the data.
     */
    private static void get(String uncPath, String local, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        // A lone "-" selects standard output instead of a local file.
        boolean toStdout = "-".equals(local);
        // The clock starts before the client is built, so connecting, authenticating and any
        // password prompt count toward the reported rate.
        long start = System.nanoTime();
        long bytes;
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            if (toStdout) {
                // System.out is only flushed, never closed, because it is not a resource in the
                // try header.
                bytes = share.download(parts[2], System.out);
                System.out.flush();
            } else {
                // The local file is closed before the share and client, so buffered data is
                // flushed even when the share close fails afterwards.
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(local))) {
                    bytes = share.download(parts[2], out);
                }
            }
        }
        // Data owns stdout on the pipe case; the progress line has to go somewhere else.
        System.err.println(throughput(bytes, System.nanoTime() - start));
    }

    private static void put(String local, String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        long start = System.nanoTime();
        long bytes;
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts));
             InputStream in = new BufferedInputStream(new FileInputStream(local))) {
            bytes = share.upload(parts[2], in);
        }
        System.err.println(throughput(bytes, System.nanoTime() - start));
    }

    private static void remove(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        // An empty path is the share root itself.
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("refusing to delete a share root");
        }
        // stat decides between rmdir for directories and delete for files.
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            // The type is read first because directories and files are removed by different share
            // calls.
            SmbFileInfo info = share.stat(parts[2]);
            if (info.isDirectory()) {
                share.rmdir(parts[2], false);
            } else {
                share.delete(parts[2]);
            }
        }
    }

    private static void makeDirectory(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        // Rejects the share root, since there is nothing to create there.
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("no directory named in " + uncPath);
        }
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            share.mkdirs(parts[2]);
        }
    }

    private static void move(String fromUnc, String toUnc, Options opts) throws IOException {
        String[] from = unc(fromUnc);
        String[] to = unc(toUnc);
        // Server and share are compared ignoring case, and only the source's server and share are
        // opened; the rename happens within that one share.
        if (!from[0].equalsIgnoreCase(to[0]) || !from[1].equalsIgnoreCase(to[1])) {
            throw new IllegalArgumentException("mv cannot cross shares; copy with get and put instead");
        }
        // Renaming to or from the share root is rejected before any connection is made.
        if (from[2].isEmpty() || to[2].isEmpty()) {
            throw new IllegalArgumentException("mv needs a file or directory on both sides");
        }
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(from[0], from[1], credentialsOf(opts))) {
            // false: an existing target is not replaced.
            share.rename(from[2], to[2], false);
        }
    }

    private static void stat(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            // An empty path asks for information on the share root.
            SmbFileInfo f = share.stat(parts[2]);
            field("name", f.name());
            field("path", f.path());
            field("size", f.size() + " bytes");
            field("allocation", f.allocationSize() + " bytes");
            // Shows the raw attribute bits as eight hex digits beside their decoded letters.
            field("attributes", String.format(Locale.ROOT, "0x%08X %s", f.attributes(),
                    NtCreate.describeAttributes(f.attributes())));
            field("directory", f.isDirectory());
            field("hidden", f.isHidden());
            field("system", f.isSystem());
            field("readonly", f.isReadOnly());
            field("archive", f.isArchive());
            field("symlink", f.isSymlink());
            field("compressed", f.isCompressed());
            field("encrypted", f.isEncrypted());
            field("created", timestamp(f.createTime()));
            field("accessed", timestamp(f.lastAccessTime()));
            field("modified", timestamp(f.lastWriteTime()));
            field("changed", timestamp(f.changeTime()));
            field("fileId", String.format(Locale.ROOT, "%d (0x%016X)", f.fileId(), f.fileId()));
            // Null and empty short names both print as "-".
            field("shortName", f.shortName() == null || f.shortName().isEmpty() ? "-" : f.shortName());
        }
    }

    private static void shares(String server, Options opts) throws IOException {
        // Only a host is needed here; any share or path after it is dropped by hostOf.
        String host = hostOf(server);
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbConnection connection = client.connect(host);
             SmbSession session = connection.authenticate(credentialsOf(opts))) {
            for (SmbShareInfo s : session.listShares()) {
                System.out.printf(Locale.ROOT, "%-24s %-8s %s%n",
                        s.name(), shareType(s.type()), s.comment() == null ? "" : s.comment());
            }
        }
    }

    private static void info(String uncPath, Options opts) throws IOException {
        String[] parts = unc(uncPath);
        try (SmbClient client = new SmbClient(configOf(opts));
             SmbDiskShare share = client.openShare(parts[0], parts[1], credentialsOf(opts))) {
            // Session and connection come from the open share and are not in the try header, so
            // this method does not close them directly.
            SmbSession session = share.session();
            SmbConnection connection = session.connection();
            field("server", connection.host() + ":" + connection.port());
            field("dialect", connection.dialect().toString());
            field("serverGuid", Hex.guid(connection.serverGuid()));
            field("signing", connection.serverSigningRequired() ? "required by server" : "optional");
            field("encryption", encryptionState(connection, session, share));
            field("dfs", connection.serverSupportsDfs()
                    ? (share.isDfs() ? "server capable, share is a DFS namespace" : "server capable")
                    : "not supported");
            field("maxRead", connection.maxReadSize() + " bytes");
            field("maxWrite", connection.maxWriteSize() + " bytes");
            field("maxTransact", connection.maxTransactSize() + " bytes");
            field("guest", session.isGuest() ? "yes" : "no");
            // Uses the server as typed on the command line with the share name the share object
            // reports.
            field("share", "\\\\" + parts[0] + "\\" + share.shareName());
            // Volume figures come from a separate query after the connection fields are printed.
            SmbVolumeInfo v = share.volumeInfo();
            field("label", v.label() == null || v.label().isEmpty() ? "-" : v.label());
            field("filesystem", v.fileSystemName());
            field("serial", String.format(Locale.ROOT, "0x%08X", v.serialNumber()));
            field("caseSensitive", v.isCaseSensitive());
            field("blockSize", v.blockSize() + " bytes");
            field("total", bytes(v.totalBytes()));
            field("free", bytes(v.freeBytes()));
            field("available", bytes(v.availableBytes()));
        }
    }

    /**
     * The share-level state is checked first, then the session, then the server's capability; for
     * example an unencrypted session on an encrypted share reports "in force on this share".
     */
    private static String encryptionState(SmbConnection connection, SmbSession session, SmbDiskShare share) {
        if (share.isEncrypted()) {
            return "in force on this share";
        }
        if (session.isEncrypted()) {
            return "in force on this session";
        }
        return connection.serverSupportsEncryption() ? "supported but not in use" : "not supported";
    }

    // ---------------------------------------------------------------------------------------
    // Output
    // ---------------------------------------------------------------------------------------

    private static void field(String name, Object value) {
        // Pads the field name to 14 columns so the values line up.
        System.out.printf(Locale.ROOT, "%-14s %s%n", name, value);
    }

    /** Accept {@code server}, {@code \\server} or {@code //server}. */
    private static String hostOf(String server) {
        // Traced on "//fs1/projects": slashes become backslashes, the leading pair is stripped,
        // and the cut at the next backslash leaves "fs1". An input made only of separators leaves
        // an empty name and is rejected.
        String s = server.replace('/', '\\');
        int i = 0;
        while (i < s.length() && s.charAt(i) == '\\') {
            i++;
        }
        s = s.substring(i);
        int cut = s.indexOf('\\');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        if (s.isEmpty()) {
            throw new IllegalArgumentException("no server name in " + server);
        }
        return s;
    }

    /** Names the share type number reported in a share listing. */
    private static String shareType(int type) {
        // Numbers outside the four known ones are shown raw, for example 5 becomes "type5".
        return switch (type) {
            case 0x00 -> "disk";
            case 0x01 -> "printer";
            case 0x02 -> "device";
            case 0x03 -> "ipc";
            default -> "type" + type;
        };
    }

    private static String timestamp(long epochMillis) {
        // Both 0 and -1 print as "-" instead of being formatted as a time.
        if (epochMillis == 0 || epochMillis == -1) {
            return "-"; // 0 and -1 carry no time
        }
        return TIMESTAMP.format(Instant.ofEpochMilli(epochMillis));
    }

    private static String throughput(long bytes, long nanos) {
        double seconds = nanos / 1e9;
        // Below half a millisecond the rate is left out, since dividing by a near-zero time gives
        // a meaningless rate. Example: 10485760 bytes in 2.5 s gives "10.00 MiB in 2.50s (4.00
        // MiB/s)".
        if (seconds <= 0.0005) {
            return bytes(bytes) + " transferred";
        }
        return String.format(Locale.ROOT, "%s in %.2fs (%s/s)",
                bytes(bytes), seconds, bytes((long) (bytes / seconds)));
    }

    private static String bytes(long n) {
        // Values below 1024, including negatives, are printed as plain bytes, for example "1023
        // B".
        if (n < 1024) {
            return n + " B";
        }
        String[] units = {"KiB", "MiB", "GiB", "TiB", "PiB"};
        double v = n;
        int u = -1;
        // Any n of 1024 or more divides at least once, so u ends at 0 or above. The loop stops at
        // PiB, so larger values stay in PiB, for example "2048.00 PiB". Example: 1536 gives v 1.5
        // and u 0, printed as "1.50 KiB".
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.ROOT, "%.2f %s", v, units[u]);
    }
}
