package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.Nfs4Attr;
import net.velledex.proto.Nfs4Name;
import net.velledex.proto.Stateid;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;

/**
 * A regular file opened with OPEN: its handle and open stateid, used by READ, WRITE, COMMIT and
 * SETATTR until {@link #close()} sends CLOSE.
 */
public final class Nfs4File implements Closeable {

    /**
     * The outcome of one WRITE.
     *
     * @param count         bytes the server accepted, possibly fewer than sent
     * @param writeVerifier the server's write verifier, compared at COMMIT
     * @param committed     UNSTABLE4 (0), DATA_SYNC4 (1) or FILE_SYNC4 (2)
     */
    public record WriteResult(int count, Verifier writeVerifier, int committed) {
        /** True when the bytes are already on stable storage and need no COMMIT. */
        public boolean isStable() {
            // Both DATA_SYNC4 and FILE_SYNC4 count as stable.
            return committed != 0;
        }
    }

    private final Nfs4Mount mount;
    private final String path;
    private final FileHandle handle;
    private final Stateid openStateid;
    /**
     * Atomic, so racing close calls send only one CLOSE.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    Nfs4File(Nfs4Mount mount, String path, FileHandle handle, Stateid openStateid) {
        this.mount = mount;
        this.path = path;
        this.handle = handle;
        this.openStateid = openStateid;
    }

    private Nfs4Connection connection() {
        return mount.connection();
    }

    /** Reads up to {@code count} bytes at {@code offset}; the result tells whether the end was reached. */
    NfsOpRes.Read read(long offset, int count) throws IOException {
        // SEQUENCE is stripped, so PUTFH is at 0 and READ at 1.
        Compound.Res res = connection().compound("read", List.of(
                new NfsOpArg.PutFh(handle),
                new NfsOpArg.Read(openStateid, offset, count)));
        connection().require(res, "READ '" + path + "' at " + offset);
        return (NfsOpRes.Read) res.at(1);
    }

    /** Writes {@code len} bytes of {@code buf} from {@code off} at {@code offset}, at most one WRITE's worth. */
    public WriteResult write(long offset, byte[] buf, int off, int len, int stable) throws IOException {
        // Sends at most maxWrite bytes, and the server may accept fewer. Callers loop on the
        // returned count: 3 MiB with a 1 MiB maxWrite sends 1 MiB.
        byte[] data = Arrays.copyOfRange(buf, off, off + Math.min(len, connection().maxWrite()));
        Compound.Res res = connection().compound("write", List.of(
                new NfsOpArg.PutFh(handle),
                new NfsOpArg.Write(openStateid, offset, stable, data)));
        connection().require(res, "WRITE '" + path + "' at " + offset);
        NfsOpRes.Write w = (NfsOpRes.Write) res.at(1);
        return new WriteResult((int) w.count(), w.writeVerifier(), w.committed());
    }

    /** COMMITs {@code count} bytes from {@code offset} (0 = to the end) and returns the write verifier. */
    public Verifier commit(long offset, long count) throws IOException {
        Compound.Res res = connection().compound("commit", List.of(
                new NfsOpArg.PutFh(handle),
                new NfsOpArg.Commit(offset, count)));
        connection().require(res, "COMMIT '" + path + "'");
        // A verifier that differs from the WRITE verifiers means the server lost uncommitted data,
        // which must be written again.
        return ((NfsOpRes.Commit) res.at(1)).writeVerifier();
    }

    /** Sets the file's size under this open. */
    public void truncate(long size) throws IOException {
        Compound.Res res = connection().compound("truncate", List.of(
                new NfsOpArg.PutFh(handle),
                new NfsOpArg.SetAttr(openStateid, Fattr4.builder().setUint(Nfs4Attr.SIZE, size).build())));
        connection().require(res, "SETATTR size of '" + path + "'");
    }

    /** The file's current attributes. */
    public Nfs4FileInfo stat() throws IOException {
        Compound.Res res = connection().compound("fstat", List.of(
                new NfsOpArg.PutFh(handle),
                new NfsOpArg.GetAttr(Nfs4FileInfo.requestedAttributes())));
        connection().require(res, "GETATTR '" + path + "'");
        // The name is the last segment of the path this file was opened under.
        return Nfs4FileInfo.from(Nfs4Name.baseNameOf(path), handle, ((NfsOpRes.GetAttr) res.at(1)).attrs());
    }

    /** The path the file was opened under, relative to the mount. */
    public String path() {
        return path;
    }

    /** Sends CLOSE for the open stateid; a second call does nothing. */
    @Override
    public void close() throws IOException {
        // The flag is set before CLOSE is sent, so a CLOSE that fails is not retried by a second
        // close.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        Compound.Res res = connection().compound("close", List.of(
                new NfsOpArg.PutFh(handle),
                new NfsOpArg.Close(openStateid)));
        connection().require(res, "CLOSE '" + path + "'");
    }
}
