package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Attr;
import net.velledex.proto.Nfs4Name;
import net.velledex.proto.NfsTime;
import net.velledex.proto.SetTime;
import net.velledex.proto.StateOwner;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.DirEntry;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.proto.op.OpenClaim;
import net.velledex.proto.op.OpenHow;
import net.velledex.util.NfsLog;

/**
 * An NFSv4 export, mounted and ready to use.
 *
 * <p>A {@code Nfs4Mount} resolves paths to file handles, and offers streaming and whole-file
 * operations on files, plus directory and metadata operations.
 *
 * <p>All paths are relative to the mounted export and use {@code /} as the separator. An empty
 * path (or one made only of separators) refers to the export root itself.
 */
public final class Nfs4Mount implements Closeable {

    /** How many times one listing re-starts when the server reports the directory changed
     *  underneath the scan (NFS4ERR_NOT_SAME or NFS4ERR_BAD_COOKIE). */
    private static final int MAX_READDIR_RESTARTS = 3;

    private final Nfs4Connection connection;
    private final String exportPath;
    private final FileHandle rootHandle;
    private final HandleCache cache;

    /** Distinguishes the open and lock owners a single client identity uses; see {@link StateOwner}. */
    private static final AtomicLong ownerCounter = new AtomicLong();

    private final Object executorLock = new Object();
    private volatile ExecutorService ioExecutor;
    private volatile boolean closed;

    Nfs4Mount(Nfs4Connection connection, String exportPath) throws IOException {
        this.connection = connection;
        this.exportPath = exportPath == null ? "" : exportPath;
        this.cache = new HandleCache(connection.config().filehandleCacheSize());
        this.rootHandle = resolveExportRoot(this.exportPath);
        NfsLog.debug("mounted %s on %s, root %s", this.exportPath, connection.host(), rootHandle);
    }

    private FileHandle resolveExportRoot(String path) throws IOException {
        String[] parts = Nfs4Name.split(path);
        // Capacity is PUTROOTFH plus one LOOKUP per component plus GETFH.
        List<NfsOpArg> ops = new ArrayList<>(parts.length + 2);
        ops.add(NfsOpArg.PutRootFh.INSTANCE);
        for (String part : parts) {
            ops.add(new NfsOpArg.Lookup(part));
        }
        ops.add(NfsOpArg.GetFh.INSTANCE);
        Compound.Res res = connection.compound("mount", ops);
        connection.require(res, "resolving export path '" + path + "' on " + connection.host());
        // GETFH is the last op, so its result sits at ops.size() - 1; with parts "a","b" that is
        // index 3.
        return ((NfsOpRes.GetFh) res.at(ops.size() - 1)).fileHandle();
    }

    // ------------------------------------------------------------------
    //  Path resolution
    // ------------------------------------------------------------------

    /** Splits a path into components and rejoins it in canonical form ({@code a/b/c}). */
    private static String normalize(String path) {
        return String.join("/", Nfs4Name.split(path));
    }

    /**
     * Resolves a path to its file handle, using (and filling) the mount-level {@link HandleCache}.
     */
    FileHandle resolve(String path) throws IOException {
        String norm = normalize(path);
        if (norm.isEmpty()) {
            return rootHandle;
        }
        FileHandle cached = cache.get(norm);
        if (cached != null) {
            return cached;
        }
        try {
            // The stale-handle retry runs once only, so a server that keeps reporting stale
            // handles cannot loop here.
            return resolveUncached(norm);
        } catch (Nfs4StaleHandleException e) {
            // The cached chain may be stale. Drop it, and do the walk one more time from a
            // clean cache.
            NfsLog.debug("stale handle while resolving %s; clearing the cache and retrying", norm);
            // The whole cache is cleared, not just this path, because any cached ancestor could
            // hold the stale handle; a second stale error from the retry propagates to the caller.
            cache.clear();
            return resolveUncached(norm);
        }
    }

