package br.com.lorvelio.jiemvapplet;

public class CVRHelper {
	// CVR bytes.
	public static final byte CVR_BYTE_1 = (byte) 0x00;
	public static final byte CVR_BYTE_2 = (byte) 0x01;
	public static final byte CVR_BYTE_3 = (byte) 0x02;
	public static final byte CVR_BYTE_4 = (byte) 0x03;
	/**
	 * The same masks repeat across CVR bytes (0x08 has three meanings), so each one is valid only
	 * at the offset of its own byte.
	 */
	public static final byte SDA_FAILED_MASK = (byte) 0x4c;
	public static final byte UNABLE_TO_GO_ONLINE = (byte) 0x01;
	public static final byte CDA_PERFORMED = (byte) 0x08;
	public static final byte OFF_PIN_FAILED = (byte) 0x04;
	public static final byte OFF_PIN_VERIFY_PERFORMED = (byte) 0x08;
	public static final byte OFF_DDA_PERFORMED = (byte) 0x04;
	public static final byte ISSUER_SCRIPT_FAILED = (byte) 0x08;
	public static final byte LAST_ONLINE_FAILED = (byte) 0x01;
	public static final byte LOWER_OFF_TRANSACTION_COUNT_LIMIT_EXCEEDED = (byte) 0x80;
	public static final byte NEXT_TRANSACTION_ONLINE = (byte) 0x02;
	public static final byte LAST_OFFLINE_FAILED = (byte) 0x04;
	public static final byte ISSUER_AUTH_FAILED = (byte) 0x01;
	public static final byte ISSUER_AUTH_NOT_PERFORMED = (byte) 0x02;
	public static final byte PIN_TRY_LIMIT_EXCEEDED = (byte) 0x02;
	public static final byte UPPER_OFF_TRANSACTION_COUNT_LIMIT_EXCEEDED = (byte) 0x40;
	public static final byte UPPER_OFF_CUMULATIVE_AMOUNT_LIMIT_EXCEEDED = (byte) 0x10;
	public static final byte LOWER_OFF_CUMULATIVE_AMOUNT_LIMIT_EXCEEDED = (byte) 0x20;

	// AC value (bits 0xC0 of value) is stored in bits 0x30 of the CVR byte.
	// No checks for correctness! - overwrites those bits,
	// so be carefull!
	public static void set1stGeneratedAC(byte[] cvr, short offset, byte value) {
		cvr[offset] &= (byte) 0xcf;
		// The 0x30 mask drops sign extension: ARQC 0x80 shifts to 0xE0, leaving 0x20, and TC 0x40
		// gives 0x10.
		cvr[offset] |= ((value >> 2) & (byte) 0x30);
	}

	public static void set2ndGeneratedAC(byte[] cvr, short offset, byte value) {
		cvr[offset] &= (byte) 0x3f;
		// value is ORed unmasked, so it should only carry bits 0xC0; any other bit it has stays
		// set.
		cvr[offset] |= value;
	}

	// Set remaining counter for remaining retries at the high nibble of
	// cvr[offset + 1]
	public static void setPINTryCount(byte[] cvr, short offset, byte value) {
		cvr[(short) (offset + 1)] &= (byte) 0x0f;
		// Only the low nibble is kept: 3 becomes 0x30, while 17 would store 1.
		cvr[(short) (offset + 1)] |= ((value & (byte) 0x0f) << 4);
	}

	/**
	 * Writes three bytes past offset, using the same nibble packing as setPINTryCount.
	 */
	public static void setSuccessScripts(byte[] cvr, short offset, byte value) {
		cvr[(short) (offset + 3)] &= (byte) 0x0f;
		cvr[(short) (offset + 3)] |= ((value & (byte) 0x0f) << 4);
	}

	// Set or clear the masked CVR bits. Be carefull.
	public static void toggleBit(byte[] cvr, short offset, boolean toggle, byte bitmask) {
		if (toggle) {
			cvr[offset] |= bitmask;
		} else {
			cvr[offset] &= (byte) ~bitmask;
		}
	}

}
