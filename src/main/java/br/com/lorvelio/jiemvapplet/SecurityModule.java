/*
 * Performs the card-side cryptography for payment commands: single-DES and two-key triple-DES
 * block operations, a retail MAC built from them, session-key derivation, PIN-block decryption,
 * secure-messaging MAC checks and an RSA-signed internal-authentication block. Most methods work
 * in place inside dynamicData.transientData at offsets returned by getCryptogram() and
 * getBufIdx(). Keys come from staticData. The Cipher, SecureRandom and SHA-1 objects are created
 * once and shared, and each operation re-initialises its cipher, so calls must not interleave. Any
 * JCE failure becomes an ISOException carrying a status word.
 */
package br.com.lorvelio.jiemvapplet;

import android.util.Log;

import br.com.lorvelio.jiemvapplet.util.SharedUtils;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

//TODO: check for keys
public class SecurityModule implements APDUCodes {

    /**
     * Every DES operation here works on whole 8-byte blocks; padding and offsets are counted in
     * this unit.
     */
    public static final byte BLOCK_SIZE = (byte) 8;

    /**
     * Length of the input that generateCryptogram MACs; DESPadISO9797 pads it to 72 bytes, which
     * is 9 blocks.
     */
    public static final byte CRYPTOGRAM_IN_SIZE = (byte) (65);

    public static final byte AC_SIZE = (byte) 8;

    /**
     * ARPC MAC input: 8 cryptogram bytes plus 4 bytes taken from the authorisation data.
     */
    public static final byte ARPC_CSU_IN_SIZE = (byte) 12;

    /**
     * Padding appended after the 4-byte command header in validateSM when the data field is MACed
     * too.
     */
    public static final byte[] APDU_HEADER_PAD = {(byte) 0x80, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    DynamicData dynamicData;

    StaticData staticData;

    static final byte[] internalAuthResponseHeader = {0x77, (byte) 0x81, (byte) 0x84, (byte) 0x9f, 0x4b, (byte) 0x81, (byte) 0x80};

    Cipher     desedeCipher;
    Cipher     desCipher;
    public Cipher cipherRSA;
    public Random    random;
    public MessageDigest sha1;

    /**
     * Cipher and digest lookups fail only when the provider lacks the algorithm, and that is
     * reported as SW_UNKNOWN, so the object is never half-built.
     */
    public SecurityModule(DynamicData dynamicData, StaticData staticData) throws ISOException {
        this.dynamicData = dynamicData;
        this.staticData = staticData;
        try {
            desedeCipher = Cipher.getInstance("DESede/CBC/NoPadding");
            desCipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipherRSA = Cipher.getInstance("RSA/ECB/NoPadding");
            random = new SecureRandom();
            sha1 = MessageDigest.getInstance("SHA-1");

        } catch (NoSuchAlgorithmException exc) {
            Log.d("lorveLioHCE", exc.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (NoSuchPaddingException exc) {
            Log.d("lorveLioHCE", exc.getMessage());
            throw new ISOException(SW_UNKNOWN);
        }
    }

    /**
     * Decrypts buflen bytes in place with triple DES in CBC mode; buflen must be a multiple of 8
     * because the cipher uses NoPadding, and as a byte it cannot exceed 127.
     */
    public void DES2CBCDecryptBuffer(byte[] iv, byte[] buf, short bufOffset, byte buflen, SecretKey key) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException, javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        desedeCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        desedeCipher.doFinal(buf, bufOffset, buflen, buf, bufOffset);

    }

    /**
     * Encrypts exactly one 8-byte block from source into result under the given IV; with a zero IV
     * this is the same as a single ECB block.
     */
    public void DES2CBCEncryptRound(byte[] 	 iv,
                                    byte []         source,
                                    short               s_offset,
                                    byte []         result,
                                    short               r_offset,
                                    SecretKey key)
            throws java.security.InvalidKeyException,
            javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException,
            InvalidAlgorithmParameterException	{
        IvParameterSpec ivSpec = new IvParameterSpec (iv);
        desedeCipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                ivSpec);


        desedeCipher.doFinal (source,   // originale
                s_offset, // offset
                BLOCK_SIZE, // taille à crypter
                result,                      // buffer in sortie
                r_offset);										// offset
    }


    /**
     * CBC with a zero IV over a single block gives the same result as ECB, which is how this and
     * the other ECB-named methods get ECB behaviour from CBC ciphers.
     */
    public void DES2ECBDecryptBlock(byte[] buf, short bufOffset, SecretKey key) throws java.security.InvalidKeyException, javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException, java.security.InvalidAlgorithmParameterException {
        IvParameterSpec ivSpec = new IvParameterSpec(StaticData.ZERO_BUFFER);
        desedeCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        desedeCipher.doFinal(buf, bufOffset, BLOCK_SIZE, buf, bufOffset);

    }

    public void DES2ECBEncryptBlock(
            byte []         buf,
            short           bufOffset,
            SecretKey key)
            throws javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException,
            java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {

        IvParameterSpec ivSpec = new IvParameterSpec(StaticData.ZERO_BUFFER);

        desedeCipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                ivSpec);


        desedeCipher.doFinal (buf,      // originale
                bufOffset,    // offset
                BLOCK_SIZE,   // taille à crypter
                buf,            // buffer in sortie
                bufOffset);  // offset
    }

