/*
 * Process-wide singleton shared by HceInterface and HceOperation. It holds the handler whose vault
 * is used, the current product, the PPSE answer returned for an exact PPSE select, and the
 * last-operation flag. The answer starts as a fixed table and is replaced whenever a product
 * becomes current. getInstance creates the instance lazily without locking.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Context;

import br.com.lorvelio.jiemvapplet.storage.Product;
import br.com.lorvelio.jiemvapplet.util.SconUtil;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;

import java.util.Arrays;

/**
 * Builds and holds the PPSE response for the current product, and keeps track of the
 * current product's ATC and the state of the last operation.
 */
public class PPSEAggregator {

    public static final String STATUS_INITIALIZED = "INITIALIZED";
    public static final String STATUS_ONLINE = "ONLINE";

    private static PPSEAggregator instance = null;
    private String currentStatus = null;
    private HceInterface currentHandler;
    private Product currentProduct;
    /**
     * The whole incoming APDU is compared byte for byte with this command, so a select that
     * differs in any byte, including the last one, is not treated as PPSE.
     */
    private static byte[] ppseSelectCommand = new byte[] { (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x0E, (byte) 0x32, (byte) 0x50, (byte) 0x41, (byte) 0x59, (byte) 0x2E, (byte) 0x53, (byte) 0x59, (byte) 0x53, (byte) 0x2E, (byte) 0x44, (byte) 0x44, (byte) 0x46, (byte) 0x30, (byte) 0x31, (byte) 0x00 };
    /**
     * Static and replaced through setPpseRetAPDU, so every caller sees the latest built answer.
     */
    private static byte[] selectResponse = new byte[]{
            (byte) 0x6f, (byte) 0x32, (byte) 0x84, (byte) 0x0e, (byte) 0x32, (byte) 0x50, (byte) 0x41,
            (byte) 0x59, (byte) 0x2e, (byte) 0x53, (byte) 0x59, (byte) 0x53, (byte) 0x2e, (byte) 0x44,
            (byte) 0x44, (byte) 0x46, (byte) 0x30, (byte) 0x31, (byte) 0xa5, (byte) 0x20, (byte) 0xbf,
            (byte) 0x0c, (byte) 0x1d, (byte) 0x61, (byte) 0x1b, (byte) 0x4f, (byte) 0x07, (byte) 0xa0,
            (byte) 0x00, (byte) 0x00, (byte) 0x05, (byte) 0x55, (byte) 0x10, (byte) 0x10, (byte) 0x50,
            (byte) 0x09, (byte) 0x50, (byte) 0x53, (byte) 0x20, (byte) 0x43, (byte) 0x54, (byte) 0x4c,
            (byte) 0x45, (byte) 0x53, (byte) 0x53, (byte) 0x87, (byte) 0x01, (byte) 0x01, (byte) 0x9f,
            (byte) 0x2a, (byte) 0x01, (byte) 0x06, (byte) 0x90, (byte) 0x00};

    /**
     * Checked by HceOperation after each applet response to decide whether to broadcast
     * ACTION_HCE_FINISHED.
     */
    private Boolean lastOperation = false;

    public static PPSEAggregator getInstance() {
        if (instance == null) {
            instance = new PPSEAggregator();
        }

        return instance;
    }

    /**
     * Two hex characters make one byte, so "9F2A" gives {0x9F, 0x2A}; odd-length input throws on
     * the final charAt.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Nests the TLVs from the inside out: 4F with the AID, 50 with the ASCII preferred name, and
     * 87 with 01, all inside 61, then BF0C, then A5 next to the 84 name, then 6F. Tag 90 with an
     * empty value closes it as 90 00. For example, a 7-byte AID and the name "ABC" give 9 + 5 + 3
     * = 17 bytes, 19 inside 61, and 22 inside BF0C.
     */
    byte[] buildPpseResponse(String aid, String label, String preferredName) {
        byte[] oRet;

        //<PPSE TAG 0X4F>
        BerTlvBuilder tlvBuilderIn = new BerTlvBuilder();
        tlvBuilderIn.addHex(new BerTag(0x4f), aid);
        tlvBuilderIn.addHex(new BerTag(0x50), SconUtil.asciiToHexString(preferredName));
        tlvBuilderIn.addHex(new BerTag(0x87), "01");
        //</PPSE TAG 0X4F>
        byte[] hexTIn = tlvBuilderIn.buildArray();
        byte[] hexOut = new BerTlvBuilder().addBytes(new BerTag(0x61), hexTIn).buildArray();
        hexOut = new BerTlvBuilder().addBytes(new BerTag(0xBF, 0x0C), hexOut).buildArray();
        byte[] concatArrays = new BerTlvBuilder().addHex(new BerTag(0x84), "325041592E5359532E4444463031")
                .addBytes(new BerTag(0xa5), hexOut).buildArray();
        oRet = new BerTlvBuilder().addBytes(new BerTag(0x6f), concatArrays).addHex(new BerTag(0x90), "").buildArray();
        System.out.println("PPSEAggregator: ");
        for(int i = 0; i < oRet.length; i++){
            System.out.print(String.format("%02X ", oRet[i]));
        }
        System.out.println();

        return oRet;
    }

    public void forceCreateCurrentHandler(Context context) {
        if( currentHandler == null ) {
            // The constructor unlocks the vault and registers itself as the handler; with a null
            // activity, startPayMode returns RESULT_NOT_INITIALIZED.
            currentHandler = new HceInterface(context, null);
        }
    }

    public Integer getAtc() {
        if(currentProduct != null) {
            return currentProduct.getAtc();
        } else {
            return null;
        }
    }

    public HceInterface getCurrentHandler() {
        return currentHandler;
    }

    public Product getCurrentProduct() {
        return this.currentProduct;
    }

    /**
     * Returns the cached product, or loads the vault's default. Whenever a product results, the
     * PPSE answer is rebuilt so it matches that product. Returns null without touching the answer
     * when there is no vault or no default.
     */
    public Product getCurrentProductTryHard(Context context) {
        if(currentProduct == null) {
            forceCreateCurrentHandler(context);
            if( currentHandler != null && currentHandler.getProtectedContent() != null) {
                currentProduct = currentHandler.getProtectedContent().getDefaultProduct();
            } else {
                return null; // Just in case
            }
        }

        if(currentProduct != null) {
            // Automatic regeneration of the PPSE
            getInstance().setPpseRetAPDU(getInstance().buildPpseResponse(currentProduct.getAid(),
                    currentProduct.getLabel(), currentProduct.getPreferredName()));
        }

        return currentProduct;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public Boolean getLastOperation() { return lastOperation; }

    public byte[] getSELECTResponse() {
        return selectResponse.clone();
    }


    public boolean incrementAndPersistAtc(Context context) {
        if (currentProduct==null) {
            getCurrentProductTryHard(context); // Try to get current product
        }
        else { forceCreateCurrentHandler(context); }

        if(currentProduct != null) {
            // Raises the ATC by one, for example 41 to 42. Because Gson decoding does not keep
            // shared references, the vault's product entry with the same id is a separate object
            // and is updated too before the vault is saved.
            Integer newAtc = currentProduct.getAtc() + 1;
            currentProduct.setAtc(newAtc);
            if(newAtc != currentHandler.getProtectedContent().findProduct(currentProduct.getProductID()).getAtc()) {
                currentHandler.getProtectedContent().findProduct(currentProduct.getProductID()).setAtc(newAtc);
            }
            return currentHandler.saveProtectedContent();
        } else {
            return false;
        }
    }

    public boolean isPPSE(byte[] selectCommand) {
        return Arrays.equals(selectCommand, ppseSelectCommand);
    }

    public void setCurrentHandler(HceInterface newHandler) {
        currentHandler = newHandler;
    }

    public void setCurrentProduct(Product product) {
        currentProduct = product;
    }

    public void setCurrentStatus(String status) {
        this.currentStatus = status;
    }

    public void setLastOperation(Boolean status) { lastOperation = status; }

    /**
     * The array is stored by reference; getSELECTResponse hands out clones, so readers cannot
     * change the stored answer.
     */
    public void setPpseRetAPDU(byte[] ppseRetAPDU) {
        selectResponse = ppseRetAPDU;
    }
}