    /**
     * Resolves a non-empty, normalized path not in the cache. Uses the longest prefix already in
     * the cache as the starting point, and caches every intermediate handle along the way.
     */
    private FileHandle resolveUncached(String norm) throws IOException {
        String[] parts = Nfs4Name.split(norm);

        // Find the longest cached ancestor, so a deep path under a cached directory needs no walk.
        int start = 0;
        FileHandle base = rootHandle;
        // The loop stops at i == 1 because the full path was already missed in resolve(), and i ==
        // 0 is the root, which is the default base.
        for (int i = parts.length - 1; i >= 1; i--) {
            String prefix = String.join("/", java.util.Arrays.copyOf(parts, i));
            FileHandle h = cache.get(prefix);
            if (h != null) {
                base = h;
                start = i;
                break;
            }
        }

        // One PUTFH, then a LOOKUP and a GETFH per remaining component; with 3 parts and start 1
        // this is 1 + 2*2 = 5 ops.
        List<NfsOpArg> ops = new ArrayList<>(1 + (parts.length - start) * 2);
        ops.add(new NfsOpArg.PutFh(base));
        for (int i = start; i < parts.length; i++) {
            ops.add(new NfsOpArg.Lookup(parts[i]));
            ops.add(NfsOpArg.GetFh.INSTANCE);
        }
        Compound.Res res = connection.compound("lookup", ops);
        connection.require(res, "looking up '" + norm + "'");

        FileHandle last = base;
        for (int i = start; i < parts.length; i++) {
            // Op 0 is PUTFH and each component adds LOOKUP then GETFH, so the handle for parts[i]
            // sits at index 2 + 2*(i - start); with start 1, parts[1] reads op 2 and parts[2]
            // reads op 4.
            NfsOpRes.GetFh got = (NfsOpRes.GetFh) res.at(2 + (i - start) * 2);
            last = got.fileHandle();
            // Every intermediate prefix is cached, so a later path under any of these directories
            // starts its walk from the deepest one.
            cache.put(String.join("/", java.util.Arrays.copyOf(parts, i + 1)), last);
        }
        return last;
    }

    // ------------------------------------------------------------------
    //  Filesystem queries
    // ------------------------------------------------------------------

    /** Returns the attributes of the file or directory at the given path, without opening it. */
    public Nfs4FileInfo stat(String path) throws IOException {
        String norm = normalize(path);
        FileHandle fh = resolve(norm);
        Compound.Res res = connection.compound("stat", List.of(
                new NfsOpArg.PutFh(fh),
                new NfsOpArg.GetAttr(Nfs4FileInfo.requestedAttributes())));
        connection.require(res, "GETATTR '" + norm + "'");
        Fattr4 attrs = ((NfsOpRes.GetAttr) res.at(1)).attrs();
        return Nfs4FileInfo.from(norm.isEmpty() ? "" : Nfs4Name.baseNameOf(norm), fh, attrs);
    }

    /** True if an entry exists at the given path (a {@link Nfs4StaleHandleException} still throws). */
    public boolean exists(String path) throws IOException {
        try {
            stat(path);
            return true;
        } catch (Nfs4NoSuchFileException e) {
            return false;
        }
    }

    /** True if the entry at the given path exists and is a directory. */
    public boolean isDirectory(String path) throws IOException {
        try {
            return stat(path).isDirectory();
        } catch (Nfs4NoSuchFileException e) {
            return false;
        }
    }

    /**
     * Checks which of the {@code wanted} ACCESS bits the current identity is granted on the entry
     * at the given path, and returns the granted bits.
     */
    public int access(String path, int wanted) throws IOException {
        FileHandle fh = resolve(path);
        Compound.Res res = connection.compound("access", List.of(
                new NfsOpArg.PutFh(fh),
                new NfsOpArg.Access(wanted)));
        connection.require(res, "ACCESS '" + path + "'");
        return ((NfsOpRes.Access) res.at(1)).access();
    }

