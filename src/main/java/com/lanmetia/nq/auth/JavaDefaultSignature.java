package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.ObjectPool;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is intended to support the default java MAC algorithms in a generic manner.
 * It implements the ISignature interface to support signature calculations based on the JCA Mac algorithms,
 * using a pool of Mac objects.
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class JavaDefaultSignature implements ISignature
{
	private static final int SIGNATURE_SIZE = 16;
	
	/**
	 * Starting offset of the mac 16 bytes within the SMB2 header
	 * which are to be zeroized prior to signing.
	 */
	private static final int SIGNATURE_OFFSET = 48;
	
	/**
	 * Number of Mac objects in the pool.
	 */
	private static final int MACS_AMOUNT = 1;

	/**
	 * Pool of Mac objects 
	 */
	private ObjectPool<Mac> signatureMacsPool = null;
	
	public JavaDefaultSignature(String algorithmName) throws NqException
	{
		
		final String finalAlgorithmName = algorithmName;			
		this.signatureMacsPool = new ObjectPool<Mac>(MACS_AMOUNT)
		{
			@Override
			protected Mac createObject()
			{
				// May return null when the algorithm is unknown, and that failure shows up only
				// once a Mac is borrowed.
				return createMacObject(finalAlgorithmName);
			}
		};
	}
	
	/** Constructs a Mac object implementing the specified algorithm	  
	 * 
	 */
	private Mac createMacObject(String algorithmName) 
	{
		Mac tempMac = null;
		try
		{	
			tempMac = Mac.getInstance(algorithmName);
		}
		catch (NoSuchAlgorithmException e)
		{ 				
			TraceLog.get().error("Mac.getInstance failed with" + algorithmName + ": " + e.getMessage(), -23);
		}
		
		return tempMac;
	}
	

	@Override
	public byte[] calculateMessageSignature(byte[] sessionKey, int sessionKeyLen, byte[] buffer1, int buf1Offset, int buf1Size, byte[] buffer2, int buf2Offset, int buf2Size) throws NqException
	{
		byte[] signature = new byte[SIGNATURE_SIZE];
		
		// HMAC state calculation
		
		byte[] key = new byte[sessionKeyLen];
		System.arraycopy(sessionKey, 0, key, 0, sessionKeyLen);
		
		byte[] buf = null; 
		if (null != buffer2)
		{
			// The two regions are joined in order into one copy, so the caller's buffers are never
			// changed by zeroing the signature field.
			buf = new byte[buf1Size + buf2Size];
			System.arraycopy(buffer1, buf1Offset, buf, 0, buf1Size);
			System.arraycopy(buffer2, buf2Offset, buf, buf1Size, buf2Size);
		}
		else
		{
			buf = new byte[buf1Size];
			System.arraycopy(buffer1, buf1Offset, buf, 0, buf1Size);
		}
		/*
		 * 16 bytes offset to the actual signature field as provided by the header.
		 */
		Arrays.fill(buf, SIGNATURE_OFFSET, SIGNATURE_OFFSET + 16, (byte)0);

        Mac mac = signatureMacsPool.borrowObject();
		mac.reset();
		try
		{
			// The key is given the algorithm name "HMAC"; which HMAC is computed is fixed by the
			// name given to the constructor.
			mac.init(new SecretKeySpec(key, "HMAC"));
		}
		catch (InvalidKeyException e)
		{
			throw new NqException("No HMAC found; " + e, -23); 
		}
		
        mac.update(buf, 0, buf.length);

        // Finish HMAC calculation
        byte[] finalResults = mac.doFinal();
        // Not returned to the pool if init throws, so with a pool of one object later calls depend
        // on how ObjectPool handles that.
        signatureMacsPool.returnObject(mac);
		// Only the first 16 octets of the MAC are kept; a MAC shorter than 16 octets would throw
		// here.
		System.arraycopy(finalResults, 0, signature, 0, SIGNATURE_SIZE);
        
		return signature;
	}
}
