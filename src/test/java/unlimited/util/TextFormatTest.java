/*
 * Checks the size, duration and text replacement helpers on edge values.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextFormatTest {
    @Test
    void sizesRoundDownToWholeKilobytesWithOneAsTheLeast() {
        // 0 bytes is raised to the least of 1 KB and 2047 rounds down to 1, while 2048 is exactly
        // 2; text that is not a number gives an empty string.
        assertEquals("1 KB", TextFormat.formatKilobytes(0));
        assertEquals("1 KB", TextFormat.formatKilobytes(2047));
        assertEquals("2 KB", TextFormat.formatKilobytes(2048));
        assertEquals("", TextFormat.formatSizeString("12x"));
    }

    @Test
    void durationsShowHoursOnlyWhenNonzero() {
        assertEquals("2:05", TextFormat.formatDuration(125));
        assertEquals("1:02:05", TextFormat.formatDuration(3725));
    }

    @Test
    void replaceAllReplacesEveryOccurrenceOnceEvenWhenTheReplacementContainsIt() {
        assertEquals("SITE CHMOD 644 /up/a*b", TextFormat.replaceAll("SITE CHMOD 644 *", "*", "/up/a*b"));
        // Each dash is doubled once, so the scan goes on past the inserted text instead of
        // matching it again.
        assertEquals("x--y--", TextFormat.replaceAll("x-y-", "-", "--"));
        assertEquals("ab", TextFormat.replaceAll("a--b", "--", ""));
    }
}
