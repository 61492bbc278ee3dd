package br.com.lorvelio.jiemvapplet;

import android.content.Context;
import android.util.Log;

import br.com.lorvelio.jiemvapplet.util.HexString;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class used to store relevant card data when a transaction is finalised.
 * Its mostly a compilation of data gathered during the transaction
 * processing.
 */
public class TxUniqueData implements Serializable{

    /**
     * Values returned by getOutcomeItem. OUTCOME_UNKNOWN is the -1 it returns when no CID test
     * matches.
     */
    public static final int OUTCOME_ONLINE = 0;
    public static final int OUTCOME_ONLINE_CMV = 1;
    public static final int OUTCOME_OFFLINE = 2;
    public static final int OUTCOME_DENIED = 3;
    public static final int OUTCOME_UNKNOWN = -1;
    private byte[] amount = new byte[6];
    private byte[] amountOther = new byte[6];
    private byte[] tvr = new byte[5];
    private byte[] txDate = new byte[3];
    private byte[] sequenceCounter = new byte[3];
    private byte[] cryptogram = new byte[8]; // the crypto
    private byte[] cvr = new byte[5];
    private boolean cdaPerformed = false;
    private short cid;
    private Date creationDate;

    private String offlineApprovedText;
    private String onlineApprovedText;
    private String deniedText;
    private String onlinePinText;


    /**
     * firstGACIn must hold at least 28 bytes: amount 0-5, amountOther 6-11, TVR 14-18, date 21-23
     * and sequence counter 25-27. appData must hold at least 33 bytes, and with CDA auxCrypto must
     * hold at least 8.
     */
    public TxUniqueData(Context context, byte[] firstGACIn, byte[] appData, byte[] auxCrypto, boolean isCdaPerformed) {
        System.arraycopy(firstGACIn, 0, amount, 0, 6);
        System.arraycopy(firstGACIn, 6, amountOther, 0, 6);
        System.arraycopy(firstGACIn, 14, tvr, 0, 5);
        System.arraycopy(firstGACIn, 21, txDate, 0, 3);
        System.arraycopy(firstGACIn, 25, sequenceCounter, 0, 3);

        // No CDA: cryptogram is taken from the application data
        if (!isCdaPerformed) {
            // The short takes the sign-extended byte, so 0x80 is stored as -128. The is...() tests
            // mask and cast back to byte, so they still match.
            cid = appData[5];
            System.arraycopy(appData, 28, cvr, 0, 5);
            System.arraycopy(appData, 14, cryptogram, 0, 8);
        }
        // CDA: cryptogram is supplied separately
        else {
            cid = appData[6]; // left aligned (it is one byte)
            System.arraycopy(appData, 28, cvr, 0, 5);
            if (cryptogram != null)
                System.arraycopy(auxCrypto, 0, cryptogram, 0, cryptogram.length);
            cdaPerformed = true;
        }

        // Current date
        creationDate = new Date();
        // TODO : externalise those values
        offlineApprovedText = "Offline approved";
        onlineApprovedText = "Online approved";
        deniedText = "Transaction Denied";
        onlinePinText = "Online PIN";
    }

    /**
     * Returns the transaction amount formatted as Brazilian real.
     */
    public String getAmount() {
        // The six amount bytes are read as BCD. 00 00 00 01 23 45 gives "000000012345", then
        // 12345, then 123.45 after the divide, shown as R$ 123,45. A nibble above 9 makes
        // parseDouble throw.
        double amount = Double.parseDouble(HexString.hexifyByteArray(this.amount));
        amount = amount / 100;
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(amount);
    }

    /**
     * Returns the generated cryptogram.
     */
    public String getCryptogram() {
        return HexString.hexifyByteArray(cryptogram);
    }

    public Date getCurrentDAte() {
        return this.creationDate;
    }

    /**
     * Returns the formatted CVM performed during the transaction. At present
     * this only shows when Online PIN is performed, otherwise null.
     */
    public String getFormattedCVM() {
        if (isOnlinePINCVM())
            return onlinePinText;
        return null;
    }

    /**
     * Returns the creation date and time as "dd/MM/yy - HH:mm".
     */
    public String getFormattedCurrDate() {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe. The
        // device default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy - HH:mm");
        return sdf.format(creationDate);
    }

    /**
     * Returns the transaction date in application default
     */
    public String getFormattedDate() {
        // Formatted from creationDate, the time this object was built, not from txDate.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        return sdf.format(creationDate);
    }

    /**
     * Returns the transaction time in application default timezone.
     */
    public String getFormattedTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(creationDate);
    }

    /**
     * Returns a formatted string for displaying basic transaction data.
     */
    public String getFormattedToTxView() {
        String ret = getFormattedCurrDate() + " - ";
        ret += getAmount();
        return ret;
    }

    /**
     * Returns a constant used for identifying the outcome.
     * This is best used in switch. Otherwise use one oh isXXXX() functions.
     *
     * @return One of four options
     * OUTCOME_ONLINE = 0;
     * OUTCOME_ONLINE_CMV = 1;
     * OUTCOME_OFFLINE = 2;
     * OUTCOME_DENIED = 3;
     * or -1 when unknown
     */
    public int getOutcomeItem() {
        // Order matters. A CID with both 0x40 and 0x80 set reports offline. The online PIN bit
        // only splits online approvals.
        if (isOfflineApproved())
            return OUTCOME_OFFLINE;
        if (isOnlineApproved()) {
            if (isOnlinePINCVM())
                return OUTCOME_ONLINE_CMV;
            return OUTCOME_ONLINE;
        }
        if (isDenied())
            return OUTCOME_DENIED;
        return OUTCOME_UNKNOWN;

    }

    public String getTxDate() {
        return HexString.hexifyByteArray(txDate);
    }

    /**
     * Only a CID of exactly zero counts as denied. Any other value without bit 0x40 or 0x80 is
     * unknown.
     */
    public boolean isDenied() {
        return cid == 0;
    }

    public boolean isOfflineApproved() {
        return (byte) (cid & 0x40) == 0x40;
    }

    public boolean isOnlineApproved() {
        return (byte) (cid & 0x80) == (byte) 0x80;
    }

    /**
     * Checks the online PIN bit in the third TVR byte.
     */
    public boolean isOnlinePINCVM() {
        return (byte) (tvr[2] & 0x04) == 0x04;
    }

    public void log() {
        Log.d("lorveLioHCE", "TxUniqueId: ");
        Log.d("lorveLioHCE", "amount: " + HexString.hexifyByteArray(amount));
        Log.d("lorveLioHCE", "amount, Other: " + HexString.hexifyByteArray(amountOther));
        Log.d("lorveLioHCE", "TVR: " + HexString.hexifyByteArray(tvr));
        Log.d("lorveLioHCE", "Date: " + HexString.hexifyByteArray(txDate));
        Log.d("lorveLioHCE", "CID: " + cid);
        Log.d("lorveLioHCE", "CVR: " + HexString.hexifyByteArray(cvr));
        Log.d("lorveLioHCE", "Crypto: " + HexString.hexifyByteArray(cryptogram));
        Log.d("lorveLioHCE", "Formatted date: " + this.getFormattedCurrDate());
        Log.d("lorveLioHCE", "CDA tx: " + cdaPerformed);
    }


    /**
     * Uses the same check order as getOutcomeItem, so both report the same outcome.
     */
    public String getFormattedOutcome() {
        if (isOfflineApproved()) return offlineApprovedText;
        if (isOnlineApproved()) return onlineApprovedText;
        if (isDenied()) return deniedText;
        return "Unkwnown outcome";
    }

}
