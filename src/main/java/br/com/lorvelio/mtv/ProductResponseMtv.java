/*
 * Gson target for one product entry of a product response, with each field bound to a JSON key of
 * the same name. Product's constructor reads most of it, decoding productKey from Base64 and
 * copying the nested virtualProduct's PAN, CVV and expiry. Only productATC and productId can be
 * changed after parsing.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

public class ProductResponseMtv {

    @SerializedName( "issuerName")
    private String issuerName ;

    @SerializedName( "mtvUID")
    private String mtvUID ;

    @SerializedName( "productAID")
    private String productAID ;

    @SerializedName( "productCustomJson")
    private String productCustomJson ;

    @SerializedName( "productId")
    private String productId ;

    /**
     * Base64 text; Product decodes it into the key bytes.
     */
    @SerializedName( "productKey")
    private String productKey ;

    @SerializedName( "productType")
    private String productType ;

    @SerializedName( "version")
    private String version ;

    /**
     * Boxed, so it stays null rather than false when the key is missing.
     */
    @SerializedName ( "productRemoved")
    private Boolean productRemoved ;

    /**
     * Primitive, so a missing productATC or timestamp is read as 0.
     */
    @SerializedName ("productATC")
    private int productATC ;

    @SerializedName ( "timestamp" )
    private long timestamp ;

    @SerializedName ( "virtualProduct" )
    private VirtualProduct virtualProduct ;


    public String getIssuerName() {
        return issuerName;
    }

    public String getMtvUID() {
        return mtvUID;
    }

    public String getProductAID() {
        return productAID;
    }

    public int getProductATC() {
        return productATC;
    }

    public String getProductCustomJson() {
        return productCustomJson;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductKey() {
        return productKey;
    }

    public Boolean getProductRemoved() {
        return productRemoved;
    }

    public String getProductType() {
        return productType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public VirtualProduct getVirtualProduct() {
        return virtualProduct;
    }


    public void setProductATC(int productATC) {
        this.productATC = productATC;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

}
