/*
 * Wraps one command APDU for the applet code. The constructor keeps its own copy of the command
 * for reading Lc and the data. It also makes a separate, zero-padded working buffer that the
 * applet may overwrite without changing what getLc sees. The applet answers through setDataOut,
 * and getResponseAPDUBuffer appends the status word to that answer.
 */
package br.com.lorvelio.jiemvapplet;

import java.util.Arrays;

/**
 * One command APDU and the data the applet answers to it. The applet reads the command through
 * a working buffer (as large as a card's APDU buffer) and may write into it.
 */
public class APDU {

    private static final int BUFFER_SIZE = 261;

    private final byte[] command;
    private final byte[] buffer;
    private byte[] dataOut;

    public APDU(byte[] command) {
        this.command = command.clone();
        // A command longer than 261 bytes gets a buffer of its own length, so it is never cut
        // short.
        this.buffer = Arrays.copyOf(command, Math.max(BUFFER_SIZE, command.length));
    }

    public byte[] getCommandAPDUBytes() {
        // This returns the APDU's own copy rather than a new one, so writes into it change what
        // getLc and getDataIn read.
        return command;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public short getLc() {
        // Lc is read unsigned, so a byte 0xFF gives 255; a command too short to hold the byte
        // gives 0.
        return (short) (command.length > ISO7816.OFFSET_LC ? command[ISO7816.OFFSET_LC] & 0xFF : 0);
    }

    public byte[] getDataIn() {
        // When Lc runs past the end of the command, copyOfRange pads the result with zero bytes.
        return Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + getLc());
    }

    /**
     * Null until the applet answers with data.
     */
    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] data) {
        dataOut = data;
    }

    /**
     * The first length bytes of data; no data answers nothing.
     */
    public void setDataOut(byte[] data, int length) {
        // A length greater than data.length is padded with zeros; a negative length throws.
        dataOut = data == null ? new byte[0] : Arrays.copyOf(data, length);
    }

    /**
     * The data out followed by SW 90 00.
     */
    public byte[] getResponseAPDUBuffer() {
        byte[] out = dataOut == null ? new byte[0] : dataOut;
        byte[] response = Arrays.copyOf(out, out.length + 2);
        // copyOf left two zero bytes at the end, so only 0x90 is set: data 6F gives 6F 90 00, and
        // no data gives 90 00.
        response[out.length] = (byte) 0x90;
        return response;
    }

    /**
     * The whole command is already in the buffer; returns the number of data bytes.
     */
    public short setIncomingAndReceive() {
        return getLc();
    }
}