    /** Returns capacity and capability information for the filesystem containing the given path. */
    public Nfs4VolumeInfo volumeInfo(String path) throws IOException {
        FileHandle fh = resolve(path);
        Compound.Res res = connection.compound("statfs", List.of(
                new NfsOpArg.PutFh(fh),
                new NfsOpArg.GetAttr(Fattr4.volumeAttrs())));
        connection.require(res, "GETATTR volume attributes for '" + path + "'");
        return Nfs4VolumeInfo.from(((NfsOpRes.GetAttr) res.at(1)).attrs());
    }

    // ------------------------------------------------------------------
    //  Directory listing
    // ------------------------------------------------------------------

    /**
     * Lists the entries of the directory at the given path, fully materialized (a large directory
     * loads in loops of READDIR compounds, until the server reports end-of-directory).
     *
     * <p>When the server reports the directory as changed during the scan, this discards the
     * partial listing and starts over from cookie&nbsp;0, up to a few times, before giving up.
     */
    public List<Nfs4FileInfo> list(String path) throws IOException {
        String norm = normalize(path);
        FileHandle dir = resolve(norm);
        // attribute 19 is the file handle, needed for each entry below
        Bitmap4 want = Nfs4FileInfo.requestedAttributes().with(19);
        Nfs4Config cfg = connection.config();

        // Restarts are counted across outer passes; restart is never reset.
        int restart = 0;
        while (true) {
            List<Nfs4FileInfo> out = new ArrayList<>();
            long cookie = 0L;
            Verifier verifier = Verifier.ZERO;

            while (true) {
                List<NfsOpArg> ops = List.of(
                        new NfsOpArg.PutFh(dir),
                        new NfsOpArg.ReadDir(cookie, verifier, cfg.readDirCount(), cfg.readDirMaxCount(), want));
                Compound.Res res = connection.compound("readdir", ops);
                // NFS4ERR_NOT_SAME (10027) or NFS4ERR_BAD_COOKIE (10003): the directory changed
                if (res.status() == 10027 || res.status() == 10003) {
                    break;
                }
                connection.require(res, "READDIR '" + norm + "'");
                NfsOpRes.ReadDir chunk = (NfsOpRes.ReadDir) res.at(1);
                verifier = chunk.cookieVerifier();
                for (DirEntry entry : chunk.entries()) {
                    out.add(Nfs4FileInfo.from(entry.name(), entry.attrs().fileHandle(), entry.attrs()));
                    // The cookie of the last entry seen is the resume point of the next READDIR,
                    // together with the verifier the server returned.
                    cookie = entry.cookie();
                }
                if (chunk.eof()) {
                    return Collections.unmodifiableList(out);
                }
                // Entries were empty without eof, so the cookie would not advance and the same
                // request would repeat forever; this throws instead.
                if (chunk.entries().isEmpty()) {
                    throw new Nfs4ProtocolException("READDIR of '" + norm
                            + "' returned no entries and did not report end of directory; maxcount of "
                            + cfg.readDirMaxCount() + " may be too small for a single entry");
                }
            }

            // The first pass is attempt 0, so with MAX_READDIR_RESTARTS 3 up to 4 scans run before
            // this throws, matching the count in the message.
            if (restart >= MAX_READDIR_RESTARTS) {
                throw new Nfs4ProtocolException("directory '" + norm
                        + "' changed during every one of " + (MAX_READDIR_RESTARTS + 1) + " listing attempts");
            }
            NfsLog.debug("directory %s changed mid-listing; restarting", norm);
            restart++;
        }
    }

    /** Like {@link #list} but returns just the names. */
    public List<String> listNames(String path) throws IOException {
        List<Nfs4FileInfo> infos = list(path);
        List<String> names = new ArrayList<>(infos.size());
        for (Nfs4FileInfo info : infos) {
            names.add(info.name());
        }
        return names;
    }

    // ------------------------------------------------------------------
    //  Directory and link management
    // ------------------------------------------------------------------

    /** Creates a directory at the given path (mode 0755). The parent must already exist. */
    public void mkdir(String path) throws IOException {
        mkdir(path, 0755);
    }

