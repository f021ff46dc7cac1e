/*
 * Builds a zip from a folder and two files under one root, once keeping paths and once not, and
 * reads the archive back as name=content strings in stored order for comparison.
 */
package unlimited.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import unlimited.ftp.FtpSession3;

class ZipBuilderTest {
    @TempDir
    Path dir;

    List<String> build(boolean keepPaths) throws IOException {
        Path root = dir.resolve("root");
        Files.createDirectories(root.resolve("sub"));
        Files.writeString(root.resolve("sub/x.txt"), "inner");
        Files.writeString(root.resolve("y.txt"), "outer");
        // A raw Vector of absolute path strings, with the folder listed before its file.
        Vector entries = new Vector();
        entries.addElement(root.resolve("sub").toString());
        entries.addElement(root.resolve("sub/x.txt").toString());
        entries.addElement(root.resolve("y.txt").toString());
        FtpSession3 session = new FtpSession3();
        session.setFileSeparator(File.separator);
        // The flag names the zip, so the two builds in one test write distinct archives in the
        // same temporary folder.
        File zip = dir.resolve(keepPaths + ".zip").toFile();
        ZipBuilder.build(zip, keepPaths, root.toString(), entries, session, "/");
        List<String> found = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for ( ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry() ) {
                found.add(e.getName() + "=" + new String(in.readAllBytes()));
            }
        }
        return found;
    }

    @Test
    void keepsPathsRelativeToTheRootOrStoresBareNames() throws IOException {
        // With paths kept, names are relative to the root with "/" and the folder gets its own
        // empty "sub/" entry; without, the folder is left out and files keep only their bare
        // names.
        assertEquals(List.of("sub/=", "sub/x.txt=inner", "y.txt=outer"), build(true));
        assertEquals(List.of("x.txt=inner", "y.txt=outer"), build(false));
    }
}
