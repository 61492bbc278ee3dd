package br.com.lorvelio.jiemvapplet;

import java.util.Arrays;

public class APDUHelper implements ISO7816 {

	// Offset of the TVR (tag 95) inside the CDOL1 data (after 9F02, 9F03, 9F1A) and inside the
	// CDOL2 data (after 91, 8A, 9F37).
	static final byte[] cdolOffsets = { 14, 14 };

	// return CLA byte of the command.
	public static byte getCLA(APDU apdu) {
		byte[] buff = apdu.getCommandAPDUBytes();
		return buff[(short) 0];
	}

	// return offset from start of message, where
	// actual data content starts.
	public static short getData(APDU apdu) {
		return OFFSET_CDATA;
	}

	public static byte[] getDataContent(APDU apdu) {
		// Copies Lc bytes starting after the 5-byte header. Lc is read as a signed byte, so this
		// assumes Lc is 127 or less.
		return Arrays.copyOfRange(apdu.getCommandAPDUBytes(), (short) 5, (short) (getLen(apdu) + 5));
	}

	public static byte getFinalOff(APDU apdu) {
		// Offset just past the data, made of 4 header bytes, the Lc byte, then Lc data bytes; Lc 8
		// gives 13.
		return (byte) (4 + 1 + apdu.getCommandAPDUBytes()[OFFSET_LC]);
	}

	public static byte getINS(APDU apdu) {
		return apdu.getCommandAPDUBytes()[OFFSET_INS];
	}

	// return data content available length.
	public static byte getLen(APDU apdu) {
		return apdu.getCommandAPDUBytes()[OFFSET_LC];
	}

	public static byte getP1(APDU apdu) {
		return apdu.getCommandAPDUBytes()[OFFSET_P1];
	}

	public static byte getP2(APDU apdu) {
		return apdu.getCommandAPDUBytes()[OFFSET_P2];
	}

}
