/*
 * Names two methods by method name and parameter types, one taking a BufferWriter and an int for
 * the get-backup-list request and one taking a BufferReader for its response. The class they
 * belong to is referenced only by its fully qualified name string, and both are exposed as
 * Utility.MethodInfo constants beside a support check.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Lite
@Iot
@Standalone
@Corporate
public class Smb1TransactionClassInfo {
    /**
     * Holds constants only; the private constructor blocks instantiation.
     */
    private Smb1TransactionClassInfo() {}

    private static final String SMB1_TRANSACTION = "com.lanmetia.nq.client.Smb1Transaction";

    private static final String CREATE_GET_BACKUP_LIST_REQUEST_METHOD = "createGetBackupListRequest";
    /**
     * Parameter types in order, a BufferWriter then a primitive int, identifying the request
     * method's signature.
     */
    private static final Class<?>[] createGetBackupListRequestArgs = new Class<?>[] { BufferWriter.class, int.class };

    private static final String PARSE_GET_BACKUP_LIST_RESPONSE_METHOD = "parseGetBackupListResponse";
    private static final Class<?>[] parseGetBackupListResponseArgs = new Class<?>[] { BufferReader.class };

    /**
     * Static finals initialize in textual order, so this descriptor and the argument arrays above
     * must stay before the MethodInfo constants that use them, or those would see null.
     */
    private static final Utility.ClassInfo SMB1_TRANSACTION_CLASS = new Utility.ClassInfo(SMB1_TRANSACTION);

    public static final Utility.MethodInfo CREATE_GET_BACKUP_LIST_REQUEST =
        new Utility.MethodInfo(SMB1_TRANSACTION_CLASS, CREATE_GET_BACKUP_LIST_REQUEST_METHOD, createGetBackupListRequestArgs);

    public static final Utility.MethodInfo PARSE_GET_BACKUP_LIST_RESPONSE =
            new Utility.MethodInfo(SMB1_TRANSACTION_CLASS, PARSE_GET_BACKUP_LIST_RESPONSE_METHOD, parseGetBackupListResponseArgs);

    public static boolean isClassSupported() {
        return SMB1_TRANSACTION_CLASS.isClassSupported();
    }
}
