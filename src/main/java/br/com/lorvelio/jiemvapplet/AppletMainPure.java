/*
 * Emulates an EMV contactless payment card on Android: process() routes each command APDU by its
 * class byte to handlers for personalization, secure-messaging issuer scripts, and the transaction
 * commands SELECT, READ RECORD, GET PROCESSING OPTIONS and GENERATE AC. Personalization, from
 * hard-coded hex strings or from incoming APDUs, fills the shared fileSystem, staticData, pin and
 * securityModule objects and, on a command with non-zero P1, persists them through
 * PersistentModule. The transaction path reads the current Product from the PPSEAggregator
 * singleton and builds BER-TLV responses with BerTlvBuilder. GENERATE AC only succeeds after GPO
 * has set the aggregator status to initialized, so a terminal must send SELECT, GPO, READ RECORDs,
 * then GENERATE AC. Handlers report errors by throwing ISOException with a status word, and a zero
 * response length makes process() clear the outgoing data.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import br.com.lorvelio.jiemvapplet.storage.Product;
import br.com.lorvelio.jiemvapplet.util.SconUtil;
import br.com.lorvelio.jiemvapplet.util.SharedUtils;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements APDUCodes, which supplies the unqualified CLA, INS, P1/P2 and status-word constants
 * used in the switches below.
 */
public class AppletMainPure implements APDUCodes {

    public static final byte SET_CVR_OFFSET = (byte) 0x24;
    /**
     * Set only by the constructor, and used by every persistence call and by each PPSEAggregator
     * product lookup.
     */
    Context context;

    public static void install(byte[] param, short offset, byte length) throws ISOException {
    }

    /**
     * Builds the SELECT answer as nested TLV: 6F holds 84 (the AID, already hex) and A5. A5
     * carries 50 and 9F12 converted from ASCII to hex, plus fixed 87, 9F38 and 5F2D values. Each
     * inner template is serialized before the outer one wraps it, so BerTlvBuilder computes every
     * length byte; for example, a label "AB" is emitted as 50 02 41 42.
     */
    private byte[] buildSelectFci(String aid, String tag80, String cardHolderName) {
        BerTlvBuilder le77Builder = new BerTlvBuilder()
                .addHex(new BerTag(0x50), SconUtil.asciiToHexString(tag80))
                .addHex(new BerTag(0x9F, 0x12), SconUtil.asciiToHexString(cardHolderName))
                .addHex(new BerTag(0x87), "01")
                .addHex(new BerTag(0x9F, 0x38), "C7059F02065F2A02")
                .addHex(new BerTag(0x5F, 0x2D), "7074");
        byte[] le77 = le77Builder.buildArray();

        // Construye el FCI con el AID
        BerTlvBuilder fciBuilder = new BerTlvBuilder()
                .addHex(new BerTag(0x84), aid)  // El AID va en el tag 84
                .addBytes(new BerTag(0xA5), le77); // El 'le77' se agrega al tag A5
        byte[] fci = fciBuilder.buildArray();

        // Prepara el despacho final (tag 6F)
        BerTlvBuilder sendBuilder = new BerTlvBuilder()
                .addBytes(new BerTag(0x6F), fci);
        byte[] send = sendBuilder.buildArray();

        // Prints the whole response as spaced hex to standard output for debugging; the returned
        // bytes are unaffected.
        System.out.println("PP Select: ");
        for (int i = 0; i < send.length; i++) {
            System.out.print(String.format("%02X ", send[i]));
        }
        System.out.println();

        return send;
    }


