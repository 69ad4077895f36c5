package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.smb2.info.FileAllInformation;
import net.garnolia.client.smb2.info.FileBasicInformation;
import net.garnolia.client.smb2.info.FileDispositionInformation;
import net.garnolia.client.smb2.info.FileEndOfFileInformation;
import net.garnolia.client.smb2.info.FileRenameInformation;
import net.garnolia.client.smb2.info.FileStandardInformation;
import net.garnolia.client.util.Hex;
import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;

/**
 * A file that is open on a share, located by a share relative path -- backslash separated,
 * {@code ""} for the root itself.
 *
 * <p>An {@code SmbFile} is a random-access handle: {@link #read}, {@link #write} and the stream
 * classes all take an explicit offset and keep no cursor. Resources should be released with
 * {@link #close()} -- or by using try-with-resources; the class is {@link java.io.Closeable}.
 *
 * <p>This class is <b>not thread safe</b>.
 */
public final class SmbFile implements Closeable {

  private static final SmbLog LOG = SmbLog.of(SmbFile.class);

  /** Output buffer length for the FILE_ALL_INFORMATION query. */
  private static final int INFO_BUFFER_SIZE = 64 * 1024;

  private final SmbDiskShare share;
  private final byte[] fileId;
  private String path;
  private final Smb2CreateResponse create;
  private boolean open = true;

  SmbFile(SmbDiskShare share, String path, byte[] fileId) {
    this(share, path, fileId, null);
  }

  SmbFile(SmbDiskShare share, String path, Smb2CreateResponse create) {
    // A null create response yields a null file id, which the length check below turns into an
    // IllegalArgumentException.
    this(share, path, create == null ? null : create.fileId, create);
  }

  SmbFile(SmbDiskShare share, String path, byte[] fileId, Smb2CreateResponse create) {
    if (share == null) {
      throw new IllegalArgumentException("share == null");
    }
    if (fileId == null || fileId.length != 16) {
      throw new IllegalArgumentException("fileId must be 16 bytes");
    }
    this.share = share;
    this.path = SmbPaths.normalize(path);
    // The id is cloned, so changing the caller's array later can't redirect requests sent on this
    // handle.
    this.fileId = fileId.clone();
    this.create = create;
  }

  /**
   * @return the 16-byte file id (a copy)
   */
  public byte[] fileId() {
    // A copy again, so callers can't change the id this handle sends with every request.
    return fileId.clone();
  }

  /**
   * @return the share relative path, backslash separated ({@code ""} for the share root);
   *     renames performed through this handle are reflected here
   */
  public String path() {
    return path;
  }

  /**
   * @return the {@link SmbDiskShare} this file was opened from
   */
  public SmbDiskShare share() {
    return share;
  }

  /**
   * @return {@code true} as long as the handle wasn't {@link #close() closed}
   */
  public boolean isOpen() {
    return open;
  }

  /**
   * @return the raw create response if the handle was obtained from one; {@code null} otherwise
   */
  Smb2CreateResponse createResponse() {
    return create;
  }

  /**
   * @return the complete metadata of the file (times, attributes, size, file id)
   * @throws IOException if the query fails or the handle is closed
   */
  public SmbFileInfo info() throws IOException {
    // 18 = FileAllInformation
    FileAllInformation all = FileAllInformation.decode(
      queryFile(18, INFO_BUFFER_SIZE));
    // The last-access time, the index number used as the file id and a null short name come only
    // from this query; FILE_ALL_INFORMATION carries no short name.
    return new SmbFileInfo(
      SmbPaths.name(path), path, all.size(), all.allocationSize(), all.attributes(),
      all.creationTime(), all.lastAccessTime(), all.lastWriteTime(), all.changeTime(),
      all.indexNumber(), null);
  }

  /**
   * Queries only the end of file offset, via FILE_STANDARD_INFORMATION.
   *
   * @return the end of file offset in bytes
   * @throws IOException if the query fails or the handle is closed
   */
  public long size() throws IOException {
    // 5 = FileStandardInformation
    byte[] buffer = queryFile(5, 64);
    return FileStandardInformation.decode(buffer).endOfFile;
  }

