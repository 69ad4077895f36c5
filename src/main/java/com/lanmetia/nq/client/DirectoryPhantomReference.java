/*
 * Closes a directory search on the server after its Directory object becomes unreachable.
 * Everything needed for that is copied from the Directory at construction, because a phantom
 * reference never returns its referent. clean() asks the share's server protocol handler to close
 * the search, logs any failure, and then empties the name list.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.SmbException;
import com.lanmetia.nq.common.SmbExceptionMapper;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;

@Corporate
@Standalone
@Iot
@Lite
public class DirectoryPhantomReference extends PhantomReference<Object> implements JnqPhantomReference {

	private Share cleanShare; // share owned by directory, used in close
								// method
	private Object searchContext; // context of find operation
	private ArrayList<String> firstNames; // file names list of the directory
	/**
	 * Kept so trace lines and callers can still identify the collected directory.
	 */
	private int referentHashCode;
	private static final String DIRECTORY_HASHCODE = "Directory reference hashcode = ";

	public DirectoryPhantomReference(Directory referent,
			ReferenceQueue<? super Object> q) {
		super(referent, q);
		TraceLog.get().enter(DIRECTORY_HASHCODE + referent.hashCode(), 2000);
		// These must be copied now; once the referent is collected they are the only path to its
		// share, search context and names.
		this.cleanShare = referent.getShare();
		this.searchContext = referent.context;
		this.firstNames = referent.firstNames;
		this.referentHashCode = referent.hashCode();
		TraceLog.get().exit(DIRECTORY_HASHCODE + referentHashCode, 2000);
	}

	@Override
	public void clean() {
		TraceLog.get().enter(DIRECTORY_HASHCODE + referentHashCode, 2000);
		int res = 0;
		try {
			// res stays 0 if findClose throws.
			res = this.cleanShare.getUser().getServer().smb.findClose(searchContext, this.cleanShare);
		} catch (final NqException e) {
			TraceLog.get().caught(e);
			if (e instanceof SmbException) {
				final SmbException smbe = (SmbException) e;
				TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
			}
			if (e.getCause() instanceof SmbException) {
				final SmbException smbe = (SmbException) e.getCause();
				TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
			}else {
				TraceLog.get().error(e.toString(), e.getErrCode());
			}
		} finally {
			// Runs even when findClose fails, so the shared name list is always emptied.
			this.firstNames.clear();
		}
		TraceLog.get().exit(DIRECTORY_HASHCODE + referentHashCode + ", findClose() result = " + res, 2000);
	}

	@Override
	public int getReferentHashCode() { return referentHashCode; }
	
}
