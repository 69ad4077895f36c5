/*
 * Holds the fixed numeric and string values an SMB1 client needs to build and read messages: the
 * dialect name and revision, the header protocol identifier, command codes, Flags2, security-mode
 * and capability bits, parameter word counts, TRANS2 and NT_TRANSACT sub-commands, and information
 * levels. Nothing here has state or behaviour, and every member is a static final constant read
 * directly by other code. Bit-flag groups use one bit per value so that several can be OR-ed into
 * one field; for example, SMB_FLAGS2_UNICODE | SMB_FLAGS2_32_BIT_ERROR_CODES gives 0xC000.
 */
package com.lanmetia.nq.common;

import com.lanmetia.nq.compilation.Corporate;

/**
 * This class is built based on parameters required by SMB1.
 *
 */
@Corporate
public final class Smb1Params
{

    /**
     * Private so the class cannot be instantiated; it serves only as a namespace for constants.
     */
    private Smb1Params()
    {
    }

    /**
     * Dialect name paired with SMB_DIALECTREVISION. The revision is a short, 0x0100 here, so this
     * dialect can be compared numerically with the SMB3 revisions such as 0x0300.
     */
    public static final String SMB_DIALECTSTRING  = "SMB 1.0.0";
    public static final short  SMB_DIALECTREVISION = 0x0100;

    /**
     * Four-byte identifier that opens each SMB1 message header. Its first byte needs a cast
     * because Java bytes are signed and 0xFF is outside their range.
     */
    public static final byte[] SMB_PROTOCL_ID =
    {   (byte)0xFF, 0x53, 0x4D, 0x42   };

    /**
     * Marks the end of an AndX chain. It is held as the int 255, while a command byte read from a
     * message is signed, so that byte must be masked with 0xFF before comparison: (byte)0xFF
     * equals -1, not 255.
     */
    public static final int SMB_COM_NO_ANDX_COMMAND = 0xFF;



    // All SMB messages have a command which identifies
    // the function which is supposed to be performed
    public static final int SMB_COM_CREATE_DIRECTORY          = 0x00;
    public static final int SMB_COM_DELETE_DIRECTORY          = 0x01;
    public static final int SMB_COM_OPEN                      = 0x02;
    public static final int SMB_COM_CREATE                    = 0x03;
    public static final int SMB_COM_CLOSE                     = 0x04;
    public static final int SMB_COM_FLUSH                     = 0x05;
    public static final int SMB_COM_DELETE                    = 0x06;
    public static final int SMB_COM_RENAME                    = 0x07;
    public static final int SMB_COM_QUERY_INFORMATION         = 0x08;
    public static final int SMB_COM_SET_INFORMATION           = 0x09;
    public static final int SMB_COM_READ                      = 0x0A;
    public static final int SMB_COM_WRITE                     = 0x0B;
    public static final int SMB_COM_LOCK_BYTE_RANGE           = 0x0C;
    public static final int SMB_COM_UNLOCK_BYTE_RANGE         = 0x0D;
    public static final int SMB_COM_CREATE_TEMPORARY          = 0x0E;
    public static final int SMB_COM_CREATE_NEW                = 0x0F;
    public static final int SMB_COM_CHECK_DIRECTORY           = 0x10;
    public static final int SMB_COM_PROCESS_EXIT              = 0x11;
    public static final int SMB_COM_SEEK                      = 0x12;
    public static final int SMB_COM_LOCK_AND_READ             = 0x13;
    public static final int SMB_COM_WRITE_AND_UNLOCK          = 0x14;
    /**
     * Command codes are not contiguous. 0x15 to 0x19 are skipped here, as are 0x1F, 0x21 and 0x30,
     * so code must match commands on their value and cannot treat them as a dense index.
     */
    public static final int SMB_COM_READ_RAW                  = 0x1A;
    public static final int SMB_COM_READ_MPX                  = 0x1B;
    public static final int SMB_COM_READ_MPX_SECONDARY        = 0x1C;
    public static final int SMB_COM_WRITE_RAW                 = 0x1D;
    public static final int SMB_COM_WRITE_MPX                 = 0x1E;
    public static final int SMB_COM_WRITE_COMPLETE            = 0x20;
    public static final int SMB_COM_SET_INFORMATION2          = 0x22;
    public static final int SMB_COM_QUERY_INFORMATION2        = 0x23;
    public static final int SMB_COM_LOCKING_ANDX              = 0x24;
    public static final int SMB_COM_TRANSACTION               = 0x25;
    public static final int SMB_COM_TRANSACTION_SECONDARY     = 0x26;
    public static final int SMB_COM_IOCTL                     = 0x27;
    public static final int SMB_COM_IOCTL_SECONDARY           = 0x28;
    public static final int SMB_COM_COPY                      = 0x29;
    public static final int SMB_COM_MOVE                      = 0x2A;
    public static final int SMB_COM_ECHO                      = 0x2B;
    public static final int SMB_COM_WRITE_AND_CLOSE           = 0x2C;
    public static final int SMB_COM_OPEN_ANDX                 = 0x2D;
    public static final int SMB_COM_READ_ANDX                 = 0x2E;
    public static final int SMB_COM_WRITE_ANDX                = 0x2F;
    public static final int SMB_COM_CLOSE_AND_TREE_DISC       = 0x31;
    public static final int SMB_COM_TRANSACTION2              = 0x32;
    public static final int SMB_COM_TRANSACTION2_SECONDARY    = 0x33;
    public static final int SMB_COM_FIND_CLOSE2               = 0x34;
    public static final int SMB_COM_FIND_NOTIFY_CLOSE         = 0x35;

