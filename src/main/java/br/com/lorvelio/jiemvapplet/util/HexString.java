/*
 * Converts bytes to two upper-case hex digits each through String.format, with an optional
 * separator.
 */
package br.com.lorvelio.jiemvapplet.util;

/**
 * Upper-case hex text of byte arrays.
 */
public class HexString {

    public static String hexifyByteArray(byte[] bytes) {
        return hexifyByteArray(bytes, (char) 0, bytes.length);
    }

    /**
     * The first size bytes, each pair of digits followed by the separator (none when it is 0).
     */
    public static String hexifyByteArray(byte[] bytes, char separator, int size) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < size; i++) {
            // For a Byte argument %02X prints the unsigned value, so -1 gives "FF".
            text.append(String.format("%02X", bytes[i]));
            if (separator != 0) {
                // The separator follows every pair, the last one included: {0x0A, 0xFF} with ':'
                // gives "0A:FF:".
                text.append(separator);
            }
        }
        return text.toString();
    }
}
