package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton manager (via the method {@link #getInstance()}) to handle
 * the set of encryption algorithms known to the system.
 * <p>
 * Internally the singleton is backed by a list data structure already filled in upon
 * construction time. Each entry in that list contains the details about a single
 * algorithm.
 * </p>
 * <p>
 * This class is fully thread-safe.
 * </p>
 * 
 * @see EncryptionAlgorithm
 * @see IEncryption
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class EncryptionManager
{
	// The constants defined below are the cipher values of the SMB 3.1.1 encryption capabilities.
		
	/** No-cipher value as defined by SMB2 (only relevant for SMB2) */
	public static final short CIPHER_NO_CIPHER = 0;

	/** Aes128Ccm value as defined by SMB2 (only relevant for SMB2) */
	public static final short CIPHER_AES128CCM = 1;
	
	/** Aes128Gcm value as defined by SMB2 (only relevant for SMB2) */
	public static final short CIPHER_AES128GCM = 2;
	
	/** Aes256Ccm value as defined by SMB2 (only relevant for SMB2) */
	public static final short CIPHER_AES256CCM = 3;
	
	/** Aes256Gcm value as defined by SMB2 (only relevant for SMB2) */
	public static final short CIPHER_AES256GCM = 4;
	
	/** The singleton instance for the manager */
	private static final EncryptionManager instance = new EncryptionManager();

	/** Original list of ciphers to be shared with all threads */
	private final ArrayList<EncryptionAlgorithm> ciphers = new ArrayList<EncryptionAlgorithm>();
	
	/**
	 * Obtains the singleton instance of the encryption manager.
	 * @return the one instance of the manager.
	 */
	public static EncryptionManager getInstance() 
	{
		return instance;
	}

	/** Private constructor to avoid external instantiation. */
	private EncryptionManager() 
	{
		TraceLog.get().enter(700);
		// The lock is on the list itself, so every reader and writer must lock the same object for
		// the list to stay consistent.
		synchronized (ciphers) 
		{
			initCiphers(ciphers);
		}
		TraceLog.get().exit(700);
	}	
	
	/**
	 * Returns an array of all the enabled ciphers.
	 * @return array of all the enabled ciphers
	 */
	public EncryptionAlgorithm[] getEnabledCiphers()
	{
		TraceLog.get().enter(200);
		
		ArrayList<EncryptionAlgorithm> newEAlist = new ArrayList<EncryptionAlgorithm>();
		synchronized (ciphers) 
		{
			for (EncryptionAlgorithm ea : ciphers)
				if (ea.isEncryptionEnabled())
					newEAlist.add(ea);
		}
		
		TraceLog.get().exit(200);
		// Returns a snapshot copy; the entries are still the shared instances, so changing them
		// affects the manager.
		return newEAlist.toArray(new EncryptionAlgorithm[newEAlist.size()]);
	}
	
	
	/**
	 * Get registered Encryption algorithm.
	 * @param cipher enumerated value of the cipher to be returned
	 * @return encryption algorithm or NULL if no such is available
	 * @throws NqException if a wrong cipher value was used
	 */
	public EncryptionAlgorithm getAlgorithm(short cipher) throws NqException
	{
		TraceLog.get().enter(cipher, 200);

		if (!validCipher(cipher))
		{
			TraceLog.get().exit(200);
			// Only values 1 to 4 are accepted; CIPHER_NO_CIPHER (0) is rejected as well.
			throw new NqException("Invalid cipher value", -20);
		}
		
		synchronized (ciphers) 
		{
			for (EncryptionAlgorithm ea : ciphers)
			{
				if (ea.getSmbValue() == cipher)
				{
					TraceLog.get().exit(ea, 200);
					return ea;
				}
			}
		}
		
		TraceLog.get().exit(200);
		
		// Null is possible after setAlgorithm or prioritizeCiphers removed the matching entry from
		// the list.
		return null;
	}
	
	/**
	 * Get registered Encryption algorithm by name.
	 * @param encName the encryption name
	 * @return encryption algorithm or NULL if no such is available
	 */
	public EncryptionAlgorithm getAlgorithmByName(String encName)
	{		
		synchronized (ciphers) 
		{
			for (EncryptionAlgorithm ea : ciphers)
			{
				// Throws if encName is null, since it is used as the argument of equalsIgnoreCase
				// on stored names.
				if (ea.getAlgorithmName().equalsIgnoreCase(encName))
					return ea;
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces a registered encryption algorithm with the provided instance of the 
	 * algorithm - This method also enables the provided cipher.
	 * @param cipher the cipher to replace
	 * @param cipherImpl the cipher instance to set
	 * @throws NqException if the implementation is missing or the cipher value is invalid
	 */
	public void replaceAlgorithm(short cipher, IEncryption cipherImpl) throws NqException
	{
		TraceLog.get().enter("cipher="+cipher, 200);
		
		if (null == cipherImpl)
		{
			TraceLog.get().exit(200);
			throw new NqException("Missing valid cipher implementation.", -20);
		}
		
		if (!validCipher(cipher))
		{
			TraceLog.get().exit(200);
			throw new NqException("Invalid cipher value", -20);
		}
		
		synchronized (ciphers)
		{
			for (EncryptionAlgorithm ea : ciphers)
			{
				if (ea.getSmbValue() == cipher)
				{
					ea.setCipherInstance(cipherImpl);
					ea.setIsEncryptionEnabled(true);
					// A value with no entry in the list, for example after setAlgorithm, is
					// silently ignored.
					break;
				}
			}
		}
		
		TraceLog.get().exit(200);
	}
	
	/**
	 * Sets the only algorithm to be enabled.
	 * <p>
	 * This method is used together with the call for <i>prioritizeCiphers</i> and its behavior is
	 * also dependent on that method.
	 * </p>
	 * <p>Still, this call does not replace all ciphers, but only removes all others regardless of their priority
	 * and only keeps this algorithm which must be enabled.</p>
	 * <p>
	 * The algorithm instance used in this method can either come from {@link #getAlgorithm(short)},
	 * or it can be a new instance of the same algorithm instance built of data from that former instance 
	 * queried using {@link #getAlgorithm(short)}, or of any other wrapper-instance including an instance 
	 * of {@link IEncryption}.
	 * </p> 
	 * @param encryptionAlgorithm the algorithm to keep
	 * @throws NqException if the algorithm is missing or not enabled
	 */
	public void setAlgorithm(EncryptionAlgorithm encryptionAlgorithm) throws NqException
	{
		TraceLog.get().enter(encryptionAlgorithm, 200);
		
		if (null == encryptionAlgorithm)
		{
			TraceLog.get().exit(200);
			throw new NqException("Missing valid EncryptionAlgorithm argument", -20);
		}
		
		if (!encryptionAlgorithm.isEncryptionEnabled())
		{
			TraceLog.get().exit(200);
			throw new NqException("Encryption algorithm is not enabled.", -20);
		}
		
		synchronized (ciphers) 
		{
			// Every other entry is dropped, not just disabled; only resetCiphers brings them back.
			ciphers.clear();
			ciphers.add(encryptionAlgorithm);
		}
		
		TraceLog.get().exit(200);
	}
	
	/**
	 * Disable a particular cipher algorithm specified by its SMB value.
	 * @param cipher the cipher to disable.
	 * @throws NqException if the cipher value is invalid.
	 */
	public void disableCipher(short cipher) throws NqException
	{
		TraceLog.get().enter(cipher, 200);
		
		if (!validCipher(cipher))
		{
			TraceLog.get().exit(200);
			throw new NqException("Invalid cipher", -20);
		}
		
		synchronized (ciphers)
		{
			for (EncryptionAlgorithm ea : ciphers)
			{
				if (ea.getSmbValue() == cipher)
				{
					ea.setIsEncryptionEnabled(false);
					break;
				}
			}
		}
		
		TraceLog.get().exit(200);
	}
	
	/**
	 * Disable a particular cipher algorithm specified as an instance - compared
	 * by reference to those in the list.
	 * @param cipherAlgorithm algorithm to get disabled
	 * @throws NqException if no algorithm was provided.
	 */
	public void disableCipher(EncryptionAlgorithm cipherAlgorithm) throws NqException
	{
		TraceLog.get().enter(cipherAlgorithm, 200);
		
		if (null == cipherAlgorithm)
		{
			TraceLog.get().exit(200);
			throw new NqException("Missing cipherAlgorithm", -20);
		}
		
		synchronized (ciphers)
		{
			for (EncryptionAlgorithm ea : ciphers)
			{
				// Compared by reference, so a copy with equal fields is not matched and nothing
				// changes.
				if (ea == cipherAlgorithm)
				{
					ea.setIsEncryptionEnabled(false);
					break;
				}
			}
		}
		
		TraceLog.get().exit(200);
	}	
	
	/** 
	 * Resets all the algorithms in this manager to their initial state, using 
	 * the original default instances of the underlying encryption implementation.  
	 */
	public void resetCiphers()
	{
		TraceLog.get().enter(200);
		synchronized (ciphers) 
		{
			// Replaces every entry with new instances, so algorithm objects held by callers no
			// longer belong to the manager.
			initCiphers(ciphers);
		}
		TraceLog.get().exit(200);
	}
	
	/** 
	 * Introduces priority ordering among the currently defined ciphers.
	 * <p>The algorithms provided in the array are only those that have priority, therefore all
	 * those with priority must be provided.
	 * Still, the order of the ciphers in the original list is also to be preserved, as those that follow after ciphers which 
	 * were prioritized are significant as well.</p>
	 * @param algorithms - array of algorithms referenced from the manager to be prioritized
	 * @throws NqException if null was provided
	 */
	public void prioritizeCiphers(EncryptionAlgorithm[] algorithms) throws NqException
	{
		TraceLog.get().enter(200);

		if (null == algorithms)
		{
			TraceLog.get().exit(200);
			throw new NqException("Missing valid array of algorithms", -20);
		}
		
		List<EncryptionAlgorithm> newAlgorithms = new ArrayList<EncryptionAlgorithm>();
		short priority = 0;
		for (EncryptionAlgorithm ea : algorithms) 
		{
			// Disabled entries in the array are skipped and do not use up a priority number; a
			// null element throws NullPointerException.
			if (ea.isEncryptionEnabled())
			{
				ea.setPriority(++priority);
				newAlgorithms.add(ea);
			}
		}
		// All non-prioritized enabled ciphers share one priority just after the last given one;
		// with 2 prioritized, the rest all get 3.
		priority++;
		synchronized (ciphers) 
		{
			for (EncryptionAlgorithm ea : ciphers) 
			{
				// Entries given a priority in an earlier call are neither renumbered nor kept, and
				// disabled entries are dropped from the list.
				if ((0 == ea.getPriority()) && (ea.isEncryptionEnabled()))
				{
					ea.setPriority(priority);
					newAlgorithms.add(ea);
				}
			}	
			// Because the array is read before the lock is taken, its entries must be instances
			// already in the list, or they are added as new entries.
			ciphers.clear();
			ciphers.addAll(newAlgorithms);
		}
		
		TraceLog.get().exit(200);
	}
	
	/**
	 * Determines if a cipher is among those that are known by its implementation.
	 * @param cipher the cipher value
	 * @return is the cipher value valid or not
	 */
	private boolean validCipher(short cipher)
	{
		// Range check only; it relies on the constants being consecutive from 1 to 4.
		return ((CIPHER_AES128CCM <= cipher) && (cipher <= CIPHER_AES256GCM));
	}
	
	/** 
	 * Initializes the ciphers.
	 * @param inputCiphers list of ciphers to reset their data into initial values 
	 */
	private void initCiphers(List<EncryptionAlgorithm> inputCiphers)
	{		
		inputCiphers.clear();
		inputCiphers.add(new EncryptionAlgorithm("AES/CCM/NoPadding", CIPHER_AES128CCM));
		inputCiphers.add(new EncryptionAlgorithm("AES/GCM/NoPadding", CIPHER_AES128GCM));
		inputCiphers.add(new EncryptionAlgorithm("AES256/CCM/NoPadding", CIPHER_AES256CCM));
		inputCiphers.add(new EncryptionAlgorithm("AES256/GCM/NoPadding", CIPHER_AES256GCM));
		
		// Redundant with the constructor but keeps the zero-priority rule even if construction
		// changes.
		for (EncryptionAlgorithm ea : inputCiphers)
			ea.setPriority((short)0);
		
		/*
		 * Prefer the default Java GCM implementation if it is supported,
		 * falling back to the JNQ GCM implementation if it fails.
		 * If not supported, use Aes128ccm.
		 */
		if (JavaGCMEncryption.isJavaDefaultEncryptionSupported())
		{
			try
			{
				// replaceAlgorithm uses the same lock on this list, which the caller already
				// holds; Java locks are reentrant, so this does not deadlock.
				replaceAlgorithm(CIPHER_AES128GCM, new JavaGCMEncryption("AES/GCM/NoPadding"));
			}
			catch (NqException e)
			{
				TraceLog.get().error("Default Java GCM encryption failed, using JNQ GCM algorithm", e, -23);
				try
				{
					replaceAlgorithm(CIPHER_AES128GCM, new Aes128gcm());
				}
				catch (NqException ex)
				{
					TraceLog.get().error("Unable to set a valid encryption algorithm; " + ex);
					// Failing here aborts construction of the singleton, so the class cannot be
					// loaded without a working cipher.
					throw new IllegalArgumentException(ex);
				}
			}
		}
		else
		{
			// Use the jnq Aes Ccm.
			try
			{
				replaceAlgorithm(CIPHER_AES128CCM, new Aes128ccm());
			}
			catch (NqException ex)
			{
				TraceLog.get().error("Unable to set a valid encryption algorithm; " + ex);
				throw new IllegalArgumentException(ex);
			}
		}
			
		// CCM always uses the JNQ implementation.
		try
		{
			// Runs on both branches, so AES-128-CCM is always enabled, and in the non-GCM branch
			// it is set twice.
			replaceAlgorithm(CIPHER_AES128CCM, new Aes128ccm());
		}
		catch (NqException ex)
		{
			TraceLog.get().error("Unable to set a valid encryption algorithm; " + ex);
			throw new IllegalArgumentException(ex);
		}
	}
}
