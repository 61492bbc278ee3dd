/*
 * Emulates a card application that answers command APDUs. process routes each command by its class
 * byte to one of four handlers. The handlers read and update the per-transaction buffer in
 * DynamicData and the longer-lived StaticData and PIN objects, while FS and SecurityModule supply
 * records, keys and cryptograms. A transaction runs as SELECT, then GPO (which increments the ATC
 * and arms step 1), then one or two GENERATE AC commands sequenced by DynamicData's generateAC
 * step, then optional secured script commands. Transaction commands change state only in memory;
 * only persist and personalization with a nonzero P1 write the PIN and StaticData to storage.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Context;
import android.util.Log;

import br.com.lorvelio.jiemvapplet.util.SconUtil;
import br.com.lorvelio.jiemvapplet.util.SharedUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Holds one instance of each collaborating module, and every handler below reads and mutates them
 * directly with no locking.
 */
public class AppletMain implements APDUCodes
{
	public static final byte SET_CVR_OFFSET = 0x24;

	/**
	 * Template for the start of the 57-byte GENERATE AC response. process overwrites byte 5 with
	 * the final cryptogram type and bytes 9..10 with the ATC, and the cryptogram fills the 8 bytes
	 * right after the template's 14-byte length.
	 */
	static final byte[] responseHeader = {
            (byte)0x77, (byte)0x37, (byte)0x9F, 0x27, 0x01, 0x00, (byte)0x9F, 0x36, 0x02, 0x00, 0x00,
            (byte)0x9F, 0x26, 0x08
    },

	issuerDataTag = {
			(byte)0x9F, 0x10, 32
	},

	responseHeaderWithAuth = {
			(byte) 0x77, (byte) 0x81, (byte)  0xB0, (byte) 0x9F, (byte) 0x27, (byte) 0x01,
			(byte) 0x00, (byte) 0x9F, (byte) 0x36, (byte) 0x02, (byte) 0x00, (byte) 0x00,
			(byte) 0x9F, (byte) 0x10, (byte) 0x20,
	},

	signedDataTag = {
			(byte) 0x9F, (byte) 0x4B, (byte) 0x81, (byte) 0x80

	};

	/**
	 * Needed for every PersistentModule load and save and for FS storage.
	 */
	Context context;

    FS fileSystem;
    /**
     * Owns transientData, the per-transaction buffer whose fixed indices this class uses: [1] a
     * step value tested by GPO, the secured commands and applyTransactionRules; [6..9] the four
     * status bytes copied into every 32-byte block; [11..18] a copy of the first cryptogram;
     * [19..24] the amount compared against the offline limits.
     */
    DynamicData dynamicData;
    SecurityModule securityModule;
    /**
     * Survives restarts through persist or personalization. It holds the ATC, LATC, the CVR and
     * CVR2 flags that carry conditions from one transaction into the next, the offline counter,
     * amount and limits, the status and the keys.
     */
    StaticData staticData;
    SCOwnerPIN pin;

	/**
	 * Loads the PIN and StaticData saved earlier and falls back to new objects when nothing is
	 * stored. SecurityModule is built last because it takes the already loaded staticData. If it
	 * throws, the error is only printed and securityModule stays null, so every later command that
	 * uses it fails.
	 */
	public AppletMain(Context applicationContext) {
		this.context = applicationContext;
		dynamicData = new DynamicData(applicationContext);
		fileSystem = new FS(dynamicData, context);
		pin = (SCOwnerPIN) PersistentModule.unserializeAndBringToLife(context, PersistentModule.FS_PIN_FILE_NAME);

		if ( pin == null )
			pin = new SCOwnerPIN();

		// The try limit is set to 3 on every construction, replacing any limit that an issuer
		// script stored and saved.
		pin.PTL = 3;
		pin.reset();

		staticData = (StaticData) PersistentModule.unserializeAndBringToLife(context, PersistentModule.FS_STATIC_DATA);

		if ( staticData == null )
		staticData = new StaticData();
		try {
			securityModule = new SecurityModule(dynamicData, staticData);
		} catch (ISOException t) {
			t.printStackTrace();
		}
	}

	// Decides the final cryptogram type and counts approved offline transactions
	private byte applyTransactionRules(byte acMask) {

		// Starts from the requested type. The branches below can only lower it to 0 or change it
		// to 0x80, never raise it.
		byte newAcMask = acMask;
		boolean needApprovalAC = false;
		byte CVR = dynamicData.transientData[6];

		// When transientData[1] is 2, bit 0x01 of byte 6 forces type 0; that bit is set when the
		// ARPC check fails or when persisted CVR bit 1 is on. Bit 0x02 of byte 6 is set when the
		// response data starts with four zero bytes or has 51 at data+9. With that bit set, the
		// type is kept only if byte 9 bit 0x01 (the 51 case) is set and neither upper-limit bit of
		// byte 8 (0x10 amount, 0x40 counter) is set.
		if ( dynamicData.transientData[1] == 2 ) {

			if ((CVR & 0x01) != 0 ) {
				newAcMask = 0;
			} else if ((CVR & 0x02) != 0) {

				byte CVR2 = dynamicData.transientData[9];

				if ((CVR2 & 0x01) != 0) {
					byte CVRProcessed = dynamicData.transientData[8];
					if (
							(CVRProcessed & 0x10) != 0 ||
							(CVRProcessed & 0x40) != 0
					)
						newAcMask = 0;
					else {
						needApprovalAC = true;
					}

				} else {
					newAcMask = 0;
				}
			}
		} else if ( acMask == TC_MASK ) {
			// A requested TC becomes 0x80 in any of these cases: go-online-next is persisted (CVR
			// 0x10); no VERIFY ran (byte 7 bit 0x08 clear); the last VERIFY failed (0x04 still
			// set); an earlier ARQC was left open (byte 7 bit 0x01); or a lower limit was passed
			// (byte 8 bit 0x20 amount, 0x80 counter). Example: PIN verified and both limits
			// unreached keeps the TC and counts it.
			byte TVR = dynamicData.transientData[7];
			byte CVRProcessed = dynamicData.transientData[8];
			if (
					( staticData.CVR & 0x10 ) != 0 ||
							( TVR & 0x08 ) == 0 ||
							( TVR & 0x04 ) != 0 ||
							( TVR & 0x01 ) != 0 ||
							( (CVRProcessed & 0x20) != 0 ) ||
							( (CVRProcessed & 0x80) != 0 )
			)
			{
				newAcMask = (byte) 0x80;
			} else
			{
				needApprovalAC = true;
			}
		}

		// Only an approved TC is counted. Its amount (bytes 19..24) is stored unless byte 19 holds
		// 127, the marker the first GENERATE AC writes when it did not test the current amount.
		if ( acMask == TC_MASK && needApprovalAC ) {

			staticData.offTransactionCounter++;

			if (dynamicData.transientData[19] != 127) {
				System.arraycopy(dynamicData.transientData, 19, staticData.offTransactionAmount, (short) 0, (short) 6);
			}

		}
		return newAcMask;

	}

