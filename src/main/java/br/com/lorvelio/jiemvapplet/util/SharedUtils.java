/*
 * Packs big-endian shorts and fills or compares byte ranges, working directly on the caller's
 * arrays.
 */
package br.com.lorvelio.jiemvapplet.util;

/**
 * Byte-array helpers in the manner of a card's utility class: shorts are big-endian.
 */
public class SharedUtils {

    public static short makeShort(byte high, byte low) {
        // Masking keeps the low byte from sign-extending: 0x12 and 0xFF give 0x12FF, where an
        // unmasked 0xFF would have made it 0xFFFF.
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    public static void setShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    public static void arrayFill(byte[] buffer, int offset, byte value, int length) {
        java.util.Arrays.fill(buffer, offset, offset + length, value);
    }

    /**
     * True when the length bytes at both offsets are equal.
     */
    public static boolean compareArrays(byte[] src1, int offset1, byte[] src2, int offset2, int length) {
        // A length of 0 returns true; ranges past either array throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            if (src1[offset1 + i] != src2[offset2 + i]) {
                return false;
            }
        }
        return true;
    }
}
