package com.lanmetia.nq.client;

import com.lanmetia.nq.common.BufferReader;
import com.lanmetia.nq.common.Smb2Header;

/**
 * The Response class is used to facilitate the parsing of
 * SMB Responses and abstracts the BufferReader class
 */
@com.lanmetia.nq.compilation.Corporate
@com.lanmetia.nq.compilation.Standalone
@com.lanmetia.nq.compilation.Iot
@com.lanmetia.nq.compilation.Lite
public class Response {
    /**
     * buffer is the underlying byte array.
     */
    public byte[] buffer;
    /**
     * reader is BufferReader used against the buffer array.
     */
    BufferReader reader;
    /**
     * header is a protocol defined structure
     */
    Smb2Header header;
    /**
     * dataCount denotes the amount of bytes read (received
     * from the server).
     */
    int dataCount;
    /**
     * tailLen represents the length of additional information
     * into the buffer payload.
     */
    int tailLen;
    /**
     * wasReceived is used to determine whether the response
     * was received yet or not as responses are received 
     * asynchronously.
     */
    boolean wasReceived;
}
