package unlimited.util;

import java.util.Base64;

/**
 * Base64 between bytes and text.
 */
public class Base64Codec {

    /**
     * Returns the Base64 characters as bytes, not as a String; Base64Encoder.encode gives text.
     */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** @throws IllegalArgumentException when the text is not Base64 */
    public static byte[] decodeToBytes(String text) {
        return Base64.getDecoder().decode(text);
    }
}
