/*
 * Holds a QR-code token request that Gson writes under short keys; callers fill it through
 * setters, and only productATC can be read back.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

final class QrCodeTokenRequestBody
{
    public void setAmount(final Integer amount) {
        this.amount = amount;
    }
    
    public void setProductATC(final Integer productATC) {
        this.productATC = productATC;
    }
    
    public void setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
    }
    
    public void setNumDigits(final int numDigits) {
        this.numDigits = numDigits;
    }
    
    public void setProductID(final String productID) {
        this.productID = productID;
    }
    
    /**
     * Builds a new ProductPosition from the coordinates, whereas setPositionObject stores the
     * caller's instance as given.
     */
    public void setPosition(final double latitude, final double longitude) {
        this.position = new ProductPosition(latitude, longitude);
    }
    
    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }
    
    public Integer getProductATC() {
        return this.productATC;
    }
    
    public void setPositionObject(final ProductPosition position) {
        this.position = position;
    }
    
    public void setPin(final String pin) {
        this.pin = pin;
    }
    
    /**
     * The timestamp is a boxed Long, so it stays null and is left out by Gson's default settings
     * until setTimestamp is called.
     */
    @SerializedName("t")
    private Long timestamp;
    @SerializedName("v")
    private String version = "0.2";
    @SerializedName("mtvid")
    private String deviceID;
    @SerializedName("pid")
    private String productID;
    @SerializedName("patc")
    private Integer productATC;
    /**
     * numDigits is a primitive int, so it is written as 0 even when setNumDigits is never called.
     */
    @SerializedName("numDigits")
    private int numDigits;
    @SerializedName("amount")
    private Integer amount;
    @SerializedName("pos")
    private ProductPosition position;
    @SerializedName("pin")
    private String pin;
}
