package net.garnolia.client.msrpc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.SmbException;
import net.garnolia.client.SmbNamedPipe;
import net.garnolia.client.SmbProtocolException;
import net.garnolia.client.SmbShareInfo;
import net.garnolia.client.util.SmbLog;

/**
 * Lists a server's shares by calling NetrShareEnum over DCE/RPC on the {@code srvsvc}
 * named pipe, at information level 1 with paging.
 */
public final class ShareEnumerator {

    private static final SmbLog LOG = SmbLog.of(ShareEnumerator.class);

    /**
     * The interface UUID and version the bind asks for; a server that lacks this exact interface
     * and version rejects the bind.
     */
    public static final String SRVSVC_UUID = "4b324fc8-1670-01d3-1278-5a47bf6ee188";
    public static final int SRVSVC_VERSION_MAJOR = 3;
    public static final int SRVSVC_VERSION_MINOR = 0;

    public static final int OPNUM_NETR_SHARE_ENUM = 15;
    public static final int LEVEL_1 = 1;
    /** PreferedMaximumLength of 0xFFFFFFFF: the server sizes the buffer itself. */
    public static final long PREFERRED_MAXIMUM_LENGTH = 0xFFFFFFFFL;

    /** Win32 ERROR_MORE_DATA, the one non-zero success-with-more status. */
    public static final int ERROR_MORE_DATA = 234;

    /** Type bit for administrative share names such as C$. */
    public static final int STYPE_SPECIAL = 0x80000000;
    /** Type bit for a temporary share. */
    public static final int STYPE_TEMPORARY = 0x40000000;
    /**
     * Masks the low two type bits that hold the basic share type, apart from the SPECIAL and
     * TEMPORARY flags.
     */
    public static final int STYPE_MASK = 0x00000003;

    /** Upper bound on paging rounds, so a misbehaving server cannot keep us looping. */
    private static final int MAX_ROUNDS = 64;

    private ShareEnumerator() {
    }

    /**
     * Enumerates the shares of {@code server}.
     *
     * @param srvsvc an open client to the {@code srvsvc} pipe
     * @param server the server, as a UNC name or a bare name
     */
    public static List<SmbShareInfo> enumerate(SmbNamedPipe srvsvc, String server)
            throws IOException {
        // The bind uses call id 1, so the requests that follow start at 2 and each round takes the
        // next id.
        DcerpcBind bind = new DcerpcBind(SRVSVC_UUID, SRVSVC_VERSION_MAJOR, SRVSVC_VERSION_MINOR, 1);
        bind.parseAck(srvsvc.transact(bind.encode()));
        // The server name goes through uncName, so "srv", "\\srv" and "\\\\srv" all produce the
        // same request.
        String uncServer = uncName(server);

        List<SmbShareInfo> shares = new ArrayList<>();
        // A resume handle of 0 asks for the listing from the start; each later round sends the
        // handle the server returned.
        long resumeHandle = 0;
        int callId = 2;
        // The loop ends after MAX_ROUNDS rounds even while the server keeps answering
        // ERROR_MORE_DATA, and then fails instead of returning a partial list.
        for (int round = 0; round < MAX_ROUNDS; round++) {
            byte[] request = encodeRequest(uncServer, resumeHandle);
            Result result = decodeResponse(
                    call(srvsvc, new DcerpcRequest(OPNUM_NETR_SHARE_ENUM, callId++, request)));
            // Shares are added before the status is checked, so a round that ends in
            // ERROR_MORE_DATA still keeps what it delivered.
            shares.addAll(result.shares);

            if (result.status == 0) {
                LOG.debug("NetrShareEnum returned {0} share(s) of {1} total",
                        shares.size(), result.totalEntries);
                return shares;
            }
            if (result.status != ERROR_MORE_DATA) {
                throw new SmbException("NetrShareEnum on " + uncServer + " failed with status 0x"
                        + Long.toHexString(result.status));
            }
            // An empty page, or a handle that did not move, would request the same page forever,
            // so the loop stops and returns what it has.
            if (result.shares.isEmpty() || result.resumeHandle == resumeHandle) {
                LOG.warn("NetrShareEnum on {0} reported ERROR_MORE_DATA without advancing the "
                        + "resume handle; stopping with {1} share(s)", uncServer, shares.size());
                return shares;
            }
            resumeHandle = result.resumeHandle;
        }
        throw new SmbProtocolException("NetrShareEnum on " + uncServer
                + " did not finish in " + MAX_ROUNDS + " rounds");
    }

    /**
     * Sends one DCERPC request and reads its - possibly fragmented - response.
     */
    private static byte[] call(SmbNamedPipe srvsvc, DcerpcRequest request) throws IOException {
        DcerpcRequest.Reassembler reassembler = new DcerpcRequest.Reassembler();
        reassembler.feed(srvsvc.transact(request.encode()));
        // One transact may hold only the first fragment, so further reads from the pipe continue
        // until the reassembler holds the last one.
        while (!reassembler.isComplete()) {
            // The read size of 4280 bytes here matches the receive size this client's bind offers.
            byte[] more = srvsvc.read(4280);
            if (more == null || more.length == 0) {
                throw new SmbProtocolException(
                        "the srvsvc pipe ran dry before the last DCERPC response fragment arrived");
            }
            reassembler.feed(more);
        }
        return reassembler.stub();
    }

    // ---------------------------------------------------------------------------------------
    // NetrShareEnum stubs (opnum 15)
    // ---------------------------------------------------------------------------------------

