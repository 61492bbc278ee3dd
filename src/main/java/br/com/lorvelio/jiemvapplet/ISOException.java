/*
 * Carries an ISO 7816 status word both as a short and as two bytes, high byte first, so 0x6A82
 * becomes {0x6A, 0x82}; getByteSW returns a copy.
 */
package br.com.lorvelio.jiemvapplet;

public class ISOException extends Exception {
    short sw;
    byte[] swBytes;

    public ISOException(String msg) {
        super(msg);
    }

    public byte[] getByteSW() {
        return swBytes.clone();
    }

    public short getSW() {
        return sw;
    }

    public ISOException(short sw) {
        swBytes = new byte[2];
        this.sw = sw;
        swBytes[0] = (byte)(sw >> 8);
        swBytes[1] = (byte)(sw & 0xFF);
    }
}
