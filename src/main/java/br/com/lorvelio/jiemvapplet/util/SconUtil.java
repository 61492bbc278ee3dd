/*
 * Converts between text, hex and bytes: text becomes hex through its US-ASCII bytes and HexString,
 * and hex becomes bytes through PPSEAggregator.
 */
package br.com.lorvelio.jiemvapplet.util;

import br.com.lorvelio.jiemvapplet.PPSEAggregator;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between text, hex strings and bytes.
 */
public class SconUtil {

    /**
     * The hex digits of the text's ASCII bytes, "PS" gives "5053".
     */
    public static String asciiToHexString(String ascii) {
        // getBytes with US-ASCII replaces each character outside ASCII with '?', which becomes
        // "3F".
        return bytesToHexStr(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] hexStringToByteArray(String hex) {
        return PPSEAggregator.hexStringToByteArray(hex);
    }

    public static String bytesToHexStr(byte[] bytes) {
        return HexString.hexifyByteArray(bytes);
    }
}