    /** Creates a directory with the given mode bits (e.g. 0700). */
    public void mkdir(String path, int mode) throws IOException {
        String norm = requireNonRoot(path, "mkdir");
        FileHandle parent = resolve(Nfs4Name.parentOf(norm));
        Fattr4 attrs = Fattr4.builder().setUint(Nfs4Attr.MODE, mode).build();
        Compound.Res res = connection.compound("mkdir", List.of(
                new NfsOpArg.PutFh(parent),
                NfsOpArg.Create.directory(Nfs4Name.baseNameOf(norm), attrs)));
        connection.require(res, "CREATE directory '" + norm + "'");
        // The path and any cached descendants of a prior entry with this name are dropped from the
        // cache.
        cache.invalidate(norm);
    }

    /** Creates a directory and any missing ancestors. Succeeds if {@code path} already exists. */
    public void mkdirs(String path) throws IOException {
        String[] parts = Nfs4Name.split(path);
        StringBuilder sofar = new StringBuilder();
        for (String part : parts) {
            if (sofar.length() > 0) {
                sofar.append('/');
            }
            sofar.append(part);
            String prefix = sofar.toString();
            // An existing directory prefix is skipped, so mkdirs() on an existing path makes no
            // CREATE; an existing non-directory falls through to mkdir() and its error.
            if (!isDirectory(prefix)) {
                try {
                    mkdir(prefix);
                } catch (Nfs4FileExistsException e) {
                    // Another creator got there first.
                }
            }
        }
    }

    /** Removes the file or EMPTY directory at the given path. For a non-empty directory, see {@link #deleteRecursive}. */
    public void delete(String path) throws IOException {
        String norm = requireNonRoot(path, "delete");
        FileHandle parent = resolve(Nfs4Name.parentOf(norm));
        Compound.Res res = connection.compound("remove", List.of(
                new NfsOpArg.PutFh(parent),
                new NfsOpArg.Remove(Nfs4Name.baseNameOf(norm))));
        connection.require(res, "REMOVE '" + norm + "'");
        cache.invalidate(norm);
    }

    /** Removes a file, or a directory and everything under it. */
    public void deleteRecursive(String path) throws IOException {
        String norm = requireNonRoot(path, "deleteRecursive");
        Nfs4FileInfo info = stat(norm);
        if (info.isDirectory()) {
            // Children are removed before the directory itself, since delete() only removes an
            // empty directory.
            for (Nfs4FileInfo child : list(norm)) {
                deleteRecursive(norm + "/" + child.name());
            }
        }
        delete(norm);
    }

    /** Renames (or moves) an entry. Both paths are relative to the export root; both parents must already exist. */
    public void rename(String from, String to) throws IOException {
        String fromNorm = requireNonRoot(from, "rename");
        String toNorm = requireNonRoot(to, "rename");
        FileHandle fromParent = resolve(Nfs4Name.parentOf(fromNorm));
        FileHandle toParent = resolve(Nfs4Name.parentOf(toNorm));
        Compound.Res res = connection.compound("rename", List.of(
                new NfsOpArg.PutFh(fromParent),
                NfsOpArg.SaveFh.INSTANCE,          // source directory -> saved fh
                new NfsOpArg.PutFh(toParent),
                new NfsOpArg.Rename(Nfs4Name.baseNameOf(fromNorm), Nfs4Name.baseNameOf(toNorm))));
        connection.require(res, "RENAME '" + fromNorm + "' to '" + toNorm + "'");
        // Both names are invalidated: the source no longer exists and the target may have replaced
        // an entry with a cached handle.
        cache.invalidate(fromNorm);
        cache.invalidate(toNorm);
    }

    /** Creates a hard link at {@code linkPath} pointing to {@code existing}. Both must be on the same filesystem. */
    public void link(String existing, String linkPath) throws IOException {
        String target = normalize(existing);
        String norm = requireNonRoot(linkPath, "link");
        FileHandle targetFh = resolve(target);
        FileHandle parent = resolve(Nfs4Name.parentOf(norm));
        Compound.Res res = connection.compound("link", List.of(
                new NfsOpArg.PutFh(targetFh),
                NfsOpArg.SaveFh.INSTANCE,          // the object being linked -> saved fh
                new NfsOpArg.PutFh(parent),        // now in the target directory
                new NfsOpArg.Link(Nfs4Name.baseNameOf(norm))));
        connection.require(res, "LINK '" + norm + "' to '" + target + "'");
        cache.invalidate(norm);
    }

