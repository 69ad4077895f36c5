/*
 * Compresses each item that passes the source filter into a single-entry archive or compressed
 * file at a destination path built for that item. run selects the items, expands filePath for each
 * one and calls compress, which logs in to the destination, creates a tar, 7z or stream-compressor
 * writer over it, then downloads the source through that writer. closeArchive finishes whichever
 * writer is open, and compress calls it before any deletion of the source so the archive is
 * complete first. When delete_original is "true" the item is pointed at the archive; otherwise it
 * still names the source.
 */
package tasks;

import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Compresses each matched item into an archive or compressed file at the
 * configured destination path.
 */
public class CompressTask extends Task {

	public CompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	@Override
	public void run() {
		try {

			Vector foundFiles = new Vector();
			int processed = 0;

			for (int x = 0; x < items.size(); x++) {
				QualaLor.Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if (com.branevik.client.Common.do_search(com.branevik.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.branevik.client.Common.url_decode(url), false, 0)) {
					// With process_first "true" only the first matching item is compressed; later
					// matches and all non-matches go to newItems unchanged.
					if (processed == 0 || prefs.getProperty("process_first", "false").equals("false")) {
						// allow pause/resume
						QualaLor.Start.checkStatus(tracker, this);
						foundFiles.addElement(item);
						processed++;
					} else {
						newItems.addElement(item);
					}
				} else {
					newItems.addElement(item);
				}
			}

			for (int x = 0; x < foundFiles.size(); x++) {
				Properties compressitem = (Properties) foundFiles.elementAt(x);
				lastItem = compressitem;

				QualaLor.Start.checkStatus(tracker, this);

				// Fetch the file path (destination)
				String filePath = replace_vars_line(prefs.getProperty("filePath"), compressitem, info);

				// filePath is expanded per item, so each item can get its own archive;
				// compression_type is passed as read, so a missing value throws a
				// NullPointerException on the first equals in compress.
				compress(compressitem, filePath, prefs.getProperty("compression_type"));

				// The item is repointed only when the source was deleted: name and the_file_name
				// take the last segment of filePath, so /out/a.csv.gz gives a.csv.gz.
				if (prefs.getProperty("delete_original", "false").equals("true")) {
					compressitem.put("name", com.branevik.client.Common.last(filePath));
					compressitem.put("the_file_name", com.branevik.client.Common.last(filePath));
					compressitem.put("the_file_path", filePath);
					compressitem.put("url", new VRL(filePath).toString());
				}

				addStat(compressitem, true);

				QualaLor.Start.checkStatus(tracker, this);
				newItems.add(compressitem);
				log(true, "true", foundFiles);
			}

			return;
		} catch (Exception e) {
			// Any exception stops the loop and becomes the task error; lastItem is added to
			// newItems only if it is not already there.
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
	}

	// Takes care of all of the logic involved Compressing a file.
	public boolean compress(Properties item, String filePath, String compressionType) throws Exception {
		// Sets up the destination and its writer first, then opens the source client and streams
		// the one item into that writer.
		VRL vrl = new VRL(filePath);

		GenericClient cOut = com.branevik.client.Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
		setClientConfig(prefs, cOut, vrl);
		if (cOut instanceof S3CrushClient)
			cOut.login(vrl.getUsername(), vrl.getPassword(), com.branevik.client.Common.all_but_last(vrl.getPath()));
		else
			cOut.login(vrl.getUsername(), vrl.getPassword(), "CompressTask");

		// check for pause
		QualaLor.Start.checkStatus(tracker, this);

		OutputStream compress_out = null;
		SevenZOutputFile out = null;

		// A tar entry needs its size up front: the item's size property (0 when missing) must
		// equal the number of bytes copied later, or the tar stream rejects the entry; POSIX
		// long-file mode lets names longer than 100 characters be stored in PAX headers.
		if (compressionType.equals("TAR")) {
			OutputStream c_out = cOut.upload(vrl.getPath(), 0, true, true);
			compress_out = new TarArchiveOutputStream(c_out);
			((TarArchiveOutputStream) compress_out).setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			TarArchiveEntry entry = new TarArchiveEntry(item.getProperty("name"));
			entry.setSize(Long.parseLong(item.getProperty("size", "0")));
			((TarArchiveOutputStream) compress_out).putArchiveEntry(entry);
		} else if (compressionType.equals("7Z")) {
			// SevenZOutputFile writes a random-access local file, so 7Z is accepted only for FILE
			// protocol destinations; the entry gets the name, the size and the modified time read
			// as epoch milliseconds, which is 0 when missing.
			if (vrl.getProtocol().equalsIgnoreCase("FILE")) {
				// can't stream 7z, need a file
				out = new SevenZOutputFile(new File_U(vrl.getPath()));

				SevenZArchiveEntry sevenZentry = new SevenZArchiveEntry();
				sevenZentry.setName(item.getProperty("name"));
				sevenZentry.setSize(Long.parseLong(item.getProperty("size", "0")));
				sevenZentry.setLastModifiedDate(new Date(Long.parseLong(item.getProperty("modified", "0"))));
				out.putArchiveEntry(sevenZentry);
			} else {
				throw new Exception("7Z only supported on local filesystem...FILE:// locations.");
			}
		} else {
			// The short codes map to the factory's compressor names; any other value is passed on
			// unchanged and must be a name the factory knows, or createCompressorOutputStream
			// throws.
			if (compressionType.equals("BZ2"))
				compressionType = CompressorStreamFactory.BZIP2;
			else if (compressionType.equals("GZ"))
				compressionType = CompressorStreamFactory.GZIP;
			else if (compressionType.equals("LZMA"))
				compressionType = CompressorStreamFactory.LZMA;
			else if (compressionType.equals("PACK200"))
				compressionType = CompressorStreamFactory.PACK200;
			else if (compressionType.equals("Z"))
				compressionType = CompressorStreamFactory.Z;
			else if (compressionType.equals("XZ"))
				compressionType = CompressorStreamFactory.XZ;

			// Fetch a compressor
			OutputStream c_out = cOut.upload(vrl.getPath(), 0, true, true);
			compress_out = new CompressorStreamFactory().createCompressorOutputStream(compressionType, c_out);
		}

		try {
			// check for pause
			QualaLor.Start.checkStatus(tracker, this);
			lastItem = item;
			VRL vrl2 = new VRL(item.getProperty("url"));

			try {
				// check for pause
				QualaLor.Start.checkStatus(tracker, this);
				msg("Compressing file entry:" + vrl.safe());

				Properties tempPrefs;
				// set up the source connection
				GenericClient c = com.branevik.client.Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
				try {
					tempPrefs = com.branevik.client.GenericClient.copyConnectionItems(item);
					setClientConfig(prefs, c, vrl2);
					c.setupConfig(tempPrefs, item);
					if (c instanceof S3CrushClient)
						c.login(vrl2.getUsername(), vrl2.getPassword(), com.branevik.client.Common.all_but_last(vrl2.getPath()));
					else
						c.login(vrl2.getUsername(), vrl2.getPassword(), "CompressTask");

					// Download file and add it to the archive
					InputStream in = c.download(vrl2.getPath(), 0, -1, true);
					// Bytes go to compress_out when it is set (tar or compressor) and otherwise to
					// the 7z file; read returns -1 at the end of the stream, which ends the loop,
					// and a read of 0 bytes writes nothing.
					byte[] buffer = new byte[65535];
					int bytesRead = 0;
					while (bytesRead >= 0) {
						QualaLor.Start.checkStatus(tracker, this);
						bytesRead = in.read(buffer);
						if (bytesRead > 0) {
							if (compress_out != null)
								compress_out.write(buffer, 0, bytesRead);
							else if (out != null)
								out.write(buffer, 0, bytesRead);
						}
					}

					in.close();

					// Close the archive here so the upload is complete before any delete.
					closeArchive(compress_out, out);
					// Setting both to null after closing makes the closeArchive in the outer
					// finally do nothing, so on success the archive is closed once and after an
					// earlier exception it is still closed.
					compress_out = null;
					out = null;

					// The source is deleted only once the archive has been closed above.
					if (prefs.getProperty("delete_original", "false").equals("true")) {
						c.delete(vrl2.getPath());
					}
				} finally {
					// ALWAYS pull the source client
					c.logout();
				}

			} finally {
				// Close the archive
				closeArchive(compress_out, out);
			}

			// check for pause
			QualaLor.Start.checkStatus(tracker, this);
			drainLog();
		} finally {
			// The destination client is logged out last, after both the archive and the source
			// client are finished.
			cOut.logout();
		}
		drainLog();
		return true;
	}

	/** Closes whichever archive is open: compress_out (tar or a compressor) or the 7z file. */
	static void closeArchive(OutputStream compress_out, SevenZOutputFile out) throws Exception {
		// For tar the stream is flushed and the open entry closed before close writes the end of
		// the archive; compressor streams are flushed and closed; the 7z file closes its entry and
		// then the file.
		if (compress_out != null) {
			compress_out.flush();
			if (compress_out instanceof TarArchiveOutputStream)
				((TarArchiveOutputStream) compress_out).closeArchiveEntry();
			compress_out.close();
		} else if (out != null) {
			out.closeArchiveEntry();
			out.close();
		}
	}

}
