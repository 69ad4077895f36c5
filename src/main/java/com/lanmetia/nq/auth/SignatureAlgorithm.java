package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

/**
 * Hold Signature/cipher instances for authentication signature
 *
 */
@Standalone
@Corporate
@Iot
@Lite
public class SignatureAlgorithm {
	/** Human friendly description of the cipher (algorithm) */
	String algorithmName;
	/** cipher instance (if any) */
	ISignature cipherInstance;
	/** SMB value identifying this algorithm */
	short smbValue;
	/**
	 * False until a cipher is installed through SignatureManager.setAlgorithm; only enabled
	 * entries are advertised to the peer.
	 */
	boolean isSignatureAlgorithmEnabled;

	/**
	 * Starts with no cipher and disabled, so a newly listed algorithm is never offered until a
	 * cipher is set for it.
	 */
	public SignatureAlgorithm(final String algorithmName, final short value) {
		this.algorithmName = algorithmName;
		cipherInstance = null;
		smbValue = value;
		isSignatureAlgorithmEnabled=false;
	}

	/**
	 * @return the algorithmName
	 */
	public String getAlgorithmName() {
		return algorithmName;
	}

	/**
	 * @return the cipherInstance
	 */
	public ISignature getCipherInstance() {
		return cipherInstance;
	}

	/**
	 * Set the cipher instance for the algorithm at hand.
	 * @param valueOf cipher instance
	 */
	public void setCipherInstance(final ISignature valueOf) {
		// Does not change the enabled flag; callers enabling an algorithm must also call
		// setSignatureAlgorithmEnabled.
		this.cipherInstance = valueOf;
	}

	/**
	 * @return the smbValue
	 */
	public short getSmbValue() {
		return smbValue;
	}
	
	/**
	 * @return the isSignatureAlgorithmEnabled
	 */
	public boolean isSignatureAlgorithmEnabled() {
		return isSignatureAlgorithmEnabled;
	}

	public void setSignatureAlgorithmEnabled(boolean isSignatureAlgorithmEnabled) {
		this.isSignatureAlgorithmEnabled = isSignatureAlgorithmEnabled;
	}
	
	@Override
	public String toString() {
		return "SignatureAlgorithm [algorithmName=" + algorithmName
				+ ", cipherInstance=" + cipherInstance + ", smbValue="
				+ smbValue + ", isSignatureAlgorithmEnabled="
				+ isSignatureAlgorithmEnabled + "]";
	}
}
