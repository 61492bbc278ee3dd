/*
 * Constants for building and reading ISO 7816 APDUs: byte offsets in a command header, class and
 * instruction values, and two-byte status words. A command is CLA, INS, P1, P2, then Lc and the
 * data; for example, in 00 A4 04 00 07 followed by seven data bytes, INS at offset 1 equals
 * INS_SELECT and the data starts at offset 5.
 */
package br.com.lorvelio.jiemvapplet;

// Well known APDUs/response bytes magic numbers
public interface ISO7816 {
    // Offsets from begin of APDU
    byte OFFSET_CLA = 0;
    byte OFFSET_INS = 1;
    byte OFFSET_P1 = 2;
    byte OFFSET_P2 = 3;
    byte OFFSET_LC = 4;
    byte OFFSET_CDATA = 5;

    // Class byte
    byte CLA_ISO7816 = 0;

    // Instruction byte

    byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
    /**
     * The (byte) cast is needed because 0xA4 is above Java's signed byte range.
     */
    byte INS_SELECT = (byte) 0xA4;

    /**
     * Status words above 0x7FFF need the (short) cast. Values ending in 00, such as
     * SW_BYTES_REMAINING_00, take a count in their low byte.
     */
    short SW_NO_ERROR = (short) 0x9000;
    short SW_UNKNOWN = (short) 0x6F00;
    // Wrong Length (no further indication).
    short SW_WRONG_LENGTH = (short) 0x6700;
    // Security status not satisfied (no further indication).
    short SW_SECURITY_STATUS_NOT_SATISFIED = (short) 0x6982;
    // File invalid.
    short SW_FILE_INVALID = (short) 0x6983;
    // Data invalid.
    short SW_DATA_INVALID = (short) 0x6984;
    // Conditions not satisfied.
    short SW_CONDITIONS_NOT_SATISFIED = (short) 0x6985;
    // Command not allowed (no further indication).
    short SW_COMMAND_NOT_ALLOWED = (short) 0x6986;

    // Wrong data.
    short SW_WRONG_DATA = (short) 0x6A80;
    // Wrong parameter(s) P1-P2.
    short SW_WRONG_P1P2 = (short) 0x6B00;
    // Function not supported.
    short SW_FUNC_NOT_SUPPORTED = (short) 0x6A81;
    // File not found.
    short SW_FILE_NOT_FOUND = (short) 0x6A82;
    // Record not found.
    short SW_RECORD_NOT_FOUND = (short) 0x6A83;
    // File full.
    short SW_FILE_FULL = (short) 0x6A84;
    // Incorrect parameters P1-P2.
    short SW_INCORRECT_P1P2 = (short) 0x6A86;
    // Logical channel not supported.
    short SW_LOGICAL_CHANNEL_NOT_SUPPORTED = (short) 0x6881;
    // Secure messaging not supported.
    short SW_SECURE_MESSAGING_NOT_SUPPORTED = (short) 0x6882;
    // Bytes remaining.
    short SW_BYTES_REMAINING_00 = 0x6100;
    // Correct Expected Length.
    short SW_CORRECT_LENGTH_00 = 0x6C00;
    // Instruction not supported.
    short SW_INS_NOT_SUPPORTED = (short) 0x6D00;
    // CLA not supported.
    short SW_CLA_NOT_SUPPORTED = (short) 0x6E00;
    // State of non-volatile memory unchanged (no further indication).
    short SW_WARNING_STATE_UNCHANGED = 0x6200;
    /* Unexpected applet select failure. */
    short SW_APPLET_SELECT_FAILED = 0x6999;
}
