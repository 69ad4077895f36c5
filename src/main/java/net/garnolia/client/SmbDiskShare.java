package net.garnolia.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.garnolia.client.smb2.Smb2CloseRequest;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.smb2.Smb2FlushRequest;
import net.garnolia.client.smb2.Smb2IoctlResponse;
import net.garnolia.client.smb2.Smb2QueryDirectoryRequest;
import net.garnolia.client.smb2.Smb2QueryDirectoryResponse;
import net.garnolia.client.smb2.Smb2QueryInfoRequest;
import net.garnolia.client.smb2.Smb2QueryInfoResponse;
import net.garnolia.client.smb2.Smb2ReadRequest;
import net.garnolia.client.smb2.Smb2ReadResponse;
import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2SetInfoRequest;
import net.garnolia.client.smb2.Smb2WriteRequest;
import net.garnolia.client.smb2.Smb2WriteResponse;
import net.garnolia.client.smb2.info.FileBasicInformation;
import net.garnolia.client.smb2.info.FileDirectoryEntry;
import net.garnolia.client.smb2.info.FileDispositionInformation;
import net.garnolia.client.smb2.info.FileEndOfFileInformation;
import net.garnolia.client.smb2.info.FileInternalInformation;
import net.garnolia.client.smb2.info.FileNetworkOpenInformation;
import net.garnolia.client.smb2.info.FileRenameInformation;
import net.garnolia.client.smb2.info.FsAttributeInformation;
import net.garnolia.client.smb2.info.FsFullSizeInformation;
import net.garnolia.client.smb2.info.FsSizeInformation;
import net.garnolia.client.smb2.info.FsVolumeInformation;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.SmbLog;
import net.garnolia.client.util.SmbPaths;

/**
 * A file tree on a server: the usual kind of SMB share.
 *
 * <p>
 * Paths are relative to the share root and may use either separator.
 *
 * The methods are split between two shapes of work. The path-based ones (delete, rename, list, the time and size
 * setters) each open what they need, do the one job, and close it again, so no handle outlives them. The
 * {@linkplain SmbFile streams} hold an open handle for as long as they are open.
 *
 * <p>
 * An absent remote object is reported with {@code STATUS_OBJECT_NAME_NOT_FOUND}, {@code STATUS_OBJECT_PATH_NOT_FOUND}
 * or {@code STATUS_NO_SUCH_FILE}. Failures are reported as {@link SmbException} with the operation and the path in the
 * message.
 *
 * <p>
 * DFS referrals met by a CREATE are resolved inside {@link #createHandle}.
 *
 * <p>
 * Directory listing asks for {@code FileIdBothDirectoryInformation} and retries once with
 * {@code FileBothDirectoryInformation} if the server rejects the class.
 */
public final class SmbDiskShare extends SmbShare {

	private static final SmbLog LOG = SmbLog.of(SmbDiskShare.class);

	/**
	 * The smallest READ/WRITE chunk and directory buffer that will be used.
	 */
	private static final int MIN_CHUNK = 4096;

	/**
	 * The largest array Java will reliably allocate.
	 */
	private static final int MAX_ARRAY = Integer.MAX_VALUE - 8;

	/**
	 * {@code SRV_COPYCHUNK_COPY} header: the resume key, the chunk count, and a reserved word that has to be zero.
	 */
	private static final int COPYCHUNK_HEADER = 32;

	/**
	 * Each {@code SRV_COPYCHUNK} is 24 bytes: source offset, target offset, length, and a reserved word.
	 */
	private static final int COPYCHUNK_ENTRY = 24;

	/**
	 * The length of the {@code ResumeKey} returned by {@code FSCTL_SRV_REQUEST_RESUME_KEY}.
	 */
	private static final int RESUME_KEY_LENGTH = 24;

	/**
	 * How deep {@link #rmdir} recursion is allowed to descend.
	 * <p>
	 * A guard against a cyclic or absurdly deep tree; hitting the limit is reported as a failure rather than being
	 * taken for a finished directory.
	 */
	static final int MAX_RECURSION_DEPTH = 256;

	SmbDiskShare(SmbSession session, String shareName, int treeId, boolean encrypted, boolean dfs) {
		super(session, shareName, treeId, encrypted, dfs);
	}

	// ===== Queries ===========================================================

	/**
	 * Tests whether a path resolves, following DFS referrals.
	 * <p>
	 * A failed DFS resolution is an error rather than an absent file.
	 */
	public boolean exists(String path) throws IOException {
		// Since statOrNull rethrows anything but the absent statuses, exists can throw rather than
		// return false.
		return statOrNull(path) != null;
	}

