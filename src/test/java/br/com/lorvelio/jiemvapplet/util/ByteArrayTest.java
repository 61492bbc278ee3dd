/*
 * Starts ByteArray at capacity 2 and grows it by appending four bytes, then checks inserting at
 * the front, searching, reading as a number and spaced hex text.
 */
package br.com.lorvelio.jiemvapplet.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteArrayTest {

    @Test
    public void growsInsertsFindsAndReads() {
        ByteArray bytes = new ByteArray(2).append(new byte[] {0x01, 0x02, 0x03}).append((byte) 0x04);
        bytes.insert(0, (byte) 0x00);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, bytes.getBytes());
        assertEquals(3, bytes.find(new byte[] {0x03, 0x04}, 0));
        // The leading zero adds nothing, so the five bytes read as 0x01020304.
        assertEquals(0x01020304L, bytes.toLong());
        assertEquals("00 01 02 03 04 ", bytes.toString());
    }
}
