package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Data structure to hold the data for a single encryption algorithm.
 * This class is Special-Purposes thread safe - to be accessed only using
 * {@link EncryptionManager}'s methods.
 * 
 * @see EncryptionManager
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class EncryptionAlgorithm
{
	/** Name of the algorithm (example: AES/CCM/NoPadding). */
	String algorithmName;
	
	/** 
	 * The actual instance to be used in encryption and decryption.
	 */
	IEncryption cipherInstance;
	
	/** 
	 * Indicating if the instance of this algorithm is enabled 
	 */
	boolean isEncryptionEnabled;
		
	/** 
	 * SMB value holding an enumerated value indicating the cipher used.
	 * <p>
	 * This value is final once set, and will not change.
	 * </p>
	 */
	short smbValue;
	
	/** 
	 * Specifies the priority of the cipher for announcement in SMB2 negotiation.
	 * <p>When no priority is set, ciphers are returned in their order on the list.</p>
	 * <p>When a prioritization is set through {@link EncryptionManager#prioritizeCiphers(EncryptionAlgorithm[])} 
	 * then a new separated duplicate list is built and the selected ciphers are added to that list first,
	 * in order of their priority, and when all prioritized ciphers are set as first on the new list,
	 * they are accompanied by non-prioritized ciphers.</p>
	 * <p>The fact that this value is zero indicates that no priority was ever set.</p>
	 */
	short priority;
	
	/**
	 * Creates a new instance of the entry data structure.
	 * @param algorithmName name of the algorithm
	 * @param smbValue SMB enumerated value of the cipher
	 */
	public EncryptionAlgorithm(String algorithmName, short smbValue)
	{
		// A new entry starts disabled and without an implementation; it only becomes usable once
		// setCipherInstance and setIsEncryptionEnabled are called, as replaceAlgorithm does.
		this.algorithmName = algorithmName;
		this.cipherInstance = null;
		this.isEncryptionEnabled = false;
		this.smbValue = smbValue;
		// Zero means unprioritized; prioritizeCiphers gives a priority only to entries that still
		// hold zero, so a nonzero value left over keeps an entry out of its second pass.
		this.priority = 0; // initially no defined priority
	}	

	public String getAlgorithmName()
	{
		return algorithmName;
	}


	public IEncryption getCipherInstance()
	{
		return cipherInstance;
	}


	public void setCipherInstance(IEncryption cipherInstance)
	{
		this.cipherInstance = cipherInstance;
	}


	public boolean isEncryptionEnabled()
	{
		return isEncryptionEnabled;
	}


	public void setIsEncryptionEnabled(boolean isEncryptionEnabled)
	{
		this.isEncryptionEnabled = isEncryptionEnabled;
	}


	/**
	 * Entries are matched on this value, so two entries sharing it would hide the later one from
	 * lookups.
	 */
	public short getSmbValue()
	{
		return smbValue;
	}	

	public short getPriority()
	{
		return priority;
	}


	public void setPriority(short priority)
	{
		this.priority = priority;
	}

	@Override
	public String toString()
	{
		// Prints only the implementation's class name, not the instance.
		String cipher = null != cipherInstance ? cipherInstance.getClass().getName() : "null";
		return "EncryptionAlgorithm [algorithmName=" + algorithmName + ", cipherInstance=" + cipher + ", isEncryptionEnabled=" + isEncryptionEnabled +
				", smbValue=" + smbValue + ", priority=" + priority + "]";
	}
	
}