    public static final int SMB_COM_TREE_CONNECT              = 0x70;
    public static final int SMB_COM_TREE_DISCONNECT           = 0x71;
    public static final int SMB_COM_NEGOTIATE                 = 0x72;
    public static final int SMB_COM_SESSION_SETUP_ANDX        = 0x73;
    public static final int SMB_COM_LOGOFF_ANDX               = 0x74;
    public static final int SMB_COM_TREE_CONNECT_ANDX         = 0x75;
    public static final int SMB_COM_QUERY_INFORMATION_DISK    = 0x80;
    public static final int SMB_COM_SEARCH                    = 0x81;
    public static final int SMB_COM_FIND                      = 0x82;
    public static final int SMB_COM_FIND_UNIQUE               = 0x83;
    public static final int SMB_COM_FIND_CLOSE                = 0x84;

    public static final int SMB_COM_NT_TRANSACT               = 0xA0;
    public static final int SMB_COM_NT_TRANSACT_SECONDARY     = 0xA1;
    public static final int SMB_COM_NT_CREATE_ANDX            = 0xA2;
    public static final int SMB_COM_NT_CANCEL                 = 0xA4;

    public static final int SMB_COM_OPEN_PRINT_FILE           = 0xC0;
    public static final int SMB_COM_WRITE_PRINT_FILE          = 0xC1;
    public static final int SMB_COM_CLOSE_PRINT_FILE          = 0xC2;
    public static final int SMB_COM_GET_PRINT_QUEUE           = 0xC3;

    public static final int SMB_COM_READ_BULK                 = 0xD8;
    public static final int SMB_COM_WRITE_BULK                = 0xD9;
    public static final int SMB_COM_WRITE_BULK_DATA           = 0xDA;



    // Flags2 for SMB messages
    public static final int SMB_FLAGS2_KNOWS_LONG_NAMES            = 0x0001;
    /**
     * The Flags2 bits skip 0x0008 through 0x0020 and 0x0080 through 0x0400. A header value is
     * built by OR-ing the wanted bits, so 0x0001 | 0x0800 gives 0x0801.
     */
    public static final int SMB_FLAGS2_EXTENDED_ATTRIBUTES         = 0x0002;
    public static final int SMB_FLAGS2_SMB_SECURITY_SIGNATURES     = 0x0004;
    public static final int SMB_FLAGS2_IS_LONG_NAME                = 0x0040;
    public static final int SMB_FLAGS2_EXTENDED_SECURITY           = 0x0800;
    public static final int SMB_FLAGS2_DFS_PATHNAMES               = 0x1000;
    public static final int SMB_FLAGS2_READ_PERMIT_NO_EXECUTE      = 0x2000;
    public static final int SMB_FLAGS2_32_BIT_ERROR_CODES          = 0x4000;
    public static final int SMB_FLAGS2_UNICODE                     = 0x8000;





    // Security mode constants
    public static final int    SMB_SECURITY_USER                     = 0x01;
    /**
     * SMB_SECURITY_SM_SIGNATURES_REQUIRED (0x08) is a separate bit from
     * SMB_SECURITY_SM_SIGNATURES_ENABLED (0x04), so a mode of 0x0C sets both.
     */
    public static final int    SMB_SECURITY_ENCRYPT_PASSWORD         = 0x02;
    public static final int    SMB_SECURITY_SM_SIGNATURES_ENABLED    = 0x04;
    public static final int    SMB_SECURITY_SM_SIGNATURES_REQUIRED   = 0x08;

    // CAPABILITY FLAGS
    public static final int SMB_CAP_RAW_MODE              = 0x00000001;
    public static final int SMB_CAP_MPX_MODE              = 0x00000002;
    public static final int SMB_CAP_UNICODE               = 0x00000004;
    public static final int SMB_CAP_LARGE_FILES           = 0x00000008;
    public static final int SMB_CAP_NT_SMBS               = 0x00000010;
    public static final int SMB_CAP_RPC_REMOTE_APIS       = 0x00000020;
    public static final int SMB_CAP_NT_STATUS             = 0x00000040;
    public static final int SMB_CAP_LEVEL_II_OPLOCKS      = 0x00000080;
    public static final int SMB_CAP_LOCK_AND_READ         = 0x00000100;
    public static final int SMB_CAP_NT_FIND               = 0x00000200;
    public static final int SMB_CAP_DFS                   = 0x00001000;
    public static final int SMB_CAP_LARGE_READX           = 0x00004000;
    public static final int SMB_CAP_LARGE_WRITEX          = 0x00008000;
    public static final int SMB_CAP_BULK_TRANSFER         = 0x20000000;
    public static final int SMB_CAP_COMPRESSED_DATA       = 0x40000000;
    /**
     * As a Java int this bit is the sign bit, so the constant is negative (Integer.MIN_VALUE).
     * Test capabilities with (caps & flag) != 0, never with a greater-than-zero check.
     */
    public static final int SMB_CAP_EXTENDED_SECURITY     = 0x80000000;
    /**
     * Declared out of numeric order: 0x00002000 lies between SMB_CAP_DFS and SMB_CAP_LARGE_READX,
     * so declaration order says nothing about bit position.
     */
    public static final int SMB_CAP_INFOLEVEL_PASSTHRU    = 0x00002000;