    /** Creates a symbolic link at {@code path} that points to {@code target}. */
    public void symlink(String path, String target) throws IOException {
        String norm = requireNonRoot(path, "symlink");
        FileHandle parent = resolve(Nfs4Name.parentOf(norm));
        Fattr4 attrs = Fattr4.builder().setUint(Nfs4Attr.MODE, 0777L).build();
        Compound.Res res = connection.compound("symlink", List.of(
                new NfsOpArg.PutFh(parent),
                NfsOpArg.Create.symlink(Nfs4Name.baseNameOf(norm), target, attrs)));
        connection.require(res, "CREATE symlink '" + norm + "'");
        cache.invalidate(norm);
    }

    /** Reads the target of the symbolic link at the given path. */
    public String readlink(String path) throws IOException {
        FileHandle fh = resolve(path);
        Compound.Res res = connection.compound("readlink", List.of(
                new NfsOpArg.PutFh(fh),
                NfsOpArg.ReadLink.INSTANCE));
        connection.require(res, "READLINK '" + path + "'");
        return ((NfsOpRes.ReadLink) res.at(1)).link();
    }

    // ------------------------------------------------------------------
    //  Metadata
    // ------------------------------------------------------------------

    public void setMode(String path, int mode) throws IOException {
        setAttributes(path, Fattr4.builder().setUint(Nfs4Attr.MODE, mode).build());
    }

    /** Sets the owner (string form, e.g. "user@domain") and group. Either may be null to leave it unchanged. */
    public void setOwner(String path, String owner, String group) throws IOException {
        Fattr4.Builder b = Fattr4.builder();
        if (owner != null) {
            b.setString(36, owner); // 36 = owner
        }
        if (group != null) {
            b.setString(37, group); // 37 = owner_group
        }
        setAttributes(path, b.build());
    }

    /** Sets the modification and access times from epoch milliseconds; pass {@code -1} to leave one unchanged. */
    public void setTimes(String path, long modifiedMillis, long accessedMillis) throws IOException {
        Fattr4.Builder b = Fattr4.builder();
        // Any negative value, not only -1, leaves the time unchanged.
        if (modifiedMillis >= 0) {
            b.set(Nfs4Attr.TIME_MODIFY_SET, SetTime.toClientTime(NfsTime.ofMillis(modifiedMillis)));
        }
        if (accessedMillis >= 0) {
            b.set(Nfs4Attr.TIME_ACCESS_SET, SetTime.toClientTime(NfsTime.ofMillis(accessedMillis)));
        }
        // With both times passed as -1 no SETATTR is sent at all.
        if (b.build().size() == 0) {
            return;
        }
        setAttributes(path, b.build());
    }

    /** Sets the size of a file, truncating or extending it. */
    public void setSize(String path, long size) throws IOException {
        setAttributes(path, Fattr4.builder().setUint(Nfs4Attr.SIZE, size).build());
    }

    /**
     * Applies an arbitrary set of attributes to the entry at the given path with SETATTR, using
     * the anonymous stateid (no active open state is required).
     */
    public void setAttributes(String path, Fattr4 attrs) throws IOException {
        FileHandle fh = resolve(path);
        Compound.Res res = connection.compound("setattr", List.of(
                new NfsOpArg.PutFh(fh),
                new NfsOpArg.SetAttr(Stateid.ANONYMOUS, attrs)));
        connection.require(res, "SETATTR '" + path + "'");
    }

    // ------------------------------------------------------------------
    //  File opening
    // ------------------------------------------------------------------

    /** Opens an existing regular file for reading. */
    public Nfs4File openRead(String path) throws IOException {
        return open(path, 1, OpenHow.noCreate()); // share access READ
    }

