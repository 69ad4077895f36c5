/*
 * Converts trees of Properties, Vector, byte arrays and scalar values to and from a simple XML
 * form, using a StAX reader and writer. On write, writeObject recurses through the tree, marks
 * each container with a type attribute (properties, vector or base64), and moves names that are
 * not valid tag names into a name attribute. On read, parseElement recurses through the elements
 * and uses those same attributes to rebuild each value; plain text comes back as a String. One
 * XmlReadContext is shared across a whole read, so its node, text and Base64 totals cover the
 * entire document. The file writer cleans the file name, retries, and checks the written length;
 * getXMLString can pass its output through an XSLT stylesheet.
 */
package com.branevik.xml;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class XmlStreamHandler {

    /**
     * Indent strings indexed by depth: entry n is a newline followed by n tabs. writeObject
     * refuses any depth above 100, so every index it uses stays within these 101 entries.
     */
    private static final String[] indents = new String[101];

    static {
        indents[0] = "\n";
        // Each entry extends the previous one by a single tab, so indents[3] is "\n\t\t\t".
        for (int x = 1; x <= 100; x++) {
            indents[x] = indents[x - 1] + "\t";
        }
    }

    /**
     * Returns null if opening or parsing fails, after logging the exception, so callers cannot
     * tell an empty document from an error.
     */
    public static Object readXMLObject(URL url) {
        Object result = null;
        InputStream in = null;
        try {
            in = url.openStream();
            result = readXMLStAX(in);
        } catch (Exception e) {
            Common.log("SERVER", 0, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Common.log("SERVER", 2, e);
                }
            }
        }
        return result;
    }

    /**
     * External entities resolve to an empty stream through the resolver below, and any DTD event
     * aborts the read. The value returned is that of the last top-level element parsed, or null
     * when the stream contains no element.
     */
    public static Object readXMLStAX(InputStream in) throws Exception {
        javax.xml.stream.XMLInputFactory factory = javax.xml.stream.XMLInputFactory.newInstance();
        factory.setProperty(javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(javax.xml.stream.XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/maxGeneralEntitySizeLimit", 0);
        factory.setProperty("http://www.oracle.com/xml/jaxp/properties/totalEntitySizeLimit", 0);
        factory.setXMLResolver(new javax.xml.stream.XMLResolver() {
            public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
                return new java.io.ByteArrayInputStream(new byte[0]);
            }
        });
        // The reader is closed only when parsing ends normally; if an exception is thrown, it is
        // left to the caller and the underlying stream.
        javax.xml.stream.XMLStreamReader reader = factory.createXMLStreamReader(in);

        Object result = null;
        XmlReadContext ct = new XmlReadContext();
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == javax.xml.stream.XMLStreamConstants.DTD) {
                throw new Exception("Error: XML syntax (DTD/ENTITY) not allowed.");
            } else if (event == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                // parseElement consumes everything up to and including this element's END_ELEMENT,
                // so the loop continues after the root and then reaches the end of the document.
                result = parseElement(reader, 0, ct);
            }
        }
        reader.close();
        return result;
    }

    /**
     * Precondition: the reader is positioned on a START_ELEMENT. On return it has consumed the
     * matching END_ELEMENT. The count in ct covers every element in the document, and depth counts
     * from 0 at the root, so a root with 101 levels of nesting below it throws.
     */
    public static Object parseElement(javax.xml.stream.XMLStreamReader reader, int depth, XmlReadContext ct) throws Exception {
        if (++ct.globalNodeCount > 10000000) {
            throw new Exception("Error: Global XML node limit exceeded:" + 10000000 + " nodes.");
        }
        if (depth > 100) {
            throw new Exception("Error: XML structure too deep. Potential Billion Laughs or recursion attack:" + depth + " depth");
        }

        // The type attribute written by writeObject selects the branch; elements without it fall
        // through to the text-or-children case at the end.
        String type = reader.getAttributeValue(null, "type");
        if (type != null && type.equals("properties")) {
            Properties props = new Properties();
            int childCount = 0;
            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                    if (++childCount > 10000) {
                        throw new Exception("Error: XML properties limit exceeded. Potential DoS attack:" + 10000);
                    }
                    // A non-empty name attribute overrides the tag name. This restores keys that
                    // writeObject had to write as "item" because they were not valid tag names.
                    String key = reader.getLocalName();
                    String attrName = reader.getAttributeValue(null, "name");
                    if (attrName != null && !attrName.isEmpty()) {
                        key = attrName;
                    }
                    // Properties.put overwrites, so when two children share a key, the later one
                    // wins.
                    props.put(key, parseElement(reader, depth + 1, ct));
                } else if (eventType == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                    // Child END_ELEMENTs are consumed by the recursive call, so the first
                    // END_ELEMENT seen here belongs to this element.
                    break;
                }
            }
            return props;

        } else if (type != null && type.equals("vector")) {
            Vector vector = new Vector();
            int childCount = 0;
            while (reader.hasNext()) {
                int eventType = reader.next();
                // Child names are ignored here, so the generated "_subitem" tags do not affect the
                // rebuilt Vector; only document order matters.
                if (eventType == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                    if (++childCount > 10000) {
                        throw new Exception("Error: XML properties limit exceeded. Potential DoS attack.");
                    }
                    vector.add(parseElement(reader, depth + 1, ct));
                } else if (eventType == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            return vector;

        } else if (type != null && type.equals("base64")) {
            StringBuilder base64Text = new StringBuilder();
            while (reader.hasNext()) {
                int eventType = reader.next();
                if (eventType == javax.xml.stream.XMLStreamConstants.CHARACTERS || eventType == javax.xml.stream.XMLStreamConstants.CDATA) {
                    String textData = reader.getText();
                    // The running total is kept in ct, so the character limit applies to all
                    // Base64 elements in the document combined, not to this element alone.
                    ct.currentBase64Bytes += textData.length();
                    if (ct.currentBase64Bytes > 104857600L) {
                        throw new Exception("Error: Global Base64 payload exceeds character limit:" + 104857600L);
                    }
                    base64Text.append(textData);
                } else if (eventType == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            // The estimate uses the document-wide total, not this element's text. For example,
            // 4,000,000 characters seen so far give 3,000,000 estimated bytes.
            long estimatedDecoded = (ct.currentBase64Bytes * 3) / 4;
            if (estimatedDecoded > 524288000L) {
                throw new Exception("Error: Base64 payload exceeds " + 524288000L + "bytes decoded limit.");
            }
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // and trim removes the indentation around the text.
            return Base64.getMimeDecoder().decode(base64Text.toString().trim());

        } else {
            StringBuilder text = new StringBuilder();
            boolean hasChildren = false;
            Vector keys = new Vector();
            Vector vals = new Vector();
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                    hasChildren = true;
                    String key = reader.getLocalName();
                    String attrName = reader.getAttributeValue(null, "name");
                    if (attrName != null && !attrName.isEmpty()) {
                        key = attrName;
                    }
                    keys.addElement(key);
                    vals.addElement(parseElement(reader, depth + 1, ct));
                } else if (event == javax.xml.stream.XMLStreamConstants.CHARACTERS || event == javax.xml.stream.XMLStreamConstants.CDATA) {
                    // Text is collected only until the first child element appears, so text after
                    // or between children is dropped.
                    if (!hasChildren) {
                        String textData = reader.getText();
                        // Two checks apply: one on this element's accumulated text, and one on the
                        // text total across the whole document held in ct.
                        if (text.length() + textData.length() > 1073741824L) {
                            throw new Exception("Error: Standard text payload exceeds " + 1073741824L + "bytes local limit.");
                        }
                        ct.currentTextBytes += textData.length();
                        if (ct.currentTextBytes > 1073741824L) {
                            throw new Exception("Error: Global text payload exceeds " + 1073741824L + "bytes limit. Potential DoS.");
                        }
                        text.append(textData);
                    }
                } else if (event == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }

            // This path rebuilds containers written without a type attribute, where the type
            // appears as a child element instead. For example, <a><type>vector</type><x>1</x></a>
            // gives a Vector holding "1".
            if (hasChildren) {
                boolean isVector = false;
                for (int x = 0; x < keys.size(); x++) {
                    // parseElement never returns null, so the null test always passes; only a
                    // "type" child whose text is exactly "vector" makes the result a Vector.
                    if (keys.elementAt(x).equals("type") && vals.elementAt(x) != null && vals.elementAt(x).equals("vector")) {
                        isVector = true;
                        break;
                    }
                }

                if (isVector) {
                    Vector vector = new Vector();
                    for (int x = 0; x < keys.size(); x++) {
                        // In the Vector case, every "type" entry is dropped, and the other values
                        // keep their document order.
                        if (!keys.elementAt(x).equals("type")) {
                            vector.addElement(vals.elementAt(x));
                        }
                    }
                    return vector;
                } else {
                    Properties props = new Properties();
                    for (int x = 0; x < keys.size(); x++) {
                        // Only a "type" entry whose value is "properties" is skipped; a "type"
                        // child with any other value is kept as an ordinary key.
                        if (!keys.elementAt(x).equals("type") || vals.elementAt(x) == null || !vals.elementAt(x).equals("properties")) {
                            props.put(keys.elementAt(x), vals.elementAt(x));
                        }
                    }
                    return props;
                }
            } else {
                return text.toString();
            }
        }
    }

    /**
     * Reduces a path to its final segment and makes that segment usable as a single file name. For
     * example, "C:\dir\con.txt" becomes "con.txt", which matches reserved "CON." and is returned
     * as "_con.txt".
     */
    public static String safe_xss_filename(String file_name) {
        if (file_name == null || file_name.trim().isEmpty()) {
            return "unnamed";
        }

        // Backslashes are turned into forward slashes first, so both separator styles are cut at
        // the last one.
        file_name = file_name.replace('\\', '/');
        int lastSlash = file_name.lastIndexOf('/');
        if (lastSlash != -1) {
            file_name = file_name.substring(lastSlash + 1);
        }

        StringBuilder sb = new StringBuilder(file_name.length());
        for (int i = 0; i < file_name.length(); i++) {
            char c = file_name.charAt(i);
            // Drop unassigned and control characters
            if (!Character.isDefined(c) || Character.isISOControl(c)) {
                continue;
            }

            // The characters listed here are replaced with an underscore; everything else that
            // survived the control-character filter is kept as is.
            switch (c) {
                case '\\':
                case '/':
                case '*':
                case ':':
                case '?':
                    sb.append('_');
                    break;
                default:
                    sb.append(c);
            }
        }
        file_name = sb.toString();

        String upper = file_name.toUpperCase();
        String[] reserved = {
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        };
        for (int x = 0; x < reserved.length; x++) {
            String reservedName = reserved[x];
            // A match is either the whole name or the reserved word followed by a dot, so
            // "CONSOLE" is kept but "nul.log" is prefixed.
            if (upper.equals(reservedName) || upper.startsWith(reservedName + ".")) {
                file_name = "_" + file_name;
                break;
            }
        }

        // A name made only of dropped characters, or a path ending in a slash such as "dir/",
        // becomes empty by this point.
        if (file_name.trim().isEmpty()) {
            return "unnamed";
        }
        // The limit is applied after the prefix is added, so a 200-character reserved-style name
        // loses its last character.
        if (file_name.length() > 200) {
            file_name = file_name.substring(0, 200);
        }

        return file_name;
    }

    /**
     * Writes to the file's canonical parent directory under the cleaned name. It tries up to ten
     * times and returns "" as soon as the file length equals the counted bytes and is above zero.
     * Otherwise it returns error_message, which holds the text of the most recent exception and
     * stays "" if no attempt threw.
     */
    public static String writeXMLObject(File_B f, Object obj, String root) throws Exception {
        // Resolve the canonical parent directory of the target file
        String canonical = f.getCanonicalPath();
        File_B validatedParent = new File_B(new File_B(canonical).getParentFile());
        String sanitizedName = safe_xss_filename(f.getName());
        
        // Re-derive the path using the safe filename and validated parent
        String parentPath = validatedParent.getCanonicalPath();
        if (!parentPath.endsWith(java.io.File.separator)) {
            parentPath = parentPath + java.io.File.separator;
        }
        String file_path = parentPath + sanitizedName;
        
        long bytesWrote = 0;
        String error_message = "";
        for (int x = 0; x < 10; x++) {
            try {                    
                // Each attempt opens the file afresh without append, so a partial earlier attempt
                // is overwritten.
                FileOutputStream fos = new FileOutputStream(file_path);
                CountingOutputStream cos = new CountingOutputStream(new BufferedOutputStream(fos));
                try {
                    writeXMLObject(cos, obj, root);
                    cos.flush();
                    bytesWrote = cos.getCount();
                } finally {
                    cos.close();
                }
                File_B written = new File_B(file_path);
                if (written.exists() && written.length() == bytesWrote && bytesWrote > 0) {
                    return "";
                }
            } catch (Exception e) {
                error_message = e.toString();
                Common.log("SERVER", 1, "XML write attempt " + (x + 1) + " failed: " + error_message);
            }
            // The pause grows with each attempt: 0 ms, then 100, up to 900 ms before the tenth
            // try.
            Thread.sleep(x * 100);
        }
        return error_message;
    }

    /**
     * Leaves out open; the file variant above closes its own stream.
     */
    public static void writeXMLObject(OutputStream out, Object obj, String root) throws Exception {
        javax.xml.stream.XMLOutputFactory factory = javax.xml.stream.XMLOutputFactory.newInstance();
        javax.xml.stream.XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");

        writer.writeStartDocument("UTF-8", "1.0");
        writeObject(writer, root, obj, 0);
        writer.writeCharacters("\n");
        writer.writeEndDocument();
        writer.flush();
    }

    /**
     * Null values and types other than Properties, Vector, byte[], String, Number, Boolean and
     * Character write nothing, and write errors are logged and then thrown.
     */
    private static void writeObject(javax.xml.stream.XMLStreamWriter writer, String name, Object obj, int depth) throws Exception {
        if (obj == null) {
            return;
        }
        if (depth > 100) {
            throw new Exception("Error: Structure too deep for XML write.");
        }

        // Each element starts on a new line, indented by depth tabs.
        writer.writeCharacters(indents[depth]);
        String safeName = replaceInvalidXmlChars(name);
        String tagName = safeName;
        boolean useNameAttribute = false;

        // A name that is not a valid tag, such as "1abc" or "a b", is written as an "item"
        // element, with the original name kept in the name attribute for parseElement to restore.
        if (!isValidXmlTagName(tagName)) {
            tagName = "item";
            useNameAttribute = true;
        }

        try {
            if (obj instanceof Properties) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) {
                    writer.writeAttribute("name", safeName);
                }
                writer.writeAttribute("type", "properties");
                Properties props = (Properties) obj;
                // Properties entries are written in the order of the hash table, so element order
                // in the output is not stable across key sets.
                Iterator it = props.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    writeObject(writer, entry.getKey().toString(), entry.getValue(), depth + 1);
                }
                writer.writeCharacters(indents[depth]);
                writer.writeEndElement();
            } else if (obj instanceof Vector) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) {
                    writer.writeAttribute("name", safeName);
                }
                writer.writeAttribute("type", "vector");
                Vector vector = (Vector) obj;
                // Every element of the Vector uses the same derived tag. Null elements are
                // skipped, so the Vector read back can be shorter than the one written.
                String subItemName = tagName + "_subitem";
                for (int x = 0; x < vector.size(); x++) {
                    Object item = vector.get(x);
                    writeObject(writer, subItemName, item, depth + 1);
                }
                writer.writeCharacters(indents[depth]);
                writer.writeEndElement();
            } else if (obj instanceof byte[]) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) {
                    writer.writeAttribute("name", safeName);
                }
                writer.writeAttribute("type", "base64");
                String base64String = Base64.getEncoder().encodeToString((byte[]) obj);
                // Base64 text is written inline with no closing indent; parseElement trims it
                // before decoding.
                writer.writeCharacters(base64String);
                writer.writeEndElement();
            } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof Character) {
                writer.writeStartElement(tagName);
                if (useNameAttribute) {
                    writer.writeAttribute("name", safeName);
                }
                // Scalars are trimmed before writing, so surrounding whitespace is lost on a round
                // trip, and they all read back as String.
                String value = replaceInvalidXmlChars(obj.toString().trim());
                writer.writeCharacters(value);
                writer.writeEndElement();
            }
        } catch (Exception e) {
            Common.log("SERVER", 1, "Error writing " + name + ": " + e.toString());
            throw e;
        }
    }

    /**
     * Accepts only ASCII letters or an underscore first, then ASCII letters, digits, '_', '-' or
     * '.'. Colons and non-ASCII letters therefore send a name to the "item" form.
     */
    private static boolean isValidXmlTagName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        char first = name.charAt(0);
        if (!((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z') || first == '_')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_'
                    || c == '-'
                    || c == '.';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    // Replaces characters not allowed in XML 1.0 with '_'
    public static String replaceInvalidXmlChars(String in) {
        if (in == null) {
            return "";
        }
        // The string is copied only when the first invalid character is found; a string that is
        // already valid is returned unchanged.
        char[] chars = null;
        int length = in.length();
        for (int x = 0; x < length; x++) {
            char c = in.charAt(x);
            // Surrogate values 0xD800 to 0xDFFF are outside every range, so each half of a
            // supplementary character such as an emoji becomes '_', giving "__".
            boolean isValid = (c == 0x9)
                    || (c == 0xA)
                    || (c == 0xD)
                    || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD);
            if (!isValid) {
                if (chars == null) {
                    chars = in.toCharArray();
                }
                chars[x] = '_';
            }
        }
        return (chars == null) ? in : new String(chars);
    }

    public static String getXMLString(Object obj, String root, boolean pretty) throws Exception {
        return getXMLString(obj, root, null, pretty);
    }

    public static String getXMLString(Object obj, String root, String xslt, boolean pretty) throws Exception {
        // For a Properties object, the stylesheet is used only when its "export" property is
        // "true"; for any other object type, the xslt argument is kept.
        if (obj instanceof Properties && !((Properties) obj).getProperty("export", "").equals("true")) {
            xslt = null;
        }

        if (xslt != null && xslt.length() > 0) {
            // The stylesheet path is resolved under the "branevik.web" system property after
            // passing through Common.dots; if no file exists there, plain XML is returned.
            xslt = System.getProperty("branevik.web") + Common.dots(xslt);
            if (new File_S(xslt).exists()) {
                xslt = new File_S(xslt).getAbsolutePath();
            } else {
                xslt = null;
            }
        }

        StringWriter stringWriter = new StringWriter();
        javax.xml.stream.XMLOutputFactory factory = javax.xml.stream.XMLOutputFactory.newInstance();
        javax.xml.stream.XMLStreamWriter writer = factory.createXMLStreamWriter(stringWriter);

        writer.writeStartDocument("UTF-8", "1.0");
        writeObject(writer, root, obj, 0);
        writer.writeCharacters("\n");
        writer.writeEndDocument();
        writer.flush();
        writer.close();

        String xmlContent = stringWriter.toString();

        // pretty only takes effect here, through the transformer; without a stylesheet, the result
        // uses writeObject's own tab indentation.
        if (xslt != null && xslt.length() > 0) {
            InputStream in = null;
            try {
                in = new FileInputStream(new File_S(xslt));
                javax.xml.transform.TransformerFactory tFactory = javax.xml.transform.TransformerFactory.newInstance();

                // Disable external DTD and stylesheet access and enable secure processing
                try {
                    tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
                    tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                    tFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
                } catch (Exception e) {
                    // If the transformer factory rejects any of these settings, the transform is
                    // abandoned with an exception rather than run without them.
                    Common.log("SERVER", 0, "Error: Unable to secure XSLT Transformer. Aborting to prevent RCE.");
                    throw new Exception("Insecure XML Transformer environment.", e);
                }

                javax.xml.transform.Transformer transformer = tFactory.newTransformer(new javax.xml.transform.stream.StreamSource(in));
                if (pretty) {
                    transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                }
                StringWriter transformedWriter = new StringWriter();
                transformer.transform(new javax.xml.transform.stream.StreamSource(new StringReader(xmlContent)),
                        new javax.xml.transform.stream.StreamResult(transformedWriter));
                // The stylesheet stream is closed in the finally block whether or not the
                // transform succeeds.
                return transformedWriter.toString();
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return xmlContent;
    }

}