    /**
     * Compares two unsigned arrays of data.
     * return (byte)1 if source1 is big.
     * return (byte)(-1) if source1 is small.
     * return (byte)0 if source1 equals to source2.
     * @param src1 -- unsigned array data.
     * @param src1Offset -- offset of array1
     * @param src2 -- unsigned array data
     * @param src2Offset -- offset of array2
     * @param length -- compared length
     * @return result
     */
    public static byte unsignedArrayCompare(byte[] src1, short src1Offset, byte[] src2, short src2Offset, short length) {
        // Bytes are masked with 0xFF so each compares as 0 to 255: 0x80 against 0x7F gives 128 -
        // 127 = 1 and returns 1, where a signed comparison would call it smaller. The first
        // differing byte decides, and length 0 returns 0. Indexes are cast to short, so offset
        // plus index must stay below 32768.
        for (short i=0; i<length; i++) {
            short sub = (short) ((src1[(short) (i + src1Offset)] & 0xFF) -
                    (src2[(short) (i + src2Offset)] & 0xFF));
            if (sub < 0) {
                return -1;
            }
            if (sub > 0) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Shared state that personalization fills and that the secured and persistence paths read;
     * these fields are assigned nowhere in this class, so they must be set before any handler that
     * uses them runs.
     */
    FS fileSystem;
    StaticData staticData;
    DynamicData dynamicData;
    SecurityModule securityModule;
    SCOwnerPIN pin;

    /**
     * Response template 77 header with zero-filled one-byte CID and two-byte ATC slots, ending
     * with tag 9F26 and length 8 so an 8-byte cryptogram can follow directly.
     */
    static final byte[] cidAtcAcTemplate = {
            (byte)0x77, (byte)0x37, // Response Message Template format 2 EMV
            (byte)0x9f, (byte)0x27, 1, 0x00,
            (byte)0x9f, (byte)0x36, 2, 0x00, 0x00,
            (byte)0x9f, (byte)0x26, 8};
    // Issuer Application Data Tag
    static final byte[] issuerAppDataTag = {(byte)0x9f, 0x10, 32};
    // Response message template with CID, ATC and Issuer Application Data headers
    static final byte[] issuerDataTemplate = {
            (byte)0x77, (byte)0x81, (byte)0xb0, // Response Message Template format 2
            (byte)0x9f, (byte)0x27, 1, 0x00,
            (byte)0x9f, (byte)0x36, 2, 0x00, 0x00,
            (byte)0x9f, 0x10, 32
    };

    // Signed Data Tag
    static final byte[] signedDataTag = {(byte)0x9f, 0x4B, (byte)0x81, (byte)0x80};

    /**
     * Card applet constructor.
     */
    public AppletMainPure(Context context) {
        this.context = context;
    }

    public TxUniqueData getTxUniqueData() {
        return dynamicData.getTxUniqueData();
    }

    /**
     * Writes only the PIN and the static data; the file system is saved only in the
     * personalization finalization step, through fileSystem.saveToInternalStorage.
     */
    public void persist() {
        PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_PIN_FILE_NAME, pin);
        PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_STATIC_DATA, staticData);
    }

    /**
     * Personalizes the host emulation app with hard-coded personalization APDUs.
     */
    public void personalizeHardCoded() throws ISOException {
        // Ten complete command APDUs in hex, each decoded by personalizeHex and dispatched on its
        // fourth byte (P2). Order matters: the P2 = 0 command creates the file system that later
        // DGI writes fill, and a command with a non-zero third byte (P1) triggers the finalization
        // that reuses the buffer and persists everything.
        String initialApdu = "80E200008B05498001383B521F79CDD5B0D5B0B316DFBC58209B3173451562D0E9B938A23151E3CD4079D052FB688061C44FE6E58F3E8C513440241234FFFFFFFFFF150110770E82027980940808010502100101001502386F368407A0000005551010A52B500B706179536D6172744843458701015F2D04707465739F1101019F1205505348434500009F38039F350100";
        String secondApdu = "80E200012215031F701D9F2302000AD6060000000100009F14020005D506000000015000D0010300";
        String thirdApdu = "80E200F2C31504C0CE59D250875FF86A722FE563694C358D35408B97DF8AE3660D5EC9B65EFF6F3DEEF922F4CFD84AFD328ADF18761F4DEC3479FE1CB43F894678C91D943952DD71CB25B9785B192D2BACA8A12746072D6D688DB31CA009D1A03540A293D3BA455F6D8688C71ACD97271DCCFCF5FD4B3729A2BF1ABEA043A2BB3E8DCAEAFD39643F5B619DA58F849E0A800EE43E7F52C81341C815C5F70204BC6834F4EA940E994161143102356125AF44F04A70C0A4F542B8F7256A91FB1E0F717126A41FA3FA4500";
        String fourthApdu = "80E200F383150580899136E05A3FFAF1A17543979B8823B378D5B2653FB1ECEEB394867994AA4A2949FB6CA3353ADCA8CC5C94BAF96A33F2CDA6A968782A5B84508613B826373E4B876E7BA59210C8C7C8706B6F8404C8F39B092213155BE11578D5C1B7E27C2E3F9E59B084BC890F6F6933534EA8DCCF71172A11D46AD7C1D229B3DC9CA8D0ED7F00";
        String fifthApdu = "80E2000446010343704157136372270000000048D19122010000000000000F5F200954657374652043444100000000000000000000000000000000009F420209865F300202019F0802000100";
        String sixthApdu = "80E200053E01013B70395F280200768C159F02069F03069F1A0295055F2A029A039C019F37048D0991088A029F370495058E10000000000000000002035E031F03000000";
        String seventhApdu = "80E200064001023D703B5F25031401015F24032012315A0863722700000000485F3401009F0702FF009F0D0500000000009F0E0500000000009F0F0500000000009F4A018200";
        String eighthApdu = "80E20007DF0104DC7081D99081B096D5F40946BD4D318778C2C7702DBC496630777F3392004480DB9E85EF6640821D04F572EEF2F686E77E257C55981AEADF55C64D9FD11D41E2D2FDC5F110CB1C65FCFBFBE8CC0418FF0253F499FADCD21D38062B1F48CEF5CAA96C2656E511DAD17D73FEA7C981514FE9C54D4F45697A86668FB3BE5B38B8C744DB0D85392A75F954EED6D84835E3DC9861483D6BCC9C3E9FD5E5D300DBC59C23E73550B4AC0CFAE75807911E6E661CB0AAB7B7E7FB579224908C387E14ACDF0F9F1DE436A5A07308812D6AE3A16170EDF2522B36FBE94358F50C0B6900";
        String ninthApdu = "80E20008F30105F07081ED9F4681B08E667020F60F0E971839DBF3B48F18106D0CA752C55FFB9B6C513B5EC8B06869451E72FC8D1CEBEDB866DCD894D5FF702412A450867F5ACC2303DC692F63026CC4B3A2FEC26BA493D2F14D6ABC95377BD90055668B7790BA0753FBC8DACE128A49B75CD45DCF8987F02D713CCFF647E48827ABFE7B776FB401A97C6244BCE4334A16CFEE393A4F7ADA10A58922C9E685F00927450A566D7BDCCFB57EEB57216BBC776E8C9A9A7FC58EF2E9AA79FFAA419F48000000000000000000000000000000000000000000000000000000000000000000000000000000000000009F47010300009F49039F370400";
        String tenthApdu = "80E21009C20201BF7081BC8F01F29F32030100019381B0201A2BD6E0BBFD373CCA79BB534C115CC83E00CE9A1AA18788208A400566667AD2DD781E065A1308A0D40AB97A7B0A7D04DF0AD938912741444C0B57A56F504A9F9389785ABDB79E2EBF2754A0E2CA5468A2DB95C4B84C56D21CD48B74E45816336D76D956DC94A934AB330A530FF6C241E317A45FA2ADCFD8373B13B4A541D007DF2CA75E996A463632F933AC39048222071B437E1C737E6E91B78AE73672C6E989B4B78C5011B24ECC8A0A5D1B0C0200";
        // Each constant equals the number of hex characters in its string, not its byte count; for
        // example, the second string is 80 characters, or 40 bytes. The constant is passed on as
        // apduLen, so change a string and its constant together.
        final short initialApduLen = 290;
        final short secondApduLen = 80;
        final short thirdApduLen = 402;
        final short fourthApduLen = 274;
        final short fifthApduLen = 152;
        final short sixthApduLen = 136;
        final short seventhApduLen = 140;
        final short eighthApduLen = 458;
        final short ninthApduLen = 498;
        final short tenthApduLen = 400;

        personalizeHex(initialApdu, initialApduLen);
        personalizeHex(secondApdu, secondApduLen);
        personalizeHex(thirdApdu, thirdApduLen);
        personalizeHex(fourthApdu, fourthApduLen);
        personalizeHex(fifthApdu, fifthApduLen);
        personalizeHex(sixthApdu, sixthApduLen);
        personalizeHex(seventhApdu, seventhApduLen);
        personalizeHex(eighthApdu, eighthApduLen);
        personalizeHex(ninthApdu, ninthApduLen);
        personalizeHex(tenthApdu, tenthApduLen);
    }


