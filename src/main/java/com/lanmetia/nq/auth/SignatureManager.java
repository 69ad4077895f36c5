package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Keep;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles signature algorithms
 *
 */
@Corporate
@Standalone
@Iot
@Lite
@Keep
public class SignatureManager {
	/** Hmac with sha 256 */
	public static final short SIGNING_HMAC_SHA256 = 0;
	/** AES-CMAC signing */
	public static final short SIGNING_AES_CMAC = 1;
	/** AES-GMAC signing */
	public static final short SIGNING_AES_GMAC = 2;
	private static SignatureManager instance = new SignatureManager();
	private ArrayList<SignatureAlgorithm> ciphers;
	
	public static SignatureManager getInstance(){
		return instance;
	}
	
	private SignatureManager() {
		ciphers = new ArrayList<SignatureAlgorithm>();
		// List order is kept by getEnabledAlgorithms, so GMAC, then CMAC, then HMAC-SHA256 is the
		// order enabled algorithms are returned in. GMAC gets no cipher here and stays disabled.
		ciphers.add(new SignatureAlgorithm("AES-GMAC", SIGNING_AES_GMAC));
		ciphers.add(new SignatureAlgorithm("AES-CMAC", SIGNING_AES_CMAC));
		ciphers.add(new SignatureAlgorithm("HMAC-SHA256", SIGNING_HMAC_SHA256));
		// set the default algorithms
		setAlgorithm(SIGNING_AES_CMAC, new Aes128cmac());
		// default Java implementation if any
		try {
			// Prefers the platform HmacSHA256; if creating it throws NqException, the built-in
			// Sha256 is installed so HMAC-SHA256 is always enabled.
			setAlgorithm(SIGNING_HMAC_SHA256, new JavaDefaultSignature("HmacSHA256"));
		} catch (NqException e) {
			TraceLog.get().error("Default Java HMAC-SHA256 failed, using JNQ HMAC-SHA256 implementation", e,
					-23);
			setAlgorithm(SIGNING_HMAC_SHA256, new Sha256());			
		}
	}
	
	/**
	 * Gets a list of the enabled signature algorithms.
	 * 
	 * @return Only the enabled signature algorithms from the list
	 */
	public SignatureAlgorithm[] getEnabledAlgorithms() {
		// Builds a fresh array under the lock, so callers may iterate it without holding the lock.
		ArrayList<SignatureAlgorithm> newSAlist = new ArrayList<SignatureAlgorithm>();
		synchronized (ciphers) {
			for (SignatureAlgorithm sa : ciphers) {
				if(sa.isSignatureAlgorithmEnabled()){
					newSAlist.add(sa);
				}
			}
		}
		
		return newSAlist.toArray(new SignatureAlgorithm[newSAlist.size()]);
	}
	 
	/**
	 * Get specific algorithm 
	 * @param value SMB value of the algorithm
	 * @return the cipher instance, or null if no algorithm has this value
	 */
	protected ISignature getAlgorithm(final short value) {
		synchronized (ciphers) {
			for (SignatureAlgorithm sa : ciphers) {
				// Returns the first match; values are unique in the constructor, and an entry with
				// no cipher yields null just like an unknown value.
				if (sa.getSmbValue() == value) {
					return sa.getCipherInstance();
				}
			}
		}
		return null;
	}

	public SignatureAlgorithm getAlgorithmByName(final String sigName) {
		synchronized (ciphers) {
			for (SignatureAlgorithm sa : ciphers) {
				// Case-insensitive match; a null sigName never matches and gives null.
				if (sa.getAlgorithmName().equalsIgnoreCase(sigName)) {
					return sa;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets specific algorithm and enables it - that is advertises its
	 * availability to the peer
	 * 
	 * @param value SMB value of the algorithm
	 * @param cipher cipher instance to use
	 */
	public void setAlgorithm(final short value, final ISignature cipher) {
		synchronized (ciphers) {
			for (SignatureAlgorithm sa : ciphers) {
				// An unknown value is silently ignored, since the list is fixed at construction
				// and never grows.
				if (sa.getSmbValue() == value) {
					sa.setCipherInstance(cipher);
					sa.setSignatureAlgorithmEnabled(true);
					return;
				}
			}
		}
	}
}
