package unlimited.fc.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A cypher object represents the mechanism for encrypting and decrypting data. The
 * cypher takes a secret key
 * in it's constructor and uses that to encrypt or decrypt data
 */
public class AesCipher {
	public static final int ENCRYPT_MODE = 0;
	public static final int DECRYPT_MODE = 1;
	
	/**
	 * Initialised once by the constructor in a single direction, so an instance either only
	 * encrypts or only decrypts.
	 */
	Cipher cipher = null;
	
	
	/**
	 * Creates a new instance of AesCipher
	 *
	 * @exception java.security.NoSuchAlgorithmException if an exception is generated
	 *            acquiring the cyper algorithm.
	 */
	public AesCipher(byte[] key, int mode) throws NoSuchAlgorithmException {

		SecretKeySpec skeySpec = new SecretKeySpec( key, "AES" );
		try {
			// Bare "AES" leaves mode and padding to the provider default, so both ends must run
			// with the same provider setting.
			cipher = Cipher.getInstance( "AES" );
		} catch ( NoSuchPaddingException e ) {
			e.printStackTrace( );
		}

		try {
			// These constants (0 and 1) differ from Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE (1
			// and 2), so callers must pass this class's values. Any value other than 0 decrypts.
			if(mode == ENCRYPT_MODE){
				cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
			} else{
				cipher.init( Cipher.DECRYPT_MODE, skeySpec );
			}
		} catch ( InvalidKeyException e ) {
			e.printStackTrace( );
		}

	}

	/**
	 * Main method – used only for testing.
	 *
	 * @exception java.lang.Exception if an exception is thrown during processng.
	 */
	public static void main( String[] args ) throws Exception {
		KeyGenerator keygen = null;
		try {
			keygen = KeyGenerator.getInstance( "AES" );
		} catch ( NoSuchAlgorithmException e ) {
		}
		if ( keygen != null ) {
			keygen.init( 128 );
		}
		SecretKey key = keygen.generateKey( );
		byte[] raw = key.getEncoded( );

		String data = "This is a test of the AES object sdfg sdfg sdfgsdfgsdfgfffgsdgfsdfgsfetyeumimtmiutim";
		System.out.println( "Original data: " + data );
		System.out.println( "Original bytes: " + data.getBytes( ).length );

		byte[] encData = new AesCipher( raw, ENCRYPT_MODE ).doFinal( data.getBytes( ) );
		System.out.println( "Munged data: " + new String( encData ) );
		System.out.println( "Munged bytes: " + encData.length );

		byte[] decbyte = new AesCipher( raw, DECRYPT_MODE ).doFinal( encData );

		System.out.println( "Decrypted data: " + new String( decbyte ) );
		System.out.println( "Decrypted bytes: " + decbyte.length );
	}

	/**
	 * numBits must be a size the AES key generator accepts (128, 192 or 256). The result holds
	 * numBits / 8 bytes, e.g. 16 for 128.
	 */
	static public byte[] generateKeyBytes( int numBits ) {
		KeyGenerator keygen = null;
		try {
			keygen = KeyGenerator.getInstance( "AES" );
		} catch ( NoSuchAlgorithmException e ) {
		}

		keygen.init( numBits );
		SecretKey skey = keygen.generateKey( );
		byte[] raw = skey.getEncoded( );
		return raw;
	}

	static public byte[] generateRandomKey( ) {
		return AesCipher.generateKeyBytes( 128 );
	}

	/**
	 * Get the block size of the underlying Cipher
	 *
	 * @return the block size used
	 */
	public int getBlockSize( ) {
		// For AES this is 16 bytes.
		return cipher.getBlockSize( );
	}

	/**
	 * Input and output share one array at the same offset. Returns the number of bytes written,
	 * which can be fewer than length after decryption strips padding, or -1 on failure.
	 */
	public int doFinalInPlace( byte[] dataToDecrypt, int offset, int length ) {
		int bytesDecrypted = -1;
		try {
			bytesDecrypted = cipher.doFinal( dataToDecrypt, offset, length, dataToDecrypt, offset );
		} catch ( BadPaddingException e ) {
			e.printStackTrace( );
			bytesDecrypted = -1;
		} catch ( IllegalBlockSizeException e ) {
			e.printStackTrace( );
			bytesDecrypted = -1;
		} catch ( IllegalStateException e ) {
			e.printStackTrace( );
			bytesDecrypted = -1;
		} catch ( ShortBufferException e ) {
			// output buffer too small; -1 is returned
		}

		return bytesDecrypted;
	}

	/**
	 * Returns null instead of throwing on padding, block-size or state errors, so callers must
	 * check the result.
	 */
	public byte[] doFinal( byte[] buf ) {
		
		byte[] result = null;
		try {
			result = cipher.doFinal( buf );
		} catch ( BadPaddingException e ) {
			e.printStackTrace( );
		} catch ( IllegalBlockSizeException e ) {
			e.printStackTrace( );
		} catch ( IllegalStateException e ) {
			e.printStackTrace( );
		}

		return result;
	}
}