    /**
     * Only the class byte picks the handler, and instruction checks happen inside each handler. An
     * ISOException thrown by a handler propagates unchanged, while the checked crypto exceptions
     * are logged and turned into SW_UNKNOWN.
     */
    public void process(APDU apdu) throws ISOException {
        try {
            byte cla = APDUHelper.getCLA(apdu);
            short apduOutLen=0;
            switch (cla) {
                case CLA_CMD_APP_SECURED:
                    apduOutLen = processAppSecuredCommand(apdu);
                    break;
                case CLA_APP_SPECIFIC:
                    apduOutLen = processAppSpecificCommand(apdu);
                    break;
                case CLA_CMD_SECURED:
                    apduOutLen = processCommandSecured(apdu);
                    break;
                case CLA_ISO7816:
                    apduOutLen = processISO7816Command(apdu);
                    if (apdu.getDataOut() == null) {
                        System.out.println("APDU ISO NULL");
                    } else {
                        System.out.println("APDU ISO OUT LEN "+apdu.getDataOut().length);
                    }
                    break;
                default:
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);
            }
            // A zero length, which the secured handlers always return, clears any outgoing data so
            // only a status word is sent.
            if (apduOutLen == 0) {
                apdu.setDataOut(null, apduOutLen);
            }
        } catch (InvalidKeyException e) {
            Log.d("hceApplet",e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (InvalidKeySpecException e) {
            Log.d("hceApplet",e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (NoSuchAlgorithmException e) {
            Log.d("hceApplet",e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (InvalidAlgorithmParameterException e) {
            Log.d("hceApplet",e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        }
    }

    /**
     * Mirrors personalizeApdu for a full APDU given in hex. The 5-byte header (CLA, INS, P1, P2,
     * Lc) puts the data at byte 5, so these absolute offsets are personalizeApdu's data-relative
     * ones plus 5: keys at 10 = 5 + 5, PIN at 58 = 5 + 53, AFL at 66 = 5 + 61.
     */
    private void personalizeHex(String strHex, short apduLen) throws ISOException {
        byte[] apdu = SconUtil.hexStringToByteArray(strHex);
        // P2 selects the kind of block. 0 is the configuration block, 0xF2 and 0xF3 carry key
        // components, and other 0xF0 to 0xFF values are rejected with SW_INCORRECT_P1P2. Any
        // remaining value is written as a DGI.
        switch (apdu[3]) {
            // Payway Configuration
            case 0:
                // The first two data bytes form the short passed to createFS, so this command must
                // precede every DGI write.
                this.fileSystem.createFS(SharedUtils.makeShort(apdu[5], apdu[(short) 6]));
                try {
                    staticData.buildKeys(apdu, (short) 10);
                } catch (InvalidKeyException e) {
                    Log.d("hceApplet",e.getMessage());
                    throw new ISOException(SW_UNKNOWN);
                } catch (InvalidKeySpecException e) {
                    Log.d("hceApplet",e.getMessage());
                    throw new ISOException(SW_UNKNOWN);
                } catch (NoSuchAlgorithmException e) {
                    Log.d("hceApplet",e.getMessage());
                    throw new ISOException(SW_UNKNOWN);
                }
                // The same eight bytes at 58 both set the PIN and seed the security module.
                this.pin.setPIN(apdu, (short) 58, (short) 8);
                // Uses the PIN bytes as the initial seed.
                this.securityModule.setSeed(apdu, (short) 58, 8);
                // writeAFL returns the offset where the following DGI write starts, and that write
                // is given apduLen minus that offset plus 5 as its length.
                short len = this.fileSystem.writeAFL(apdu, (short) 66);
                this.fileSystem.writeDGI(apdu, len, (short) (apduLen - len + 5) );
                break;
            default:
                // apdu[3] is a signed byte but is promoted to int before masking, so 0xF2 becomes
                // 0xFFFFFFF2 & 0xF0 = 0xF0 and matches this case.
                switch (apdu[3] & 0xF0) {
                    case 0xF0:
                        switch (apdu[3]) {
                            // PayWave.PQ||PayWave.P1
                            case (byte) 0xF2:
                                // Key bytes start at absolute offset 8, and their count is byte 7
                                // read as unsigned, so 0 to 255 bytes.
                                this.staticData.setCRTKeyPQU(apdu, (byte) 8, (short) (apdu[7] & 0xFF));
                                break;
                            // PayWave.DP||PayWave.DQ
                            case (byte) 0xF3:
                                this.staticData.setCRTKeyDPDQ(apdu, (byte) 8, (short) (apdu[7] & 0xFF));
                                break;
                            default:
                                throw new ISOException(SW_INCORRECT_P1P2);
                        }
                        break;
                    default:
                        this.fileSystem.writeDGI(apdu, (short) 5, apduLen);
                        break;
                }
                break;
        }
        // A non-zero P1 finalizes personalization. The readRecord below overwrites the start of
        // the buffer, so this step must follow every read of the command bytes above.
        if (apdu[2] != 0) {
            // Reads pay wave data elements.
            this.fileSystem.readRecord((byte) 21, (byte) 3, apdu, (short) 0);
            // Parses the record read into the buffer: bytes 0-1 are the upper counter limit, 2-7
            // the upper amount limit, 8-9 the lower counter limit and 10-15 the lower amount
            // limit, so the record must supply at least 16 bytes.
            this.staticData.upperOffTCounterLimit = SharedUtils.makeShort(apdu[0],
                    apdu[1]);
            System.arraycopy(apdu, (short) 2, this.staticData.upperOffAmountLimit, (short) 0,
                    (short) 6);
            this.staticData.lowerOffTCounterLimit = SharedUtils.makeShort(
                    apdu[8], apdu[9]);
            System.arraycopy(apdu, (short) 10, this.staticData.lowerOffAmountLimit, (short) 0,
                    (short) 6);

            // Builds key.
            this.staticData.buildCRTKey("3");
            // Saves the file system, the PIN and the static data in that order, whereas persist()
            // covers only the last two.
            this.fileSystem.saveToInternalStorage(context);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_PIN_FILE_NAME, this.pin);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_STATIC_DATA, this.staticData);
        }
    }


    /**
     * Only INS_PERSONALIZE acts, and other instructions are ignored without an error. The length
     * passed on is the whole buffer length, header included, and returning 0 makes process() clear
     * the outgoing data.
     */
    public short processAppSecuredCommand(APDU apdu) throws ISOException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
        byte ins = APDUHelper.getINS(apdu);
        short paramsLen = (short) apdu.getBuffer().length;
        switch (ins) {
            case INS_PERSONALIZE:
                personalizeApdu(apdu, paramsLen);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Processes a secure-messaging protected issuer script command.
     */
    public short processCommandSecured(APDU apdu) throws ISOException, InvalidAlgorithmParameterException {
        // Accepted only when transientData[1] is 3 and bit 0x02 of CVR is clear; otherwise the
        // command fails with SW_CONDITIONS_NOT_SATISFIED before any secure-messaging work.
        if (dynamicData.transientData[1] != 3 || (staticData.CVR & 2) != 0) {
            throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);
        }

        // Validate/decrypt command APDU.
        securityModule.validateSM(apdu);

        // The script counter is incremented after secure messaging passes but before the
        // instruction and length checks, so a script rejected afterwards for length is still
        // counted.
        staticData.numProcessedScripts++;
        byte ins = APDUHelper.getINS(apdu);
        switch (ins) {
            case INS_BLOCKCARD:
                if (APDUHelper.getLen(apdu) != 6) {
                    throw new ISOException(SW_WRONG_LENGTH);
                }
                break;
            case INS_UNBLOCKAPP:
                if (APDUHelper.getLen(apdu) != 6) {
                    throw new ISOException(SW_WRONG_LENGTH);
                }
                staticData.status = UNBLOCKED;
                break;
            case INS_BLOCKAPP:
                if (APDUHelper.getLen(apdu) != 6) {
                    throw new ISOException(SW_WRONG_LENGTH);
                }
                staticData.status = BLOCKED;
                break;
            case INS_PINOP:
                // The PIN is changed only for P2_CHANGEPIN with length 25, but every PIN
                // operation, including other P2 values, ends by resetting the PIN object.
                if (APDUHelper.getP2(apdu) == P2_CHANGEPIN) {
                    if (APDUHelper.getLen(apdu) != 25) {
                        throw new ISOException(SW_WRONG_LENGTH);
                    }
                    securityModule.decryptAndUpdatePIN(apdu, pin);
                }
                pin.reset();
                break;
            default:
                throw new ISOException(SW_INS_NOT_SUPPORTED);
        }

        return 0;
    }

    /**
     * Personalizes the host emulation app from a personalization APDU.
     */
    private void personalizeApdu(APDU apdu, short apduLen) throws ISOException, InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
        // getData gives the data offset in the buffer, and configuration fields are read relative
        // to it: file system size at 0-1, keys at 5, PIN at 53 and AFL at 61.
        int offset = APDUHelper.getData(apdu);
        switch (APDUHelper.getP2(apdu)) {
            // Payway Configuration
            case 0:
                this.fileSystem.createFS(SharedUtils.makeShort(apdu.getBuffer()[offset], apdu.getBuffer()[(short) (offset + 1)]));
                this.staticData.buildKeys(apdu.getBuffer(), (short) (offset + 5));
                // Payway Pin.
                this.pin.setPIN(apdu.getBuffer(), (short) (offset+53), (short) 8);
                // Uses the PIN bytes as the initial seed.
                this.securityModule.setSeed(apdu.getBuffer(), (short) (offset+53), 8);
                short len = this.fileSystem.writeAFL(apdu.getBuffer(), (short) (offset+61));
                // apduLen here is the whole buffer length from processAppSecuredCommand, header
                // included.
                this.fileSystem.writeDGI(apdu.getBuffer(), len, (short) (apduLen - len + 5) );
                break;
            default:
                switch (APDUHelper.getP2(apdu) & 0xF0) {
                    case 0xF0:
                        switch (APDUHelper.getP2(apdu)) {
                            // PayWave.PQ||PayWave.P1
                            case (byte) 0xF2:
                                // Unlike the configuration case, the key length and key bytes are
                                // read at absolute offsets 7 and 8, not relative to the data
                                // offset.
                                this.staticData.setCRTKeyPQU(apdu.getBuffer(), (byte) 8, (short) (apdu.getBuffer()[7] & 0xFF));
                                break;
                            // PayWave.DP||PayWave.DQ
                            case (byte) 0xF3:
                                this.staticData.setCRTKeyDPDQ(apdu.getBuffer(), (byte) 8, (short) (apdu.getBuffer()[7] & 0xFF));
                                break;
                            default:
                                throw new ISOException(SW_INCORRECT_P1P2);
                        }
                        break;
                    default:
                        this.fileSystem.writeDGI(apdu.getBuffer(), (short) offset, apduLen);
                        break;
                }
                break;
        }
        // Same finalization as in personalizeHex: P1 here plays the role of apdu[2] there, and the
        // buffer is overwritten from index 0.
        if (APDUHelper.getP1(apdu) != 0) {
            // Reads pay wave data elements.
            this.fileSystem.readRecord((byte) 21, (byte) 3, apdu.getBuffer(), (short) 0);
            this.staticData.upperOffTCounterLimit = SharedUtils.makeShort(apdu.getBuffer()[0],
                    apdu.getBuffer()[1]);
            System.arraycopy(apdu.getBuffer(), (short) 2, this.staticData.upperOffAmountLimit, (short) 0,
                    (short) 6);
            this.staticData.lowerOffTCounterLimit = SharedUtils.makeShort(
                    apdu.getBuffer()[8], apdu.getBuffer()[9]);
            System.arraycopy(apdu.getBuffer(), (short) 10, this.staticData.lowerOffAmountLimit, (short) 0,
                    (short) 6);

            // Builds key.
            this.staticData.buildCRTKey("3");
            this.fileSystem.saveToInternalStorage(context);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_PIN_FILE_NAME, this.pin);
            PersistentModule.serializeAndSaveToFile(context, PersistentModule.FS_STATIC_DATA, this.staticData);
        }

    }

    /**
     * Processes application specific command.
     */
    public short processAppSpecificCommand(APDU apdu) throws ISOException {
        // The product is looked up again on every command and may be null, so each instruction
        // checks for null before using it.
        Product aidProduct = PPSEAggregator.getInstance().getCurrentProductTryHard(context);
        byte ins = APDUHelper.getINS(apdu);

        byte[] secondCycleApdu = new byte[0];
        switch (ins) {
            // INS for the First Select
            case INS_SELECT:
                String strAid = SconUtil.bytesToHexStr(APDUHelper.getDataContent(apdu)).toUpperCase();
                System.out.println("AIDCONTENT: " + strAid);
                // Both AIDs are upper-cased, so the comparison ignores hex case. A missing product
                // or an AID mismatch gives SW_FILE_NOT_FOUND, and a P1 other than SELECT_BY_NAME
                // gives SW_SECURITY_STATUS_NOT_SATISFIED.
                if (aidProduct == null || !strAid.equals(aidProduct.getAid().toUpperCase())) {
                    throw new ISOException(SW_FILE_NOT_FOUND);
                } else if (APDUHelper.getP1(apdu) != SELECT_BY_NAME) {
                    throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
                }
                secondCycleApdu = buildSelectFci(aidProduct.getAid(),aidProduct.getLabel(),aidProduct.getPreferredName());
                break;

            // INS for the First GPO
            case INS_GPO:
                // Checks run in order: P1 and P2 must be 0, the length must be 15, the aggregator
                // ATC must not exceed 65280 (0xFF00), and a product must exist. Because the ATC is
                // incremented and persisted only after all checks pass, a rejected GPO never uses
                // up a counter value.
                if (APDUHelper.getP1(apdu) != 0x00 || APDUHelper.getP2(apdu) != 0x00) {
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);
                }

                if (APDUHelper.getLen(apdu) != 15) {
                    throw new ISOException(SW_WRONG_LENGTH);
                } else if (PPSEAggregator.getInstance().getAtc() > 65280) {

                    throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);
                } else if (aidProduct == null) {
                    throw new ISOException(SW_FILE_NOT_FOUND);
                }

                PPSEAggregator.getInstance().incrementAndPersistAtc(context);
                // Answers with template 77 holding a fixed AIP (82) and AFL (94) for every
                // product; the AFL lists the records that the READ RECORD handler in
                // processISO7816Command serves.
                byte[] secondCyclePdol = new BerTlvBuilder().
                        addHex(new BerTag(0x82), "1800").
                        addHex(new BerTag(0x94), "080101000803030018020200").
                                buildArray();
                secondCycleApdu = new BerTlvBuilder().addBytes(new BerTag(0x77), secondCyclePdol).buildArray();
                // This status is what GENERATE AC requires; without it that command fails with
                // SW_CONDITIONS_NOT_SATISFIED.
                PPSEAggregator.getInstance().setCurrentStatus(PPSEAggregator.STATUS_INITIALIZED);
                break;

            case INS_GENERATE_AC:
                // Only P2 is checked; P1 is accepted with any value.
                if (APDUHelper.getP2(apdu) != 0x00) {
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);
                }

                // 29 bytes is the CDOL1 data length listed by tag 8C in READ RECORD: 6 + 6 + 2 + 5
                // + 2 + 3 + 1 + 4.
                if (APDUHelper.getLen(apdu) != 29) {
                    throw new ISOException(SW_WRONG_LENGTH);
                } else if (aidProduct == null) {
                    throw new ISOException(SW_FILE_NOT_FOUND);
                } else if (!PPSEAggregator.getInstance().getCurrentStatus().equals(PPSEAggregator.STATUS_INITIALIZED)) {
                    throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);
                }