    /**
     * Single-DES encryption of one block in place; the output is E(block XOR iv), which
     * GenerateDES2CBCCriptogram relies on for chaining.
     */
    public void DESCBCCipherBlock(
            byte []         buf,
            short           bufOffset,
            byte []         iv,
            SecretKey key)
            throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException,
            javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException
    {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        desCipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                ivSpec);


        desCipher.doFinal (buf,      // originale
                bufOffset,    // offset
                BLOCK_SIZE,   // taille à crypter
                buf,            // buffer in sortie
                bufOffset);  // offset
    }

    public void DESCBCEncryptRound(
            byte []         iv,
            byte []         source,
            short               s_offset,
            byte []     result,
            short               r_offset,
            SecretKey key)
            throws java.security.InvalidKeyException,
            javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException,
            InvalidAlgorithmParameterException	{

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        desCipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                ivSpec);


        desCipher.doFinal (source,			// originale
                s_offset,			// offset
                BLOCK_SIZE,			// taille à crypter
                result,											// buffer in sortie
                r_offset);										// offset
    }

    public void DESECBCipherBlock(
            byte []         buf,
            short           bufOffset,
            SecretKey key)
            throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException,
            javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException
    {
        IvParameterSpec ivSpec = new IvParameterSpec(StaticData.ZERO_BUFFER);
        desCipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                ivSpec);



        desCipher.doFinal (buf,      // originale
                bufOffset,    // offset
                BLOCK_SIZE,   // taille à crypter
                buf,            // buffer in sortie
                bufOffset);  // offset
    }

    public void	DESECBDecipherBlock(
            byte []         buf,
            short           bufOffset,
            SecretKey key)
            throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException,
            javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException
    {

        IvParameterSpec ivSpec = new IvParameterSpec(StaticData.ZERO_BUFFER);
        desCipher.init(
                Cipher.DECRYPT_MODE,
                key,
                ivSpec);



        desCipher.doFinal (buf,      // originale
                bufOffset,    // offset
                BLOCK_SIZE,   // taille à crypter
                buf,            // buffer in sortie
                bufOffset);  // offset
    }

    /**
     * Appends 0x80, then zeros up to the next multiple of 8, and returns the padded length.
     * Example: length 12 puts 0x80 at 12, zeros at 13 to 15 and returns 16; length 16 adds a whole
     * block and returns 24. The buffer needs room for up to 8 extra bytes.
     */
    public short DESPadISO9797(byte[] buf, short length) {
        short len = length;
        buf[len] = (byte)0x80;
        while (((byte)++len & (short)0x7) != 0) buf[len] = 0;
        return len;
    }

    /**
     * Retail MAC: single-DES CBC over the padded message with getSessionKeyL(), then the last
     * block is decrypted with getSessionKeyR() and re-encrypted with getSessionKeyL(). The input
     * is copied first, so msgIn is never padded in place and msgOut may overlap it. It always
     * writes 8 bytes and returns 8.
     */
    public short GenerateISO9797Alg3MAC(
            short           length,
            byte []         IV,
            byte []         msgIn,
            byte []     msgOut,
            short               offset,
            short               msgOutOffset)
            throws  java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException,
            javax.crypto.ShortBufferException,
            javax.crypto.IllegalBlockSizeException,
            javax.crypto.BadPaddingException	{

        // length plus 9 covers the worst-case padding of 8 bytes; for 65 bytes this is 74, and
        // padding brings the length to 72.
        final short tlc = (short)(length + 9);
        byte[] tmp = new byte[tlc] ;

        System.arraycopy(msgIn, offset, tmp, 0, length);
        length = DESPadISO9797(tmp, length);

        offset = 0;
        // Do the mac:
        byte[] encoded = new byte[8];
        GenerateDES2CBCCriptogram(length, IV, dynamicData.getSessionKeyL(), encoded, tmp);
        DESECBDecipherBlock(encoded, (short)0, dynamicData.getSessionKeyR());
        DESECBCipherBlock(encoded, (short)0, dynamicData.getSessionKeyL());

        System.arraycopy(encoded, offset, msgOut, msgOutOffset, BLOCK_SIZE);

        return (short) BLOCK_SIZE;
    }

    /**
     * Builds the 12-byte MAC input right after the stored cryptogram, MACs it, writes the MAC over
     * those same appended bytes and compares its first 4 bytes with
     * autData[autOffset..autOffset+4). It returns false at the first differing byte.
     */
    public boolean authenticateARPC(byte[] autData, short autOffset ) throws ISOException {
        short cryIdx  = dynamicData.getCryptogram();
        /*
         * Build in the transient buffer
         *		cryptogram (8B) || autData[4..8] (4B)
         * and calculate the MAC on these 12 bytes
         */

        System.arraycopy(autData, autOffset + 4, dynamicData.transientData, cryIdx + AC_SIZE, 4);
        // These 4 zeros lie outside the 12 MACed bytes, and the 8-byte MAC written at cryIdx + 8
        // then overwrites them.
        SharedUtils.arrayFill(dynamicData.transientData, cryIdx + AC_SIZE + 4, (byte) 0, 4);

        try {
            GenerateISO9797Alg3MAC(ARPC_CSU_IN_SIZE, StaticData.ZERO_BUFFER, dynamicData.transientData, dynamicData.transientData,
                    cryIdx, (short) (cryIdx + AC_SIZE));
        } catch (InvalidKeyException e) {
            Log.d("lorveLioHCE", e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (InvalidAlgorithmParameterException e) {
            Log.d("lorveLioHCE", e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (ShortBufferException e) {
            Log.d("lorveLioHCE", e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (IllegalBlockSizeException e) {
            Log.d("lorveLioHCE", e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        } catch (BadPaddingException e) {
            Log.d("lorveLioHCE", e.getMessage());
            throw new ISOException(SW_UNKNOWN);
        }

        // Compare the calculated MAC with the received one
        for (short i=0; i<4; i++) {
            if (autData[(short) (i+autOffset)] != dynamicData.transientData[(short) (i+cryIdx + AC_SIZE)]) {
                return false;
            }
        }
        return true;
    }

/**
 * @desc
 * Take the PIN Block from APDU, decrypt it and put the result in PIN.
 */
public void  decryptAndUpdatePIN(
        APDU       apdu,
        SCOwnerPIN pin)
        throws ISOException, InvalidAlgorithmParameterException {

    // The cryptogram is copied to the work area because generateSessionKey overwrites byte 2 of
    // its source block, which would otherwise damage the stored cryptogram.
    System.arraycopy(
            dynamicData.transientData,
            dynamicData.getCryptogram(),
            dynamicData.transientData,
            dynamicData.getBufIdx(),
            BLOCK_SIZE);


    /* Generate the session key for decrypt the PIN
     */
    try {
        // Writes a 16-byte key K1 K2 at bufIdx + 8 to bufIdx + 23, derived with MKeySMC from the
        // copied cryptogram.
        generateSessionKey(
                dynamicData.transientData,
                dynamicData.getBufIdx(),
                dynamicData.transientData,
                (short) (dynamicData.getBufIdx() + BLOCK_SIZE),
                staticData.MKeySMC);

        //Establish the session key: the double-length key K1 K2 taken as K1 K2 K1
        System.arraycopy(dynamicData.transientData, (short) (dynamicData.getBufIdx() + BLOCK_SIZE),
                dynamicData.transientData, (short) (dynamicData.getBufIdx() + 3 * BLOCK_SIZE), BLOCK_SIZE);
        // Reads 24 bytes from bufIdx + 8, which is K1 K2 followed by the K1 copy just placed at
        // bufIdx + 24.
        DESedeKeySpec sessionKeySpec = new DESedeKeySpec(
                dynamicData.transientData,
                (short) (dynamicData.getBufIdx() + BLOCK_SIZE));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey sessionKey = keyFactory.generateSecret(sessionKeySpec);



        // decrypt the encrypted PIN field
        DES2CBCDecryptBuffer(
                StaticData.ZERO_BUFFER,
                apdu.getBuffer(),
                (short)(APDUHelper.getData(apdu)+3),
                (byte)(apdu.getBuffer()[APDUHelper.getData(apdu) + 1] - 9),
                sessionKey);

    }catch(InvalidKeyException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (NoSuchAlgorithmException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (InvalidKeySpecException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (ShortBufferException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (IllegalBlockSizeException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (BadPaddingException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    }

    // check PIN Block Format.
    // Ignore padding for simplicities
    short cardData = APDUHelper.getData(apdu);
    // The first decrypted byte must have high nibble 2 and the eighth must have low nibble F;
    // otherwise the PIN is left unchanged and SW_CONDITIONS_NOT_SATISFIED is thrown.
    if (((byte)(apdu.getBuffer()[(short)(cardData + 3)]
            & (byte)0xF0) != (byte)0x20)
            || ((byte)(apdu.getBuffer()[(short)(cardData + 3 + BLOCK_SIZE - 1)]
            & (byte)0x0F) != (byte)0x0F))
        throw new ISOException(SW_CONDITIONS_NOT_SATISFIED);

    /* set the new pin value from apdu.
     * PIN Starts at data + 3, it is 8 byte long */
    pin.setPIN(
            apdu.getBuffer(), (short)(APDUHelper.getData(apdu)+3), (short)BLOCK_SIZE);

}

		/*
		 * @desc Generate the 8 byte cryptogram as MAC of 65 bytes of input data
		 */
public void generateCryptogram(byte[] CDOLData, short len,	byte[] icc,	byte offset) throws ISOException 	{
    try {
        // Here len is the read offset into CDOLData and offset is the write offset into icc; the
        // 8-byte MAC lands at icc[offset].
        GenerateISO9797Alg3MAC(CRYPTOGRAM_IN_SIZE, StaticData.ZERO_BUFFER, CDOLData, icc, len, offset);
    } catch(InvalidKeyException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (InvalidAlgorithmParameterException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (ShortBufferException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (IllegalBlockSizeException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (BadPaddingException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    }
}

	/*
	 * @desc Derive a 16 byte key with odd parity from the 8 bytes at src_offset
	 */
public void generateSessionKey(byte[] src,short src_offset, byte[] dst,short dst_offset,SecretKey ekey) throws ISOException {
    // The two halves come from the same source block with byte 2 forced to 0xF0 and then 0x0F,
    // each encrypted once under ekey. src is changed and keeps 0x0F at src_offset + 2, so callers
    // copy the block first or restore the byte afterwards.
    src[(short)(src_offset + 2)] = (byte)0xf0;
    try
    {
        DES2CBCEncryptRound(StaticData.ZERO_BUFFER,
                src, src_offset,
                dst, dst_offset,
                ekey);

        src[(short)(src_offset + 2)] = (byte)0x0f;
        DES2CBCEncryptRound(StaticData.ZERO_BUFFER,
                src, src_offset,
                dst, (short)(dst_offset+8),
                ekey);

        // BLOCK_SIZE << 1 gives 16, so parity is fixed over both halves.
        setParity(dst, dst_offset, (byte)(BLOCK_SIZE << 1));
    } catch(InvalidKeyException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (ShortBufferException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (IllegalBlockSizeException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (BadPaddingException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (InvalidAlgorithmParameterException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    }
}


/**
 * Fills theBuffer[0..128) as header, 8 random bytes, optional 29 signature bytes, 0xBB padding, a
 * SHA-1 digest and a trailer byte, then RSA-processes it into dynamicData.dataAuthBuffer[0..128).
 * theBuffer must hold at least 128 bytes and dataAuthBuffer at least 512. It returns the result
 * length, 128.
 */
public short internalAuthenticate(byte[] buffer, byte[] theBuffer, byte[] signature, short sigOffset) throws ISOException {

    /*
     * Clear the buffer.
     * Build the INTERNAL AUTHENTICATION ISO data
     */
    if(buffer != null)
        System.arraycopy(buffer, 0, theBuffer, (short)107, (short)4);
    else
        System.arraycopy(theBuffer, 5, theBuffer, (short)107, (short)4);

    // The 4 bytes are saved at 107 before this fill because, when buffer is null, they are read
    // from theBuffer[5..9), which the fill would overwrite.
    SharedUtils.arrayFill(theBuffer, (short) 0, (byte)0xbb, (short)107);

    // FORMAT 1 byte
    theBuffer[(short)0] = (byte)0x6a;

    // Bytes 0 to 4 form a fixed header; byte 3 holds the data length, which is 9 for the marker
    // plus 8 random bytes, or 38 when a signature is added.
    theBuffer[(short)1] = (byte)0x05;

    theBuffer[(short)2] = (byte)0x01;

    // data length
    theBuffer[(short)3] = (byte)9;

    // X'08'length
    theBuffer[(short)4] = (byte)8;

    // Fresh random bytes for every call, taken from the shared SecureRandom that setSeed can feed.
    byte[] undetNum = new byte[8];
    random.nextBytes(undetNum);
    System.arraycopy(undetNum, 0, theBuffer, (short)5, (short)8);

    // The 29 bytes occupy 13 to 41, replacing part of the 0xBB fill.
    if(signature != null) {
        theBuffer[(short)3] += 29;
		/*
		 * Append the 29 signature bytes to the buffer
		 */
        System.arraycopy(signature, sigOffset, theBuffer, (short) (13), (short) 29);

    }

    // Calculate the SHA-1 of the 110 bytes from offset 1
    byte[] SHABuffer = new byte[110];

    // The hash covers bytes 1 to 110, including the 4 bytes saved at 107, and those bytes are then
    // overwritten by the 20-byte digest at 107 to 126.
    System.arraycopy(theBuffer, 1, SHABuffer, 0, (byte)110);

    byte[] SHAOutput = sha1.digest(SHABuffer);

    // The digest is staged at dataAuthBuffer[492..512); the RSA output written from offset 0 is
    // 128 bytes long, so it does not reach the copy.
    System.arraycopy(SHAOutput, 0, dynamicData.dataAuthBuffer, (short)492, (byte)sha1.getDigestLength());

    // Hash into the buffer at 107
    System.arraycopy(dynamicData.dataAuthBuffer, (short)492, theBuffer, (short)107, (byte)sha1.getDigestLength());
        /*
     * Last POS object is TRAILER
     */
    theBuffer[127] = (byte)0xBC;

    // The 128-byte length matches a 1024-bit modulus, which the raw NoPadding cipher needs in
    // full.
    rsaEncipher(theBuffer, (short)0, (short)128, dynamicData.dataAuthBuffer, (short)0);

    return (short)128;
}


/**
 * Raw RSA with the private CRT key from staticData: with NoPadding, encrypting with a private key
 * is a plain modular exponentiation, which is the signing step. Every failure maps to
 * SW_SECURITY_STATUS_NOT_SATISFIED.
 */
public void	rsaEncipher(

        byte[] 				pPlainData,
        int					theOffsetD,
        int					theLength,
        byte[] 				pCipherText,
        int					theOffsetCT
)		throws ISOException {

    try {
        cipherRSA.init(Cipher.ENCRYPT_MODE, staticData.rsaKey);

        cipherRSA.doFinal(pPlainData, theOffsetD, theLength,	pCipherText, theOffsetCT);

    } catch (ShortBufferException e) {
        throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
    } catch (IllegalBlockSizeException e) {
        throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
    } catch (BadPaddingException e) {
        throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
    } catch (InvalidKeyException e) {
        throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
    }
}

/*
	 * Set Odd parity
	 */
public void setParity(byte []		buffer,	short  				offset,	byte				blockLen) {
    // Sets each byte to odd parity by flipping bit 0 when the count of set bits is even. Example:
    // 0x00 has none, parity stays 1 and it becomes 0x01; 0x01 has one, parity becomes 0 and it is
    // unchanged.
    for (short i = offset; i < (short)(offset + blockLen); i++) {
        byte parity = (byte)0x01;

        for (byte j = 0; j < 8; j++) {
            // Sign extension from the shift does not matter because only bit 0 is kept for j from
            // 0 to 7.
            byte bit = (byte)((buffer[i] >> j) & (byte)0x01);
            parity ^= bit;
        }

        buffer[i] ^= parity;
    }

}

/**
 * Packs exactly 8 bytes into a long seed; fewer bytes make getLong underflow and more make put
 * overflow.
 */
public void setSeed(byte[] buf, int offset, int length) {
    ByteBuffer b = ByteBuffer.allocate(8);
    b.put(buf, offset, length);
    b.flip();
    random.setSeed(b.getLong());
}

/**
 * Checks the 4-byte MAC of a secure-messaging command. The 8-byte block kept at
 * transientData[11..19) is the chaining value, and after a successful check it is replaced with
 * the new MAC, so each command chains from the last one. On a mismatch, bit 0x02 of staticData.CVR
 * is set and SW_SECURITY_STATUS_NOT_SATISFIED is thrown.
 */
public void validateSM(APDU apdu) throws ISOException {
    short aux = dynamicData.getBufIdx();

    System.arraycopy(dynamicData.transientData, 11, dynamicData.transientData, aux, BLOCK_SIZE);

    short auxOff = (short) (aux + 8);
    try {
        // transientData[10] == 2 marks that the session keys already exist, so derivation with
        // MKeySMI and storeSessionKeys run only once until that byte changes.
        if (dynamicData.transientData[10] != 2) {
            generateSessionKey(dynamicData.transientData, aux, dynamicData.transientData, auxOff, staticData.MKeySMI);
            dynamicData.storeSessionKeys(dynamicData.transientData,auxOff);
            dynamicData.transientData[10] = 2;

            // Puts back byte 2 of the block, which generateSessionKey changed, using the matching
            // byte of the cryptogram.
            dynamicData.transientData[(short) (aux + 2)] = dynamicData.transientData[(short) (dynamicData.getCryptogram() + 2)];
        }

        /*
         * MAC over the block, the APDU header and the data;
         * the expected MAC is taken from the APDU data
         */
        byte tag = apdu.getBuffer()[APDUHelper.getData(apdu)];

        // The 4-byte header goes straight after the 8-byte block, overwriting the derived key
        // bytes, which have already been stored.
        System.arraycopy(apdu.getBuffer(), 0, dynamicData.transientData, auxOff, 4);

        short macLength;
        short offset;

        // With tag 0x8E the data field holds only the MAC, so 12 bytes (block plus header) are
        // MACed and the expected MAC starts after its tag and length. Otherwise the header is
        // padded to 8 and the first data object (tag, length L, value) follows at aux + 16.
        // Example: L = 5 copies 7 bytes, MACs 23 bytes, and reads the MAC at data + 9.
        if (tag == (byte) 0x8E) {
            macLength = 12;
            offset = 2;

        } else {
            System.arraycopy(APDU_HEADER_PAD, 0,  dynamicData.transientData, (short) (auxOff + 4), 4);
            System.arraycopy(apdu.getBuffer(), APDUHelper.getData(apdu), dynamicData.transientData, (short) (aux + 12 + 4), (short) (apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + 1)] + 2));

            macLength = (short) (apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + 1)] + 6 + 12);
            offset = (short) (apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + 1)] + 4);
        }

        // The MAC is written over the chaining block at aux, which is what is compared and later
        // copied back.
        GenerateISO9797Alg3MAC(
                macLength,
                StaticData.ZERO_BUFFER,
                dynamicData.transientData,
                dynamicData.transientData,
                aux,
                aux);
        /*
			 * Check the result
			 */
        for (byte i = 0; i < 4; i++) {

            if (dynamicData.transientData[(short) (aux + i)]
                    != apdu.getBuffer()[(short) (APDUHelper.getData(apdu) + offset + i)]) {
						/*
						 * Secure messaging exception
						 */
                staticData.CVR |= 0x02;
                throw new ISOException(SW_SECURITY_STATUS_NOT_SATISFIED);
            }
        }
    } catch (InvalidKeyException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (ShortBufferException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (IllegalBlockSizeException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (BadPaddingException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    } catch (InvalidAlgorithmParameterException e) {
        Log.d("lorveLioHCE", e.getMessage());
        throw new ISOException(SW_UNKNOWN);
    }

    // Copy the block back to offset 11
    System.arraycopy(dynamicData.transientData, aux, dynamicData.transientData, 11, BLOCK_SIZE );

}


/**
 * Despite the name, each step is single-DES via DESCBCCipherBlock: the previous output is passed
 * as IV, so every block is encrypted after XOR with it, and only the final block is returned.
 * length should be a multiple of 8, as DESPadISO9797 output is; a length of 0 returns the IV.
 */
public void GenerateDES2CBCCriptogram(
        short		length,
        byte[]	    IV,
        SecretKey key,
        byte[]	    Output,
        byte[]		Input)
        throws InvalidKeyException,
        InvalidAlgorithmParameterException,
        IllegalBlockSizeException,
        ShortBufferException,
        BadPaddingException {

    byte[]	data		= new byte[BLOCK_SIZE];
    byte[]	tmp	        = new byte[BLOCK_SIZE];
    byte[]	feedBack	= new byte[BLOCK_SIZE];

    // copy the IV in feedback
    System.arraycopy(IV, 0, feedBack, 0, BLOCK_SIZE);
    System.arraycopy(IV, 0, tmp, 0, BLOCK_SIZE);

    // Do the cripto
    for (int i=0; i<length; i += BLOCK_SIZE) {
				/*
				 * Load the data to XOR
				 */
        System.arraycopy(Input, i, data, 0, BLOCK_SIZE);
        DESCBCCipherBlock(data, (short)0, feedBack, key);

        System.arraycopy(data, 0, feedBack, 0, BLOCK_SIZE);
        System.arraycopy(data, 0, tmp, 0, BLOCK_SIZE);
    }

    // copy the result
    System.arraycopy(tmp, 0, Output, 0, BLOCK_SIZE);
}
}
