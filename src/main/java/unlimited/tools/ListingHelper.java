package unlimited.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class ListingHelper {

    /** The lines of a text file; a read error ends the list without an exception. */
    public static Vector readLines(File file) {
        Vector lines = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.addElement(line);
            }
        } catch (IOException x) {
        }
        return lines;
    }
}
