/*
 * Declares stream reads for an ASN.1 element's tag, its length, and then that many value bytes.
 */
package com.hierynomus.asn1.encodingrules;

import com.hierynomus.asn1.types.ASN1Tag;

import java.io.InputStream;

public interface ASN1Decoder {

    ASN1Tag<?> readTag(InputStream stream);

    int readLength(InputStream stream);

    byte[] readValue(int length, InputStream stream);
}