  /**
   * Reads from the file at an explicit offset -- blocking READ requests which are chunked to the
   * negotiated maximal read size.
   *
   * @param fileOffset the 64 bit offset in the file to read from
   * @param dst the buffer to read into
   * @param off the buffer offset of the first byte
   * @param len the number of bytes to read
   * @return the number of bytes actually read, -1 at end of file, 0 if {@code len} is 0
   * @throws IOException if the read fails or the handle is closed
   */
  public int read(long fileOffset, byte[] dst, int off, int len) throws IOException {
    checkOpen("READ");
    checkRange(dst.length, off, len);
    // A zero length returns before the offset check, so read(-1, buf, 0, 0) returns 0 and doesn't
    // throw.
    if (len == 0) {
      return 0;
    }
    if (fileOffset < 0) {
      throw new IllegalArgumentException("negative file offset: " + fileOffset);
    }
    int chunkMax = maxReadChunk();
    int total = 0;
    while (total < len) {
      int want = Math.min(chunkMax, len - total);
      Smb2ReadRequest req = new Smb2ReadRequest(fileId, fileOffset + total, want);
      // remainingBytes tells the server how much more of this read is still to come after this
      // chunk. Example: len 200000 with chunkMax 65536 sends 134464 on the first request.
      req.remainingBytes = len - total - want;
      Smb2ReadResponse resp;
      try {
        resp = (Smb2ReadResponse) send(req, "READ " + describe());
      } catch (SmbException e) {
        // End of file as an error status stops the loop instead of failing; whatever was read so
        // far is still returned.
        if (e.is(NtStatus.END_OF_FILE)) {
          break;
        }
        throw e;
      }
      int n;
      try {
        // copyInto gets want as the limit; a response longer than that fails to decode and is
        // reported as a protocol error instead of overrunning dst.
        n = resp.copyInto(dst, off + total, want);
      } catch (Smb2DecodeException e) {
        throw new SmbProtocolException("READ " + describe() + " asked for " + want
          + " bytes but the server answered with more", e);
      }
      total += n;
      // A short chunk means the file ended inside it, so further requests would only hit end of
      // file.
      if (n < want) {
        break; // end of file
      }
    }
    // 0 bytes read counts as end of file (-1); the len == 0 case already returned 0 above.
    return total == 0 ? -1 : total;
  }

  /**
   * Writes to the file at an explicit offset -- blocking WRITE requests which are chunked to the
   * negotiated maximal write size.
   *
   * @param fileOffset the 64 bit offset in the file to write to
   * @param src the data to write
   * @param off the data offset of the first byte
   * @param len the number of bytes to write
   * @throws IOException if the write fails, the handle is closed or the server writes nothing
   */
  public void write(long fileOffset, byte[] src, int off, int len) throws IOException {
    checkOpen("WRITE");
    checkRange(src.length, off, len);
    if (len == 0) {
      return;
    }
    if (fileOffset < 0) {
      throw new IllegalArgumentException("negative file offset: " + fileOffset);
    }
    int chunkMax = maxWriteChunk();
    int done = 0;
    while (done < len) {
      int want = Math.min(chunkMax, len - done);
      Smb2WriteRequest req = new Smb2WriteRequest(fileId, fileOffset + done, src, off + done, want);
      req.remainingBytes = len - done - want;
      Smb2WriteResponse resp = (Smb2WriteResponse) send(req, "WRITE " + describe());
      // The count is cast before the check; a value above the int range can wrap and then pass or
      // fail the check at random.
      int n = (int) resp.count;
      // Zero bytes written would leave done unchanged and loop forever, and more than offered
      // would skip data; both fail instead.
      if (n <= 0 || n > want) {
        throw new SmbProtocolException("WRITE " + describe() + ": the server reported " + resp.count
          + " bytes written of the " + want + " offered");
      }
      done += n;
    }
  }

  /**
   * Starts one asynchronous read -- sends one READ request and returns without waiting for the
   * answer, which is awaited by the returned handle. Used by {@link SmbInputStream}.
   *
   * <p>At most one chunk of the negotiated maximal read size is read.
   *
   * @param fileOffset the 64 bit offset in the file to read from
   * @param dst the buffer to read into -- must stay untouched until this read was awaited
   * @param off the buffer offset of the first byte
   * @param len the number of bytes to read
   * @return a handle waiting for the answer
   * @throws IOException if the request can't be sent
   */
  SmbInputStream.Source.Pending startRead(long fileOffset, byte[] dst, int off, int len)
      throws IOException {
    checkOpen("READ");
    checkRange(dst.length, off, len);
    if (fileOffset < 0) {
      throw new IllegalArgumentException("negative file offset: " + fileOffset);
    }
    // Unlike read, the offset is checked before the zero-length shortcut here.
    if (len == 0) {
      return () -> 0;
    }
    // Only one chunk is requested; the caller gets a smaller count back and has to start another
    // read for the rest.
    int want = Math.min(len, maxReadChunk());
    Smb2ReadRequest req = new Smb2ReadRequest(fileId, fileOffset, want);
    // The request is sent now; the lambda only waits for the answer, so several reads can be in
    // flight at once.
    SmbConnection.Exchange exchange = share.sendAsync(req, "READ " + describe());
    return () -> {
      Smb2ReadResponse resp;
      try {
        resp = (Smb2ReadResponse) exchange.await();
      } catch (SmbException e) {
        if (e.is(NtStatus.END_OF_FILE)) {
          return -1;
        }
        throw e;
      }
      // An empty response counts as end of file just like the error status, so the stream never
      // sees a read of 0.
      if (resp.dataLength == 0) {
        return -1;
      }
      try {
        return resp.copyInto(dst, off, want);
      } catch (Smb2DecodeException e) {
        throw new SmbProtocolException("READ " + describe() + " asked for " + want
          + " bytes but the server answered with more", e);
      }
    };
  }

