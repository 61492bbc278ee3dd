/*
 * Holds one card transaction's working state. The state is a 512-byte scratch buffer whose byte 0
 * is a bump-allocation index, a 512-byte data authentication buffer, copies of the first GENERATE
 * AC input, output and cryptogram, and three session keys. Callers claim space with allocateData,
 * writeTransientData or storeCryptogram, which each advance the index. reset returns the header
 * bytes, the auth buffer and the keys to their initial values. clearTransientData also drops the
 * GENERATE AC copies, so getTxUniqueData returns null until a new transaction sets all three
 * again.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Context;
import android.util.Log;

import br.com.lorvelio.jiemvapplet.util.SharedUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class DynamicData {// store variable and temporary data
    public static final byte KEY_AC             = 1;
    public static final byte KEY_SMI            = 2;
    public static final byte KEY_STATUS         = 10;
    /**
     * Sizes the keys array to hold the three session key slots 0, 1 and 2.
     */
    public static final byte KEYS_SIZE          = 3;

    public static final byte SCRIPT_AUXILIAR_BLOCK  = 11;
    public static final byte AMOUNT_OTHER           = 19;
    /**
     * First free byte of transientData after reset; bytes below it are fixed slots, such as the
     * CVR at 6..9 and the key status at 10.
     */
    public static final byte DYN_BUF_START          = 25;
    /**
     * Start of four CVR bytes, 6 to 9, which reset zeroes.
     */
    public static final byte CVR_OFFSET             = 6;
    
    public static final byte PROCESSED_ISSUER_SCRIPTS  = 4;
    public static final byte FAILED_ISSUER_SCRIPTS     = 5;

    public static final byte EMV_EXECSTATE_INITIALIZED = 1;
    public static final byte EMV_EXECSTATE_ONLINE      = 2;
    public static final byte EMV_EXECSTATE_DONE        = 3;
	
	public static final short BUF_SIZE = 512;

    public static final short DATA_AUTH_BUFFER_SIZE   = 512;

    public static final short CDOL1_OFFSET        = 128;

    // The offsets below are temporary structure of DATA_AUTH_BUFFER_SIZE
    public static final short DDA_SIGNATURE_OFFSET = 0x000000;
    /**
     * 0x1EC is 492, leaving 20 bytes before the end of the 512-byte auth buffer.
     */
    public static final short DDA_HASH_OFFSET      = 0x1EC;

    public static final short CDA_TRANSACTION_HASH_OFFSET  = 0x1D8;
    /**
     * 0x1BB is 443, and 443 + 29 = 472 = 0x1D8, so this block ends exactly where the CDA
     * transaction hash begins.
     */
    public static final short EXTRA_CDA_DYNAMIC_DATA_OFFSET= 0x1BB;
    public static final short EXTRA_CDA_DYNAMIC_DATA_SIZE  = 0x01D;  // size 29

    //Session Key offset values
    public static final byte SESSION_KEY_OFF          = 0;
    public static final byte SESSION_KEYL_OFF         = 1;
    public static final byte SESSION_KEYR_OFF         = 2;
    
	public byte[] transientData;
    public byte[] dataAuthBuffer;

    /**
     * Indexes into transientData: byte 1 holds the GENERATE AC state, byte 2 its data, and byte 3
     * the offset where storeCryptogram wrote the cryptogram.
     */
    public static final byte GENERATE_AC_STATE = 1;
    public static final byte GENERATE_AC_DATA  = 2;
    public static final byte GENERATED_CRYPTOGRAM = 3; 

    public byte[] firstGACIn;
    public byte[] firstGACOut;
    public byte[] cryptogram;

    public SecretKey[] keys;

    public byte bPDOL;
    public boolean bCdaTransaction;
    
    Context context;
    
	
	public DynamicData(Context context){
        transientData = new byte[BUF_SIZE];
        //initial auth strucutre, to avoid unused garbage until first transaction DA
        dataAuthBuffer = new byte[DATA_AUTH_BUFFER_SIZE];
        keys = new SecretKey[KEYS_SIZE];
        bCdaTransaction = false;
        
        this.context = context;

        // Runs after every buffer is allocated, so each null check in reset passes and the index
        // starts at DYN_BUF_START.
        reset();
	}

    /**
     * Allocate data to buffer
     * Updates buf_idx.
     *
     * @param size
     * @return offset to allocated data.
     */
    public short allocateData(short size) {
        // The index is kept in one byte and read back unsigned, so it reads back correctly only
        // while it stays at or below 255.
        short offset = getBufIdx();
        transientData[0] += size;

        // Returns the index as it was before advancing; for example, the first call after reset
        // with size 8 returns 25 and leaves the index at 33.
        return offset;
    }
	
	public void clearTransientData(){
        // Dropping these references makes getTxUniqueData return null until the next transaction
        // fills them again.
        cryptogram = null;
        firstGACIn = null;
        firstGACOut = null;
        bCdaTransaction = false;

        reset();
	}

    public short getBufIdx() {
        return (short)(transientData[0] & 0xFF);
    }

    public short getCryptogram() {
        return (short)(transientData[3] & 0xFF);
    }

    public short getGenACData() {
        return (short)(transientData[2] & 0xFF);
    }

    public byte getGenerateAC() {
        return transientData[1];
    }

    public SecretKey getSessionKey() {
        return keys[SESSION_KEY_OFF];
    }

    public SecretKey getSessionKeyL() {
        return keys[SESSION_KEYL_OFF];
    }

    public SecretKey getSessionKeyR() {
        return keys[SESSION_KEYR_OFF];
    }

    public byte[] getTransientData(){
    	return transientData;
    }

    public TxUniqueData getTxUniqueData() {
        // All three copies must exist; after setFirstGACInContent and setFirstGACOutContent but
        // before storeCryptogram, this returns null.
        if (firstGACIn != null && firstGACOut != null && cryptogram != null) {
            return new TxUniqueData(context, firstGACIn, firstGACOut, cryptogram, bCdaTransaction);
        } else {
            return null;
        }
    }

    public void reset(){
    	   //initial varying buff values length 0, avoid unused garbage from past sesions
        if(transientData != null) {
        	transientData[GENERATE_AC_STATE] = (byte) 0;
            transientData[0] = DYN_BUF_START;
            
            // Zeroes the four CVR bytes starting at offset 6.
            SharedUtils.arrayFill(transientData, CVR_OFFSET,  (byte) 0x00, (byte)4);
            
            transientData[KEY_STATUS] = 0;
        }

        if(dataAuthBuffer != null) {
        	SharedUtils.arrayFill(dataAuthBuffer, (short) 0, (byte) 0x00, (short)dataAuthBuffer.length);
        }

        if(keys != null) {
            // Replaces the array rather than clearing it, so the session key getters return null
            // until storeSessionKeys runs.
            keys = new SecretKey[KEYS_SIZE];
        }
        
        System.gc();
    }

    public void setFirstGACInContent(byte[] content, int offset, int length) {
        firstGACIn = new byte[length];
        // Keeps its own copy, so later writes to the caller's buffer leave the stored GENERATE AC
        // input unchanged.
        System.arraycopy(content, offset, firstGACIn, 0, length);
    }

    public void setFirstGACOutContent(byte[] content, int offset, int length) {
        firstGACOut = new byte[length];
        System.arraycopy(content, offset, firstGACOut, 0, length);
    }

    public void setGenACData(short data) {
        transientData[GENERATE_AC_DATA] = (byte)data;
    }

    public void storeCryptogram(byte[] buffer, short offset) {
		// Writes the 8 cryptogram bytes at the current index.
		System.arraycopy(buffer, offset, transientData, getBufIdx(), 8);
        // Saves the write position in byte 3, then advances the index by 16. For example, index 25
        // puts the cryptogram at 25..32, sets byte 3 to 25 and moves the index to 41.
        transientData[0] = (byte)((transientData[GENERATED_CRYPTOGRAM] = transientData[0]) + 16);

        // This separate copy is what getTxUniqueData passes on.
        cryptogram = new byte[8];
        System.arraycopy(buffer, offset, cryptogram, 0, (short)8);
    }

    public void updateGenerateAC(byte value) {
        transientData[GENERATE_AC_STATE] = value;
    }

    public short writeTransientData(byte[] buffer, short offset, short len, byte step) {
		System.arraycopy(buffer, offset, transientData, getBufIdx(), len);

        short oldBufIdx = getBufIdx();
        // The index moves by step, not len, so a caller can reserve more space than it copied; the
        // old index is returned as the data's offset.
        transientData[0] = (byte)(oldBufIdx + step);
        return oldBufIdx;
    }

    public void storeSessionKeys(byte[] composedKey, short keyOff) throws ISOException {
		try {
		    byte[] completeSessionKey = new byte[24];
			// Builds a 24-byte K1|K2|K1 key from the 16 composed bytes: bytes 0..15 are copied,
			// then bytes 0..7 again at 16.
			System.arraycopy(composedKey, keyOff, completeSessionKey, (short) 0, (short)16);
			System.arraycopy(composedKey, keyOff, completeSessionKey, (short) 16, (short)8);

			// Generate the session key information based on the
            // composed session key.
            DESedeKeySpec desEdeKeySpec = new DESedeKeySpec(completeSessionKey, 0);  // 3DES session key
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DESede");
            // Slot 0 gets the triple-DES key over all 24 bytes.
            keys[SESSION_KEY_OFF] = secretKeyFactory.generateSecret(desEdeKeySpec);

            DESKeySpec desSpecL = new DESKeySpec(completeSessionKey, 0);  // DES session key
            secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // Slot 1 gets a single-DES key from bytes 0..7.
            keys[SESSION_KEYL_OFF] = secretKeyFactory.generateSecret(desSpecL);

            DESKeySpec desSpecR = new DESKeySpec(completeSessionKey, 8);  // DES session key
            secretKeyFactory = SecretKeyFactory.getInstance("DES");
            // Slot 2 gets a single-DES key from bytes 8..15.
            keys[SESSION_KEYR_OFF] = secretKeyFactory.generateSecret(desSpecR);
			
		} catch (InvalidKeyException e) {
			// Each failure is logged and then turned into an ISOException with SW_UNKNOWN, so the
			// caller only sees a status word.
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(ISO7816.SW_UNKNOWN);
		} catch (InvalidKeySpecException e) {
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(ISO7816.SW_UNKNOWN);
		} catch (NoSuchAlgorithmException e) {
			Log.d("lorveLioHCE", e.getMessage());
			throw new ISOException(ISO7816.SW_UNKNOWN);
		}
    }

	
}
