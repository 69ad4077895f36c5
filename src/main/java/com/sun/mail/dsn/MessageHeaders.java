package com.sun.mail.dsn;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A MimeMessage subclass that only contains headers.  The message
 * InputStream and getContent can only return an empty body.
 */
public class MessageHeaders extends MimeMessage {

    /**
     * Constructor that creates an object and initializes its headers
     * to an empty InternetHeaders object.
     *
     * @exception MessagingException for failures
     */
    public MessageHeaders() throws MessagingException {
	// The empty array set by every constructor is what getInputStream and getContentStream wrap,
	// so neither stream is ever built on a null buffer.
	super((Session)null);
	content = new byte[0];
    }

    /**
     * Constructs a MimeMessage by reading and parsing the
     * data from the given InputStream. Only the headers are kept;
     * the body is discarded.
     *
     * @param is InputStream containing the message
     * @exception MessagingException read or parse errors
     */
    public MessageHeaders(InputStream is) throws MessagingException {
	// The superclass reads both headers and body from the stream; replacing content next drops the
	// body, so only the headers are kept.
	super(null, is);
	content = new byte[0];	// read(is) sets content
    }

    /**
     * Constructor that creates an object and initializes its headers
     * to the given headers.
     *
     * @param headers The Internet headers
     * @exception MessagingException for failures
     */
    public MessageHeaders(InternetHeaders headers)
				throws MessagingException {
	super((Session)null);
	// The given headers object is stored as is, so later changes to it show through in this
	// message.
	this.headers = headers;
	content = new byte[0];	// headers only, empty body
    }

    /**
     * Returns zero, since there is no content.
     *
     * @return zero
     */
    @Override
    public int getSize() {
	// Zero matches the always-empty content, whatever the headers hold.
	return 0;
    }

    /**
     * Causes no input to be returned.
     */
    @Override
    public InputStream getInputStream() {
	return new ByteArrayInputStream(content);
    }

    /**
     * Causes no input to be returned.
     */
    @Override
    protected InputStream getContentStream() {
	return new ByteArrayInputStream(content);
    }

    /**
     * Throw exception since content can't be set.
     */
    @Override
    public void setDataHandler(DataHandler dh)
				throws MessagingException {
	// Refusing every data handler keeps the body empty for the life of the object.
	throw new MessagingException("Can't set content for MessageHeaders");
    }
}
