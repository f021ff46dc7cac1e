/*
 * Checks that sortIndexes returns the keys' indexes in ascending order and leaves the array as it
 * was.
 */
package unlimited.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SorterTest {
    @Test
    void givesTheAscendingOrderOfIndexesAndLeavesTheKeysAlone() {
        String[] keys = { "b.txt", "A.txt", "c.txt", "a.txt", "       120", "        99" };
        // The order shown puts 8 spaces before 7 spaces and "1", and "A.txt" (1) before "a.txt"
        // (3), as plain string comparison does.
        assertArrayEquals(new int[] { 5, 4, 1, 3, 0, 2 }, Sorter.sortIndexes(keys));
        assertArrayEquals(new String[] { "b.txt", "A.txt", "c.txt", "a.txt", "       120", "        99" }, keys);
    }
}
