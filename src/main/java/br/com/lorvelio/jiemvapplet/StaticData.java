/*
 * Holds the card's persistent state: counters, offline limits and amounts, status bytes, and three
 * double-length DES master keys plus an RSA private CRT key. The class is Serializable so this
 * state can be saved across sessions. buildKeys turns 48 raw bytes into the three triple-DES keys.
 * The RSA key is built lazily by buildCRTKey only after both CRT parts have been set through
 * setCRTKeyDPDQ and setCRTKeyPQU.
 */
package br.com.lorvelio.jiemvapplet;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class StaticData implements Serializable {
    // the zero block
    public final static byte[] ZERO_BUFFER = {0, 0, 0, 0, 0, 0, 0, 0};

    public final static byte ISSUER_AUTH_NOT_PERFORMED = (byte) (0x01);

    public final static byte GO_ONLINE_NEXT_TRANSACTION = (byte) (0x01 << 4);

    /**
     * Same bit value as ISSUER_AUTH_NOT_PERFORMED; the two differ only by name.
     */
    public final static byte ISSUER_AUTH_FAILED_MASK = (byte) (1);

    public final static byte ISSUER_SCRIPT_FAILED_MASK = (byte) (1 << 1);

    public final static byte LAST_ONLINE_FAILED_MASK = (byte) (1 << 2);

    public final static byte LAST_OFFLINE_FAILED_MASK = (byte) (1 << 3);

    public byte status;

    //ATC
    public short ATC;

    public SecretKey MKey;
    public SecretKey MKeySMI;
    public SecretKey MKeySMC;

    /**
     * Stays null until buildCRTKey succeeds; rsaEncipher in SecurityModule uses it directly.
     */
    public RSAPrivateCrtKey rsaKey;

    private byte[] crtDPDQBytes;
    private byte[] crtPQUBytes;

    /* *
     * offline transaction records
     */
    public short lowerOffTCounterLimit;
    public short upperOffTCounterLimit;
    public short offTransactionCounter;

    /**
     * Amounts are fixed 6-byte fields.
     */
    public byte[] lowerOffAmountLimit = new byte[6];
    public byte[] upperOffAmountLimit = new byte[6];
    public byte[] offTransactionAmount = new byte[6];

    //NUM SCRIPT PROCESSED
    public short numProcessedScripts;

    //STATUS BITS
    public byte CVR;


    public byte CVR2;

    //LAST ATC
    public short LATC;

    /**
     * Does nothing if the key already exists or either CRT part is missing, so a later change to
     * the parts is ignored once the key is built. publicKey is parsed as a decimal BigInteger, and
     * a bad spec becomes SW_CONDITIONS_NOT_SATISFIED.
     */
    public void buildCRTKey(String publicKey) throws ISOException {
        if (rsaKey == null) {
            if (crtPQUBytes != null && crtDPDQBytes != null) {
                try {
                    RSACRTHelper rsacrtHelper = new RSACRTHelper();
                    rsacrtHelper.initializePQU(crtPQUBytes, (byte) 0, (short) crtPQUBytes.length);
                    rsacrtHelper.initializeDPDQ(crtDPDQBytes, (byte) 0, (short) crtDPDQBytes.length);
                    rsacrtHelper.makeBigIntegers(new BigInteger(publicKey));
                    RSAPrivateCrtKeySpec rsaKeySpec = rsacrtHelper.getKeySpec();
                    rsaKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(rsaKeySpec);
                } catch (InvalidKeySpecException exc) {
                    throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                } catch (NoSuchAlgorithmException exc) {
                    throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                }
            }
        }
    }

    /**
     * Keeps a private copy of the bytes; offset is a byte, so it can reach at most 127.
     */
    public void setCRTKeyDPDQ(byte[] buffer, byte offset, short length) throws ISOException {
        crtDPDQBytes = new byte[length];
        System.arraycopy(buffer, offset, crtDPDQBytes, 0, length);
    }

    public void setCRTKeyPQU(byte[] buffer, byte offset, short length) throws ISOException {
        crtPQUBytes = new byte[length];
        System.arraycopy(buffer, offset, crtPQUBytes, 0, length);
    }

    /**
     * Reads 48 bytes as three 16-byte keys K1 K2 and expands each to K1 K2 K1 so DESede runs as
     * two-key triple DES. The keys at +0, +16 and +32 become MKey, MKeySMI and MKeySMC in that
     * order, and the 24-byte scratch array is reused for all three.
     */
    public void buildKeys(byte[] keyBytes, short keyBytesOffset) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException {
        byte[] threeKeyBytes = new byte[24];
        System.arraycopy(keyBytes, keyBytesOffset, threeKeyBytes, 0, 16);
        System.arraycopy(keyBytes, keyBytesOffset, threeKeyBytes, 16, 8);
        DESedeKeySpec threeKeySpec = new DESedeKeySpec(threeKeyBytes, 0);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        this.MKey = keyFactory.generateSecret(threeKeySpec);
        System.arraycopy(keyBytes, keyBytesOffset + 16, threeKeyBytes, 0, 16);
        System.arraycopy(keyBytes, keyBytesOffset + 16, threeKeyBytes, 16, 8);
        threeKeySpec = new DESedeKeySpec(threeKeyBytes, 0);
        this.MKeySMI = keyFactory.generateSecret(threeKeySpec);
        System.arraycopy(keyBytes, keyBytesOffset + 32, threeKeyBytes, 0, 16);
        System.arraycopy(keyBytes, keyBytesOffset + 32, threeKeyBytes, 16, 8);
        threeKeySpec = new DESedeKeySpec(threeKeyBytes, 0);
        this.MKeySMC = keyFactory.generateSecret(threeKeySpec);
    }
}
