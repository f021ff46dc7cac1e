package unlimited.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import unlimited.ftp.FtpSession3;

public class ZipBuilder {

    /**
     * Writes the local entries into zipFile. With keepPaths each entry is named by its path
     * relative to zipRoot, folders included; otherwise by its bare name, folders left out.
     * remotePath is not used in the archive.
     */
    public static void build(File zipFile, boolean keepPaths, String zipRoot, Vector entries,
            FtpSession3 session, String remotePath) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for ( int i = 0; i < entries.size(); i++ ) {
                File file = new File(entries.elementAt(i).toString());
                String name = file.getName();
                if ( keepPaths ) {
                    name = file.getPath();
                    if ( name.startsWith(zipRoot) ) {
                        name = name.substring(zipRoot.length());
                    }
                    name = name.replace(session.getFileSeparator().charAt(0), '/');
                    while (name.startsWith("/")) {
                        name = name.substring(1);
                    }
                }
                if ( file.isDirectory() ) {
                    if ( keepPaths && name.length() > 0 ) {
                        zip.putNextEntry(new ZipEntry(name + "/"));
                    }
                    continue;
                }
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }
}
