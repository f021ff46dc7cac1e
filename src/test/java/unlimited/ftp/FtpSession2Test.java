/*
 * Checks three helpers of FtpSession2 without any network: the encode and decode pair, parseColor,
 * and commonDirectory, the last two called on a UUploadCart as the concrete subclass.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class FtpSession2Test {
    @Test
    void encodedValuesArePrintableWithoutQuotesAndDecodeBack() {
        String plain = "ftp.example.test;user~1;p@ss+ZZ";
        String encoded = FtpSession2.encode(plain, "k3y!");
        assertNotEquals(plain, encoded);
        for ( char c : encoded.toCharArray() ) {
            // Every encoded character must be printable ASCII from 33 to 126 and must not be a
            // quote.
            assertTrue(c > 32 && c <= 126 && c != '"' && c != '\'', "character " + (int) c);
        }
        // Decoding with the same key restores the original text.
        assertEquals(plain, FtpSession2.decode(encoded, "k3y!"));
        assertEquals(plain, FtpSession2.encode(plain, ""));
    }

    @Test
    void colorsParseAsDecimalTripleOrHexWithOrWithoutHash() {
        FtpSession2 applet = new UUploadCart();
        assertEquals(new Color(255, 128, 0), applet.parseColor("255,128,0"));
        assertEquals(new Color(255, 128, 0), applet.parseColor("#FF8000"));
        // Six hex digits without # also parse: hex 10, 20 and 30 are 16, 32 and 48.
        assertEquals(new Color(16, 32, 48), applet.parseColor("102030"));
        // Two parts instead of three must fail.
        assertThrows(Exception.class, () -> applet.parseColor("255,128"));
        // 300 is outside 0 to 255, which java.awt.Color rejects with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> applet.parseColor("300,0,0"));
    }

    @Test
    void commonDirectoryIsTheDeepestFolderHoldingEveryFile() {
        FtpSession2 applet = new UUploadCart();
        String sep = File.separator;
        String a = sep + "data" + sep + "photos" + sep + "x.gif";
        String b = sep + "data" + sep + "docs" + sep + "y.txt";
        assertEquals(sep + "data" + sep + "photos", applet.commonDirectory(new Vector(Arrays.asList(a))));
        // With one more file in a sibling folder, the result moves up to the folder that holds
        // both.
        assertEquals(sep + "data", applet.commonDirectory(new Vector(Arrays.asList(a, b))));
        assertEquals("", applet.commonDirectory(new Vector()));
    }
}
