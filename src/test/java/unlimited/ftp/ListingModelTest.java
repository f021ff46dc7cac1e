/*
 * Runs raw listing lines through FtpSession3.parseListing without a server, by placing them in the
 * session's listingCache under the directory key. It then checks the parsed entries for a Unix
 * listing and a DOS listing.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class ListingModelTest {
    static ListingModel parse(String directory, String... lines) {
        FtpSession3 session = new FtpSession3();
        // busy and remoteDir are set as the session state that parseListing runs in, and the lines
        // go in listingCache under the same directory that is parsed.
        session.busy = true;
        session.remoteDir = directory;
        Vector listing = new Vector();
        for ( String line : lines ) {
            listing.addElement(line);
        }
        session.listingCache.put(directory, listing);
        return session.parseListing(directory);
    }

    @Test
    void unixListingPutsFoldersFirstWithSizesAndPaths() {
        ListingModel list = parse("/pub",
                "-rw-r--r--   1 user group     1234 Jan 05  2003 my file.txt",
                "drwxr-xr-x   2 user group     4096 Mar  1 12:00 sub");
        assertEquals(2, list.size());
        // The folder comes first although it is listed second.
        assertTrue(list.get(0).isDirectory());
        // The path joins the directory and the name with /.
        assertEquals("/pub/sub", list.get(0).getPath());
        // A name that contains a space is kept whole.
        assertEquals("my file.txt", list.get(1).getName());
        assertEquals(1234, list.get(1).getLength());
        assertEquals("/pub/my file.txt", list.get(1).getPath());
    }

    @Test
    void dosListingReadsSizesAndDirMarkers() {
        ListingModel list = parse("C:\\data",
                "01-05-03  02:30PM                 1234 report.txt",
                "01-06-03  09:00AM       <DIR>          docs");
        assertEquals(2, list.size());
        assertTrue(list.get(0).isDirectory());
        assertEquals("docs", list.get(0).getName());
        assertEquals("report.txt", list.get(1).getName());
        assertEquals(1234, list.get(1).getLength());
        // C:\data has no forward slash, so ListingModel takes it as a Windows path.
        assertEquals("\\", list.getSeparator());
    }
}
