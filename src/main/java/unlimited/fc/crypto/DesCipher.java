package unlimited.fc.crypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * <P>
 * A cypher object represents the mechanism for encrypting and decrypting data. The cypher takes a secret key in it's
 * constructor and uses that to encrypt or decrypt data
 */
public class DesCipher {

    public static final int BLOCK_SIZE = 15;
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Shifting by 4 bits splits a byte into its high and low hex digits.
     */
    public static final int HALF_BYTE_SHIFT = 4;

    /**
     * Two ciphers keep a fixed direction each, so one instance can both encrypt and decrypt.
     */
    Cipher encryptCipher;
    Cipher decryptCipher;

    /**
     * Creates a new instance of DesCipher
     *
     * @param keyStr The key to be used to encrypt and decrypt, as hexadecimal digits.
     */
    public DesCipher(String keyStr){
        // keyStr needs an even count of hex digits; a DES key is 8 bytes, so 16 digits. An odd
        // trailing digit is ignored by fromHex.
        byte[] key = fromHex(keyStr.trim( ));

        SecretKeySpec skeySpec = new SecretKeySpec( key, "DES" );

        try {
            encryptCipher = Cipher.getInstance( "DES" );
            decryptCipher = Cipher.getInstance( "DES" );
            encryptCipher.init( Cipher.ENCRYPT_MODE, skeySpec );
            decryptCipher.init( Cipher.DECRYPT_MODE, skeySpec );
        } catch ( NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e ) {}
    }

    /**
     * Creates a new instance of DesCipher using a supplied Secret Key.
     *
     * @param key The key to be used to encrypt and decrypt.
     */
    public DesCipher(SecretKey key){

        try {
            encryptCipher = Cipher.getInstance( "DES" );
            decryptCipher = Cipher.getInstance( "DES" );
            encryptCipher.init( Cipher.ENCRYPT_MODE, key );
            decryptCipher.init( Cipher.DECRYPT_MODE, key );
        } catch ( NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e ) {}
    }

    /**
     * Hex form of a freshly generated 8-byte DES key, i.e. 16 uppercase digits. Returns an empty
     * string when no DES provider exists.
     */
    public static String generateKeyString() {
        try {
            return toHex(KeyGenerator.getInstance( "DES" ).generateKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    static String toHex(byte[] b) {
        StringBuffer result = new StringBuffer();

        for (int i=0; i<b.length; i++) {
            // The high nibble comes first. The & 0xF drops the sign bits that >> copies from a
            // negative byte, so 0xA5 (-91) gives 'A' then '5'.
            result.append(HEX_DIGITS.charAt((b[i] >> HALF_BYTE_SHIFT) & 0xF));
            result.append(HEX_DIGITS.charAt(b[i] & 0xF));
        }

        return result.toString();
    }

    /**
     * Main method – used only for testing.
     */
    public static void main( String[] args ) {
        String sk = generateKeyString();

        System.out.println(sk);

            // Create encrypter/decrypter class
            DesCipher encrypter = new DesCipher(sk);

            // Encrypt
        String cleartext = "Elton is the king!";
            System.out.println("Original string: " + cleartext);
            String encrypted = encrypter.encrypt(cleartext );
            System.out.println("Encrypted String: " + encrypted);

            // Decrypt
            String descrypted = encrypter.decrypt(encrypted);
        System.out.println("Decryped String: " + descrypted);
    }


    /**
     * Returns a byte array from a string of hexadecimal digits.
     *
     * @param s A string to be converted to byte[].
     * @return An array of byte[].
     */
    static byte[] fromHex(String s) {
        s = s.toLowerCase( );
        byte[] result = new byte[s.length() / 2];

        for (int i = 0, j = 0; i < result.length; i++) {
            // Each pair of characters becomes one byte. Character.digit returns -1 for a non-hex
            // character, and no error is raised.
            result[i] = (byte)((Character.digit(s.charAt(j++), 16) << HALF_BYTE_SHIFT) | Character.digit(s.charAt(j++), 16));
        }

        return result;
    }

    /**
     * Converts an encrypted string to it's readable string form.
     *
     * @param textToDecrypt The encrypted text.
     * @return The now unencrypted text, if decryption was successful. Otherwise, returns null.
     */
    public String decrypt( String textToDecrypt ) {

        // Decode base64 to get bytes
        try {
            // The MIME decoder accepts the line breaks that getMimeEncoder inserts and skips
            // characters outside the base64 alphabet.
            byte[] dec = Base64.getMimeDecoder().decode( textToDecrypt );

            // Decrypt
            byte[] utf8 = decryptCipher.doFinal( dec );

            return new String( utf8, "UTF8" );
        } catch ( BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e ) {} catch ( IllegalArgumentException e ) {}

        return null;
    }

    /**
     * Output is MIME base64, wrapped with CRLF every 76 characters, so long results span lines.
     * Returns null when encryption fails.
     */
    public String encrypt( String textToEncrypt ) {
        String encrypted = null;
        try {
            // Encode the string into bytes using utf-8
            byte[] utf8 = textToEncrypt.getBytes( "UTF8" );

            // Encrypt
            byte[] enc = encryptCipher.doFinal( utf8 );

            // Encode bytes to base64 to get a string
            encrypted = Base64.getMimeEncoder().encodeToString( enc );
        } catch ( IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e ) {}

        return encrypted;
    }


    
}
