package unlimited.util;

/**
 * Hexadecimal conversion utilities.
 */
public class HexUtil {

    public static final int NIBBLE_MASK = 0x0F;
    public static final int NIBBLE_BITS = 4;

    private final static String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Converts an array of bytes to a hex string.
     *
     * @param array the array to convert
     * @return the hex string representation of the array
     */
    public static String toHex(byte[] array) {

        StringBuffer s = new StringBuffer();

        for (int i = 0; i < array.length; i++) {

            // Writes the high nibble first. The mask drops the sign bits that the shift copies
            // from negative bytes, so (byte)0xAF gives "AF".
            s.append(HEX_DIGITS.charAt((array[i] >> NIBBLE_BITS) & NIBBLE_MASK));
            s.append(HEX_DIGITS.charAt(array[i] & NIBBLE_MASK));
        }
        return s.toString();
    }

    /**
     * start is inclusive and end exclusive; each byte gives two uppercase hex digits.
     */
    public static String toHexRange(byte[] array, int start, int end) {

        StringBuffer s = new StringBuffer();

        for (int i = start; i < end; i++) {

            s.append(HEX_DIGITS.charAt((array[i] >> NIBBLE_BITS) & NIBBLE_MASK));
            s.append(HEX_DIGITS.charAt(array[i] & NIBBLE_MASK));
        }
        return s.toString();
    }
}
