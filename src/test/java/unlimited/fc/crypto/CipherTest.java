/*
 * Round-trips data through both ciphers. AES uses a fresh random key, and its decryption writes
 * the plain text back into the sealed array and returns its length. DES is keyed by a generated
 * key string; its output is line-wrapped text, and decrypting under another key gives null.
 */
package unlimited.fc.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherTest {

    @Test
    public void aesEncryptsAndDecryptsInPlace() throws Exception {
        byte[] key = AesCipher.generateRandomKey();
        byte[] plain = "sixteen byte blk and then some more".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = new AesCipher(key, AesCipher.ENCRYPT_MODE).doFinal(plain);
        // The 35-byte text must seal to a whole number of 16-byte AES blocks, and its first 35
        // sealed bytes must differ from the plain text.
        assertTrue(sealed.length % 16 == 0 && !Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));
        // n is the length of the plain text now at the front of the sealed array.
        int n = new AesCipher(key, AesCipher.DECRYPT_MODE).doFinalInPlace(sealed, 0, sealed.length);
        assertArrayEquals(plain, Arrays.copyOf(sealed, n));
    }

    @Test
    public void desEncryptsAndDecryptsWrappedBase64() {
        DesCipher des = new DesCipher(DesCipher.generateKeyString());
        String text = "user=anna&password=secret&server=files.example.org&port=21&path=/in";
        String sealed = des.encrypt(text);
        // The sealed text must contain CRLF line breaks; it is passed as the failure message.
        assertTrue(sealed, sealed.contains("\r\n"));
        assertEquals(text, des.decrypt(sealed));
        // Decrypting with a different generated key returns null rather than throwing.
        assertNull(new DesCipher(DesCipher.generateKeyString()).decrypt(sealed));
    }
}