                String strGenACContent = SconUtil.bytesToHexStr(APDUHelper.getDataContent(apdu));

                System.out.println("Content String: "+strGenACContent);

                // Pads the PAN with F to whole bytes; for example, a 15-digit PAN becomes 16 hex
                // characters, or 8 bytes.
                String pan = aidProduct.getvPAN();
                if (pan.length() % 2 != 0) {
                    pan += "F";
                }
                // Convert integer values to hexadecimal strings

                String panSequenceNumberHexString = String.format("%02X", aidProduct.getPanSeq());
                String atcHexString = String.format("%04X", aidProduct.getAtc());
                // Hex-character offsets into the 58-character CDOL1 data: 0-12 9F02, 12-24 9F03,
                // 24-28 9F1A, 28-38 the five 95 bytes (left out of the MAC input), 38-42 5F2A,
                // 42-48 9A, 48-50 9C, 50-58 9F37. Each slice is placed under that same tag below.
                String amount = strGenACContent.substring(0,12);
                String otherAmount = strGenACContent.substring(12,24);
                String tvrValue = strGenACContent.substring(24, 28);
                String txCounter = strGenACContent.substring(38, 42);
                String transactionDate = strGenACContent.substring(42, 48);
                String transactionType = strGenACContent.substring(48, 50);
                String unpredictableNumber = strGenACContent.substring(50, 58);