    /**
     * Compares two equal-length ranges as unsigned big-endian numbers and stops at the first
     * differing byte, returning -1, 0 or 1. Example: {0x00,0x90} against {0x00,0x7F} gives 144 -
     * 127 > 0, so it returns 1, where a signed compare would return -1. A length of 0 returns 0.
     */
    public static byte unsignedArrayCompare(byte[] src1, short src1Offset, byte[] src2, short src2Offset, short length) {


        for ( short i=0; i < length; i++ ) {

            // Masking makes each byte 0..255, so the difference stays within -255..255 and fits a
            // short.
            short aa = (short) (src1[(short) (src1Offset + i)] & 0xff);
            short bb = (short) (src2[(short) (src2Offset + i)] & 0xff);

            short res = (short) (aa - bb);


            if ( res < 0) {
                return -1;
            } else if ( res > 0 ) {
                return 1;
            }

        }

        return 0;
    }

    public TxUniqueData getTxUniqueData() {
        return dynamicData.getTxUniqueData();
    }

	/**
	 * Writes the two objects the constructor reloads. ATC, counters, CVR flags and status changed
	 * by transactions are lost on restart unless this runs.
	 */
	public void persist() {
		PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_PIN_FILE_NAME, pin);
		PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_STATIC_DATA, staticData);
	}

	/**
	 * Feeds a fixed sequence of personalization commands through personalizeFromHex. Their order
	 * must be kept: the command that takes the P2 0x00 path creates the file system and keys that
	 * later DGI writes use, and the command with nonzero P1 reads back the limits and saves
	 * everything. Each recv value is passed on as the length argument for writeDGI.
	 */
	public void personalizeHardCoded() throws ISOException {

		personalizeFromHex("80E200008B05498001383B521F79CDD5B0D5B0B316DFBC58209B3173451562D0E9B938A23151E3CD4079D052FB688061C44FE6E58F3E8C513440241234FFFFFFFFFF150110770E82027980940808010502100101001502386F368407A0000005551010A52B500B706179536D6172744843458701015F2D04707465739F1101019F1205505348434500009F38039F350100",
				(short) 290);
		personalizeFromHex("80E200012215031F701D9F2302000AD6060000000100009F14020005D506000000015000D0010300", (short) 80);
		personalizeFromHex("80E200F2C31504C0CE59D250875FF86A722FE563694C358D35408B97DF8AE3660D5EC9B65EFF6F3DEEF922F4CFD84AFD328ADF18761F4DEC3479FE1CB43F894678C91D943952DD71CB25B9785B192D2BACA8A12746072D6D688DB31CA009D1A03540A293D3BA455F6D8688C71ACD97271DCCFCF5FD4B3729A2BF1ABEA043A2BB3E8DCAEAFD39643F5B619DA58F849E0A800EE43E7F52C81341C815C5F70204BC6834F4EA940E994161143102356125AF44F04A70C0A4F542B8F7256A91FB1E0F717126A41FA3FA4500",
				(short) 402);
		personalizeFromHex("80E200F383150580899136E05A3FFAF1A17543979B8823B378D5B2653FB1ECEEB394867994AA4A2949FB6CA3353ADCA8CC5C94BAF96A33F2CDA6A968782A5B84508613B826373E4B876E7BA59210C8C7C8706B6F8404C8F39B092213155BE11578D5C1B7E27C2E3F9E59B084BC890F6F6933534EA8DCCF71172A11D46AD7C1D229B3DC9CA8D0ED7F00",
				(short) 274);
		personalizeFromHex("80E2000446010343704157136372270000000048D19122010000000000000F5F200954657374652043444100000000000000000000000000000000009F420209865F300202019F0802000100",
				(short) 152);
		personalizeFromHex("80E200053E01013B70395F280200768C159F02069F03069F1A0295055F2A029A039C019F37048D0991088A029F370495058E10000000000000000002035E031F03000000",
				(short) 136);
		personalizeFromHex("80E200064001023D703B5F25031401015F24032012315A0863722700000000485F3401009F0702FF009F0D0500000000009F0E0500000000009F0F0500000000009F4A018200",
				(short) 140);
		personalizeFromHex("80E20007DF0104DC7081D99081B096D5F40946BD4D318778C2C7702DBC496630777F3392004480DB9E85EF6640821D04F572EEF2F686E77E257C55981AEADF55C64D9FD11D41E2D2FDC5F110CB1C65FCFBFBE8CC0418FF0253F499FADCD21D38062B1F48CEF5CAA96C2656E511DAD17D73FEA7C981514FE9C54D4F45697A86668FB3BE5B38B8C744DB0D85392A75F954EED6D84835E3DC9861483D6BCC9C3E9FD5E5D300DBC59C23E73550B4AC0CFAE75807911E6E661CB0AAB7B7E7FB579224908C387E14ACDF0F9F1DE436A5A07308812D6AE3A16170EDF2522B36FBE94358F50C0B6900",
				(short) 458);
		personalizeFromHex("80E20008F30105F07081ED9F4681B08E667020F60F0E971839DBF3B48F18106D0CA752C55FFB9B6C513B5EC8B06869451E72FC8D1CEBEDB866DCD894D5FF702412A450867F5ACC2303DC692F63026CC4B3A2FEC26BA493D2F14D6ABC95377BD90055668B7790BA0753FBC8DACE128A49B75CD45DCF8987F02D713CCFF647E48827ABFE7B776FB401A97C6244BCE4334A16CFEE393A4F7ADA10A58922C9E685F00927450A566D7BDCCFB57EEB57216BBC776E8C9A9A7FC58EF2E9AA79FFAA419F48000000000000000000000000000000000000000000000000000000000000000000000000000000000000009F47010300009F49039F370400",
				(short) 498);
		personalizeFromHex("80E21009C20201BF7081BC8F01F29F32030100019381B0201A2BD6E0BBFD373CCA79BB534C115CC83E00CE9A1AA18788208A400566667AD2DD781E065A1308A0D40AB97A7B0A7D04DF0AD938912741444C0B57A56F504A9F9389785ABDB79E2EBF2754A0E2CA5468A2DB95C4B84C56D21CD48B74E45816336D76D956DC94A934AB330A530FF6C241E317A45FA2ADCFD8373B13B4A541D007DF2CA75E996A463632F933AC39048222071B437E1C737E6E91B78AE73672C6E989B4B78C5011B24ECC8A0A5D1B0C0200",
				(short) 400);

	}

    /**
     * Dispatches on CLA. Each handler returns a response length and throws ISOException for a
     * status word, which passes through unchanged. The four checked crypto exceptions are logged
     * and turned into SW_UNKNOWN, and an unknown CLA gives SW_FUNC_NOT_SUPPORTED.
     */
    public void process(APDU apdu) throws ISOException {


        try {

            short sw = 0;
            byte cla = APDUHelper.getCLA(apdu);

			switch (cla) {
                case CLA_ISO7816:
                    sw = processISO7816Command(apdu);
                    break;

                case CLA_CMD_APP_SECURED:
                    sw = processAppSecuredCommand(apdu);
                    break;

                case CLA_CMD_SECURED:
                    sw = processCommandSecured(apdu);
                    break;
                case CLA_APP_SPECIFIC:
                    sw = processAppSpecificCommand(apdu);
                    break;
                default:
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);

            }

            // A zero length, which is also what any unhandled INS produces, is answered with empty
            // data. Nonzero lengths leave the output to whatever the handler set.
            if (0 == sw) {
                apdu.setDataOut(null, 0);
            }

        } catch (InvalidKeyException e) {
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(SW_UNKNOWN);
		} catch (InvalidKeySpecException e) {
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(SW_UNKNOWN);
		} catch (NoSuchAlgorithmException e) {
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(SW_UNKNOWN);
		} catch (InvalidAlgorithmParameterException e) {
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(SW_UNKNOWN);
		}
	}

    /**
     * Only INS_PERSONALIZE is acted on; any other INS returns 0 and gets an empty response. recv
     * is the whole buffer length, not Lc.
     */
    public short processAppSecuredCommand(APDU apdu) throws ISOException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {

        short recv = (short) apdu.getBuffer().length;
        short sw = 0;

        switch (APDUHelper.getINS(apdu)) {
            case INS_PERSONALIZE:
                personalizeFromApdu(apdu, recv);
                break;

        }
        return sw;

    }

    public short processAppSpecificCommand(APDU apdu) throws ISOException {


        short sw = 0;

        switch (APDUHelper.getINS(apdu)) {

            // Accepts Lc 2 or 3 only. With Lc 3 the PDOL byte at data index 2 must have bit 0x80
            // set; it is kept in bPDOL and later becomes the first byte of the CDA hash input.
            // Both paths increment the ATC before the response is read, so every accepted GPO uses
            // one counter value. The ATC is a short, so past 32767 it becomes negative, but GET
            // DATA and setShort still emit its low 16 bits.
            case INS_GPO:

                if (APDUHelper.getP1(apdu) != 0 || APDUHelper.getP2(apdu) != 0)
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);

                if (dynamicData.transientData[1] == 1)
                    throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);

                if (APDUHelper.getLen(apdu) == 2) {
                    staticData.ATC++;
                    sw = fileSystem.readAIPAFL(apdu);
                } else if (APDUHelper.getLen(apdu) == 3) {
                    dynamicData.bPDOL = apdu.getDataIn()[2];

                    if ((dynamicData.bPDOL & 0x80) != 0x80) {
                        Log.d("lorveLioHCE", "For contactless tx, terminal type b8 shall be 1 ");
                        throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);
                    }

                    staticData.ATC++;
                    sw = fileSystem.readAIPAFL(apdu);
                } else {
                    Log.d("lorveLioHCE", "APDUHelper.getLen(apdu) " + APDUHelper.getLen(apdu));
                    throw new ISOException(SW_WRONG_LENGTH);
                }

                // Arms step 1 so the next GENERATE AC is handled as the first one.
                dynamicData.updateGenerateAC((byte) 1);
                break;

            case INS_GENERATE_AC: {

                // Step 1 (after GPO) and step 2 (after an ARQC) are allowed. Step 3, which follows
                // a final cryptogram, and any other value are refused. acIndex 0 or 1 selects the
                // expected Lc in FS.genACLengths and the CDOL offset.
                byte generateAC = dynamicData.getGenerateAC();

                if (generateAC != 1 && generateAC != 2)
                    throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);

                int acIndex = generateAC - 1;

                if (APDUHelper.getLen(apdu) != FS.genACLengths[acIndex])
                    throw new ISOException(SW_WRONG_LENGTH);

                if (APDUHelper.getP2(apdu) != 0)
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);

                // Rebuilds status bytes 6..9 from the PIN and the persisted flags before the
                // request is examined, so conditions from earlier transactions are seen by this
                // one.
                CVRHelper.setPINTryCount(dynamicData.transientData, (short) 6, pin.remainingTries);

                if (pin.remainingTries == 0)
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 7, true, (byte) 2);

                if ((staticData.CVR & 2) != 0)
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 9, true, (byte) 8);

                if ((staticData.CVR & 0x10) != 0)
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 9, true, (byte) 2);

                CVRHelper.setSuccessScripts(dynamicData.transientData, (short) 6, (byte) staticData.numProcessedScripts);

                // requested cryptogram type: 0x00, 0x40 or 0x80
                byte acMask = (byte) (APDUHelper.getP1(apdu) & TYPE_MASK);

                if (acMask != TC_MASK && acMask != ARQC_MASK && acMask != AAC_MASK)
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);

                // CDA is considered only for a nonzero type; with type 0 the P1 CDA bit is
                // ignored.
                boolean cda = acMask != 0 && (APDUHelper.getP1(apdu) & P1_PERFORM_CDA_MASK) > 0;

                if ((staticData.CVR & 1) != 0)
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 1);

                if ((staticData.CVR & 2) != 0)
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 9, true, (byte) 8);

                // Sets the counter bits in byte 8: 0x80 at or above the lower limit, and also 0x40
                // at or above the upper. Example: lower 3, upper 5, counter 4 sets only 0x80.
                if (staticData.offTransactionCounter >= staticData.lowerOffTCounterLimit) {
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 8, true, (byte) 0x80);

                    if (staticData.offTransactionCounter >= staticData.upperOffTCounterLimit)
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 8, true, (byte) 0x40);
                }

                // Reads readRecord(1, 4) into transientData at bufIdx. Its bytes 5 and 6 are
                // compared with buffer bytes 24 and 25 to choose which amount is tested against
                // the amount limits.
                fileSystem.readRecord((byte) 1, (byte) 4, dynamicData.transientData, dynamicData.getBufIdx());

                if (apdu.getBuffer()[24] == dynamicData.transientData[(short) (dynamicData.getBufIdx() + 5)]
                        && apdu.getBuffer()[25] == dynamicData.transientData[(short) (dynamicData.getBufIdx() + 5 + 1)]) {

                    // On a match, and only on the first GENERATE AC, the current amount is tested:
                    // 0x20 above the lower limit, 0x10 also above the upper. Example: an amount
                    // with bytes 00 00 00 01 50 00 against a lower limit of 00 00 00 01 00 00
                    // differs first at index 4 (0x50 > 0x00), so 0x20 is set.
                    if (generateAC == 1 && unsignedArrayCompare(dynamicData.transientData, (short) 19,
                            staticData.lowerOffAmountLimit, (short) 0, (short) 6) == 1) {
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 8, true, (byte) 0x20);

                        if (unsignedArrayCompare(dynamicData.transientData, (short) 19, staticData.upperOffAmountLimit,
                                (short) 0, (short) 6) == 1)
                            CVRHelper.toggleBit(dynamicData.transientData, (short) 8, true, (byte) 0x10);
                    }

                } else {

                    // Without a match the stored offline amount is tested instead. On the first
                    // GENERATE AC, byte 19 is then set to 127 so that neither the approval path
                    // nor the issuer counter update stores this amount.
                    if (unsignedArrayCompare(staticData.offTransactionAmount, (short) 0, staticData.lowerOffAmountLimit,
                            (short) 0, (short) 6) == 1) {
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 8, true, (byte) 0x20);

                        if (unsignedArrayCompare(staticData.offTransactionAmount, (short) 0,
                                staticData.upperOffAmountLimit, (short) 0, (short) 6) == 1)
                            CVRHelper.toggleBit(dynamicData.transientData, (short) 8, true, (byte) 0x10);
                    }

                    if (generateAC == 1)
                        dynamicData.transientData[19] = 127;
                }

                // Sized as 14 header + 8 cryptogram + 3 tag + 32 block = 57, or 179 for the CDA
                // form. The size is fixed before the type is final.
                byte[] res;

                if (!cda)
                    res = new byte[57];
                else
                    res = new byte[179];

                if (generateAC == 1) {

                    // Builds the cryptogram input in acData: the Lc command bytes, 2 bytes from
                    // readRecord(21, 1), the 2-byte ATC, then the 32-byte block. Example: Lc 66
                    // gives 66 + 2 + 2 + 32 = 102 bytes, which matches the Lc + 36 passed to
                    // writeTransientData.
                    byte[] acData = new byte[128];
                    System.arraycopy(apdu.getDataIn(), 0, acData, 0, apdu.getLc());
                    short acDataOffset = apdu.getLc();

                    dynamicData.setFirstGACInContent(apdu.getDataIn(), 0, apdu.getLc());

                    // A blocked application always answers the first GENERATE AC with type 0,
                    // which also turns CDA off below.
                    if (staticData.status == BLOCKED)
                        acMask = 0;

                    // dataAuthBuffer[128] records Lc and bytes from 129 hold the command data
                    // taken from buffer offset 5. This lets a second GENERATE AC append its data
                    // after them, so that the CDA hash covers both commands.
                    if (cda) {
                        byte lc = APDUHelper.getLen(apdu);
                        dynamicData.dataAuthBuffer[128] = APDUHelper.getLen(apdu);
                        System.arraycopy(apdu.getBuffer(), 5, dynamicData.dataAuthBuffer, 129, (short) lc);
                    }

                    byte[] transientData = dynamicData.transientData;
                    short bufIdx = dynamicData.getBufIdx();

                    // The ATC goes into the first two bytes of a zeroed area at bufIdx. The
                    // derived key is written from bufIdx + 8 and then kept by storeSessionKeys for
                    // both cryptogram generations.
                    SharedUtils.arrayFill(transientData, (short) (bufIdx + 2), (byte) 0, 8);
                    SharedUtils.setShort(transientData, bufIdx, staticData.ATC);

                    short sessionKeyOffset = (short) (bufIdx + 8);
                    securityModule.generateSessionKey(transientData, bufIdx, transientData, sessionKeyOffset, staticData.MKey);
                    dynamicData.storeSessionKeys(transientData, sessionKeyOffset);

                    // Copies persisted flags into the status bytes: CVR 4 to byte 7 bit 1, CVR2 1
                    // to byte 6 bit 2, and CVR 8 to byte 9 bit 4. When CVR 8 is clear and the
                    // command byte at cdolOffsets[acIndex] has TVR_OFFLINE_MASK bits, CVR 8 is set
                    // for later transactions only.
                    if ((staticData.CVR & 4) != 0)
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 7, true, (byte) 1);

                    if ((staticData.CVR2 & 1) != 0)
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 2);

                    if ((staticData.CVR & 8) != 0)
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 9, true, (byte) 4);
                    else if ((apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + APDUHelper.cdolOffsets[acIndex])] & TVR_OFFLINE_MASK) != 0)
                        staticData.CVR |= 8;

                    if (acMask == 0)
                        cda = false;

                    if (cda)
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 8);

                    fileSystem.readRecord((byte) 21, (byte) 1, acData, acDataOffset, (byte) 4, (byte) 2);
                    acDataOffset = (short) (acDataOffset + 2);
                    SharedUtils.setShort(acData, acDataOffset, staticData.ATC);
                    acDataOffset = (short) (acDataOffset + 2);

                    // The value returned by writeTransientData is kept as genACData, the offset in
                    // transientData that the second GENERATE AC builds its input on.
                    dynamicData.setGenACData(dynamicData.writeTransientData(acData, (short) 0, acDataOffset, (byte) (APDUHelper.getLen(apdu) + 36)));

                    // A requested ARQC moves to step 2 so that a second GENERATE AC can follow.
                    // TC, AAC or a type forced to 0 ends the transaction at step 3.
                    if (acMask != TC_MASK && acMask != AAC_MASK)
                        dynamicData.updateGenerateAC((byte) 2);
                    else
                        dynamicData.updateGenerateAC((byte) 3);

                    // Byte 6 holds both cryptogram types. The second is preset to 0x80 until a
                    // second GENERATE AC replaces it.
                    CVRHelper.set2ndGeneratedAC(dynamicData.transientData, (short) 6, (byte) 0x80);
                    CVRHelper.set1stGeneratedAC(dynamicData.transientData, (short) 6, acMask);

                    if ((staticData.CVR & 4) != 0) {
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 7, true, (byte) 1);
                        staticData.CVR |= 4;
                    }

                    // The cryptogram is written at res offset 14, right after responseHeader. It
                    // is kept by storeCryptogram and copied to transientData 11..18.
                    writeRecordBlock(acData, acDataOffset);
                    securityModule.generateCryptogram(acData, (byte) 0, res, (byte) 14);
                    dynamicData.storeCryptogram(res, (short) 14);

                    // An ARQC sets persisted CVR 4, and only a second GENERATE AC clears it. If
                    // none follows, the next transaction's first GENERATE AC sets byte 7 bit 1,
                    // which blocks a TC in applyTransactionRules.
                    if (acMask == ARQC_MASK)
                        staticData.CVR |= 4;

                    System.arraycopy(res, 14, dynamicData.transientData, 11, 8);

                } else {

                    // An ARQC cannot be requested in the second GENERATE AC.
                    if (acMask == ARQC_MASK)
                        throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);

                    // Appends this command's data after the first command's and makes [128] the
                    // total length. Example: first Lc 29, second Lc 31: the data sits at 129..157
                    // and 158..188, and [128] becomes 60.
                    if (cda && acMask != 0) {
                        short authOffset = (short) (dynamicData.dataAuthBuffer[128] + 128 + 1);
                        byte lc = APDUHelper.getLen(apdu);
                        dynamicData.dataAuthBuffer[128] += lc;
                        System.arraycopy(apdu.getBuffer(), 5, dynamicData.dataAuthBuffer, authOffset, (short) lc);
                    }

                    if ((staticData.CVR & 4) != 0)
                        staticData.CVR = (byte) (staticData.CVR & ~4);

                    // Byte 6 bit 2 is cleared here. It is set again, with CVR2 bit 1 persisted,
                    // when the first 4 data bytes are zero or the byte at data+9 is 51. If the
                    // four zero bytes are followed by 90 at data+8, the type becomes 0.
                    CVRHelper.toggleBit(dynamicData.transientData, (short) 6, false, (byte) 2);

                    if (SharedUtils.compareArrays(StaticData.ZERO_BUFFER, 0, apdu.getBuffer(), APDUHelper.getData(apdu), 4)) {
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 2);
                        staticData.CVR2 |= 1;

                        if (apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + 8)] == 90)
                            acMask = 0;
                    }

                    // When data+9 is 51 the ARPC is not checked and byte 9 bit 1 is set. Otherwise
                    // the ARPC is checked only if byte 6 bit 2 is still clear, that is when the
                    // data did not start with four zero bytes.
                    if (apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + 8 + 1)] == 51) {
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 9, true, (byte) 1);
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 2);
                        staticData.CVR2 |= 1;
                    } else if ((dynamicData.transientData[6] & 2) == 0) {

                        // A failed ARPC sets byte 6 bit 1 and persisted CVR bit 1. Every later
                        // GENERATE AC then sets byte 6 bit 1 again until an ARPC succeeds.
                        if (!securityModule.authenticateARPC(apdu.getBuffer(), APDUHelper.getData(apdu))) {
                            CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 1);

                            if ((staticData.CVR & 1) == 0)
                                staticData.CVR = (byte) (staticData.CVR | 1);
                        } else {

                            // A successful ARPC keeps only CVR bit 8, clears CVR2 and the matching
                            // status bits, and then applies the CSU bits from the buffer: PIN try
                            // limit, approval, block, counters and go-online.
                            if (staticData.CVR != 0)
                                staticData.CVR = (byte) (staticData.CVR & 8);

                            if (staticData.CVR2 != 0)
                                staticData.CVR2 = 0;

                            CVRHelper.toggleBit(dynamicData.transientData, (short) 7, false, (byte) 1);
                            CVRHelper.toggleBit(dynamicData.transientData, (short) 9, false, (byte) 8);
                            CVRHelper.toggleBit(dynamicData.transientData, (short) 6, false, (byte) 1);
                            CVRHelper.toggleBit(dynamicData.transientData, (short) 9, false, (byte) 2);

                            // The new try limit is the low nibble of CSU_BYTE1; for example 0x25
                            // gives 5.
                            if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_UPDATE_PIN) != 0) {
                                pin.PTL = (byte) (apdu.getBuffer()[CSU_BYTE1] & 0xf);
                                pin.reset();
                            }

                            if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_APPROVAL) == 0)
                                acMask = 0;

                            // LATC records the ATC of the last transaction whose ARPC verified.
                            staticData.LATC = staticData.ATC;

                            if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_APP_BLOCK) != 0)
                                staticData.status = BLOCKED;

                            // The three counter options are tested in this order and at most one
                            // applies. Each needs all of its mask bits set, not just one.
                            if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_COUNTER_ADD_TRANSACTION) == CSU_BYTE2_COUNTER_ADD_TRANSACTION) {
                                staticData.offTransactionCounter++;

                                if (dynamicData.transientData[19] != 127)
                                    System.arraycopy(dynamicData.transientData, 19, staticData.offTransactionAmount, 0, 6);
                            } else if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_RESET_COUNTERS) == CSU_BYTE2_RESET_COUNTERS) {
                                staticData.offTransactionCounter = 0;
                                SharedUtils.arrayFill(staticData.offTransactionAmount, 0, (byte) 0, 6);
                                // A reset also clears all four limit bits of byte 8 for the
                                // current transaction, not only the stored counter and amount.
                                CVRHelper.toggleBit(dynamicData.transientData, (short) 8, false, (byte) 0x10);
                                CVRHelper.toggleBit(dynamicData.transientData, (short) 8, false, (byte) 0x20);
                                CVRHelper.toggleBit(dynamicData.transientData, (short) 8, false, (byte) 0x40);
                                CVRHelper.toggleBit(dynamicData.transientData, (short) 8, false, (byte) 0x80);
                            } else if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_SET_UPPER_COUNTERS) == CSU_BYTE2_SET_UPPER_COUNTERS) {
                                // Makes the counter and amount equal to the upper limits. Next
                                // time the counter test sets 0x80 and 0x40. The stored amount
                                // compares as 0 against the upper limit, so it sets only 0x20, and
                                // only when the upper limit exceeds the lower.
                                staticData.offTransactionCounter = staticData.upperOffTCounterLimit;
                                System.arraycopy(staticData.upperOffAmountLimit, 0, staticData.offTransactionAmount, 0, 6);
                            }

                            if ((apdu.getBuffer()[CSU_BYTE2] & CSU_BYTE2_GO_ONLINE_NEXT_T) != 0) {
                                // Persisted CVR 0x10 makes every later GENERATE AC set byte 9 bit
                                // 2, and applyTransactionRules turns a requested TC into 0x80.
                                if ((staticData.CVR & 0x10) == 0)
                                    staticData.CVR = (byte) (staticData.CVR | 0x10);

                                CVRHelper.toggleBit(dynamicData.transientData, (short) 9, true, (byte) 2);
                            }
                        }
                    }

                    // Fills the second-cycle input at genACData: 4 bytes from data+10 go to +25,
                    // and 5 bytes from the CDOL offset go to +cdolOffsets[0].
                    System.arraycopy(apdu.getBuffer(), (short) (APDUHelper.getData(apdu) + 10),
                            dynamicData.getTransientData(), (short) (dynamicData.getGenACData() + 25), 4);
                    System.arraycopy(apdu.getBuffer(), (short) (APDUHelper.cdolOffsets[1] + APDUHelper.getData(apdu)),
                            dynamicData.getTransientData(), (short) (dynamicData.getGenACData() + APDUHelper.cdolOffsets[0]), 5);

                    // The final type is decided only after the CSU processing, and a type of 0
                    // drops CDA.
                    acMask = applyTransactionRules(acMask);

                    if (acMask == 0)
                        cda = false;

                    if (cda)
                        CVRHelper.toggleBit(dynamicData.transientData, (short) 6, true, (byte) 8);

                    CVRHelper.set2ndGeneratedAC(dynamicData.transientData, (short) 6, acMask);
                    // Step 3 ends the transaction, so any further GENERATE AC is refused.
                    dynamicData.updateGenerateAC((byte) 3);

                    System.arraycopy(dynamicData.transientData, 6, dynamicData.transientData, (short) (dynamicData.getGenACData() + 36), 4);
                    // The 32-byte block goes at genACData + 33, and the cryptogram is computed
                    // over the region that starts at genACData.
                    writeRecordBlock(dynamicData.transientData, (short) (dynamicData.getGenACData() + 33));

                    securityModule.generateCryptogram(dynamicData.getTransientData(), dynamicData.getGenACData(), res, (byte) 14);
                }

                // Builds the 57-byte form in every case. The CDA path hashes parts of it (bytes
                // 2..10 and 22..56) before the CDA template overwrites the header.
                System.arraycopy(responseHeader, 0, res, 0, (short) responseHeader.length);
                System.arraycopy(issuerDataTag, 0, res, 22, (short) issuerDataTag.length);
                res[5] = acMask;
                SharedUtils.setShort(res, (short) 9, staticData.ATC);
                writeRecordBlock(res, (short) 25);

                short responseLength;

                if (cda && acMask != 0) {
                    byte[] dataAuthBuffer = dynamicData.dataAuthBuffer;
                    byte authLen = dataAuthBuffer[128];
                    // authOffset lies just past the stored command data. Example: 60 stored bytes
                    // give 189, so res 2..10 lands at 189..197 and res 22..56 at 198..232.
                    // hashInputLen is 60 + 1 + 44 = 105: bPDOL followed by buffer bytes 129..232.
                    // The & 0xff reads the stored length as unsigned.
                    short authOffset = (short) (((authLen + 1) & 0xff) + 128);
                    short hashInputLen = (short) ((short) ((authLen + 1) & 0xff) + 44);

                    System.arraycopy(res, 2, dataAuthBuffer, authOffset, 9);
                    System.arraycopy(res, (short) (responseHeader.length + 8), dynamicData.dataAuthBuffer, (short) (authOffset + 4 + 5), 35);

                    byte[] hashInput = new byte[hashInputLen];
                    hashInput[0] = dynamicData.bPDOL;
                    System.arraycopy(dynamicData.dataAuthBuffer, 129, hashInput, 1, hashInputLen - 1);
                    // The SHA-1 digest is placed at dataAuthBuffer 472.
                    System.arraycopy(securityModule.sha1.digest(hashInput), 0, dynamicData.dataAuthBuffer, 472,
                            securityModule.sha1.getDigestLength());

                    // The challenge is dataAuthBuffer 154..157, which is offset 25 of the stored
                    // command data (154 - 129).
                    byte[] challenge = new byte[4];
                    System.arraycopy(dynamicData.dataAuthBuffer, 154, challenge, 0, 4);

                    // Lays out the input at 443 for internalAuthenticate: the type, the 8-byte
                    // cryptogram at 444..451, then 32 bytes copied from 472 at 452..483, starting
                    // with the 20-byte digest.
                    dynamicData.dataAuthBuffer[443] = acMask;
                    System.arraycopy(res, 14, dynamicData.dataAuthBuffer, 444, 8);
                    System.arraycopy(dynamicData.dataAuthBuffer, 472, dynamicData.dataAuthBuffer, 452, 32);

                    apdu.setIncomingAndReceive();
                    securityModule.internalAuthenticate(challenge, apdu.getBuffer(), dynamicData.dataAuthBuffer, (short) 443);

                    // Rebuilds the response in the CDA layout; its 128 signed bytes are then taken
                    // from dataAuthBuffer 0..127.
                    System.arraycopy(responseHeaderWithAuth, 0, res, 0, (short) responseHeaderWithAuth.length);
                    res[6] = acMask;
                    SharedUtils.setShort(res, (short) 10, staticData.ATC);
                    writeRecordBlock(res, (short) responseHeaderWithAuth.length);

                    short signedDataOffset = (short) (responseHeaderWithAuth.length + 32);
                    System.arraycopy(signedDataTag, 0, res, signedDataOffset, (short) signedDataTag.length);
                    System.arraycopy(dynamicData.dataAuthBuffer, 0, res, (short) (signedDataOffset + signedDataTag.length), 128);

                    responseLength = 179;
                } else {
                    responseLength = 57;
                }

                // The whole res array is set as output, whatever responseLength says.
                apdu.setDataOut(res);

                // Only the first GENERATE AC response and its CDA choice are kept in DynamicData.
                if (1 == generateAC) {
                    dynamicData.setFirstGACOutContent(res, 0, res.length);
                    dynamicData.bCdaTransaction = cda;
                }

                // A TC clears persisted CVR 8 only when byte 9 bit 4 was set, which happens when
                // CVR 8 was already set at the first GENERATE AC.
                if (acMask == TC_MASK) {
                    if ((staticData.CVR & 8) != 0 && (dynamicData.transientData[9] & 4) != 0)
                        staticData.CVR = (byte) (staticData.CVR & ~8);
                }

                sw = responseLength;
                break;
            }

            // Answers single tags as tag, length and value. Only the low byte of the counter
            // limits and of the offline counter is returned, so 300 would read as 44.
            case INS_GET_DATA:

                byte[] res;

                if (APDUHelper.getP1(apdu) == (byte) 0x9F) {

                    if (APDUHelper.getP2(apdu) == 0x17) {

                        // An Le other than 0 or 4 returns the two bytes 6C 04 as response data,
                        // not as a status word.
                        if (APDUHelper.getLen(apdu) == 4 || APDUHelper.getLen(apdu) == 0) {
                            res = new byte[]{(byte) 0x9f, (byte) 0x17, 1, pin.remainingTries};
                        } else {
                            res = new byte[]{0x6C, 0x4};
                        }
                    } else if (APDUHelper.getP2(apdu) == 0x14) {

                        byte[] copy = new byte[3];

                        fileSystem.readRecord((byte) 21, (byte) 3, copy, (short) 3, (byte) 8, (byte) 2);

                        res = new byte[]{(byte) 0x9f, (byte) 0x14, 1,
                                (byte) (staticData.lowerOffTCounterLimit & 0x00ff)
                        };
                    } else if (APDUHelper.getP2(apdu) == 0x23) {

                        byte[] copy = new byte[3];
                        fileSystem.readRecord((byte) 21, (byte) 3, copy, (short) 3, (byte) 0, (byte) 2);
                        res = new byte[]{(byte) 0x9f, (byte) 0x23, 1,
                                (byte) (staticData.upperOffTCounterLimit & 0x00ff)
                        };
                    } else if (APDUHelper.getP2(apdu) == 0x36) {
                        // The ATC and LATC are returned as two big-endian bytes.
                        res = new byte[]{(byte) 0x9f, (byte) 0x36, 2, (byte)
                                ((staticData.ATC & 0xff00) >> 8), (byte)
								(staticData.ATC & 0x00ff)};
                    } else if (APDUHelper.getP2(apdu) == 0x13) {
                        res = new byte[]{(byte) 0x9f, (byte) 0x13, 2, (byte)
                                ((staticData.LATC & 0xff00) >> 8), (byte)
                                (staticData.LATC & 0x00ff)};
                    } else {
                        throw new ISOException(SW_FUNC_NOT_SUPPORTED);
                    }

                    apdu.setDataOut(res);
                    sw = (short) res.length;
                } else if (APDUHelper.getP1(apdu) == 0) {

                    if (APDUHelper.getP2(apdu) == (byte) 0xD1) {
                        res = new byte[]{0, (byte) 0xD1, 6, staticData.offTransactionAmount[0], staticData.offTransactionAmount[1], staticData.offTransactionAmount[2], staticData.offTransactionAmount[3], staticData.offTransactionAmount[4], staticData.offTransactionAmount[5]};
                    } else if (APDUHelper.getP2(apdu) == (byte) 0xD2) {
                        res = new byte[]{0, (byte) 0xD2, 1, (byte) (staticData.offTransactionCounter & 0x00FF)};
                    } else
                        throw new ISOException(SW_FUNC_NOT_SUPPORTED);

                    apdu.setDataOut(res);
                    sw = (short) res.length;

                } else
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);
        }
        return sw;

    }

    /**
     * Runs only when transientData[1] is 3 and persisted CVR bit 2 is clear. Secure messaging is
     * validated before the script counter grows, so a rejected MAC is not counted but an
     * unsupported INS is. Status changes are kept in memory until persist runs.
     */
    public short processCommandSecured(APDU apdu) throws ISOException, InvalidAlgorithmParameterException {

        short sw;

        if (dynamicData.transientData[1] != 3 || (staticData.CVR & 2) != 0)
            throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);

        securityModule.validateSM(apdu);

        staticData.numProcessedScripts++;

        switch (APDUHelper.getINS(apdu)) {

            case INS_PINOP:

                // Only P2_CHANGEPIN with length 25 replaces the PIN; every INS_PINOP resets the
                // PIN.
                if (APDUHelper.getP2(apdu) == P2_CHANGEPIN) {

                    if (APDUHelper.getLen(apdu) != (byte) 25)
                        throw new ISOException(SW_WRONG_LENGTH);

                    securityModule.decryptAndUpdatePIN(apdu, pin);

                }

                pin.reset();
                sw = 0;
                break;

            case INS_UNBLOCKAPP:

                if (APDUHelper.getLen(apdu) != (byte) 6)
                    throw new ISOException(SW_WRONG_LENGTH);

                staticData.status = UNBLOCKED;
                sw = 0;
                break;


            case INS_BLOCKAPP:

                if (APDUHelper.getLen(apdu) != (byte) 6)
                    throw new ISOException(SW_WRONG_LENGTH);

                staticData.status = BLOCKED;
                sw = 0;
                break;

            case INS_BLOCKCARD:

                if (APDUHelper.getLen(apdu) != (byte) 6)
                    throw new ISOException(SW_WRONG_LENGTH);

                sw = 0;
                break;

            default:
                throw new ISOException(SW_INS_NOT_SUPPORTED);

        }
        return sw;
    }

    public short processISO7816Command(APDU apdu) throws ISOException {


        short sw = 0;

        switch (APDUHelper.getINS(apdu)) {
			// Refused when byte 6 bit 4 is set. The 4-byte challenge is copied out first because
			// the same buffer then receives the response: the header, followed by 128 bytes of
			// dataAuthBuffer, with the length being internalAuthenticate's return value plus the
			// header length.
			case INS_INTERNAL_AUTHENTICATE:

				if (APDUHelper.getP1(apdu) != 0 || APDUHelper.getP2(apdu) != 0)
					throw new ISOException(SW_FUNC_NOT_SUPPORTED);

				if (APDUHelper.getLen(apdu) != (byte) 4)
					throw new ISOException(SW_WRONG_LENGTH);

				if ((dynamicData.transientData[6] & 4) != 0)
					throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);

				byte[] challenge = new byte[4];

				System.arraycopy(apdu.getBuffer(), 5, challenge, 0, 4);

				apdu.setIncomingAndReceive();

				sw = securityModule.internalAuthenticate(challenge, apdu.getBuffer(), null, (short) 0);

				System.arraycopy(dynamicData.dataAuthBuffer, 0, apdu.getBuffer(), (short) SecurityModule.internalAuthResponseHeader.length, 128);

                System.arraycopy(SecurityModule.internalAuthResponseHeader, 0, apdu.getBuffer(), 0, (short) SecurityModule.internalAuthResponseHeader.length);

                sw += (short) SecurityModule.internalAuthResponseHeader.length;
                apdu.setDataOut(apdu.getBuffer(), sw);

                break;

            case INS_SELECT:

                // A blocked application cannot be selected. Selecting by name clears the transient
                // data and, when no file system data exists, returns length 32 without setting
                // data here.
                if (staticData.status == BLOCKED) {
                    throw new ISOException(SW_SELECTED_FILE_INVALID);
                } else if (APDUHelper.getP1(apdu) == SELECT_BY_NAME) {

                    if (fileSystem.data != null)
                        sw = fileSystem.readRecord((byte) 21, (byte) 2, apdu);
                    else
                        sw = (short) 32;

                    dynamicData.clearTransientData();

                } else {
                    throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
                }

                break;

            case INS_VERIFY:

                // Sets byte 7 bit 8 (PIN tried) and bit 4 before checking. Bit 4 stays set on
                // failure and is cleared on success, and applyTransactionRules needs bit 8 set
                // with bit 4 clear to allow a TC.
                if (APDUHelper.getP1(apdu) != 0 || APDUHelper.getP2(apdu) != (byte) 0x80)
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);

                if (APDUHelper.getLen(apdu) != (byte) 8)
                    throw new ISOException(SW_WRONG_LENGTH);

                CVRHelper.toggleBit(dynamicData.transientData, (short) 7, true, (byte) 8);

                CVRHelper.toggleBit(dynamicData.transientData, (short) 7, true, (byte) 4);

                if (pin.remainingTries == 0)
                    throw new ISOException(SW_FILE_INVALID);

                if (!pin.check(apdu.getBuffer(), APDUHelper.getData(apdu), (short) 8))
                    throw new ISOException((short) (pin.remainingTries | 0x63C0));

                pin.reset();
                CVRHelper.toggleBit(dynamicData.transientData, (short) 7, false, (byte) 4);

                sw = 0;
                break;

            case INS_READ_RECORD:

                if (APDUHelper.getP1(apdu) == 0 || APDUHelper.getP2(apdu) == 0)
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);
                else {
                    // The SFI is P2 shifted right by 3 after an unsigned mask, so P2 0x0C gives
                    // SFI 1. P1 is passed on as the record number.
                    byte sfi = (byte) ((short) (APDUHelper.getP2(apdu) & 0xff) >> 3);
                    sw = fileSystem.sendRecord(apdu, sfi, APDUHelper.getP1(apdu));
                }
                break;

        }
        return sw;
    }

    public boolean select() {

        // Resets the per-transaction state and always reports success.
        dynamicData.reset();
        return true;

    }

    /**
     * Writes a 32-byte block from start: it is zero-filled, fixed bytes go at 0..2 and 16, and
     * status bytes 6..9 of transientData go at 3..6. The caller must leave 32 bytes; in res at 25
     * it fills 25..56, ending the 57-byte response.
     */
    private void writeRecordBlock(byte[] buffer, short start) {

		SharedUtils.arrayFill(buffer, start, (byte) 0, 32);
        buffer[start] = 0xF;
        buffer[(short) (start + 1)] = (byte) 0xA5;
        buffer[(short) (start + 2)] = 0x1;
        System.arraycopy(dynamicData.getTransientData(), 6, buffer, (short) (start + 3), 4);
        buffer[(short) (start + 16)] = (byte) 0xf;

    }

    /**
     * For P2 0x00 the data holds the FS size at +0..1, key material from +5, the 8-byte PIN at +53
     * (also the security seed) and the AFL at +61. writeAFL's return is then the start of the DGI
     * data. P2 0xF2 and 0xF3 load CRT key parts whose length is the unsigned byte 7 and whose data
     * starts at 8; other 0xF_ values are rejected, and any other P2 writes a DGI.
     */
    private void personalizeFromApdu(APDU apdu, short recv) throws ISOException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {


        short bytesRead = 0;

        short data = APDUHelper.getData(apdu);

        switch (APDUHelper.getP2(apdu)) {

            case 0x00:

                fileSystem.createFS(SharedUtils.makeShort(apdu.getBuffer()[data], apdu.getBuffer()[(short) (data + 1)]));

                staticData.buildKeys(apdu.getBuffer(), (short) (data + 5));

                pin.setPIN(apdu.getBuffer(), (short) (data + 53), (short) 8);
                securityModule.setSeed(apdu.getBuffer(), (short) (data + 53), 8);

                bytesRead = fileSystem.writeAFL(apdu.getBuffer(), (short) (data + 61));

                fileSystem.writeDGI(apdu.getBuffer(), bytesRead, (short) (recv - bytesRead + 5));

                break;

            default:

                if ((APDUHelper.getP2(apdu) & (byte) 0xF0) == (byte) 0xF0) {

                    if (APDUHelper.getP2(apdu) == (byte) 0xF2)
                        staticData.setCRTKeyPQU(apdu.getBuffer(), (byte) 8, (short) (0xff & apdu.getBuffer()[7]));
                    else if (APDUHelper.getP2(apdu) == (byte) 0xF3)
                        staticData.setCRTKeyDPDQ(apdu.getBuffer(), (byte) 8, (short) (0xff & apdu.getBuffer()[7]));
                    else
                        throw new ISOException(SW_INCORRECT_P1P2);

                } else {
                    fileSystem.writeDGI(apdu.getBuffer(), data, recv);
                }
                break;
        }

        // A nonzero P1 marks the last command. The limits are read from readRecord(21, 3) into the
        // APDU buffer, overwriting it: upper counter 0..1, upper amount 2..7, lower counter 8..9,
        // lower amount 10..15. For example, bytes 00 05 give an upper counter of 5. The CRT key is
        // then built and the FS, PIN and StaticData are saved.
        if (APDUHelper.getP1(apdu) != 0) {

            fileSystem.readRecord((byte) 21, (byte) 3, apdu.getBuffer(), (short) 0);
            staticData.upperOffTCounterLimit = SharedUtils.makeShort(apdu.getBuffer()[0], apdu.getBuffer()[1]);
            System.arraycopy(apdu.getBuffer(), 2, staticData.upperOffAmountLimit, 0, 6);

            staticData.lowerOffTCounterLimit = SharedUtils.makeShort(apdu.getBuffer()[8], apdu.getBuffer()[9]);
            System.arraycopy(apdu.getBuffer(), 10, staticData.lowerOffAmountLimit, 0, 6);

            staticData.buildCRTKey("3");
            fileSystem.saveToInternalStorage(context);

            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_PIN_FILE_NAME, pin);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_STATIC_DATA, staticData);

        }

    }

    /**
     * Mirrors personalizeFromApdu on a whole command given as hex, so P1 is byte 2, P2 byte 3 and
     * the data starts at 5. The data offsets are the APDU ones shifted by 5 (keys 10, PIN 58, AFL
     * 66), and the checked key exceptions are turned into SW_UNKNOWN here.
     */
    private void personalizeFromHex(String hex, short recv) throws ISOException {

        byte[] byteHex = SconUtil.hexStringToByteArray(hex);

        short bytesRead = 0;

        switch (byteHex[3]) {

            case 0x00:

                fileSystem.createFS(SharedUtils.makeShort(byteHex[5], byteHex[(short) 6]));

                try {
                    staticData.buildKeys(byteHex, (short) 10);
                } catch (InvalidKeyException e) {
                    Log.d("lorveLioHCE", e.getMessage());
                    throw new ISOException(SW_UNKNOWN);
                } catch (InvalidKeySpecException e) {
                    Log.d("lorveLioHCE", e.getMessage());
                    throw new ISOException(SW_UNKNOWN);
                } catch (NoSuchAlgorithmException e) {
                    Log.d("lorveLioHCE", e.getMessage());
                    throw new ISOException(SW_UNKNOWN);
                }

                pin.setPIN(byteHex, (short) 58, (short) 8);
                securityModule.setSeed(byteHex, (short) 58, 8);

                bytesRead = fileSystem.writeAFL(byteHex, (short) 66);

                fileSystem.writeDGI(byteHex, bytesRead, (short) (recv - bytesRead + 5));

                break;

            default:

                if ((byteHex[3] & (byte) 0xF0) == (byte) 0xF0) {

                    if (byteHex[3] == (byte) 0xF2)
                        staticData.setCRTKeyPQU(byteHex, (byte) 8, (short) (0xff & byteHex[7]));
                    else if (byteHex[3] == (byte) 0xF3)
                        staticData.setCRTKeyDPDQ(byteHex, (byte) 8, (short) (0xff & byteHex[7]));
                    else
                        throw new ISOException(SW_INCORRECT_P1P2);

                } else {
                    fileSystem.writeDGI(byteHex, (short) (3 + 2), recv);
                }
                break;
        }

        if (byteHex[2] != 0) {

            // As in personalizeFromApdu, the limit record overwrites the start of byteHex before
            // the values are parsed and everything is saved.
            fileSystem.readRecord((byte) 21, (byte) 3, byteHex, (short) 0);
            staticData.upperOffTCounterLimit = SharedUtils.makeShort(byteHex[0], byteHex[1]);
            System.arraycopy(byteHex, 2, staticData.upperOffAmountLimit, 0, 6);

            staticData.lowerOffTCounterLimit = SharedUtils.makeShort(byteHex[8], byteHex[9]);
            System.arraycopy(byteHex, 10, staticData.lowerOffAmountLimit, 0, 6);

            staticData.buildCRTKey("3");

            fileSystem.saveToInternalStorage(context);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_PIN_FILE_NAME, pin);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_STATIC_DATA, staticData);

        }


    }

    public static void install(byte[] bArray, short bOffset, byte bLength) throws ISOException
    {
    }

}
