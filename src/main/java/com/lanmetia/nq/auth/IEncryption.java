package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.Blob;
import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Defines the interoperability for
 * {@link EncryptionManager}  and its algorithms classes (example, {@link Aes128gcm}).
 * 
 * @see JavaGCMEncryption
 * 
 * @see EncryptionManager#replaceAlgorithm(short, IEncryption)
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public interface IEncryption
{	
	/**
	 * Key length in octets, that is 128 bits.
	 */
	public static final int AES_SESSIONKEY_LENGTH = 16;
	
	/**
	 * For a given message and parameters it performs encryption and encryption signature
	 * @param src Buffer that contains clear message starting at offset (for signing).
	 * @param offset Offset of the message in src buffer.
	 * @param messageSize Relevant size of message in src buffer.
	 * @param sessionKey A key with which the message will be encrypted with.
	 * @param nonce Nonce used for encryption.
	 * @param associatedData Any related data which needs to be signed (such as message header).
	 * @param buffer Output buffer in which the result is inserted (outbound message).
	 * @return The encryption result, or NULL if encryption algorithm is not supported
	 * @throws NqException 
	 */
    public byte[] encryptMessage(byte[] src, int offset, int messageSize, byte[] sessionKey, byte[] nonce, byte[] associatedData, Blob buffer) throws NqException;
    
    /**
     * For a given message and parameters will perform signature verification and decryption.
	 * @param buffer [IN-OUT] Buffer that contains ciphered message starting at offset is placed.
	 * @param offset Offset of message in buffer.
	 * @param messageSize Relevant size of message in buffer.
	 * @param sessionKey A key with which the message will be encrypted with.
	 * @param nonce Nonce used for encryption.
	 * @param associatedData Any related data which needs to be signed (such as message header).
	 * @param signature Decryption signature, typically set in the inbound message representation, at the decrypt phase.
	 * @return The decryption result
	 * @throws NqException Security failure
     */
    public byte[] decryptMessage(byte[] buffer, int offset, int messageSize, byte[] sessionKey, byte[] nonce, byte[] associatedData, byte[] signature) throws NqException;
}
