package com.lanmetia.nq.auth;

import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.nio.charset.StandardCharsets;

/**
 * <code>Asn1LengthEstimator</code> estimates the length of an encoded
 * ASN.1 construct.
 * 
 * <p>
 * It allows an encoder to preallocate the exact size of a result buffer
 * object and thus avoid reallocations.
 * </p>
 * <p>
 * No real encoding is performed as a result.
 * </p>
 */
@Corporate
@Standalone
@Iot
@Lite
public class Asn1LengthEstimator
{
	private int length = 0;
	
	/**
	 * Returns estimated total size of the encoded data so far.
	 * @return the total encoding size of the estimator
	 */
	public int getLength()
	{
		return length;
	}
	
	/**
	 * Adds raw bytes to the estimation.
	 * @param count amount of bytes to add
	 */
	public void addBytes(int count)
	{
		length += count;
	}
	
	/**
	 * Adds a tag and the length of the value of that tag.
	 * Since length of the value is calculated before-hand,
	 * there will be no value of the specified length data following,
	 * and this method should be used rarely (clients should prefer
	 * {@link #addElement(int)}). 
	 * 
	 * @param dataLen length of the following ASN.1 contents of the specified type.
	 */
	public void addTagAndLength(int dataLen)
	{
		// One octet is counted for the tag, so only single-octet tags are covered; the rest is the
		// encoded length field for dataLen.
		length += 1 + Asn1.asn1PackLen(dataLen);
	}
	
	/**
	 * Adds an ASN.1 TLV-encoded element with a value of specified length.
	 * The element includes the tag and the value.
	 * Still, this is a distilled way of <code>addTagAndLength(valueLength); addBytes(valueLength);</code>
	 * 
	 * @param valueLength length of the element's value
	 */
	public void addElement(int valueLength)
	{
		addTagAndLength(valueLength);
		addBytes(valueLength);
	}

	/**
	 * Estimates the length of an ASN.1 encoded Integer.
	 * @param intValue the value to encode.
	 */
	public void addInteger(int intValue)
	{
		int byteLen = estimateIntegerLength(intValue);

		addElement(byteLen);
	}

	/**
	 * Estimates the length of an ASN.1 encoded KerberosString object
	 * @param str The KerberosString object which has the length
	 */
	public void addKerberosString(String str) 
	{
		byte[] reprBytes = str.getBytes(StandardCharsets.UTF_8);
		addElement(reprBytes.length);
	}

	/**
	 * Estimates the length of an ASN.1 encoded BitString
	 * @param len number of bits in the bitstring
	 */
	public void addBitString(int len)
	{
		// Bits round up to whole octets, plus one leading octet for the unused-bit count; 9 bits
		// give 2 + 1 = 3 value octets.
		addElement((len + 7) / 8 + 1); // require padding bits as a first octet
	}

	/**
	 * Estimates the length of an ASN.1 encoded GeneralizedTime object
	 * @param timestamp The GeneralizedTime object which has the length
	 */
	public void addGeneralizedTime(String timestamp) 
	{
		byte[] reprBytes = timestamp.getBytes(StandardCharsets.UTF_8);
		addElement(reprBytes.length);
	}

	/**
	 * Returns the number of value octets needed to encode an integer,
	 * adding an extra octet when the most significant bit of the top octet is set.
	 * @param intValue the value to encode
	 * @return number of octets of the encoded value
	 */
	public static int estimateIntegerLength(int intValue)
	{
		int byteLen = 0;
		// A negative value takes as many octets as its complement, which is non-negative.
		int u = intValue < 0 ? ~intValue : intValue;
		if (u == 0)
			byteLen = 1;
		else
		{
			int v = u;
			// The shifted value is non-negative, so it reaches zero and this loop ends.
			while (v != 0)
			{
				byteLen++;
				v >>= 8;
			}
			// A set top bit would flip the sign in two's complement, so a sign octet is
			// prepended; 128 needs 2 octets, 127 needs 1.
			if ((u >> ((byteLen - 1) * 8) & 0x80) != 0)
			{
				byteLen++;
			}
		}
		return byteLen;
	}

	/**
	 * Starts an encoding of a complex TLV ASN.1 value.
	 * @param innerLength is the number of bytes of the value encoding
	 */
	public void beginSequence(int innerLength)
	{
		addTagAndLength(innerLength); // length of the value + tag length itself
		addBytes(innerLength); // length of the contained value
	}

	/**
	 * Counts exactly what beginSequence counts; a context tag also takes one octet here.
	 */
	public void beginContext(int innerLength)
	{
		addTagAndLength(innerLength); // length of the value + tag length itself
		addBytes(innerLength); // length of the contained value
	}
}
