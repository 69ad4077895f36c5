/*
 * Fixed-input checks of Common's URL encoding and decoding, its dots path normalisation, and the
 * do_search matching that sourceFilter patterns go through.
 */
package com.branevik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** URL encoding and the wildcard matching every task's sourceFilter uses. */
class CommonTextTest {

    @Test
    void urlEncodeAndDecode() {
        String s = "a b/ä+*~&=";
        // The default encoding writes space as %20 rather than +, escapes / + * ~ & =, and writes
        // ä as its two UTF-8 bytes. The second argument lists characters to leave unescaped.
        assertEquals("a%20b%2F%C3%A4%2B%2A%7E%26%3D", Common.url_encode(s));
        assertEquals("a%20b/%C3%A4%2B%2A~%26%3D", Common.url_encode(s, "/~"));
        assertEquals(s, Common.url_decode(Common.url_encode(s)));
        // Decoding leaves + as a plus sign.
        assertEquals("1+1 = 2", Common.url_decode("1+1%20=%202"));
        // %25 becomes %, and the invalid escape %zz passes through unchanged.
        assertEquals("100% sure %zz", Common.url_decode("100%25 sure %zz"));
        // ".." steps beyond the root are dropped. The test ignores the first two characters of the
        // result.
        assertEquals("/etc/passwd", Common.dots("/a/../../etc/passwd").substring(2));
    }

    @Test
    void wildcardSearch() {
        // With false as the third argument, case is ignored. The whole string must match, so a
        // trailing ".bak" fails in the next check.
        assertTrue(Common.do_search("*.txt", "file:///tmp/in/a.TXT", false, 0));
        assertFalse(Common.do_search("*.txt", "file:///tmp/in/a.txt.bak", false, 0));
        assertFalse(Common.do_search("*.txt", "file:///tmp/in/a.TXT", true, 0));
        assertTrue(Common.do_search("*", "", false, 0));
        assertTrue(Common.do_search("a?c", "abc", false, 0));
        assertFalse(Common.do_search("a?c", "abbc", false, 0));
        assertTrue(Common.do_search("*report*2024*", "x_report_v2_2024.csv", false, 0));
        assertFalse(Common.do_search("abc", "abcd", false, 0));
        // With 1 as the fourth argument, "b*" matches "abc", which a whole-string match from the
        // first character would not.
        assertTrue(Common.do_search("b*", "abc", false, 1));
        // The extra true reads the pattern as a regular expression. Without it, ^ and $ are
        // literal characters and the match fails.
        assertTrue(Common.do_search("^a.*z$", "abcz", false, 0, true));
        assertFalse(Common.do_search("^a.*z$", "abcz", false, 0));
        assertTrue(Common.do_search("*.csv", "r.csv", false, 0, true));
    }
}