                // The MAC input is the BER-TLV encoding of these elements in exactly this order,
                // with fixed AIP and 9F10 values; changing the order, a tag or a value changes
                // every cryptogram.
                byte[] dataForMac = new BerTlvBuilder().
                        addHex(new BerTag(0x5A),pan).
                        addHex(new BerTag(0x5F, 0x34), panSequenceNumberHexString).
                        addHex(new BerTag(0x9F,0x02), amount).
                        addHex(new BerTag(0x9F,0x03), otherAmount).
                        addHex(new BerTag(0x9F,0x1A), tvrValue).
                        addHex(new BerTag(0x5F, 0x2A), txCounter).
                        addHex(new BerTag(0x9A), transactionDate).
                        addHex(new BerTag(0x9C), transactionType).
                        addHex(new BerTag(0x9F,0x37), unpredictableNumber).
                        addHex(new BerTag(0x82), "1800").
                        addHex(new BerTag(0x9F,0x36), atcHexString).

                        addHex(new BerTag(0x9F,0x10),"0FA501A03000000000000000000000000F0E0000000000000000000000000000").
                        buildArray();

                byte[] cryptogramBytes;
                String cryptogram;

                // The product's NFC key is Base64-decoded and used as the HMAC-SHA256 key, and the
                // 32-byte MAC is cut to its first 8 bytes, written as 16 upper-case hex
                // characters. Key and algorithm failures become SW_UNKNOWN.
                try {
                    // Generate 8-byte cryptogram using HMAC-SHA256
                    SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decode(aidProduct.getNfcKey(), Base64.NO_WRAP), "RAW");
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(secretKeySpec);
                    cryptogramBytes = mac.doFinal(dataForMac);

