package br.com.lorvelio.jiemvapplet;

import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * Holds the CRT parts of a 1024-bit RSA key and derives the remaining parts from them.
 */
public final class RSACRTHelper {

    /**
     * Modulus length in bytes. Each prime and each prime exponent takes half of it, 64 bytes.
     */
    public static final short EMV_RSA_MODULUS_SIZE = 128;

    BigInteger primeExponent1;
    BigInteger primeExponent2;
    BigInteger prime1;
    BigInteger prime2;
    BigInteger crtCoefficient;
    BigInteger publicExponent;
    BigInteger privateExponent;
    BigInteger modulus;
    BigInteger totient;

    private byte[] dpDqBytes;
    private byte[] pqUBytes;

    private short copyDpPart(byte[] data, short offset) throws ISOException {
        if (!this.isInitialized())
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        // The first 64 bytes of the DPDQ component are the first prime exponent. The component
        // must hold at least 128 bytes, or this throws.
        System.arraycopy(dpDqBytes, 0, data, offset, EMV_RSA_MODULUS_SIZE / 2);
        return EMV_RSA_MODULUS_SIZE / 2;
    }

    private short copyDqPart(byte[] data, short offset) throws ISOException {
        if (!this.isInitialized())
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        System.arraycopy(dpDqBytes, EMV_RSA_MODULUS_SIZE / 2, data, offset, EMV_RSA_MODULUS_SIZE / 2);
        return EMV_RSA_MODULUS_SIZE / 2;
    }

    private short copyPrime1(byte[] data, short offset) throws ISOException {
        if (!this.isInitialized())
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        // The PQU component holds prime1 then prime2, 64 bytes each. Bytes after 128 are never
        // read, because the coefficient is recomputed.
        System.arraycopy(pqUBytes, 0, data, offset, EMV_RSA_MODULUS_SIZE / 2);
        return EMV_RSA_MODULUS_SIZE / 2;
    }

    private short copyPrime2(byte[] data, short offset) throws ISOException {
        if (!this.isInitialized())
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        System.arraycopy(pqUBytes, EMV_RSA_MODULUS_SIZE / 2, data, offset, EMV_RSA_MODULUS_SIZE / 2);
        return EMV_RSA_MODULUS_SIZE / 2;
    }


    /**
     * Clear the key object by deleting all of the key data.
     */
    public void clearKey() {
        dpDqBytes = null;
        pqUBytes = null;
    }

    /**
     * Return the CRT key specification built from the derived key components.
     *
     * @return the CrtKeys
     * @throws ISOException
     */
    public RSAPrivateCrtKeySpec getKeySpec() throws ISOException {
        if (!this.isInitialized())
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        // The BigInteger fields stay null until makeBigIntegers has run, so calling this earlier
        // yields a spec with null parts.
        return new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, prime1, prime2, primeExponent1, primeExponent2, crtCoefficient);
    }

    /**
     * function returns the key size in bits
     */
    public short getSize() {
        // 128 bytes * 8 = 1024 bits.
        return (short) (EMV_RSA_MODULUS_SIZE * 8);
    }

    public byte getType() {
        return 0;
    }

    /**
     * Set the DPDQ key component value.
     *
     * @param buffer       the input buffer.
     * @param bOffset      the input buffer offset.
     * @param bLength      the length of the input data.
     * @throws ISOException if the component is already set
     */
    public void initializeDPDQ(byte[] buffer, byte bOffset, short bLength)
            throws ISOException {

        // Each component can be set only once. Call clearKey before replacing it. Because bOffset
        // is a byte, only offsets 0 to 127 work.
        if (dpDqBytes != null)
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        dpDqBytes = new byte[bLength];
        System.arraycopy(buffer, bOffset, dpDqBytes, 0, bLength);
    }

    /**
     * Set the PQU key component value.
     *
     * @param buffer       the input buffer.
     * @param bOffset      the input buffer offset.
     * @param bLength      the length of the input data.
     * @throws ISOException if the component is already set
     */
    public void initializePQU(byte[] buffer, byte bOffset, short bLength)
            throws ISOException {

        if (pqUBytes != null)
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

        pqUBytes = new byte[bLength];
        System.arraycopy(buffer, bOffset, pqUBytes, 0, bLength);
    }

    /**
     * @return true if both the DPDQ and the PQU components have been set
     */
    public boolean isInitialized() {
        return ((dpDqBytes != null)
                && (pqUBytes != null));
    }

    /**
     * Derives modulus, CRT coefficient and private exponent from the stored
     * components and the given public exponent.
     */
    public void makeBigIntegers(BigInteger publicExponent) throws ISOException {
        if (!this.isInitialized())
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        try {
            // One 64-byte buffer is reused, which works because each BigInteger takes its own
            // copy. Signum 1 reads the bytes as unsigned big-endian.
            byte[] ret = new byte[EMV_RSA_MODULUS_SIZE / 2];

            this.copyPrime1(ret, (short) 0);
            this.prime1 = new BigInteger(1, ret);

            this.copyPrime2(ret, (short) 0);
            this.prime2 = new BigInteger(1, ret);

            this.copyDpPart(ret, (short) 0);
            this.primeExponent1 = new BigInteger(1, ret);

            this.copyDqPart(ret, (short) 0);
            this.primeExponent2 = new BigInteger(1, ret);

            this.modulus = this.prime1.multiply(this.prime2);
            // q^-1 mod p, as RSAPrivateCrtKeySpec defines it. For p=11 and q=3 this gives 4, since
            // 3*4=12≡1.
            this.crtCoefficient = this.prime2.modInverse(this.prime1);
            this.totient = (this.prime1.subtract(new BigInteger("1"))).multiply(this.prime2.subtract(new BigInteger("1")));
            this.publicExponent = publicExponent;
            // For p=11 and q=3 the totient is 20, so e=3 gives d=7, since 21≡1 mod 20. This throws
            // if e shares a factor with the totient.
            this.privateExponent = publicExponent.modInverse(this.totient);

        } catch (Exception e) {
            // Any failure, such as a non-invertible value, maps to SW_CONDITIONS_NOT_SATISFIED.
            // Fields assigned before the failure keep their new values.
            throw new ISOException(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }

    }
}