	/**
	 * Reads one object's attributes: opens it for {@code FILE_READ_ATTRIBUTES}, queries
	 * {@code FileNetworkOpenInformation} and {@code FileInternalInformation} (the file id), and closes it again.
	 *
	 * @throws SmbException with {@code OBJECT_NAME_NOT_FOUND} or {@code OBJECT_PATH_NOT_FOUND} when the object does
	 *                      not exist
	 */
	public SmbFileInfo stat(String path) throws IOException {
		String wire = SmbPaths.normalize(path);
		// SYNCHRONIZE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN
		Smb2CreateResponse open = createHandle(wire, 0x00100080, 0x80, 7, 1, 0);
		try {
			// SMB2_0_INFO_FILE, FileNetworkOpenInformation (34), 56 bytes
			byte[] raw = queryInfo(open.fileId, 1, 34, 56, "QUERY_INFO " + unc(wire));
			FileNetworkOpenInformation info = FileNetworkOpenInformation.decode(raw);
			// FileInternalInformation (6), 8 bytes: the file id, which the network-open class lacks
			long fileId = FileInternalInformation.decode(queryInfo(open.fileId, 1, 6, 8, "QUERY_INFO " + unc(wire)))
					.indexNumber;
			return new SmbFileInfo(displayName(wire), wire, info.endOfFile, info.allocationSize, info.fileAttributes,
					info.creationTime, info.lastAccessTime, info.lastWriteTime, info.changeTime, fileId, "");
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	/**
	 * Like {@link #stat}, but an absent object is {@code null} rather than an exception.
	 * <p>
	 * Only the not-found statuses are absorbed. A sharing violation, an invalid parameter, or an access denial
	 * propagate untouched.
	 */
	public SmbFileInfo statOrNull(String path) throws IOException {
		try {
			return stat(path);
		} catch (SmbException e) {
			// Only the three absent statuses become null. A DFS failure, a sharing violation or an
			// access denial are rethrown.
			if (isAbsent(e.status())) {
				return null;
			}
			throw e;
		}
	}

	private static boolean isAbsent(int status) {
		// STATUS_OBJECT_NAME_NOT_FOUND, STATUS_NO_SUCH_FILE, STATUS_OBJECT_PATH_NOT_FOUND
		return status == 0xC0000034 || status == 0xC000000F || status == 0xC000003A;
	}

	// ===== Enumeration =======================================================

	/** Lists every entry in a directory. */
	public List<SmbFileInfo> list(String path) throws IOException {
		return list(path, "*");
	}

	/**
	 * Lists every entry in a directory matching a wildcard.
	 * <p>
	 * Collects what {@link #list(String, String, Consumer) the streaming form} delivers.
	 *
	 * @param pattern wildcard such as {@code *.txt}; use {@code *} for everything
	 */
	public List<SmbFileInfo> list(String path, String pattern) throws IOException {
		final List<SmbFileInfo> out = new ArrayList<>();
		list(path, pattern, out::add);
		return out;
	}

	/**
	 * Streams the entries of a directory to a consumer without holding them all at once, one server page at a time.
	 * <p>
	 * Entries are delivered in directory order and the {@code .} and {@code ..} pseudo-entries are skipped.
	 * Enumeration ends with {@code STATUS_NO_MORE_FILES} or an empty page.
	 */
	public void list(String path, String pattern, Consumer<SmbFileInfo> sink) throws IOException {
		// A null sink is refused before any handle is opened, so nothing has to be closed.
		if (sink == null) {
			throw new IllegalArgumentException("sink == null");
		}
		String wire = SmbPaths.normalize(path);
		// A missing or empty pattern means everything.
		String search = (pattern == null || pattern.isEmpty()) ? "*" : pattern;

		// Opened FILE_DIRECTORY_FILE, so QUERY_DIRECTORY is never pointed at a file.
		// SYNCHRONIZE | FILE_READ_ATTRIBUTES | FILE_LIST_DIRECTORY, FILE_ATTRIBUTE_DIRECTORY, share all, FILE_OPEN
		Smb2CreateResponse open = createHandle(wire, 0x00100081, 0x10, 7, 1, 1);
		try {
			enumerate(open.fileId, wire, search, sink);
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	private void enumerate(byte[] fileId, String dir, String pattern, Consumer<SmbFileInfo> sink)
			throws IOException {
		// FileIdBothDirectoryInformation
		int infoClass = 37;
		// The buffer is the smaller of the configured and negotiated transact sizes, but never
		// below MIN_CHUNK. For example, limits of 65536 and 8388608 give 65536.
		int bufferSize = Math.max(MIN_CHUNK, Math.min(config().transactBufferSize(), connection().maxTransactSize()));

		String operation = "QUERY_DIRECTORY " + unc(dir);
		boolean first = true;
		boolean downgraded = false;
		for (;;) {
			Smb2QueryDirectoryRequest req = new Smb2QueryDirectoryRequest(fileId, infoClass, pattern, bufferSize);
			// Only the first request sets restart-scans. The downgrade retry is also made while
			// first is still true, so it restarts the scan from the beginning.
			if (first) {
				// SMB2_RESTART_SCANS
				req.flags = 1;
			}

			Smb2QueryDirectoryResponse resp;
			try {
				resp = (Smb2QueryDirectoryResponse) send(req, operation);
			} catch (SmbException e) {
				// STATUS_NO_MORE_FILES ends the enumeration.
				if (e.status() == 0x80000006) {
					return;
				}
				// STATUS_NO_SUCH_FILE on the first fetch means nothing matched.
				if (first && e.status() == 0xC000000F) {
					return;
				}
				// A server that does not know this class answers STATUS_INVALID_INFO_CLASS. Only ever tried
				// once, before anything has been delivered, so a caller never sees the same entry twice.
				if (first && !downgraded && e.status() == 0xC0000003 && infoClass == 37) {
					LOG.debug("{0} rejected FileIdBothDirectoryInformation; retrying {1} with FileBothDirectoryInformation",
							connection().host(), unc(dir));
					// FileBothDirectoryInformation
					infoClass = 3;
					downgraded = true;
					continue;
				}
				throw e;
			}
			// From this point an error on a later page is thrown rather than downgraded.
			// STATUS_NO_SUCH_FILE on a later page is thrown as well.
			first = false;

			List<FileDirectoryEntry> entries = FileDirectoryEntry.decodeAll(resp.buffer, infoClass);
			if (entries.isEmpty()) {
				return;
			}
			for (FileDirectoryEntry entry : entries) {
				if (entry.isDotEntry()) {
					continue;
				}
				sink.accept(toInfo(dir, entry));
			}
		}
	}

	private static SmbFileInfo toInfo(String dir, FileDirectoryEntry e) {
		return new SmbFileInfo(e.name, SmbPaths.join(dir, e.name), e.size, e.allocationSize, e.attributes, e.creationTime,
				e.lastAccessTime, e.lastWriteTime, e.changeTime, e.fileId, e.shortName);
	}

	// ===== Mutation ==========================================================

	/**
	 * Creates a directory. Fails with {@code OBJECT_NAME_COLLISION} if it already exists.
	 */
	public void mkdir(String path) throws IOException {
		String wire = SmbPaths.normalize(path);
		if (wire.isEmpty()) {
			// The share root always exists and is not a child that can be created.
			throw new IllegalArgumentException("cannot create the share root");
		}
		// SYNCHRONIZE | FILE_READ_ATTRIBUTES | FILE_LIST_DIRECTORY, FILE_ATTRIBUTE_DIRECTORY, share all, FILE_CREATE
		Smb2CreateResponse open = createHandle(wire, 0x00100081, 0x10, 7, 2, 1);
		// The handle is only opened to create the directory, so it is closed straight away. A
		// failed close is only logged.
		closeHandle(open.fileId, wire);
	}

	/**
	 * Creates a directory and every missing ancestor first, like {@code mkdir -p}.
	 * <p>
	 * An ancestor that already exists is not an error: each level is tried in turn, and a name collision means the
	 * level is already there.
	 */
	public void mkdirs(String path) throws IOException {
		String wire = SmbPaths.normalize(path);
		if (wire.isEmpty()) {
			return; // share root, which always exists
		}

		StringBuilder sofar = new StringBuilder(wire.length());
		// wire.split on backslash assumes that normalize has already turned every separator into a
		// backslash. Empty segments, such as those from doubled separators, are skipped.
		for (String segment : wire.split("\\\\")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (sofar.length() > 0) {
				sofar.append('\\');
			}
			sofar.append(segment);
			try {
				mkdir(sofar.toString());
			} catch (SmbException e) {
				// STATUS_OBJECT_NAME_COLLISION: this level already exists.
				if (e.status() != 0xC0000035) {
					throw e;
				}
			}
		}
	}

	/**
	 * Deletes a directory, optionally together with everything inside it, walking the tree depth-first.
	 * <p>
	 * Symbolic links and mount points inside the tree are removed themselves, never followed.
	 */
	public void rmdir(String path, boolean recursive) throws IOException {
		String wire = SmbPaths.normalize(path);
		if (wire.isEmpty()) {
			throw new IllegalArgumentException("cannot remove the share root");
		}
		if (recursive) {
			// If the named directory is itself a reparse point, only the link is removed and nothing
			// behind it is enumerated or deleted. Its attributes are read without following it,
			// before anything is enumerated.
			int own = attributesWithoutFollowing(wire);
			// FILE_ATTRIBUTE_REPARSE_POINT
			if ((own & 0x400) != 0) {
				// FILE_ATTRIBUTE_DIRECTORY
				deleteReparsePoint(wire, (own & 0x10) != 0);
				return;
			}
		}
		rmdirTree(wire, recursive, 0);
	}

	private void rmdirTree(String wire, boolean recursive, int depth) throws IOException {
		// The check uses >, so depths 0 through 256 are walked, which is 257 levels counting the
		// named directory.
		if (depth > MAX_RECURSION_DEPTH) {
			// Refuse rather than recurse into whatever the server keeps handing back, and do not count
			// an unfinished walk as a directory that is now empty.
			throw new SmbException(
					"refusing to recurse past " + MAX_RECURSION_DEPTH + " levels below " + unc(wire)
							+ "; the tree is cyclic or absurdly deep");
		}
		if (recursive) {
			for (SmbFileInfo child : list(wire)) {
				// Symlinks are checked before isDirectory. A directory link is therefore removed
				// as a link and not entered.
				if (child.isSymlink()) {
					// Remove the link itself rather than walking into what it points at.
					deleteReparsePoint(child.path(), child.isDirectory());
				} else if (child.isDirectory()) {
					rmdirTree(child.path(), true, depth + 1);
				} else {
					delete(child.path());
				}
			}
		}
		// FILE_DIRECTORY_FILE
		deleteEntry(wire, 1);
	}

	/**
	 * Removes a symbolic link or mount point itself, and never what it points at.
	 */
	private void deleteReparsePoint(String wire, boolean directory) throws IOException {
		// A directory link has to be opened as a directory: FILE_DIRECTORY_FILE or FILE_NON_DIRECTORY_FILE.
		int typeOption = directory ? 1 : 64;
		LOG.debug("removing the reparse point {0} itself rather than its target", unc(wire));
		// FILE_OPEN_REPARSE_POINT: open the link, not its target.
		deleteEntry(wire, typeOption | 0x200000);
	}

	/**
	 * Returns the attributes of the entry itself, opened without following reparse points, or 0 if it cannot be
	 * opened that way.
	 */
	private int attributesWithoutFollowing(String wire) {
		// The attributes come back in the CREATE response, so the open alone answers the question.
		Smb2CreateResponse open;
		try {
			// SYNCHRONIZE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN, FILE_OPEN_REPARSE_POINT
			open = createHandle(wire, 0x00100080, 0x80, 7, 1, 0x200000);
		} catch (IOException | RuntimeException e) {
			// Fall back to the ordinary walk.
			LOG.debug("could not open {0} without following reparse points: {1}", unc(wire), String.valueOf(e));
			return 0;
		}
		try {
			return open.fileAttributes;
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	/**
	 * Deletes a file.
	 * <p>
	 * Opens it for {@code DELETE}, sets the delete disposition, and closes it; the server removes it on close.
	 *
	 * @throws SmbException with {@code OBJECT_NAME_NOT_FOUND} if absent, {@code FILE_IS_A_DIRECTORY} if passed a
	 *                      directory
	 */
	public void delete(String path) throws IOException {
		String wire = SmbPaths.normalize(path);
		if (wire.isEmpty()) {
			throw new IllegalArgumentException("cannot delete the share root");
		}
		// FILE_NON_DIRECTORY_FILE
		deleteEntry(wire, 64);
	}

	/**
	 * Opens an entry, arms it for deletion, and closes it.
	 * <p>
	 * The open carries the caller's options, so a symbolic link opened with {@code FILE_OPEN_REPARSE_POINT} is deleted
	 * as the link. A read-only entry is retried once after clearing its read-only attribute.
	 */
	private void deleteEntry(String wire, int typeOption) throws IOException {
		try {
			armAndClose(wire, typeOption);
		} catch (SmbException e) {
			// STATUS_CANNOT_DELETE: the entry is read-only. Clear that and try once more.
			if (e.status() != 0xC0000121 || !clearReadOnly(wire)) {
				throw e;
			}
			LOG.debug("cleared the read-only attribute on {0} and retried the delete", unc(wire));
			armAndClose(wire, typeOption);
		}
	}

	private void armAndClose(String wire, int typeOption) throws IOException {
		// DELETE is what SET_INFO(FileDispositionInformation) needs.
		// SYNCHRONIZE | DELETE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN
		Smb2CreateResponse open = createHandle(wire, 0x00110080, 0x80, 7, 1, typeOption);

		boolean armed = false;
		try {
			// SMB2_0_INFO_FILE, FileDispositionInformation (13)
			setInfo(open.fileId, 1, 13, new FileDispositionInformation(true).encode(), "SET_INFO delete " + unc(wire));
			armed = true;
		} finally {
			// When SET_INFO fails, nothing was armed, so the ordinary close (which only logs) is
			// enough. Once the handle is armed, only the checked close below closes it.
			if (!armed) {
				closeHandle(open.fileId, wire);
			}
		}

		// The delete happens on this close, so its failure is reported rather than only logged.
		send(new Smb2CloseRequest(open.fileId), "CLOSE " + unc(wire), SmbConnection.teardownTimeoutMs());
	}

	/**
	 * Clears the read-only attribute from an entry.
	 *
	 * @return whether there was anything to clear
	 */
	private boolean clearReadOnly(String wire) {
		try {
			SmbFileInfo info = statOrNull(wire);
			if (info == null || !info.isReadOnly()) {
				return false;
			}
			// FILE_ATTRIBUTE_READONLY
			int attributes = info.attributes() & ~1;
			// Zero would be a request to change nothing, so a file whose only attribute was
			// read-only is written as FILE_ATTRIBUTE_NORMAL.
			setAttributes(wire, attributes == 0 ? 0x80 : attributes);
			return true;
		} catch (IOException | RuntimeException e) {
			// The caller reports the original delete failure instead.
			LOG.debug("could not clear the read-only attribute on {0}: {1}", unc(wire), String.valueOf(e));
			return false;
		}
	}

	/**
	 * Deletes an object only if it exists, absorbing only the absent cases (OBJECT_NAME_NOT_FOUND,
	 * OBJECT_PATH_NOT_FOUND, NO_SUCH_FILE). A sharing violation, a directory, or an access denial still throws.
	 */
	public void deleteIfExists(String path) throws IOException {
		try {
			delete(path);
		} catch (SmbException e) {
			if (!isAbsent(e.status())) {
				throw e;
			}
		}
	}

	/** Renames (moves) an object within the share. */
	public void rename(String from, String to, boolean replaceExisting) throws IOException {
		String src = SmbPaths.normalize(from);
		String dst = SmbPaths.normalize(to);
		if (src.isEmpty() || dst.isEmpty()) {
			throw new IllegalArgumentException("rename needs a source and a destination path");
		}

		// DELETE needed for SET_INFO(FileRenameInformation).
		// SYNCHRONIZE | DELETE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN
		Smb2CreateResponse open = createHandle(src, 0x00110080, 0x80, 7, 1, 0);
		try {
			// SMB2_0_INFO_FILE, FileRenameInformation (10)
			setInfo(open.fileId, 1, 10,
					new FileRenameInformation(dst, replaceExisting).encode(), "SET_INFO rename " + unc(src) + " -> " + unc(dst));
		} finally {
			closeHandle(open.fileId, src);
		}
	}

	// ===== Setters ===========================================================

	/**
	 * Sets the creation, last-access and last-write times. Passing {@code -1} for a timestamp leaves it unchanged.
	 */
	public void setTimes(String path, long created, long lastAccess, long lastWrite) throws IOException {
		String wire = SmbPaths.normalize(path);
		// The last argument is 0, so the change time is never altered by this setter.
		FileBasicInformation info = FileBasicInformation.forTimes(unchanged(created), unchanged(lastAccess), unchanged(lastWrite), 0L);
		applyBasicInfo(wire, info, "SET_INFO times " + unc(wire));
	}

	/**
	 * {@code FILE_BASIC_INFORMATION} has no "leave unchanged" value other than zero.
	 */
	private static long unchanged(long millis) {
		// -1 is mapped to 0, because 0 is the only "leave unchanged" value in
		// FILE_BASIC_INFORMATION. A real timestamp of 0 therefore cannot be set either.
		return millis == -1L ? 0L : millis;
	}

	/**
	 * Sets the file attributes (e.g. read-only, hidden).
	 */
	public void setAttributes(String path, int fileAttributes) throws IOException {
		String wire = SmbPaths.normalize(path);
		applyBasicInfo(wire, FileBasicInformation.forAttributes(fileAttributes), "SET_INFO attributes " + unc(wire));
	}

	private void applyBasicInfo(String wire, FileBasicInformation info, String operation)
			throws IOException {
		// SYNCHRONIZE | FILE_WRITE_ATTRIBUTES | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN
		Smb2CreateResponse open = createHandle(wire, 0x00100180, 0x80, 7, 1, 0);
		try {
			// SMB2_0_INFO_FILE, FileBasicInformation (4)
			setInfo(open.fileId, 1, 4, info.encode(),
					operation);
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	/**
	 * Truncates or extends a file to an exact size.
	 *
	 * @throws IllegalArgumentException if size is negative
	 */
	public void truncate(String path, long size) throws IOException {
		if (size < 0) {
			throw new IllegalArgumentException("negative size " + size);
		}
		String wire = SmbPaths.normalize(path);
		// SET_INFO(END_OF_FILE) needs FILE_WRITE_DATA.
		// SYNCHRONIZE | FILE_READ_ATTRIBUTES | FILE_WRITE_DATA, FILE_ATTRIBUTE_NORMAL, FILE_SHARE_READ, FILE_OPEN,
		// FILE_NON_DIRECTORY_FILE
		Smb2CreateResponse open = createHandle(wire, 0x00100082, 0x80, 1, 1, 64);
		try {
			// SMB2_0_INFO_FILE, FileEndOfFileInformation (20)
			setInfo(open.fileId, 1, 20,
					new FileEndOfFileInformation(size).encode(), "SET_INFO end-of-file " + unc(wire));
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	// ===== Whole-file convenience ============================================

	/**
	 * Reads an entire file into memory.
	 * <p>
	 * Intended for small objects. For anything large prefer {@link #download(String, OutputStream)} or
	 * {@link #openInputStream(String)}.
	 */
	public byte[] readAllBytes(String path) throws IOException {
		String wire = SmbPaths.normalize(path);
		Smb2CreateResponse open = openForReadHandle(wire);
		try {
			// Refuse files an array cannot hold; stream them with download(...) instead.
			if (open.endOfFile > MAX_ARRAY) {
				throw new SmbException(
						unc(wire) + " is " + open.endOfFile + " bytes, too large to return as a byte array");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, Math.min(open.endOfFile, MAX_ARRAY)));
			readInto(open.fileId, wire, out);
			return out.toByteArray();
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	/**
	 * Downloads a file into a caller-supplied {@link OutputStream}.
	 * <p>
	 * Streams in {@link SmbInputStream.ReadPipeline#next() pipelined} READs.
	 *
	 * @return the number of bytes copied
	 */
	public long download(String path, OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("out == null");
		}
		String wire = SmbPaths.normalize(path);
		Smb2CreateResponse open = openForReadHandle(wire);
		try {
			return readInto(open.fileId, wire, out);
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	/**
	 * Uploads bytes from an {@link InputStream}, creating or replacing the file at {@code path}
	 * ({@code FILE_OVERWRITE_IF}).
	 *
	 * @return the number of bytes written
	 */
	public long upload(String path, InputStream in) throws IOException {
		return write(path, in, false);
	}

	/**
	 * Appends bytes from an {@link InputStream} to the file at {@code path}, creating it if absent.
	 *
	 * <p>
	 * Writing starts at the end-of-file reported by the open.
	 *
	 * @return the number of bytes written
	 */
	public long append(String path, InputStream in) throws IOException {
		return write(path, in, true);
	}

	private long write(String path, InputStream in, boolean append) throws IOException {
		if (in == null) {
			throw new IllegalArgumentException("in == null");
		}
		String wire = SmbPaths.normalize(path);
		// FILE_GENERIC_WRITE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, FILE_SHARE_READ,
		// FILE_OPEN_IF or FILE_OVERWRITE_IF, FILE_NON_DIRECTORY_FILE
		Smb2CreateResponse open = createHandle(wire, 0x00120196, 0x80,
				1, append ? 3 : 5,
				64);
		try {
			// On append, writing starts at the end-of-file reported by the open. Another writer
			// that extends the file after that point is not accounted for.
			return writeFrom(open.fileId, wire, append ? open.endOfFile : 0L, in);
		} finally {
			closeHandle(open.fileId, wire);
		}
	}

	// ===== Streams ===========================================================

	/** Opens an {@link InputStream} over a file. */
	public InputStream openInputStream(String path) throws IOException {
		SmbFile file = openForRead(path);
		try {
			return new SmbInputStream(file, 0, true);
		} catch (RuntimeException e) {
			file.close();
			throw e;
		}
	}

	/**
	 * Opens an {@link OutputStream}, to append to an existing file, or replace it.
	 */
	public OutputStream openOutputStream(String path, boolean append) throws IOException {
		SmbFile file = openForWrite(path, append, false);
		try {
			// file.size() is read after the open, so appending starts at the size seen at that
			// moment. A failure to read the size closes the handle rather than leaking it.
			return new SmbOutputStream(file, append ? file.size() : 0, true);
		} catch (IOException | RuntimeException e) {
			// Do not leak the handle.
			file.close();
			throw e;
		}
	}

	// ===== Handles ===========================================================

	/**
	 * Opens a file with explicit CREATE parameters.
	 * <p>
	 * For reading and writing contents prefer {@link #openForRead} and {@link #openForWrite}; for creating and
	 * replacing contents prefer {@link #upload} and {@link #append}.
	 *
	 * @return an open handle which the caller must close
	 */
	public SmbFile open(String path, int desiredAccess, int fileAttributes, int shareAccess, int createDisposition,
			int createOptions) throws IOException {
		String wire = SmbPaths.normalize(path);
		Smb2CreateResponse open = createHandle(wire, desiredAccess, fileAttributes, shareAccess, createDisposition,
				createOptions);
		return new SmbFile(this, wire, open);
	}

	/**
	 * Opens an <i>existing</i> file for reading.
	 */
	public SmbFile openForRead(String path) throws IOException {
		// FILE_GENERIC_READ, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN, FILE_NON_DIRECTORY_FILE
		return open(path, 0x00120089,
				0x80, 7, 1,
				64);
	}

	/**
	 * Opens a file for writing.
	 *
	 * @param append       {@code FILE_OPEN_IF} instead of {@code FILE_OVERWRITE_IF}
	 * @param failIfExists {@code FILE_CREATE}; takes precedence over {@code append}
	 */
	public SmbFile openForWrite(String path, boolean append, boolean failIfExists) throws IOException {
		int disposition;
		if (failIfExists) {
			disposition = 2; // FILE_CREATE
		} else if (append) {
			disposition = 3; // FILE_OPEN_IF
		} else {
			disposition = 5; // FILE_OVERWRITE_IF
		}
		// FILE_GENERIC_WRITE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, FILE_SHARE_READ, FILE_NON_DIRECTORY_FILE
		return open(path, 0x00120196, 0x80,
				1, disposition, 64);
	}

	/**
	 * Opens an existing directory for querying.
	 */
	public SmbFile openDirectory(String path) throws IOException {
		// SYNCHRONIZE | FILE_READ_ATTRIBUTES | FILE_LIST_DIRECTORY, FILE_ATTRIBUTE_DIRECTORY, share all, FILE_OPEN,
		// FILE_DIRECTORY_FILE
		return open(path, 0x00100081,
				0x10, 7, 1,
				1);
	}

	// ===== Volume ============================================================

	/**
	 * Volume-level information: label, serial number and capacity.
	 * <p>
	 * Opens the share root because it is the one object that is guaranteed to exist.
	 */
	public SmbVolumeInfo volumeInfo() throws IOException {
		// SYNCHRONIZE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_DIRECTORY, share all, FILE_OPEN, FILE_DIRECTORY_FILE
		Smb2CreateResponse open = createHandle("", 0x00100080, 0x10,
				7, 1, 1);
		try {
			long total, free, available;
			int blockSize;
			try {
				// SMB2_0_INFO_FILESYSTEM, FileFsFullSizeInformation (7), 32 bytes
				FsFullSizeInformation size = FsFullSizeInformation.decode(queryInfo(open.fileId, 2,
						7, 32,
						"QUERY_INFO filesystem size " + unc("")));
				total = size.totalBytes();
				free = size.actualFreeBytes();
				available = size.freeBytes();
				blockSize = size.bytesPerAllocationUnit();
			} catch (SmbException e) {
				// A server that does not offer the full-size class answers STATUS_INVALID_INFO_CLASS or
				// STATUS_NOT_SUPPORTED; fall back to FileFsSizeInformation.
				if (e.status() != 0xC0000003
						&& e.status() != 0xC00000BB) {
					throw e;
				}
				// SMB2_0_INFO_FILESYSTEM, FileFsSizeInformation (3), 24 bytes
				FsSizeInformation size = FsSizeInformation.decode(queryInfo(open.fileId, 2,
						3, 24,
						"QUERY_INFO filesystem size " + unc("")));
				total = size.totalBytes();
				free = size.freeBytes();
				// FileFsSizeInformation has only one free count, so the actual free bytes and the
				// caller-available bytes are reported as the same value.
				available = free;
				blockSize = size.bytesPerAllocationUnit();
			}

			// The attribute and volume queries are optional: a failure leaves the defaults in place
			// rather than throwing away the capacity read above.
			String fsName = "";
			int fsAttributes = 0, maxComponent = 0;
			try {
				// SMB2_0_INFO_FILESYSTEM, FileFsAttributeInformation (5)
				FsAttributeInformation attr = FsAttributeInformation.decode(
						queryInfo(open.fileId, 2, 5,
								4096, "QUERY_INFO filesystem attributes " + unc("")));
				fsName = attr.fileSystemName;
				fsAttributes = attr.fileSystemAttributes;
				maxComponent = attr.maximumComponentNameLength;
			} catch (SmbException | RuntimeException e) {
				LOG.debug("no filesystem attributes for {0}: {1}", unc(""), String.valueOf(e));
			}

			String label = "";
			long serial = 0;
			try {
				// SMB2_0_INFO_FILESYSTEM, FileFsVolumeInformation (1)
				FsVolumeInformation volume = FsVolumeInformation.decode(queryInfo(open.fileId, 2,
						1, 4096, "QUERY_INFO volume " + unc("")));
				label = volume.volumeLabel;
				serial = volume.volumeSerialNumber;
			} catch (SmbException | RuntimeException e) {
				LOG.debug("no volume information for {0}: {1}", unc(""), String.valueOf(e));
			}

			return new SmbVolumeInfo(label, serial, fsName, fsAttributes, maxComponent, total, free, available,
					blockSize);
		} finally {
			closeHandle(open.fileId, "");
		}
	}

	// ===== Server-side copy ==================================================

	/**
	 * Copies a file <i>on the server</i>, without the bytes travelling to the client and back.
	 *
	 * <p>
	 * It requests {@code SRV_REQUEST_RESUME_KEY} on the source, then issues {@code SRV_COPYCHUNK_WRITE} into the target
	 * in bounded batches. A server that answers either with {@code STATUS_NOT_SUPPORTED} or
	 * {@code STATUS_INVALID_DEVICE_REQUEST} gets the file copied through the client instead.
	 *
	 * <p>
	 * Any other failure is thrown.
	 *
	 * @return the number of bytes copied
	 */
	public long serverSideCopy(String from, String to) throws IOException {
		String src = SmbPaths.normalize(from);
		String dst = SmbPaths.normalize(to);
		if (src.isEmpty() || dst.isEmpty()) {
			throw new IllegalArgumentException("server-side copy needs a source and a destination");
		}

		Smb2CreateResponse source = openForReadHandle(src);
		try {
			long length = source.endOfFile;
			// FILE_GENERIC_WRITE | FILE_READ_ATTRIBUTES, FILE_ATTRIBUTE_NORMAL, FILE_SHARE_READ, FILE_OVERWRITE_IF,
			// FILE_NON_DIRECTORY_FILE
			Smb2CreateResponse target = createHandle(dst, 0x00120196, 0x80,
					1, 5,
					64);
			try {
				// The target is opened with FILE_OVERWRITE_IF before this check, so an empty
				// source still leaves an empty target. That target is closed by the finally block
				// below.
				if (length == 0) {
					// Nothing to copy; the target has been created empty.
					return 0;
				}

				byte[] resumeKey;
				try {
					resumeKey = requestResumeKey(source.fileId, src);
				} catch (SmbException e) {
					if (!unsupported(e.status())) {
						throw e;
					}
					LOG.debug("{0} has no server-side copy support: {1}", connection().host(), String.valueOf(e));
					// The fallback reuses both handles that are already open. The target was
					// overwritten on open, so the stream copy starts writing at offset 0.
					return streamCopy(source.fileId, src, target.fileId, dst);
				}

				try {
					return copyChunks(resumeKey, target.fileId, length, src, dst);
				} catch (SmbException e) {
					// The key was granted but the write was refused as unsupported.
					if (!unsupported(e.status())) {
						throw e;
					}
					LOG.debug("{0} refused FSCTL_SRV_COPYCHUNK_WRITE: {1}", connection().host(), String.valueOf(e));
					// The copychunk loop may already have written part of the target before this
					// fallback runs. The stream copy rewrites everything from offset 0, so those
					// earlier bytes are overwritten with the same data.
					return streamCopy(source.fileId, src, target.fileId, dst);
				}
			} finally {
				closeHandle(target.fileId, dst);
			}
		} finally {
			closeHandle(source.fileId, src);
		}
	}

	private static boolean unsupported(int status) {
		// STATUS_NOT_SUPPORTED, STATUS_INVALID_DEVICE_REQUEST
		return status == 0xC00000BB || status == 0xC0000010;
	}

	/**
	 * Obtains the 24-byte resume key naming the source.
	 */
	private byte[] requestResumeKey(byte[] sourceId, String src) throws IOException {
		String operation = "IOCTL FSCTL_SRV_REQUEST_RESUME_KEY " + unc(src);
		// FSCTL_SRV_REQUEST_RESUME_KEY
		Smb2IoctlResponse resp = ioctlRaw(0x00140078, sourceId, null,
				COPYCHUNK_HEADER, true, operation);
		// Only the first RESUME_KEY_LENGTH bytes are kept as the key. Any extra output bytes are
		// dropped; a shorter answer is rejected as a protocol error.
		if (resp.output.length < RESUME_KEY_LENGTH) {
			throw new SmbProtocolException(operation + " returned " + resp.output.length
					+ " bytes, but the resume key is " + RESUME_KEY_LENGTH);
		}
		byte[] key = new byte[RESUME_KEY_LENGTH];
		System.arraycopy(resp.output, 0, key, 0, RESUME_KEY_LENGTH);
		return key;
	}

	/**
	 * Copies in batches until the whole file is written, returning the number of bytes the server wrote.
	 */
	private long copyChunks(byte[] resumeKey, byte[] targetId, long length, String src, String dst) throws IOException {
		String operation = "IOCTL FSCTL_SRV_COPYCHUNK_WRITE " + unc(src) + " -> " + unc(dst);
		// Per-request bounds: at most 16 chunks of 1 MiB each, 16 MiB in total.
		int maxChunks = 16;
		int maxChunkSize = 1 << 20;
		long maxTotal = 16L << 20;

		// A server that finds the request too large answers STATUS_INVALID_PARAMETER; the request is
		// then retried once with a single chunk per request.

		long copied = 0;
		boolean retried = false;
		// The loop moves forward by what the server reports as written, not by what was asked for.
		// A short batch is therefore resent from the new offset rather than skipped.
		while (copied < length) {
			byte[] request = buildCopyChunks(resumeKey, copied, length, maxChunks, maxChunkSize, maxTotal);
			Smb2IoctlResponse resp;
			try {
				// FSCTL_SRV_COPYCHUNK_WRITE
				resp = ioctlRaw(0x001480F2, targetId, request, 12, true, operation);
			} catch (SmbException e) {
				// STATUS_INVALID_PARAMETER
				if (e.status() == 0xC000000D && !retried) {
					retried = true;
					maxChunks = 1;
					// maxChunkSize already starts at 1 MiB, so after this line the retry sends one
					// chunk of at most 1 MiB per request. The retried flag allows the fallback
					// only once; a second STATUS_INVALID_PARAMETER is thrown.
					maxChunkSize = Math.min(maxChunkSize, 1 << 20);
					maxTotal = maxChunkSize;
					LOG.debug("{0} rejected a {1}-chunk copychunk request; retrying one chunk at a time",
							connection().host(), String.valueOf(16));
					continue;
				}
				throw e;
			}
			if (resp.output.length < 12) {
				throw new SmbProtocolException(operation + " returned " + resp.output.length
						+ " bytes instead of a 12-byte SRV_COPYCHUNK_RESPONSE");
			}
			// TotalBytesWritten is at offset 8 of SRV_COPYCHUNK_RESPONSE.
			long written = new Buf(resp.output).position(8).readUInt();
			// readUInt returns an unsigned 32-bit value, so this only catches a reported zero. A
			// larger batch than asked for is not checked here.
			if (written <= 0) {
				// A server that accepts a request and writes nothing would spin here forever otherwise.
				throw new SmbException(operation + " reported no progress at offset " + copied);
			}
			copied += written;
		}
		return copied;
	}

	/**
	 * Builds an {@code SRV_COPYCHUNK_COPY} of as many chunks as fit within the bounds.
	 */
	private static byte[] buildCopyChunks(byte[] resumeKey, long offset, long length, int maxChunks, int maxChunkSize,
			long maxTotal) {
		int chunks = 0;
		long batch = 0;
		// The first pass only counts chunks and bytes; the buffer is then sized exactly as
		// COPYCHUNK_HEADER plus chunks * COPYCHUNK_ENTRY. For example, 40 MiB left at offset 0
		// with the default bounds gives 16 chunks of 1 MiB, a 16 MiB batch and a 416-byte request.
		for (long cursor = offset; chunks < maxChunks && cursor < length && batch < maxTotal;) {
			// The cast is safe because the result is never above maxChunkSize. For example, 2.5
			// MiB left with 1 MiB chunks yields 1 MiB, 1 MiB and then 0.5 MiB.
			int size = (int) Math.min(Math.min(length - cursor, maxTotal - batch), maxChunkSize);
			if (size <= 0) {
				break;
			}
			cursor += size;
			batch += size;
			chunks++;
		}

		Buf b = new Buf(COPYCHUNK_HEADER + chunks * COPYCHUNK_ENTRY);
		b.writeBytes(resumeKey);
		b.writeInt(chunks);
		b.writeInt(0); // Reserved
		for (long cursor = offset; chunks > 0; chunks--) {
			// This second pass has to reproduce the first pass's sizes exactly, since the chunk
			// count written into the header came from that pass. Both passes clamp by the bytes
			// left, the batch room and maxChunkSize in the same way.
			int size = (int) Math.min(Math.min(length - cursor, maxTotal - (cursor - offset)), maxChunkSize);
			b.writeLong(cursor); // SourceOffset
			b.writeLong(cursor); // TargetOffset
			b.writeInt(size);
			b.writeInt(0); // Reserved
			cursor += size;
		}
		return b.toBytes();
	}

	/**
	 * Copies through the client, which is slow but which cannot fail for want of support.
	 */
	private long streamCopy(byte[] sourceId, String src, byte[] targetId, String dst) throws IOException {
		// The chunk size is the smaller of the read and write sizes, so each buffer read can be
		// written back in one call.
		int chunk = Math.min(readChunkSize(), writeChunkSize());
		SmbInputStream.ReadPipeline pipe = new SmbInputStream.ReadPipeline(new HandleSource(sourceId, src), 0, chunk);
		long offset = 0;
		try {
			for (int n; (n = pipe.next()) > 0; offset += n) {
				writeAt(targetId, dst, offset, pipe.buffer(), 0, n);
			}
		} finally {
			// drain always runs, so reads still in flight are settled before the handles are
			// closed by the caller.
			pipe.drain();
		}
		return offset;
	}

	// ===== Internals =========================================================

	private Smb2CreateResponse openForReadHandle(String wire) throws IOException {
		// FILE_GENERIC_READ, FILE_ATTRIBUTE_NORMAL, share all, FILE_OPEN, FILE_NON_DIRECTORY_FILE
		return createHandle(wire, 0x00120089,
				0x80, 7, 1,
				64);
	}

	/**
	 * CREATE against this share, following a DFS referral if there is one.
	 * <p>
	 * A {@code STATUS_PATH_NOT_COVERED} answer on a DFS share, with DFS enabled, has the session's DFS resolver
	 * resolve the path, and the CREATE is sent once more at the resolved location on this tree.
	 */
	Smb2CreateResponse createHandle(String wire, int desiredAccess, int fileAttributes, int shareAccess,
			int createDisposition, int createOptions) throws IOException {
		try {
			return create(wire, desiredAccess, fileAttributes, shareAccess, createDisposition, createOptions);
		} catch (SmbException e) {
			// STATUS_PATH_NOT_COVERED
			if (e.status() == 0xC0000257 && isDfs() && config().dfsEnabled()) {
				String target = resolveDfs(wire, e);
				return create(target, desiredAccess, fileAttributes, shareAccess, createDisposition,
						createOptions);
			}
			throw e;
		}
	}

	private Smb2CreateResponse create(String wire, int desiredAccess, int fileAttributes, int shareAccess,
			int createDisposition, int createOptions) throws IOException {
		// On a DFS tree the CREATE names the file by its full path, starting with the host.
		String name = createName(isDfs(), connection().host(), shareName(), wire);
		Smb2CreateRequest req = new Smb2CreateRequest(name, desiredAccess, fileAttributes, shareAccess,
				createDisposition, createOptions);
		req.dfsOperation = isDfs();
		return (Smb2CreateResponse) send(req, "CREATE " + unc(wire));
	}

	/**
	 * The name a CREATE is sent with: the bare path, or {@code \host\share[\path]} on a DFS share.
	 */
	static String createName(boolean dfs, String host, String shareName, String wire) {
		if (!dfs) {
			return wire;
		}
		// The capacity is three separators plus the three parts. For example, host "h", share "s"
		// and wire "a" give "\h\s\a", which is 6 characters.
		StringBuilder sb = new StringBuilder(host.length() + shareName.length() + wire.length() + 3);
		sb.append('\\').append(host).append('\\').append(shareName);
		if (!wire.isEmpty()) {
			sb.append('\\').append(wire);
		}
		return sb.toString();
	}

	/**
	 * Turns a DFS referral into the share-relative path on <i>this</i> tree the CREATE then goes to.
	 *
	 * <p>Only referrals to this server and share are followed; any other target is refused with a message naming the
	 * share to open instead.
	 */
	private String resolveDfs(String wire, SmbException cause) throws IOException {
		String uncPath = unc(wire);
		String resolved = session().dfsResolver().resolve(session(), uncPath);
		// When the resolver returns nothing, the original STATUS_PATH_NOT_COVERED exception is
		// rethrown, so callers still see the CREATE's own status.
		if (resolved == null) {
			throw cause;
		}

		String[] parts;
		try {
			parts = SmbPaths.parseUnc(resolved);
		} catch (IllegalArgumentException e) {
			throw new SmbException("the DFS referral for " + uncPath + " is not a UNC path: " + resolved, e);
		}

		// The host and share are compared ignoring case. The resolved path has to stay on this
		// tree connect, because the retried CREATE goes out on this same treeId.
		boolean sameServer = parts[0].equalsIgnoreCase(connection().host());
		boolean sameShare = parts[1].equalsIgnoreCase(shareName());
		if (!sameServer || !sameShare) {
			throw new SmbException(uncPath + " is a DFS link to " + resolved
					+ ", which is not on this tree connect; open " + SmbPaths.toUnc(parts[0], parts[1], "")
					+ " directly");
		}

		LOG.debug("DFS: {0} resolved to {1}", uncPath, resolved);
		// parts[2] is the share-relative remainder of the resolved UNC. The retried CREATE builds
		// its name from this value.
		return parts[2];
	}

	/**
	 * Closes a handle, logging rather than throwing if the close fails.
	 */
	void closeHandle(byte[] fileId, String path) {
		try {
			send(new Smb2CloseRequest(fileId), "CLOSE " + unc(path), SmbConnection.teardownTimeoutMs());
		} catch (IOException | RuntimeException e) {
			// A failed close is not worth throwing for.
			LOG.debug("CLOSE of {0} failed: {1}", unc(path), String.valueOf(e));
		}
	}

	byte[] queryInfo(byte[] fileId, int infoType, int infoClass, int outputLength, String operation)
			throws IOException {
		Smb2QueryInfoRequest req = new Smb2QueryInfoRequest(fileId, infoType, infoClass, outputLength);
		return ((Smb2QueryInfoResponse) send(req, operation)).buffer;
	}

	void setInfo(byte[] fileId, int infoType, int infoClass, byte[] buffer, String operation)
			throws IOException {
		send(new Smb2SetInfoRequest(fileId, infoType, infoClass, buffer), operation);
	}

	/**
	 * Sends a request on this tree and returns the exchange to await its response on.
	 * <p>
	 * For the pipelines, which send several requests before any answer is read.
	 */
	SmbConnection.Exchange sendAsync(Smb2Request req, String operation) throws IOException {
		if (!isConnected()) {
			// The check is made before sending, so a closed tree fails with the operation and the
			// UNC in the message.
			throw new SmbException(operation + " on " + unc("") + ", which is already disconnected");
		}
		return connection().sendAsync(req, session(), treeId(), operation);
	}

	/**
	 * How many chunks {@link SmbInputStream.ReadPipeline} and {@link SmbOutputStream.WritePipeline} keep in flight.
	 */
	int pipelineDepth(int chunkSize) {
		return connection().pipelineDepth(config().pipelineDepth(), chunkSize);
	}

	/**
	 * The largest READ or WRITE that will be sent, given both the caller's and the negotiated limits.
	 */
	int readChunkSize() {
		return Math.max(MIN_CHUNK, Math.min(config().maxReadSize(), connection().maxReadSize()));
	}

	int writeChunkSize() {
		return Math.max(MIN_CHUNK, Math.min(config().maxWriteSize(), connection().maxWriteSize()));
	}

	/**
	 * READ from an open handle, returning how many bytes arrived.
	 * <p>
	 * A read past end-of-file ({@code STATUS_END_OF_FILE}) or an empty answer is reported as -1.
	 */
	int readAt(byte[] fileId, String path, long offset, byte[] dst, int off, int len) throws IOException {
		if (len <= 0) {
			return 0;
		}
		// A read larger than readChunkSize() is cut down here. The caller gets a short count back
		// and has to loop for the rest.
		int want = Math.min(len, readChunkSize());
		Smb2ReadRequest req = new Smb2ReadRequest(fileId, offset, want);
		Smb2ReadResponse resp;
		try {
			resp = (Smb2ReadResponse) send(req, "READ " + unc(path) + " at " + offset);
		} catch (SmbException e) {
			// STATUS_END_OF_FILE
			if (e.status() == 0xC0000011) {
				return -1;
			}
			throw e;
		}
		// Both STATUS_END_OF_FILE and an empty answer map to -1, so callers see one end-of-file
		// signal.
		if (resp.dataLength == 0) {
			return -1;
		}
		try {
			// copyInto refuses an answer larger than what was asked for.
			return resp.copyInto(dst, off, want);
		} catch (Smb2DecodeException e) {
			throw new SmbProtocolException(
					"READ " + unc(path) + " at " + offset + " asked for " + want + " bytes but the server answered"
							+ " with more",
					e);
		}
	}

	/**
	 * WRITE to an open handle, looping for short writes.
	 */
	void writeAt(byte[] fileId, String path, long offset, byte[] src, int off, int len) throws IOException {
		for (int done = 0; done < len;) {
			int size = Math.min(len - done, writeChunkSize());
			Smb2WriteRequest req = new Smb2WriteRequest(fileId, offset + done, src, off + done, size);
			Smb2WriteResponse resp = (Smb2WriteResponse) send(req, "WRITE " + unc(path) + " at " + (offset + done));

			// The count is truncated to int. The loop only moves forward on a positive value,
			// which rules out an endless loop on zero.
			int written = (int) resp.count;
			if (written <= 0) {
				// A write that accepts nothing would otherwise loop forever.
				throw new SmbException(
						"WRITE " + unc(path) + " accepted no bytes at offset " + (offset + done));
			}
			done += written;
		}
	}

	private long readInto(byte[] fileId, String path, OutputStream out) throws IOException {
		SmbInputStream.ReadPipeline pipe = new SmbInputStream.ReadPipeline(new HandleSource(fileId, path), 0,
				readChunkSize());
		long total = 0;
		try {
			for (int n; (n = pipe.next()) > 0; total += n) {
				out.write(pipe.buffer(), 0, n);
			}
			return total;
		} finally {
			pipe.drain();
		}
	}

	private long writeFrom(byte[] fileId, String path, long start, InputStream in) throws IOException {
		SmbOutputStream.WritePipeline pipe = new SmbOutputStream.WritePipeline(new HandleSink(fileId, path), start,
				writeChunkSize());
		long total = 0;
		boolean complete = false;
		try {
			for (;;) {
				byte[] buffer = pipe.acquire();
				// fill returns fewer than buffer.length bytes only at end of stream. Every chunk
				// submitted before the last one is therefore full-sized, which keeps the offsets
				// contiguous.
				int n = fill(in, buffer);
				if (n <= 0) {
					// A zero-length submit is made before finish even at end of stream, so the
					// pipeline always sees one final submit. The buffer from acquire() is handed
					// back without data.
					pipe.submit(0);
					pipe.finish();
					complete = true;
					return total;
				}
				pipe.submit(n);
				total += n;
			}
		} finally {
			// On success finish() has already settled the pipeline. drain() runs only when the
			// loop was left by an exception, to settle the writes still in flight.
			if (!complete) {
				pipe.drain();
			}
		}
	}

	/**
	 * Reads until the buffer is full or the stream ends, since {@link InputStream#read(byte[], int, int)} may return
	 * less than was asked for.
	 */
	private static int fill(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = in.read(buffer, total, buffer.length - total);
			// A read of 0 bytes is not treated as the end of the stream, only -1 is; the loop then
			// simply asks again.
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Reads from an open handle for the read pipeline.
	 */
	private final class HandleSource implements SmbInputStream.Source {

		private final byte[] fileId;
		private final String path;

		HandleSource(byte[] fileId, String path) {
			this.fileId = fileId;
			this.path = path;
		}

		public int readAt(long offset, byte[] dst, int off, int len) throws IOException {
			return SmbDiskShare.this.readAt(fileId, path, offset, dst, off, len);
		}

		public Pending startRead(long offset, byte[] dst, int off, int len) throws IOException {
			if (len <= 0) {
				return () -> 0;
			}
			int want = Math.min(len, readChunkSize());
			Smb2ReadRequest req = new Smb2ReadRequest(fileId, offset, want);
			String operation = "READ " + unc(path) + " at " + offset;
			SmbConnection.Exchange exchange = sendAsync(req, operation);
			return () -> {
				Smb2ReadResponse resp;
				try {
					resp = (Smb2ReadResponse) exchange.await();
				} catch (SmbException e) {
					// STATUS_END_OF_FILE
					if (e.status() == 0xC0000011) {
						return -1;
					}
					throw e;
				}
				if (resp.dataLength == 0) {
					return -1;
				}
				try {
					// want is the clamped size that was actually requested, not len. Copying never
					// goes past the bytes asked for.
					return resp.copyInto(dst, off, want);
				} catch (Smb2DecodeException e) {
					throw new SmbProtocolException(operation + " asked for " + want
							+ " bytes but the server answered with more", e);
				}
			};
		}

		public int pipelineDepth(int chunkSize) {
			return SmbDiskShare.this.pipelineDepth(chunkSize);
		}

		/**
		 * The handle is owned by whoever opened it, such as download or streamCopy, so this source
		 * leaves it open.
		 */
		public void closeSource() {
			// The handle is closed by whoever opened it.
		}

		public String describe() {
			return unc(path);
		}

	}

	/**
	 * Writes to an open handle for the write pipeline.
	 */
	private final class HandleSink implements SmbOutputStream.Sink {

		private final byte[] fileId;
		private final String path;

		HandleSink(byte[] fileId, String path) {
			this.fileId = fileId;
			this.path = path;
		}

		public void writeAt(long offset, byte[] src, int off, int len) throws IOException {
			SmbDiskShare.this.writeAt(fileId, path, offset, src, off, len);
		}

		public Pending startWrite(long offset, byte[] src, int off, int len) throws IOException {
			if (len <= 0) {
				return () -> 0;
			}
			int want = Math.min(len, writeChunkSize());
			Smb2WriteRequest req = new Smb2WriteRequest(fileId, offset, src, off, want);
			String operation = "WRITE " + unc(path) + " at " + offset;
			SmbConnection.Exchange exchange = sendAsync(req, operation);
			return () -> {
				Smb2WriteResponse resp = (Smb2WriteResponse) exchange.await();
				long n = resp.count;
				// The offset only advances by what this check lets through. A negative count, or a
				// count larger than was offered, would move the next write's offset wrongly, so
				// both are refused.
				if (n < 0 || n > want) {
					// A count outside what was offered cannot be trusted to advance the offset.
					throw new SmbProtocolException(operation + ": the server reported " + n + " bytes written of the "
							+ want + " offered");
				}
				return (int) n;
			};
		}

		public int pipelineDepth(int chunkSize) {
			return SmbDiskShare.this.pipelineDepth(chunkSize);
		}

		public void sync() throws IOException {
			// Asks the server to flush its cached data for the handle.
			send(new Smb2FlushRequest(fileId), "FLUSH " + unc(path));
		}

		/**
		 * As with the source, the handle here is closed by its opener, and not by the pipeline.
		 */
		public void closeSink() {
			// The handle is closed by whoever opened it.
		}

		public String describe() {
			return unc(path);
		}

	}

	private String displayName(String wire) {
		// The share root has an empty path, so the share name stands in as its display name.
		return wire.isEmpty() ? shareName() : SmbPaths.name(wire);
	}
}