  /**
   * Starts one asynchronous write -- sends one WRITE request and returns without waiting for the
   * answer, which is awaited by the returned handle. Used by {@link SmbOutputStream}.
   *
   * <p>At most one chunk of the negotiated maximal write size is written.
   *
   * @param fileOffset the 64 bit offset in the file to write to
   * @param src the data to write -- must stay untouched until this write was awaited
   * @param off the data offset of the first byte
   * @param len the number of bytes to write
   * @return a handle waiting for the answer
   * @throws IOException if the request can't be sent
   */
  SmbOutputStream.Sink.Pending startWrite(long fileOffset, byte[] src, int off, int len)
      throws IOException {
    checkOpen("WRITE");
    checkRange(src.length, off, len);
    if (fileOffset < 0) {
      throw new IllegalArgumentException("negative file offset: " + fileOffset);
    }
    if (len == 0) {
      return () -> 0;
    }
    int want = Math.min(len, maxWriteChunk());
    Smb2WriteRequest req = new Smb2WriteRequest(fileId, fileOffset, src, off, want);
    // Tells the server how many bytes of this write follow after this single chunk.
    req.remainingBytes = len - want;
    SmbConnection.Exchange exchange = share.sendAsync(req, "WRITE " + describe());
    return () -> {
      Smb2WriteResponse resp = (Smb2WriteResponse) exchange.await();
      long n = resp.count;
      // Unlike write, a count of 0 is accepted here; the stream that awaits it decides what a
      // zero-byte write means.
      if (n < 0 || n > want) {
        throw new SmbProtocolException("WRITE " + describe() + ": the server reported " + resp.count
          + " bytes written of the " + want + " offered");
      }
      return (int) n;
    };
  }

  /**
   * How many requests to keep in flight for a stream that moves chunks of {@code chunkSize} bytes,
   * as the connection decides from the config's {@link SmbConfig#pipelineDepth() depth}.
   */
  int pipelineDepth(int chunkSize) {
    // The connection gets the final say; the configured depth is only a request.
    return share.session().connection().pipelineDepth(config().pipelineDepth(), chunkSize);
  }

  /**
   * Flushes the server side write cache for this file to the storage.
   *
   * @throws IOException if the flush fails or the handle is closed
   */
  public void flush() throws IOException {
    checkOpen("FLUSH");
    send(new Smb2FlushRequest(fileId), "FLUSH " + describe());
  }

  /**
   * Sets the end of file offset -- truncates or extends the file.
   *
   * @param size the new end of file offset in bytes, {@code >= 0}
   * @throws IOException if the operation fails or the handle is closed
   */
  public void setSize(long size) throws IOException {
    if (size < 0) {
      throw new IllegalArgumentException("negative size: " + size);
    }
    // 20 = FileEndOfFileInformation
    setFileInfo(20,
      new FileEndOfFileInformation(size).encode(), "set size of " + describe());
  }

  /**
   * Sets the file times -- -1 as well as 0 leave a single time unchanged on the server.
   *
   * @param created the creation time in epoch millis, or -1
   * @param lastAccess the last access time in epoch millis, or -1
   * @param lastWrite the last write time in epoch millis, or -1
   * @throws IOException if the operation fails or the handle is closed
   */
  public void setTimes(long created, long lastAccess, long lastWrite) throws IOException {
    // A -1 time becomes 0, which the server reads as leaving that time unchanged. The trailing 0
    // leaves the attributes alone as well.
    FileBasicInformation basic = FileBasicInformation.forTimes(
      unchangedToZero(created), unchangedToZero(lastAccess), unchangedToZero(lastWrite), 0);
    // 4 = FileBasicInformation
    setFileInfo(4, basic.encode(),
      "set times of " + describe());
  }

  /**
   * Renames the file. The handle keeps working afterwards and reflects the new
   * {@link #path() path}.
   *
   * @param newPath the new share relative path, backslash separated
   * @param replaceExisting whether an existing target may be replaced
   * @throws IOException if the operation fails or the handle is closed
   */
  public void rename(String newPath, boolean replaceExisting) throws IOException {
    String target = SmbPaths.normalize(newPath);
    // An empty normalized path would mean the share root, which can't be a rename target.
    if (target.isEmpty()) {
      throw new IllegalArgumentException("rename target is empty");
    }
    // 10 = FileRenameInformation
    setFileInfo(10,
      new FileRenameInformation(target, replaceExisting).encode(),
      "rename " + describe() + " to " + target);
    // The path is updated only after the server accepted the rename, so a failed rename leaves
    // path() unchanged.
    path = target;
  }

