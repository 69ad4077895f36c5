/*
 * Checks that SmbPaths.parseUnc splits a UNC name into server, share and path, and pins its error
 * messages.
 */
package net.garnolia.client.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SmbPathsTest {

    @Test
    void parseUncSplitsServerShareAndNormalizedPath() {
        // Both slash styles are accepted and the port stays with the server. Empty and "."
        // segments and the trailing separator are dropped, and the path is rejoined with
        // backslashes.
        assertArrayEquals(new String[] {"h:139", "s", "a\\b"}, SmbPaths.parseUnc("//h:139/s//a/./b/"));
        // A name with no path gives an empty path string.
        assertArrayEquals(new String[] {"h", "s", ""}, SmbPaths.parseUnc("\\\\h\\s"));
    }

    @Test
    void parseUncRefusesWhatIsNotAUncName() {
        assertEquals("not a UNC path: h/s does not start with two separators",
                assertThrows(IllegalArgumentException.class, () -> SmbPaths.parseUnc("h/s")).getMessage());
        assertEquals("no share name in //h",
                assertThrows(IllegalArgumentException.class, () -> SmbPaths.parseUnc("//h")).getMessage());
        // An empty share segment is an error rather than being skipped to reach x.
        assertEquals("no share name in //h//x",
                assertThrows(IllegalArgumentException.class, () -> SmbPaths.parseUnc("//h//x")).getMessage());
        assertEquals("no server name in ///s",
                assertThrows(IllegalArgumentException.class, () -> SmbPaths.parseUnc("///s")).getMessage());
        // The empty string is rejected; its message is not checked.
        assertThrows(IllegalArgumentException.class, () -> SmbPaths.parseUnc(""));
    }
}
