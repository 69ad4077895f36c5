package net.garnolia.client.smb1;

import net.garnolia.client.smb2.Smb2DecodeException;

/** An undecodable or unusable SMB1 response. */
public class Smb1Exception extends Smb2DecodeException {

    /**
     * Decoders that catch Smb2DecodeException catch this too, so SMB1 and SMB2 failures can be
     * handled in one place.
     */
    private static final long serialVersionUID = 1L;

    public Smb1Exception(String message) {
        super(message);
    }
}
