package br.com.lorvelio.jiemvapplet;

/**
 * Fields of an interface are implicitly final, so these act as constants. Implementing classes
 * also inherit every ISO7816 offset and status word.
 */
public interface APDUCodes extends ISO7816 {
	// == P1/P2 VALUES ==
	public static byte P1_PERFORM_CDA_MASK = (byte) 0x10;
	public static byte P2_CHANGEPIN = (byte) 0x02;

	// == INS CODES ==
	public static byte INS_INTERNAL_AUTHENTICATE = (byte) 0x88;
	public static byte INS_READ_RECORD = (byte) 0xB2;
	public static byte INS_GET_DATA = (byte) 0xCA;
	public static byte INS_GPO = (byte) 0xA8;
	public static byte INS_GENERATE_AC = (byte) 0xAE;
	public static byte INS_VERIFY = (byte) 0x20;
	public static byte INS_BLOCKCARD = (byte) 0x16;
	public static byte INS_UNBLOCKAPP = (byte) 0x18;
	public static byte INS_BLOCKAPP = (byte) 0x1e;
	public static byte INS_PERSONALIZE = (byte) 0xe2;
	public static byte INS_PINOP = (byte) 0x24;

	// == CLA CODES ==
	public static byte CLA_APP_SPECIFIC = (byte) 0x80;
	public static byte CLA_CMD_SECURED = (byte) 0x8c;
	public static byte SMC_MAC_OFF_BASE = 4;
	public static byte SMI_MAC_OFF = 2;
	public static byte CLA_CMD_APP_SECURED = (byte) 0x84;

	// == APP PERSONALIZE REQUEST TAGS - CSU [Card Settings Update] ==
	public static byte TAG_NULL_PREFIX = 0;
	/*
	 * CSU_BYTE1 value determines which of the following CSU_BYTE2 unit must be
	 * read.
	 */
	public static byte CSU_BYTE1 = 9;
	/*
	 * If CSU_BYTE1 equals the value below (0x0F) then CSU_BYTE2 determines how
	 * the application counters and EMV parameter must be set.
	 */
	public static byte CSU_BYTE1_PIN_COUNTER = (byte) 0x0F;
	public static byte CSU_BYTE2 = 10;
	/**
	 * Values 0 to 3 are whole codes, not flags: 3 equals 1|2, so a bit test cannot tell them
	 * apart. Value 8 and the codes from 0x10 up are single bits.
	 */
	public static byte CSU_BYTE2_COUNTER_NO_ACTION = 0;
	public static byte CSU_BYTE2_SET_UPPER_COUNTERS = 1;
	public static byte CSU_BYTE2_RESET_COUNTERS = 2;
	public static byte CSU_BYTE2_COUNTER_ADD_TRANSACTION = 3;
	public static byte CSU_BYTE2_GO_ONLINE_NEXT_T = 8;
	public static byte CSU_BYTE2_APP_BLOCK = (byte) 0x20;

	/*
	 * CSU_BYTE2_UPDATE_PIN is only mean that there is PIN data to be updated
	 * within the MAX allowed length
	 */
	public static byte CSU_BYTE2_UPDATE_PIN = (byte) 0x10;
	public static byte CSU_BYTE2_APPROVAL = (byte) 0x80;
	public static byte CSU_BYTE2_CARD_BLOCK = (byte) 0x40;
	/**
	 * These suffixes are decimal: 23 is 0x17, so after TAG_GENERIC_PREFIX it forms tag 9F17, and
	 * 54 forms 9F36.
	 */
	public static byte TAG_PTC_SUFFIX = 23;
	public static byte TAG_ATC_SUFFIX = 54;
	public static byte TAG_LATC_SUFFIX = 19;
	public static byte TAG_LO_C_OFF_LIMIT = 20;
	public static byte TAG_HI_C_OFF_LIMIT = 35;
	public static byte TAG_OFF_AMOUNT_COUNTER = (byte) 0xd1;
	public static byte TAG_OFF_TRANSACTION_COUNTER = (byte) 0xd2;
	public static byte TAG_GENERIC_PREFIX = (byte) 0x9f;
	/**
	 * The cryptogram type is the top two bits, so mask with TYPE_MASK and then compare. AAC is
	 * zero, so it can only be found by equality.
	 */
	public static byte TYPE_MASK = (byte) 0xc0;
	public static byte ARQC_MASK = (byte) 0x80;
	public static byte TC_MASK = (byte) 0x40;
	public static byte AAC_MASK = (byte) 0x0;
	public static byte TVR_OFFLINE_MASK = (byte) 0x4c;
	public static byte SELECT_BY_NAME = (byte) 0x04;
	public static byte TAG_SMC_PADDING = (byte) 0x87;
	public static byte TAG_SMI_NO_DATA = (byte) 0x8e;
	public static byte APP_STATE_PERSONALIZED = (byte) 0x0F;
	public static byte UNBLOCKED = (byte) 0x02;
	public static byte BLOCKED = (byte) 0x01;
	public static short SW_SELECTED_FILE_INVALID = (short) 0x6283;
}