    /** Opens an existing regular file for reading and writing. */
    public Nfs4File openWrite(String path) throws IOException {
        return open(path, 3, OpenHow.noCreate()); // share access BOTH
    }

    /** Creates a regular file at the given path (truncating it if it exists) and opens it for read/write. */
    public Nfs4File create(String path, int mode) throws IOException {
        Fattr4 attrs = Fattr4.builder().setUint(Nfs4Attr.MODE, mode).setUint(Nfs4Attr.SIZE, 0L).build();
        return open(path, 3, OpenHow.unchecked(attrs));
    }

    /**
     * Exclusively creates a regular file; throws {@link Nfs4FileExistsException} if it exists.
     * The create verifier is random.
     */
    public Nfs4File createExclusive(String path, int mode) throws IOException {
        Fattr4 attrs = Fattr4.builder().setUint(Nfs4Attr.MODE, mode).build();
        return open(path, 3, OpenHow.exclusive(Verifier.random(), attrs));
    }

    /**
     * Opens a file with the given share-access mode and creation behavior. This is the general
     * form; prefer the {@code openRead/openWrite/create} helpers. The parent directory must exist.
     */
    public Nfs4File open(String path, int shareAccess, OpenHow how) throws IOException {
        String norm = requireNonRoot(path, "open");
        FileHandle parent = resolve(Nfs4Name.parentOf(norm));
        // Each OPEN gets its own owner, so state from separate opens of the same file never shares
        // a seqid stream.
        StateOwner owner = newOpenOwner();

        // 0x400 = want no delegation; share deny none
        Compound.Res res = connection.compound("open", List.of(
                new NfsOpArg.PutFh(parent),
                new NfsOpArg.Open(shareAccess | 0x400, 0, owner,
                        how, OpenClaim.ofName(Nfs4Name.baseNameOf(norm))),
                NfsOpArg.GetFh.INSTANCE));
        connection.require(res, "OPEN '" + norm + "'");

        NfsOpRes.Open opened = (NfsOpRes.Open) res.at(1);
        FileHandle fh = ((NfsOpRes.GetFh) res.at(2)).fileHandle();
        // The opened handle is cached under its path so later resolve() calls skip the lookup.
        cache.put(norm, fh);
        // A delegation granted anyway is returned at once; failure to return it is logged, not
        // thrown, so the open still succeeds.
        if (opened.delegation().isGranted()) {
            // No delegation was wanted; give it straight back.
            returnDelegation(fh, opened.delegation().stateid(), norm);
        }
        return new Nfs4File(this, norm, fh, opened.stateid());
    }

