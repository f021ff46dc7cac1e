// Stand-in for the vendor's licence key decoder, which cannot be had. It refuses every key: its
// decoded customer and address fields hold no hex digit, so they match no digest.
package unlimited.security;

public class KeyDecoder {
    public static String decode(String key) {
        return "00----------------00----------------08";
    }
}
