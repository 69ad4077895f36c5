/*
 * Round-trips one nested Properties sample through the XML writer and reader in Common, by file
 * and by in-memory string, and through CrushXMLObjectOutputStream and CrushXMLObjectInputStream
 * with the serialization-mode system property set each way. The recursive assertSame compares
 * results by content, since each read builds new objects and byte arrays have no value equality.
 */
package com.branevik.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML object format through Common and through both modes of the object streams. */
class XmlObjectTest {

    /**
     * Builds a fresh copy on each call, so each test compares two separate object graphs; the
     * values hold characters XML must escape (&, <, >), a space in a key and in a URL, and bytes
     * such as 0xFF, LF and CR.
     */
    static Properties sample() {
        Properties inner = new Properties();
        inner.put("url", "file:///tmp/in/a b.txt");
        inner.put("bytes", new byte[] { 0, 1, (byte) 0xFF, 10, 13 });
        Vector items = new Vector();
        items.add(inner);
        items.add("plain");
        Properties p = new Properties();
        p.put("scheduleName", "demo & <job>");
        p.put("tasks", items);
        p.put("key with space", "v");
        return p;
    }

    /**
     * Shadows the JUnit assertSame: byte arrays compare by content, Properties by key set and then
     * value by value, Vectors by size and then element by element in order, and anything else with
     * equals.
     */
    static void assertSame(Object a, Object b) {
        if (a instanceof byte[]) {
            assertTrue(Arrays.equals((byte[]) a, (byte[]) b));
        } else if (a instanceof Properties) {
            assertEquals(((Properties) a).keySet(), ((Properties) b).keySet());
            for (Object k : ((Properties) a).keySet())
                assertSame(((Properties) a).get(k), ((Properties) b).get(k));
        } else if (a instanceof Vector) {
            assertEquals(((Vector) a).size(), ((Vector) b).size());
            for (int x = 0; x < ((Vector) a).size(); x++)
                assertSame(((Vector) a).get(x), ((Vector) b).get(x));
        } else {
            assertEquals(a, b);
        }
    }

    @Test
    void roundTripThroughCommon(@TempDir Path dir) throws Exception {
        String path = dir + "/job.XML";
        Common.writeXMLObject(path, sample(), "job");
        assertSame(sample(), Common.readXMLObject(new File_S(path)));
        String xml = Common.getXMLString(sample(), "job");
        assertSame(sample(), Common.readXMLObject(new ByteArrayInputStream(xml.getBytes("UTF8"))));
        // unreadable input gives null, as LinkTask expects
        assertEquals(null, Common.readXMLObject(new ByteArrayInputStream("<a><b>".getBytes())));
    }

    @Test
    void unsafeNameIsWrittenUnderItsSafeNameAtOnce(@TempDir Path dir) throws Exception {
        // The write of a name holding '?' must finish within two seconds and land under the name
        // with '?' replaced by '_'.
        long start = System.currentTimeMillis();
        Common.writeXMLObject(dir + "/a?b.XML", sample(), "job");
        assertTrue(System.currentTimeMillis() - start < 2000, "no retries");
        assertTrue(new File(dir + "/a_b.XML").exists());
    }

    @Test
    void objectStreamsInBothModes() throws Exception {
        for (String xml : new String[] { "false", "true" }) {
            System.setProperty("branevik.jobs_object_stream_xml_serialization", xml);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                CrushXMLObjectOutputStream out = new CrushXMLObjectOutputStream(baos);
                out.writeObject(sample());
                out.writeInt(42);
                out.writeUTF("héllo");
                out.writeObject("second");
                out.flush();
                byte[] b = baos.toByteArray();
                // In "false" mode the bytes start with 0xAC 0xED, the Java serialization stream
                // magic; in "true" mode they must not.
                assertEquals(xml.equals("false"), (b[0] & 0xFF) == 0xAC && (b[1] & 0xFF) == 0xED, "mode " + xml);
                CrushXMLObjectInputStream in = new CrushXMLObjectInputStream(new ByteArrayInputStream(b));
                // Reads come back in the order written, with a primitive and a UTF string between
                // the two objects.
                assertSame(sample(), in.readObject());
                assertEquals(42, in.readInt());
                assertEquals("héllo", in.readUTF());
                assertEquals("second", in.readObject());
            } finally {
                // Cleared each round so the mode does not leak into the next round or other tests.
                System.clearProperty("branevik.jobs_object_stream_xml_serialization");
            }
        }
    }
}
