/*
 * Reads objects from a stream whose format is chosen by its first two bytes: the Java
 * serialization magic 0xAC 0xED selects a filtered native ObjectInputStream, and anything else
 * selects length-prefixed XML frames decoded by XmlStreamHandler. Every public read first calls
 * detectProtocol, which runs once, records the choice in isNative and builds either nativeOis or
 * din over the shared buffered stream. After that, readObject and readUnshared both go through
 * doRead, and each primitive or raw-byte read is forwarded to whichever stream was built, so
 * callers must read in the order the writer wrote.
 */
package com.branevik.xml;

import com.branevik.client.Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class CrushXMLObjectInputStream extends ObjectInputStream {

  /**
   * Shared buffer under both modes; its mark/reset support is what lets detectProtocol peek
   * without consuming bytes.
   */
  private BufferedInputStream bin = null;
  private DataInputStream din = null;
  private ObjectInputStream nativeOis = null;
  /**
   * Set only by detectProtocol; initialized stays false if detection throws, so the next read
   * tries detection again.
   */
  private boolean isNative = false;
  private boolean initialized = false;

  // Constructor: Sets up the common buffered stream.
  public CrushXMLObjectInputStream(final InputStream in) throws IOException, SecurityException {
    // The implicit no-argument super constructor puts ObjectInputStream in override mode, so
    // readObject calls readObjectOverride instead of parsing the stream itself; nothing is read
    // here.
    bin = new BufferedInputStream(in);
  }

  // Peek at the first two bytes of the stream to determine the protocol type.
  private void detectProtocol() throws IOException {
    if (initialized) {
      return;
    }
    try {
      // A read limit of 4 covers the two peeked bytes, and reset rewinds so the magic is still
      // there for the native ObjectInputStream constructor, which reads and checks the header
      // itself.
      bin.mark(4);
      int b1 = bin.read();
      int b2 = bin.read();
      bin.reset();

      if (b1 == -1 || b2 == -1) {
        throw new EOFException("Socket closed before protocol detection could complete.");
      }

      if (b1 == 0xAC && b2 == 0xED) {
        isNative = true;
        nativeOis = new ObjectInputStream(bin);
        // Patterns are checked left to right and the first match decides: listed packages are
        // allowed (.* for one package, .** including subpackages), graphs deeper than 25 are
        // rejected, and the trailing !* rejects every other class.
        final ObjectInputFilter base = ObjectInputFilter.Config
          .createFilter("maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.branevik.**;branevik.**;com.lanmetia.**;javax.net.**;java.io.*;java.net.*;byte;!*");
        // Wraps the base filter only to log rejections and returns its status unchanged;
        // serialClass can be null for checks that concern only depth or counts, hence the null
        // test.
        final ObjectInputFilter filter = info -> {
          Class<?> c = info.serialClass();
          ObjectInputFilter.Status status = base.checkInput(info);
          if (status == ObjectInputFilter.Status.REJECTED) {
            if (c != null) {
              System.out.println("REJECTED: Class not part of the allowed classes: " + c.getName());
              Common.log("SERVER", 0, "REJECTED: Class not part of the allowed classes: " + c.getName());
            }
          }
          return status;
        };
        nativeOis.setObjectInputFilter(filter);
      } else {
        isNative = false;
        din = new DataInputStream(bin);
      }
      // Set last so a failure above leaves detection to be retried on the next call.
      initialized = true;
    } catch (EOFException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Failed to detect stream protocol: " + e.getMessage(), e);
    }
  }


  @Override
  protected Object readObjectOverride() throws IOException, ClassNotFoundException {
    // readObject lands here through override mode, so it behaves exactly like readUnshared.
    return doRead();
  }

  @Override
  public Object readUnshared() throws IOException, ClassNotFoundException {
    return doRead();
  }

  private Object doRead() throws IOException, ClassNotFoundException {
    detectProtocol();
    if (isNative) {
      // Native reads use readUnshared on the inner stream, whichever public method was called.
      return nativeOis.readUnshared();
    } else {
      try {
        // An XML frame is a 4-byte big-endian length followed by that many bytes: header 00 00 01
        // 00 gives len 256, and exactly 256 bytes go to the parser.
        int len = din.readInt();
        byte[] payload = din.readNBytes(len);
        // readNBytes returns a short array rather than throwing when the stream ends early, so
        // this check turns that case into an EOFException.
        if (payload.length < len) {
          throw new EOFException("Stream ended before the full payload was read.");
        }
        return XmlStreamHandler.readXMLStAX(new ByteArrayInputStream(payload));
      } catch (EOFException | ClassNotFoundException e) {
        throw e;
      } catch (Exception e) {
        if (e instanceof IOException) {
          throw (IOException) e;
        }
        throw new IOException("XML Deserialization error: " + e.getMessage(), e);
      }
    }
  }

  // --- Standard InputStream/DataInput Methods ---
  @Override
  public int read() throws IOException {
    // Each primitive and raw read below follows this pattern: detection comes first, so whichever
    // method is called first fixes the mode, and the call is then delegated to the chosen stream.
    detectProtocol();
    return isNative ? nativeOis.read() : din.read();
  }

  @Override
  public int read(final byte[] b) throws IOException {
    detectProtocol();
    return isNative ? nativeOis.read(b) : din.read(b);
  }

  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException {
    detectProtocol();
    return isNative ? nativeOis.read(b, off, len) : din.read(b, off, len);
  }

  @Override
  public long skip(final long n) throws IOException {
    detectProtocol();
    return isNative ? nativeOis.skip(n) : din.skip(n);
  }

  @Override
  public int available() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.available() : din.available();
  }

  @Override
  public void readFully(final byte[] b) throws IOException {
    detectProtocol();
    if (isNative) {
      nativeOis.readFully(b);
    } else {
      din.readFully(b);
    }
  }

  @Override
  public void readFully(final byte[] b, final int off, final int len) throws IOException {
    detectProtocol();
    if (isNative) {
      nativeOis.readFully(b, off, len);
    } else {
      din.readFully(b, off, len);
    }
  }

  @Override
  public int skipBytes(final int n) throws IOException {
    detectProtocol();
    return isNative ? nativeOis.skipBytes(n) : din.skipBytes(n);
  }

  @Override
  public boolean readBoolean() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readBoolean() : din.readBoolean();
  }

  @Override
  public byte readByte() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readByte() : din.readByte();
  }

  @Override
  public int readUnsignedByte() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readUnsignedByte() : din.readUnsignedByte();
  }

  @Override
  public short readShort() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readShort() : din.readShort();
  }

  @Override
  public int readUnsignedShort() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readUnsignedShort() : din.readUnsignedShort();
  }

  @Override
  public char readChar() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readChar() : din.readChar();
  }

  @Override
  public int readInt() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readInt() : din.readInt();
  }

  @Override
  public long readLong() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readLong() : din.readLong();
  }

  @Override
  public float readFloat() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readFloat() : din.readFloat();
  }

  @Override
  public double readDouble() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readDouble() : din.readDouble();
  }

  @Override
  public String readLine() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readLine() : din.readLine();
  }

  @Override
  public String readUTF() throws IOException {
    detectProtocol();
    return isNative ? nativeOis.readUTF() : din.readUTF();
  }

  @Override
  public void close() throws IOException {
    // Nested finally blocks give each non-null stream a close attempt even if an earlier close
    // throws.
    try {
      if (nativeOis != null) {
        nativeOis.close();
      }
    } finally {
      try {
        if (din != null) {
          din.close();
        }
      } finally {
        if (bin != null) {
          bin.close();
        }
      }
    }
  }

}
