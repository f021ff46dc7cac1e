/*
 * Checks that a shortcut file with no target resolves to its own path and that the resolver closes
 * what it opened, by comparing this process's open descriptor count before and after.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutResolverTest {
    @TempDir
    Path dir;

    static int openFiles() {
        // /proc/self/fd lists the open descriptors on Linux only.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    void aShortcutWithNoTargetGivesItsOwnPathAndIsClosed() throws Exception {
        Path lnk = Files.write(dir.resolve("x.lnk"), new byte[300]);
        int before = openFiles();
        assertEquals(lnk.toString(), ShortcutResolver.resolveShortcutTarget(lnk.toString()));
        assertEquals(before, openFiles());
    }
}
