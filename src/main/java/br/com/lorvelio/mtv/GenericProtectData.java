/*
 * Supplies the push queue credentials. Both methods always throw InvalidKeyException with the same
 * message, so neither ever returns a string, and callers end up in their exception path.
 */
package br.com.lorvelio.mtv;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Stand-in: the push service's queue credentials are hidden by the issuer and are not available
 * to this build, so both calls refuse and the push service stops at its start.
 */
public class GenericProtectData {

    /**
     * Callers must catch every checked exception declared here, although InvalidKeyException is
     * the only one thrown.
     */
    public static String decrypt3DESCred() throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        throw new InvalidKeyException("The push queue credentials are not available");
    }

    /**
     * Has the same contract as decrypt3DESCred: it declares the full set and always throws
     * InvalidKeyException.
     */
    public static String decrypt3DESK() throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        throw new InvalidKeyException("The push queue credentials are not available");
    }
}
