package com.lanmetia.nq.client;

import com.lanmetia.nq.common.Buffer;
import com.lanmetia.nq.common.BufferWriter;
import com.lanmetia.nq.common.Smb2Header;

/**
 * The Request class is used to facilitate the construction of
 * SMB Requests and abstracts the BufferWriter class
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Request {
	/**
	 * buffer is the underlying byte array.
	 */
	Buffer buffer;
	/**
	 * writer is the BufferWriter used against the buffer byte array.
	 */
    BufferWriter writer;
    /**
     * Specifies whether this request should be encrypted.
     */
    boolean encrypt;
    /**
     * header is a protocol defined structure
     */
    Smb2Header header;
    /**
     * tail's size varies
     */
    Buffer tail;
    /**
     * command is the operation code for the request
     */
    public short command;
    /**
     * Identifies the user
     */
    long userId;
    
	@Override
	public String toString() {
		// Prints the header and command fields but not the buffer contents.
		return "Request [header=" + header
				+ ", command=" + command
				+ ", userId=" + userId
				+ ", encrypt=" + encrypt + "]";
	}
}