  /**
   * Marks the file for deletion -- the deletion itself happens when the file is closed.
   *
   * @throws IOException if the operation fails or the handle is closed
   */
  public void deleteOnClose() throws IOException {
    // 13 = FileDispositionInformation
    setFileInfo(13,
      FileDispositionInformation.delete().encode(), "delete " + describe());
  }

  /**
   * @return a stream reading sequentially from the given offset
   */
  public InputStream inputStream(long offset) {
    return new SmbInputStream(this, offset, false);
  }

  /**
   * @return a stream writing sequentially from the given offset
   */
  public OutputStream outputStream(long offset) {
    return new SmbOutputStream(this, offset, false);
  }

  /**
   * Closes the handle at the server -- subsequent operations throw. Idempotent and never throws:
   * a failing CLOSE is only logged on debug level.
   */
  @Override
  public void close() {
    if (!open) {
      return;
    }
    // The flag is cleared before sending, so even a failed CLOSE leaves the handle closed and a
    // second close() returns at once.
    open = false;
    try {
      // The shorter teardown timeout keeps close() from blocking for the normal request timeout
      // when the connection is going away.
      send(new Smb2CloseRequest(fileId), "CLOSE " + describe(), SmbConnection.teardownTimeoutMs());
    } catch (IOException | RuntimeException e) {
      LOG.debug("CLOSE of {0} failed: {1}", describe(), String.valueOf(e));
    }
  }

  private static long unchangedToZero(long epochMillis) {
    // Only -1 is mapped; 0 passes through unchanged and means "unchanged" to the server as well.
    return epochMillis == -1L ? 0 : epochMillis;
  }

  /**
   * Queries one information class of this file (info type 1 = SMB2_0_INFO_FILE).
   */
  private byte[] queryFile(int fileInfoClass, int outputBufferLength) throws IOException {
    checkOpen("QUERY_INFO");
    Smb2QueryInfoRequest req = new Smb2QueryInfoRequest(
      fileId, 1, fileInfoClass, outputBufferLength);
    Smb2QueryInfoResponse resp = (Smb2QueryInfoResponse) send(req, "QUERY_INFO " + describe());
    return resp.buffer;
  }

  private void setFileInfo(int fileInfoClass, byte[] buffer, String operation) throws IOException {
    checkOpen("SET_INFO");
    send(new Smb2SetInfoRequest(fileId, 1, fileInfoClass, buffer), operation);
  }

  private Smb2Response send(Smb2Request req, String operation) throws IOException {
    return share.send(req, operation);
  }

  private Smb2Response send(Smb2Request req, String operation, long timeoutMs) throws IOException {
    return share.send(req, operation, timeoutMs);
  }

  private SmbConfig config() {
    return share.session().connection().config();
  }

  /** Largest read chunk: the smaller of the configured and the negotiated size, at least 1. */
  private int maxReadChunk() {
    SmbConnection c = share.session().connection();
    // The result is at least 1 even if either size is 0 or negative, so the read loops always make
    // progress.
    return Math.max(1, Math.min(config().maxReadSize(), c.maxReadSize()));
  }

  private int maxWriteChunk() {
    SmbConnection c = share.session().connection();
    // The same lower bound of 1 as for reads, so a zero write size can't stall write().
    return Math.max(1, Math.min(config().maxWriteSize(), c.maxWriteSize()));
  }

  int streamBufferSize() {
    // A configured size of 0 or less still gives a one-byte stream buffer.
    return Math.max(1, config().streamBufferSize());
  }

  private void checkOpen(String operation) throws IOException {
    if (!open) {
      throw new SmbException(operation + " on " + describe() + ": the handle is closed");
    }
  }

  private static void checkRange(int arrayLength, int off, int len) {
    // Written as off > arrayLength - len so the sum off + len can't overflow. Example: off 10, len
    // Integer.MAX_VALUE, length 20 fails the check, where off + len would wrap negative.
    if (off < 0 || len < 0 || off > arrayLength - len) {
      throw new IndexOutOfBoundsException(
        "range " + off + "+" + len + " is outside a " + arrayLength + "-byte array");
    }
  }

  String describe() {
    return share.unc(path);
  }

  @Override
  public String toString() {
    // Only the first 8 of the 16 id bytes are shown, enough to tell handles apart in logs.
    return "SmbFile[" + describe() + " id=" + Hex.encode(Arrays.copyOf(fileId, 8))
      + (open ? "" : " closed") + "]";
  }
}