    /** Best-effort DELEGRETURN, for a delegation offered despite {@code WANT_NO_DELEG}. */
    private void returnDelegation(FileHandle fh, Stateid delegation, String path) {
        NfsLog.debug("server granted a delegation on %s despite WANT_NO_DELEG; returning it", path);
        try {
            connection.compound("delegreturn", List.of(
                    new NfsOpArg.PutFh(fh),
                    new NfsOpArg.DelegReturn(delegation)));
        } catch (IOException e) {
            NfsLog.warn("could not return the delegation on %s: %s", path, e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    //  Streaming
    // ------------------------------------------------------------------

    /** Opens a stream that reads the file from the start. */
    public java.io.InputStream read(String path) throws IOException {
        return new Nfs4InputStream(this, openRead(path), true);
    }

    /** Like {@link #read(String)} but starting at the given byte offset. */
    public java.io.InputStream read(String path, long startOffset) throws IOException {
        return new Nfs4InputStream(this, openRead(path), true, startOffset);
    }

    /**
     * Opens a stream that writes to the file from offset 0, truncating an existing file, creating
     * the file with mode 0644 when needed.
     */
    public java.io.OutputStream write(String path) throws IOException {
        return write(path, 0644);
    }

    public java.io.OutputStream write(String path, int mode) throws IOException {
        return new Nfs4OutputStream(this, create(path, mode), 0L, true);
    }

    /**
     * Opens a stream that writes to the file starting at {@code startOffset}. If the file does not
     * exist it is created with {@code mode}.
     *
     * @param truncate when true and the file exists, it is first truncated to {@code startOffset}
     */
    public java.io.OutputStream write(String path, long startOffset, boolean truncate, int mode) throws IOException {
        Nfs4File file;
        // Between exists() and the create or open that follows, another client may create or
        // remove the file.
        if (!exists(path)) {
            file = create(path, mode);
        } else if (truncate && startOffset == 0L) {
            // A truncate to offset 0 goes through create(), which sets size 0 in the same OPEN.
            file = create(path, mode); // a full replace: create() truncates to zero
        } else {
            file = openWrite(path);
            if (truncate) {
                try {
                    // If truncation fails the opened file is closed before the error is rethrown,
                    // so no open state is left behind.
                    file.truncate(startOffset);
                } catch (IOException e) {
                    file.close();
                    throw e;
                }
            }
        }
        return new Nfs4OutputStream(this, file, startOffset, true);
    }

    /** Opens a stream that appends to the file, creating it with mode 0644 when absent. */
    public java.io.OutputStream append(String path) throws IOException {
        Nfs4File file;
        long start;
        if (exists(path)) {
            file = openWrite(path);
            // The append offset is the size at open time; writes by others after this point are
            // not accounted for.
            start = file.stat().size();
        } else {
            file = create(path, 0644);
            start = 0L;
        }
        return new Nfs4OutputStream(this, file, start, true);
    }

    /** Copies the whole file into {@code sink}. */
    public void download(String path, OutputStream sink) throws IOException {
        try (InputStream in = read(path)) {
            in.transferTo(sink);
        }
    }

    /** Writes everything from {@code source} to the file, replacing its content. */
    public void upload(String path, InputStream source) throws IOException {
        try (OutputStream out = write(path)) {
            source.transferTo(out);
        }
    }

    // ------------------------------------------------------------------
    //  Accessors
    // ------------------------------------------------------------------

    public Nfs4Connection connection() {
        return connection;
    }

    public String exportPath() {
        return exportPath;
    }

    public FileHandle rootHandle() {
        return rootHandle;
    }

    /** Drops every cached handle and forces a fresh lookup for each path resolved again. */
    public void clearCache() {
        cache.clear();
    }

    /** Allocates a fresh {@code open} owner: every {@code OPEN} operation uses a new state owner. */
    StateOwner newOpenOwner() {
        // The counter is static, so owner names stay unique across all mounts in this process
        // sharing a client id.
        return StateOwner.of(connection.clientId(), "open/" + ownerCounter.incrementAndGet());
    }

    /** Allocates a fresh {@code lock} owner. */
    StateOwner newLockOwner() {
        return StateOwner.of(connection.clientId(), "lock/" + ownerCounter.incrementAndGet());
    }

    /**
     * Lazily-created executor for background I/O, running one virtual thread per task.
     */
    ExecutorService ioExecutor() {
        // Double-checked locking: the volatile read skips the lock once the executor exists, and
        // the recheck inside the lock ensures only one executor is ever created.
        ExecutorService e = ioExecutor;
        if (e != null) {
            return e;
        }
        synchronized (executorLock) {
            if (ioExecutor == null) {
                ioExecutor = Executors.newVirtualThreadPerTaskExecutor();
            }
            return ioExecutor;
        }
    }

    private static String requireNonRoot(String path, String operation) {
        String norm = normalize(path);
        if (norm.isEmpty()) {
            throw new IllegalArgumentException("cannot " + operation + " the export root itself");
        }
        return norm;
    }

    @Override
    public void close() {
        // This check is not atomic with the write below, so two concurrent close() calls can both
        // proceed.
        if (closed) {
            return;
        }
        closed = true;
        ExecutorService e = ioExecutor;
        if (e != null) {
            // shutdown() lets queued tasks finish; it does not wait for them before the connection
            // is closed below.
            e.shutdown();
        }
        cache.clear();
        connection.close();
    }

    @Override
    public String toString() {
        return "Nfs4Mount[" + connection.host() + ":" + exportPath + "]";
    }
}
