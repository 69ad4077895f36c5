/*
 * Adapts a JCA message digest to the library's MessageDigest interface, with update, digest and
 * reset passed straight to the wrapped instance. The constructor looks up the algorithm through a
 * Provider object if one is given, else through a provider name, else through the default
 * providers. A missing algorithm becomes a SecurityException, except MD4, which falls back to the
 * bundled MD4 class. An unknown provider name always becomes a SecurityException.
 */
package com.hierynomus.security.jce;

import com.hierynomus.security.MessageDigest;
import com.hierynomus.security.SecurityException;
import com.hierynomus.security.jce.messagedigest.MD4;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

public class JceMessageDigest implements MessageDigest {

  private java.security.MessageDigest md;

  JceMessageDigest(String name, Provider provider, String providerName) throws SecurityException {
    try {
      if (provider != null) {
        md = java.security.MessageDigest.getInstance(name, provider);
      } else if (providerName != null) {
        md = java.security.MessageDigest.getInstance(name, providerName);
      } else {
        md = java.security.MessageDigest.getInstance(name);
      }
    } catch (NoSuchAlgorithmException e) {
      if ("MD4".equals(name)) {
        md = new MD4();
      } else {
        throw new SecurityException(e);
      }
    } catch (NoSuchProviderException e) {
      throw new SecurityException(e);
    }
  }

  @Override
  public void update(byte[] bytes) {
    md.update(bytes);
  }

  @Override
  public byte[] digest() {
    return md.digest();
  }

  @Override
  public void reset() {
    md.reset();
  }
}