    /**
     * Word counts are in 16-bit words, so the parameter block is twice as many bytes: 13 words is
     * 26 bytes for the plain request, and 12 words is 24 bytes for the extended-security form.
     */
    public static final int SMB_SESSIONSETUPANDX_REQUEST_WORDCOUNT           = 13;
    public static final int SMB_SESSIONSETUPANDX_EXTENDED_REQUEST_WORDCOUNT  = 12;


    public static final int SMB_TREECONNECT_REQUEST_WORDCOUNT    = 4;

    /**
     * 24 words, that is, a 48-byte parameter block.
     */
    public static final int SMB_NTCREATEANDX_REQUEST_WORDCOUNT   = 24;

    public static final int SMB_TRANSACTION2_REQUEST_WORDCOUNT   = 15;
    public static final int SMB_TRANSACTION_REQUEST_WORDCOUNT    = 14;

    // TRANS2 sub-commands (invoked by TRANSACTION2)
    public static final int SMB_TRANS2_FINDFIRST                  = 0x01;
    public static final int SMB_TRANS2_FINDNEXT                   = 0x02;
    /**
     * Listed out of numeric order: 0x10 sits after 0x01 to 0x08, so sub-commands must be matched
     * by value, not by declaration position.
     */
    public static final int SMB_TRANS2_GETDFSREFERRAL             = 0x10;
    public static final int SMB_TRANS2_QUERYFSINFORMATION         = 0x03;
    public static final int SMB_TRANS2_QUERYPATHINFORMATION       = 0x05;
    public static final int SMB_TRANS2_SETPATHINFORMATION         = 0x06;
    public static final int SMB_TRANS2_QUERYFILEINFORMATION       = 0x07;
    public static final int SMB_TRANS2_SETFILEINFORMATION         = 0x08;



    // NT_TRANSACTION sub-commands (invoked by NT_TRANSACT)
    public static final int SMB_NTTRANSACT_SETSECURITYDESCRIPTOR         = 0x0003;
    public static final int SMB_NTTRANSACT_QUERYSECURITYDESCRIPTOR       = 0x0006;

    /**
     * The signature occupies header bytes 14 through 21: offset 0x0E is 14, and a length of 8
     * reaches up to 14 + 8 - 1 = 21.
     */
    public static final int SMB_SECURITY_SIGNATURE_OFFSET   = 0x000E;
    public static final int SMB_SECURITY_SIGNATURE_LENGTH   = 0x0008;

    /**
     * A single bit, so it is tested by AND against a flags field rather than by equality.
     */
    public static final int SMB_TREECONNECTANDX_SHAREISINDFS         = 0x0002;

    public static final int SMB_READSTRUCTSIZE           = 27;


    // Find
    public static final int SMB_FINDFIRST2_FINDFILEBOTHDIRECTORYINFO       = 0x0104;

    // Query filesystem information
    public static final int SMB_QUERYFS_NT_SIZEINFO                        = 0x0103;
    /**
     * The same value 0x0101 reappears below for path query and path set with a different meaning,
     * so a level must always be read together with the TRANS2 sub-command that carries it.
     */
    public static final int SMB_QUERYFS_NT_VOLUMEINFO                      = 0x0102;
    public static final int SMB_QUERYFS_NT_LABELINFO                       = 0x0101;


    // Query information
    public static final int SMB_QUERYPATH2_NT_BASICINFO                    = 0x0101;
    public static final int SMB_QUERYPATH2_NT_STANDARDINFO                 = 0x0102;


    // Setting information
    public static final int SMB_SETPATH2_NT_BASICINFO                      = 0x0101;
    public static final int SMB_SETPATH2_NT_ENDOFFILEINFO                  = 0x0104;
    public static final int SMB_SETPATH2_NT_DISPOSITIONINFO                = 0x0102;

    /**
     * Unlike the levels above, these are written in decimal; each is 1000 plus a small number, so
     * 1004 is 1000 + 4.
     */
    public static final int SMB_PASSTHRU_FILE_BASICINFO                    = 1004;
    public static final int SMB_PASSTHRU_FILE_STANDARDINFO                 = 1005;
    public static final int SMB_PASSTHRU_FILE_INTERNALINFO                 = 1006;
    public static final int SMB_PASSTHRU_FILE_DISPOSITIONINFO              = 1013;

    // Maximum number of credits requested by the client.
    public static final short SMB_CLIENT_MAX_CREDITS_TO_REQUEST      = 50;

}
