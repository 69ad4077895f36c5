import com.lanmetia.nq.common.CaptureInternal;
import com.lanmetia.nq.common.ErrorCodesSummary;
import com.lanmetia.nq.common.SmbException;
import com.lanmetia.nq.common.SmbExceptionMapper;
import com.lanmetia.nq.config.Config;

/**
 * Example of the com.lanmetia.nq library: writes an SMB2 packet to a pcapng capture, as the
 * transports do when CAPTUREFILE is set, and shows how an SMB status is named and mapped.
 *
 * Run from the project root after `mvn -q compile`:
 *   java -cp "target/classes:$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)" \
 *        examples/NqExample.java capture.pcapng
 */
public class NqExample {
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "capture.pcapng";
        // This is set before any packet is captured, so the packet below goes to this file.
        Config.jnq.set("CAPTUREFILE", file);

        // An SMB2 header is 64 bytes. It opens with the protocol id 0xFE 'S' 'M' 'B', and byte 4
        // is the structure size 64. The other fields stay zero.
        byte[] smb2 = new byte[64];
        smb2[0] = (byte) 0xFE;
        smb2[1] = 'S';
        smb2[2] = 'M';
        smb2[3] = 'B';
        smb2[4] = 64;
        CaptureInternal capture = new CaptureInternal();
        capture.capturePacketWritePacket(smb2, 0, smb2.length, false, false);
        // Ends the capture, so it has to come after the last packet.
        capture.capturePacketWriteEnd();
        System.out.println("wrote " + file + " (open it with: tshark -r " + file + ")");

        // NT status for access denied. It does not fit a positive int, so as an int it is
        // negative.
        int status = 0xC0000022;
        SmbException denied = new SmbException("access denied", status);
        System.out.println(ErrorCodesSummary.formatStatusCode(status) + " -> "
                + ErrorCodesSummary.formatStatusCode(SmbExceptionMapper.mapSmbException(denied).getErrCode()));
    }
}
