/*
 * Holds one emulated product's card data as plain private fields that Gson writes and reads by
 * reflection. The constructor fills every field except panSeq and atc, which start at 0, and
 * stamps the creation time. Only atc has a setter, so it is the one value these methods can change
 * after creation.
 */
package br.com.lorvelio.jiemvapplet.storage;

/**
 * One product the card emulates. It is kept by Gson inside the encrypted HceProtectedContent;
 * a new product starts with ATC 0 and its creation time as timestamp.
 */
public class Product {
    private String productID;
    private String label;
    private String aid;
    private String issuer;
    private String preferredName;
    private String vPAN;
    private String cvv;
    private String expiryDate;
    private String bankCode;
    private String productType;
    /**
     * Base64 HMAC-SHA256 key of GENERATE AC.
     */
    private String nfcKey;
    /**
     * This field has no setter, so it stays 0 unless Gson fills it from stored JSON.
     */
    private int panSeq;
    private int atc;
    private long timestamp;

    public Product(String productID, String label, String aid, String issuer, String preferredName,
                   String cardNumber, String cvv, String expiryDate, String bankCode,
                   String productType, String nfcKey) {
        this.productID = productID;
        this.label = label;
        this.aid = aid;
        this.issuer = issuer;
        this.preferredName = preferredName;
        // The constructor's cardNumber is kept as vPAN and returned by getvPAN.
        this.vPAN = cardNumber;
        this.cvv = cvv;
        this.expiryDate = expiryDate;
        this.bankCode = bankCode;
        this.productType = productType;
        this.nfcKey = nfcKey;
        this.timestamp = System.currentTimeMillis();
    }

    public String getProductID() {
        return productID;
    }

    public String getAid() {
        return aid;
    }

    public String getLabel() {
        return label;
    }

    public String getPreferredName() {
        return preferredName;
    }

    public String getvPAN() {
        return vPAN;
    }

    public int getPanSeq() {
        return panSeq;
    }

    public int getAtc() {
        return atc;
    }

    /**
     * No range check is made: any int, negative included, is stored as given.
     */
    public void setAtc(int atc) {
        this.atc = atc;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getNfcKey() {
        return nfcKey;
    }
}
