/*
 * Wraps an MD5 MessageDigest: update takes bytes over any number of calls, digest returns the
 * 16-byte result and resets the digest, and toHex formats such a result as text.
 */
package unlimited.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest, with a hex form of the result.
 */
public class Digest {
    private MessageDigest md;

    public Digest() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException x) {
            // A missing MD5 provider becomes an unchecked exception.
            throw new IllegalStateException(x.toString());
        }
    }

    public void update(byte[] data, int offset, int length) {
        md.update(data, offset, length);
    }

    public byte[] digest() {
        return md.digest();
    }

    /** Two upper-case hex digits per byte */
    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for ( int i = 0; i < data.length; i++ ) {
            // The high nibble comes first: byte -85 (0xAB) gives (-85>>4)&15 = 10 and -85&15 = 11,
            // so "ab", which becomes "AB" after upper-casing.
            hex.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
        }
        return hex.toString().toUpperCase();
    }
}
