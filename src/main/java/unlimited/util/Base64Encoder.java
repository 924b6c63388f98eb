package unlimited.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Base64 text of bytes and buffers, and the MD5 digest of a buffer.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Encodes the remaining bytes of the buffer into a new buffer of Base64 characters. */
    public ByteBuffer encode(ByteBuffer data) {
        // This consumes the buffer, leaving its position at its limit. Every 3 input bytes become
        // 4 characters, so 10 bytes give 16 with padding.
        return Base64.getEncoder().encode(data);
    }

    /** The text of a buffer of Base64 characters. */
    public static String encodeString(ByteBuffer encoded) {
        return StandardCharsets.US_ASCII.decode(encoded).toString();
    }

    /** The MD5 of the bytes from the buffer's position to its limit. */
    public byte[] digest(ByteBuffer data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // update also moves the position to the limit, so hashing the same buffer again
            // without rewinding gives the MD5 of nothing.
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
