package br.com.lorvelio.jiemvapplet;

import java.io.Serializable;

/**
 *
 * This class implements a general-purpose PIN checker. The
 * PIN consists in a maximum of 8 digits.
 *
 * This class implements a Personal Identification Number (PIN) object.
 *
 */
public class SCOwnerPIN implements Serializable {
    /**
     * byte array containing the PIN data
     */
    public byte[] PIN = new byte[8];

    /**
     * Stores the PTL
     */
    public byte PTL = 0x00;
    /**
     * Stores the number of remaining PIN tries left
     */
    public byte remainingTries = 0;

    public SCOwnerPIN() {
    }

    public boolean check(byte[] pin, short offset, short length)
            throws ISOException {
        // With no tries left, every PIN is rejected and the counter does not go below zero.
        if (remainingTries == 0) return false;
        // Only an exact 8-byte PIN can match. A wrong length still costs a try.
        if (length != PIN.length) {
            // Verification failed
            remainingTries--;
            return false;
        }
        for (short i = 0; i < length; i++)
            if (pin[(short) (offset + i)] != (PIN[i]))
                // Verification failed
            {
                remainingTries--;
                return false;
            }

        // Verification suceeded
        reset();
        return true;
    }

    /**
     * Restores the counter to PTL. With both at their initial 0, check always fails.
     */
    public void reset() {
        if (remainingTries != PTL) {
            remainingTries = PTL;
        }
    }

    /**
     * More than 8 bytes throws. Fewer bytes leave the old trailing bytes in place, and check
     * compares all 8.
     */
    public void setPIN(byte[] pin, short offset, short length) {
        System.arraycopy(pin, offset, PIN, 0, length);
    }
}
