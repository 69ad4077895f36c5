/*
 * Writes objects in one of two formats chosen per instance by a system property: native Java
 * serialization through an inner buffered ObjectOutputStream, or XML from XmlStreamHandler in
 * frames prefixed with a 4-byte length. Both match what the reader in this package detects and
 * decodes. Object writes, primitive writes, raw writes, reset, flush and close all branch on
 * useXml, so one instance keeps to one format.
 */
package com.branevik.xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CrushXMLObjectOutputStream extends ObjectOutputStream {

  private final OutputStream out;
  /**
   * Evaluated once per instance at construction; only the exact value true selects XML, and
   * anything else or an unset property means native mode.
   */
  private final boolean useXml = System.getProperty("branevik.jobs_object_stream_xml_serialization", "false").equals("true");

  private final ObjectOutputStream obj_stream;
  private final DataOutputStream xml_data; // the DataOutput side in XML mode, over out

  private static final String DEFAULT_ROOT = "object"; // root tag for the XML

  public CrushXMLObjectOutputStream(final OutputStream out) throws IOException, SecurityException {
    // The implicit no-argument super constructor turns on override mode, so writeObject reaches
    // writeObjectOverride instead of writing through this object itself.
    if (this.useXml) {
      // An already buffered stream is reused rather than wrapped twice.
      this.out = (out instanceof BufferedOutputStream) ? out : new BufferedOutputStream(out);
      this.obj_stream = null;
      this.xml_data = new DataOutputStream(this.out);
    } else {
      this.out = out;
      // The inner ObjectOutputStream writes the 0xAC 0xED header that the reader uses to pick
      // native mode.
      this.obj_stream = new ObjectOutputStream(new BufferedOutputStream(out, 65536));
      this.xml_data = null;
    }
  }

  @Override
  protected void writeObjectOverride(final Object obj) throws IOException {
    if (!this.useXml) {
      this.obj_stream.writeObject(obj);
      return;
    }
    writeFramed(obj, DEFAULT_ROOT);
  }

  @Override
  public void writeUnshared(final Object obj) throws IOException {
    if (!this.useXml) {
      this.obj_stream.writeUnshared(obj);
      return;
    }
    writeFramed(obj, DEFAULT_ROOT);
  }

  /**
   * The root tag is used only in XML mode; native mode ignores it.
   */
  public void writeObject(final Object obj, final String xmlRootTag) throws Exception {
    if (!this.useXml) {
      this.obj_stream.writeObject(obj);
      return;
    }
    writeFramed(obj, xmlRootTag);
  }

  private void writeFramed(final Object obj, final String root) throws IOException {
    try {
      // Serialize object into a memory buffer
      ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
      // The whole XML is built in memory first because its byte length must be known before the
      // header is written.
      XmlStreamHandler.writeXMLObject(baos, obj, root);

      // Get the length and write it as a 4-byte header
      int len = baos.size();
      // Big-endian, matching DataInputStream.readInt on the reader: len 300 is sent as 00 00 01
      // 2C.
      out.write((len >>> 24) & 0xFF);
      out.write((len >>> 16) & 0xFF);
      out.write((len >>> 8) & 0xFF);
      out.write(len & 0xFF);

      // Write the actual payload
      baos.writeTo(out);
      // Flushing after each object pushes the full frame out of the buffer, so a reader waiting
      // for len bytes can finish.
      out.flush();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("XML Serialization error: " + e.getMessage(), e);
    }
  }

  // --- DataOutput methods, written the way CrushXMLObjectInputStream reads them back ---
  private DataOutput data() {
    // In XML mode primitives go to the wire unframed, so the reader's plain DataInputStream gets
    // them back only in the same order; in native mode they go into the serialization block data.
    return this.useXml ? this.xml_data : this.obj_stream;
  }

  @Override
  public void writeBoolean(final boolean v) throws IOException { data().writeBoolean(v); }

  @Override
  public void writeByte(final int v) throws IOException { data().writeByte(v); }

  @Override
  public void writeShort(final int v) throws IOException { data().writeShort(v); }

  @Override
  public void writeChar(final int v) throws IOException { data().writeChar(v); }

  @Override
  public void writeInt(final int v) throws IOException { data().writeInt(v); }

  @Override
  public void writeLong(final long v) throws IOException { data().writeLong(v); }

  @Override
  public void writeFloat(final float v) throws IOException { data().writeFloat(v); }

  @Override
  public void writeDouble(final double v) throws IOException { data().writeDouble(v); }

  @Override
  public void writeBytes(final String s) throws IOException { data().writeBytes(s); }

  @Override
  public void writeChars(final String s) throws IOException { data().writeChars(s); }

  @Override
  public void writeUTF(final String s) throws IOException { data().writeUTF(s); }

  @Override
  public void reset() throws IOException {
    // In XML mode the call returns without any action.
    if (!this.useXml) {
      this.obj_stream.reset();
      return;
    }
  }

  // --- Standard OutputStream Methods ---
  @Override
  public void write(final int b) throws IOException {
    if (!this.useXml) {
      this.obj_stream.write(b);
      return;
    }
    out.write(b);
  }

  @Override
  public void write(final byte[] b) throws IOException {
    if (!this.useXml) {
      this.obj_stream.write(b);
      return;
    }
    out.write(b);
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    if (!this.useXml) {
      this.obj_stream.write(b, off, len);
      return;
    }
    out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    if (!this.useXml) {
      this.obj_stream.flush();
      return;
    }
    out.flush();
  }

  @Override
  public void close() throws IOException {
    if (!this.useXml) {
      // Closing the inner ObjectOutputStream also closes out through its buffer; in XML mode out
      // is the buffered wrapper, whose close flushes first.
      this.obj_stream.close();
      return;
    }
    if (out != null) {
      out.close();
    }
  }
}
