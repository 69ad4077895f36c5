package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A local search by name keywords, date, size and type over a small tree. */
class FindMatcherTest {
    /**
     * Static, so the tree built once in tree() serves every search.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void tree() throws Exception {
        // 20 × 1024 = 20480 bytes, well above the other files.
        Files.write(dir.resolve("a_report.txt"), new byte[20 * 1024]);
        dir.resolve("a_report.txt").toFile().setLastModified(1577880000000L); // 2020-01-01
        Files.write(dir.resolve("b.log"), "small".getBytes());
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("sub/c_Report.txt"), "x".getBytes());
    }

    static TreeSet<String> find(String... settings) throws Exception {
        Properties config = new Properties();
        // Arguments come in key, value pairs.
        for (int x = 0; x < settings.length; x += 2)
            config.put(settings[x], settings[x + 1]);
        Vector list = new Vector();
        FindMatcher fm = new FindMatcher(dir.toString(), list, config);
        // The walk runs on 2 threads; counter falls to 0 when it ends, and the loop gives up after
        // 10 s.
        fm.walkParallel(2);
        long start = System.currentTimeMillis();
        while (fm.counter.get() > 0 && System.currentTimeMillis() - start < 10000)
            Thread.sleep(10);
        // Filtering runs on the collected list only after the walk has finished.
        fm.filter_items();
        TreeSet<String> names = new TreeSet<String>();
        for (Object o : list) {
            Properties p = (Properties) o;
            names.add(p.getProperty("name"));
            // Each result's type must agree with what the file system reports.
            assertEquals(new File(new VRL(p.getProperty("url")).getPath()).isDirectory() ? "DIR" : "FILE", p.getProperty("type"));
        }
        return names;
    }

    @Test
    void searches() throws Exception {
        // Keywords ignore case and the search reaches into subfolders.
        assertEquals("[a_report.txt, c_Report.txt]", find("keyword", "report").toString());
        assertEquals("[a_report.txt]", find("keyword", "a+report", "all_keywords", "true").toString());
        assertEquals("[b.log]", find("keyword", "b.log", "exact", "true").toString());
        assertEquals("[a_report.txt]", find("date1", "true", "date1_action", "before", "date1_value", "01/01/2021").toString());
        assertEquals("[a_report.txt]", find("size1", "true", "size1_action", "bigger+than", "size1_value", "10").toString());
        assertEquals("[sub]", find("type1", "true", "type1_action", "folder").toString());
        // All conditions must hold: the folder fails "file" and the 1-byte c_Report.txt fails the
        // size test.
        assertEquals("[a_report.txt]", find("keyword", "report", "type1", "true", "type1_action", "file", "include_type", "and", "size1", "true", "size1_action", "bigger than", "size1_value", "1").toString());
    }
}
