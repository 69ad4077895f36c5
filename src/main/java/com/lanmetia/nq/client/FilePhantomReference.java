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

/**
 * This class' job is to save the resources used by <code>File</code> object. These resources are the SMB IDs on the server
 * that is required to close the <code>File</code> object
 */
@Corporate @Standalone @Iot @Lite
public class FilePhantomReference extends PhantomReference<Object> implements
                                                                  JnqPhantomReference {
        
    /** The server that is attached to the <code>File</code> object. */
    private Server cleanServer;
    
    /** The share that is attached to the <code>File</code> object. */
    private Share cleanShare;
    
    /** The mount that is attached to the <code>File</code> object. */
    private Mount cleanMount;    
    
    /** The server-side file ID that is attached to the <code>File</code> object. */
    private byte[] cleanFid;
    
    /** The lease that is attached to the <code>File</code> object. */
    private Lease cleanLease;

    /** The hashCode of the <code>File</code> object. */
    private int referentHashCode;
    
    private static final String FILE_HASHCODE = "File reference hashcode = ";
    /**
     * Instantiates a new file phantom reference.
     * 
     * @param referent the <code>File</code> object of the phantom reference
     * @param queue the reference queue
     */
    public FilePhantomReference(File referent,
                                ReferenceQueue<? super Object> queue) {
        super(referent, queue);
        TraceLog
                .get()
                .enter(FILE_HASHCODE + referent.hashCode(),
                       2000);
        // Everything clean() needs is copied out of the File here, since by the time the reference
        // is enqueued the File itself is unreachable.
        this.cleanShare = referent.share;
        this.cleanServer = referent.getServer();         
        this.cleanFid = referent.fid;        
        this.cleanMount = referent.mount; 
        this.cleanLease = referent.lease; 

        // The hash is captured now because a phantom reference can never return its referent, so
        // this copy is the only way to identify the File once it is queued.
        this.referentHashCode = referent.hashCode();
        TraceLog
                .get()
                .exit(FILE_HASHCODE + this.referentHashCode,                        
                        2000);       
    }

    /**
     * Closes the SMB entity.
     */
    @Override
    public void clean() {
        TraceLog.get().enter(FILE_HASHCODE + this.referentHashCode,
                             2000);
        int res = 0;
        // do cleanup 
        try {
            // res stays 0 if the close throws, so the exit trace reports 0 for a failed close as
            // well as for a zero result.
            res =
                    cleanServer.smb.cleanDoClose(cleanShare, cleanFid);   
        } catch (NqException e) {
            TraceLog.get().caught(e);
            if (e instanceof SmbException) {
                SmbException smbe = (SmbException)e;
                TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
            } else {
                TraceLog.get().error(e.toString(), e.getErrCode());
            }
        }
        // The file is dropped from the share's table and its lease detached even when the server
        // close failed.
        cleanShare.files.remove(cleanFid); 
        cleanServer.leaseDetach(cleanLease, null);
        try {
            // Disconnect runs last, after the file is removed from the share, so the share no
            // longer lists this file when it is disconnected.
            Share.disconnectShareInternally(cleanMount, cleanServer, cleanShare);
        } catch (NqException e) {
            TraceLog.get().caught(e);
            TraceLog.get().exit(200);
            if (e instanceof SmbException) {
                SmbException smbe = (SmbException)e;
                TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
            } else {
                TraceLog.get().error(e.toString(), e.getErrCode());
            }
        }
        TraceLog.get().exit(FILE_HASHCODE + this.referentHashCode +
                ", cleanDoClose() result = " + res,
                2000);
    }

    /**
     * Gets the referent's hashcode.
     * 
     * @return the referentHashCode
     */
    @Override
    public int getReferentHashCode() {
        return referentHashCode;
    }

}
