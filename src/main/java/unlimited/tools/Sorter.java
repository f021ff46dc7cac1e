package unlimited.tools;

import java.util.Arrays;

public class Sorter {

    /** The indexes of keys in ascending order, ignoring case; keys itself is left as it is. */
    public static int[] sortIndexes(final String[] keys) {
        Integer[] order = new Integer[keys.length];
        for ( int i = 0; i < keys.length; i++ ) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> keys[a].compareToIgnoreCase(keys[b]));
        int[] result = new int[keys.length];
        for ( int i = 0; i < keys.length; i++ ) {
            result[i] = order[i];
        }
        return result;
    }
}
