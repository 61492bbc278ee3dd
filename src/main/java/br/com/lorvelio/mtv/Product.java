/*
 * Holds one product's data in app form, built from a parsed ProductResponseMtv. The constructor
 * copies the response's fields, takes the PAN, CVV and expiry from its nested VirtualProduct, and
 * decodes the product key from Base64 into bytes. Afterwards every field can be read or replaced
 * through plain accessors.
 */
package br.com.lorvelio.mtv;

import android.util.Base64;

public class Product {
    // Propriedades

    String mtvUID ;

    /**
     * Boxed Long, so it may be null; findProductByPan in TokenVaultContents compares it through
     * String.valueOf, which turns null into the text "null".
     */
    Long vProductPAN ;

    int productATC;

    byte [] productKey;

    String vProductExpDate;

    String vProductCVV;

    long timestamp ;

    String productID ;

    String issuerName ;

    String productType ;

    String otpToken ;


    /**
     * The response's virtualProduct must be non-null, since it is dereferenced four times before
     * any check.
     */
    public Product (ProductResponseMtv productResponseMtv)
    {
        productResponseMtv.getVirtualProduct().print();

        this.timestamp = productResponseMtv.getTimestamp() ;

        this.productID = productResponseMtv.getProductId() ;

        this.vProductPAN = productResponseMtv.getVirtualProduct().getvProductPAN() ;
        this.vProductCVV = productResponseMtv.getVirtualProduct().getvProductCVV() ;
        this.vProductExpDate = productResponseMtv.getVirtualProduct().getvProductExpDate() ;

        this.mtvUID = productResponseMtv.getMtvUID() ;

        this.productATC = productResponseMtv.getProductATC() ;

        // An invalid Base64 product key makes Base64.decode throw IllegalArgumentException, which
        // aborts construction.
        this.productKey = Base64.decode( productResponseMtv.getProductKey(), Base64.NO_WRAP) ;

        this.issuerName = productResponseMtv.getIssuerName()   ;

        this.productType = productResponseMtv.getProductType() ;

        // Starts with no OTP token; only setOtpToken assigns one.
        this.otpToken = null ;

    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getMtvUID() {
        return mtvUID;
    }

    public String getOtpToken() {
        return otpToken;
    }

    public int getProductATC() {
        return productATC;
    }

    public String getProductID() {
        return productID;
    }

    public byte[] getProductKey() {
        return productKey;
    }

    public String getProductType() {
        return productType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getvProductCVV() {
        return vProductCVV;
    }

    public String getvProductExpDate() {
        return vProductExpDate;
    }

    public Long getvProductPAN() {
        return vProductPAN;
    }


    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setMtvUID(String mtvUID) {
        this.mtvUID = mtvUID;
    }

    public void setOtpToken(String otpToken) {
        this.otpToken = otpToken;
    }

    public void setProductATC(int productATC) {
        this.productATC = productATC;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setProductKey(byte[] productKey) {
        this.productKey = productKey;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setvProductCVV(String vProductCVV) {
        this.vProductCVV = vProductCVV;
    }

    public void setvProductExpDate(String vProductExpDate) {
        this.vProductExpDate = vProductExpDate;
    }

    public void setvProductPAN(Long vProductPAN) {
        this.vProductPAN = vProductPAN;
    }


}