    /**
     * Encodes a NetrShareEnum level-1 request stub.
     * <pre>
     * [in, string, unique] WCHAR *ServerName,
     * [in, out] SHARE_ENUM_STRUCT *InfoStruct,      // Level=1, then SHARE_INFO_1[] CONTAINER
     * [in] DWORD PreferedMaximumLength,
     * [in, out, unique] DWORD *ResumeHandle
     * </pre>
     */
    public static byte[] encodeRequest(String uncServer, long resumeHandle) {
        Ndr w = Ndr.writer();
        // The non-zero referent marks ServerName as present; a null ServerName would need
        // writeNullReferent instead.
        w.writeReferent();                               // ServerName, unique
        w.writeString(uncServer);
        w.writeLong(LEVEL_1);                            // SHARE_ENUM_STRUCT.Level
        // Level appears twice on the wire: once as the struct field and once as the discriminator
        // of the non-encapsulated union.
        w.writeLong(LEVEL_1);                            // ...the union's discriminator
        w.writeReferent();                               // SHARE_INFO_1_CONTAINER *
        w.writeLong(0);                                  //   EntriesRead
        // A NULL Buffer with EntriesRead 0 asks the server to allocate and fill the container
        // itself.
        w.writeNullReferent();                           //   Buffer = NULL
        w.writeLong(PREFERRED_MAXIMUM_LENGTH);
        w.writeReferent();                               // ResumeHandle, in/out unique
        // ResumeHandle is always sent as present, even as 0 in the first round, because the server
        // returns the next value through it.
        w.writeLong(resumeHandle);
        return w.toBytes();
    }

    /** The decoded result of one NetrShareEnum call. */
    public static final class Result {
        /** The shares in this round, in the server's order. */
        public final List<SmbShareInfo> shares;
        /** Shares in the server, which may be more than {@code shares} holds. */
        public final long totalEntries;
        /** Where the next round resumes. */
        public final long resumeHandle;
        /** The status from the RPC return value; 0 means the listing is complete. */
        public final long status;

        Result(List<SmbShareInfo> shares, long totalEntries, long resumeHandle, long status) {
            this.shares = shares;
            this.totalEntries = totalEntries;
            this.resumeHandle = resumeHandle;
            this.status = status;
        }
    }

    /**
     * Decodes a NetrShareEnum level-1 response stub.
     * <pre>
     * [in, out] SHARE_ENUM_STRUCT *InfoStruct,   // SHARE_INFO_1_CONTAINER: EntriesRead, *Buffer
     * [out] DWORD *TotalEntries,
     * [in, out, unique] DWORD *ResumeHandle,
     * [out] NET_API_STATUS  (the RPC return value)
     * </pre>
     */
    public static Result decodeResponse(byte[] stub) {
        Ndr r = Ndr.reader(stub);

        r.readLong();                                    // SHARE_ENUM_STRUCT.Level
        r.readLong();                                    // ...the union's discriminator
        // A zero container referent means the server returned no container; shares then stays
        // empty and TotalEntries is read next.
        long containerRef = r.readReferent();            // SHARE_INFO_1_CONTAINER *

        List<SmbShareInfo> shares = new ArrayList<>();
        if (containerRef != 0) {
            // EntriesRead is read as a signed int cast; it is passed on as the count of the
            // conformant array.
            int count = (int) r.readLong();              //   EntriesRead
            long bufferRef = r.readReferent();           //   Buffer *
            if (bufferRef != 0) {
                // Each element is read in two passes: all the fixed parts first, then the deferred
                // strings in the same order, as NDR places pointees after the array.
                for (Entry entry : r.readConformantArray(count, ENTRY_READER)) {
                    shares.add(new SmbShareInfo(entry.netname, (int) entry.type, entry.remark));
                }
            }
        }

        long totalEntries = r.readLong();                // TotalEntries, out
        long resumeHandle = 0;
        // The resume handle is unique, so a null referent leaves it at 0; enumerate then treats it
        // as not advanced unless the previous handle differed.
        if (r.readReferent() != 0) {                     // ResumeHandle, unique
            resumeHandle = r.readLong();
        }
        // NET_API_STATUS comes last in the stub; 0 or ERROR_MORE_DATA are the only values
        // enumerate accepts.
        long status = r.readLong();                      // the RPC return value

        return new Result(shares, totalEntries, resumeHandle, status);
    }

    /** One SHARE_INFO_1 as marshalled: a fixed part, then a deferred part. */
    private static final class Entry {
        long netnameRef;
        long type;
        long remarkRef;
        /**
         * These stay "" when the referent is null, so SmbShareInfo never receives a null name or
         * remark.
         */
        String netname = "";
        String remark = "";
    }

    private static final Ndr.StructReader<Entry> ENTRY_READER = new Ndr.StructReader<Entry>() {
        @Override
        public Entry readFixed(Ndr r) {
            Entry entry = new Entry();
            entry.netnameRef = r.readReferent();         // [string] WCHAR *netname
            entry.type = r.readLong();                   // DWORD shi1_type
            entry.remarkRef = r.readReferent();          // [string] WCHAR *remark
            return entry;
        }

        @Override
        public void readDeferred(Ndr r, Entry entry) {
            // The deferred strings follow in the same order as their referents, netname before
            // remark; skipping a null referent keeps the reader aligned.
            if (entry.netnameRef != 0) {
                entry.netname = r.readString();
            }
            if (entry.remarkRef != 0) {
                entry.remark = r.readString();
            }
        }
    };

    /** The {@code \\server} form an srvsvc RPC wants, whatever the caller passed. */
    private static String uncName(String server) {
        // A null or empty server becomes the empty string rather than a bare "\\\\".
        if (server == null || server.isEmpty()) {
            return "";
        }
        String name = server;
        // Any number of leading backslashes is stripped before exactly two are added back, so
        // "\\\\srv" does not become "\\\\\\\\srv".
        while (name.startsWith("\\")) {
            name = name.substring(1);
        }
        return "\\\\" + name;
    }
}