                    // Check if the resulting byte array is at least 8 bytes long
                    if (cryptogramBytes.length >= 8) {
                        // Use the first 8 bytes as the cryptogram
                        cryptogram = SconUtil.bytesToHexStr(Arrays.copyOfRange(cryptogramBytes, 0, 8)).toUpperCase();
                    } else {
                        throw new ISOException(SW_UNKNOWN);
                    }
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw new ISOException(SW_UNKNOWN);
                }

                // Response 77 with CID 80, which EMV defines as an ARQC, the product ATC, the
                // 8-byte cryptogram and the same 9F10 value used in the MAC input.
                byte[] secondCycleACT = new BerTlvBuilder().
                        addHex(new BerTag(0x9F, 0x27), "80").
                        addHex(new BerTag(0x9F,0x36), atcHexString).
                        addHex(new BerTag(0x9F,0x26), cryptogram).
                        addHex(new BerTag(0x9F,0x10),"0FA501A03000000000000000000000000F0E0000000000000000000000000000").
                        buildArray();
                secondCycleApdu = new BerTlvBuilder().addBytes(new BerTag(0x77), secondCycleACT).buildArray();
                System.out.println("AQUIIIIIIIIIIIIIIIIIIIIIII LAST OPERATION");
                // Flags the transaction as finished in the aggregator; the initialized status set
                // by GPO is not cleared here.
                PPSEAggregator.getInstance().setLastOperation(true);
                break;
            default:
                throw new ISOException(SW_FUNC_NOT_SUPPORTED);
        }
        // Stores the response in the APDU and returns its length, so process() keeps the data
        // rather than clearing it.
        apdu.setDataOut(secondCycleApdu);
        return (secondCycleApdu != null) ? (short) secondCycleApdu.length : 0;
    }

    /**
     * Handles the ISO class commands: SELECT works as in the application-specific handler, and
     * READ RECORD serves the records named by the GPO AFL.
     */
    public short processISO7816Command(APDU apdu) throws ISOException {
        Product aidProduct = PPSEAggregator.getInstance().getCurrentProductTryHard(context);
        byte ins = APDUHelper.getINS(apdu);
        byte[] secondCycleApdu = new byte[0];
        switch (ins) {
            case INS_SELECT:
                String strAid = SconUtil.bytesToHexStr(APDUHelper.getDataContent(apdu)).toUpperCase();
                System.out.println("AIDCONTENT: " + strAid);
                if (aidProduct==null) System.out.println("PQP");else System.out.println("AIDI: "+aidProduct.getAid().toUpperCase());
                if (aidProduct == null || !strAid.equals(aidProduct.getAid().toUpperCase())) {
                    throw new ISOException(SW_FILE_NOT_FOUND);
                } else if (APDUHelper.getP1(apdu) != SELECT_BY_NAME) {
                    throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
                }
                secondCycleApdu = buildSelectFci(aidProduct.getAid(),aidProduct.getLabel(),aidProduct.getPreferredName());
                if (apdu.getDataOut() == null) {
                    System.out.println("APDU OUT NULL");
                } else {
                    System.out.println("APDU OUT LEN "+apdu.getDataOut().length);
                }
                break;
            // READ RECORD
            case INS_READ_RECORD:
                // The low three bits of P2 must be 100, which in ISO 7816-4 means P1 is a record
                // number, and the SFI is P2 >> 3, so 0x0C is SFI 1 and 0x1C is SFI 3. A P1 or P2
                // of 0 is rejected.
                if (APDUHelper.getP1(apdu) == 0x00 || APDUHelper.getP2(apdu) == 0x00
                        || (APDUHelper.getP2(apdu) & 7) != 4) {
                    throw new ISOException(SW_FUNC_NOT_SUPPORTED);
                } else if (aidProduct==null) {
                    throw new ISOException(SW_FILE_NOT_FOUND);
                }
                // Record 1 of SFI 1 holds the padded PAN, the sequence number, a fixed 5F24, and
                // 5F25 formatted as yyMMdd from the product timestamp in the device's default time
                // zone.
                if (APDUHelper.getP1(apdu) == 0x01 && APDUHelper.getP2(apdu) == 0x0C) {
                    String pan = aidProduct.getvPAN();
                    if (pan.length() % 2 != 0) {
                        pan += "F";
                    }
                    String aipHexString = String.format("%02X", aidProduct.getPanSeq());
                    Date timestamp = new Date(aidProduct.getTimestamp());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                    String sdt = sdf.format(timestamp);
                    byte[] firstCyclePdol = new BerTlvBuilder().
                            addHex(new BerTag(0x5A),pan).
                            addHex(new BerTag(0x5F, 0x34), aipHexString).
                            addHex(new BerTag(0x5F, 0x24),"281231").
                            addHex(new BerTag(0x5F, 0x25),sdt).
                            buildArray();
                    secondCycleApdu = new BerTlvBuilder().addBytes(new BerTag(0x70), firstCyclePdol).buildArray();
                } else if (APDUHelper.getP1(apdu) == 0x03 && APDUHelper.getP2(apdu) == 0x0C) {
                    String pan = aidProduct.getvPAN()+"D12286050000002012";
                    if (pan.length() % 2 != 0) {
                        pan += "F";
                    }
                    byte[] firstCyclePdol = new BerTlvBuilder().
                            addHex(new BerTag(0x57), pan).
                            addHex(new BerTag(0x5F, 0x20), "504159534D41525420484345").
                            addHex(new BerTag(0x9F, 0x08), "2012").
                            addHex(new BerTag(0x9F, 0x42), "0986").
                            addHex(new BerTag(0x9F, 0x44), "02").
                            addHex(new BerTag(0x9F, 0x49), "9F3704").
                            buildArray();
                    secondCycleApdu = new BerTlvBuilder().addBytes(new BerTag(0x70), firstCyclePdol).buildArray();
                } else if (APDUHelper.getP1(apdu) == 0x02 && APDUHelper.getP2(apdu) == 0x1C) {
                    byte[] firstCyclePdol = new BerTlvBuilder().
                            addHex(new BerTag(0x9F, 0x7), "A980").
                            addHex(new BerTag(0x8E), "00000000000000000000").
                            addHex(new BerTag(0x9F, 0xD), "3C40000800").
                            addHex(new BerTag(0x9F, 0xE), "0000080000").
                            addHex(new BerTag(0x9F, 0xF), "BC40B49800").
                            addHex(new BerTag(0x5F, 0x28), "0076").
                            addHex(new BerTag(0x8C), "9F02069F03069F1A0295055F2A029A039C019F3704").
                            buildArray();
                    secondCycleApdu = new BerTlvBuilder().addBytes(new BerTag(0x70), firstCyclePdol).buildArray();
                } else {
                    // Any other record number and SFI pair gives SW_RECORD_NOT_FOUND.
                    throw new ISOException(SW_RECORD_NOT_FOUND);
                }
                break;
            default:
                throw new ISOException(SW_FUNC_NOT_SUPPORTED);
        }
        apdu.setDataOut(secondCycleApdu);
        return (secondCycleApdu != null) ? (short) secondCycleApdu.length : 0;
    }

    /**
     * Select Applet command. Resets transient data.
     */
    public boolean select() {
        // Clears dynamicData's per-session state each time the applet is selected and always
        // reports success.
        dynamicData.reset();
        return true;
    }

}
