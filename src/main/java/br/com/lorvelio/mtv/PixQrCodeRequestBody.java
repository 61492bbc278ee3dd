/*
 * Request body for a QR code: the setters fill the fields, and Gson writes each one under its
 * @SerializedName key, such as "t" for the timestamp and "mtvid" for the device ID.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

/**
 * Request payload serialized by Gson under short keys. Null boxed fields are left out of the JSON,
 * but numDigits is primitive and is always written.
 */
final class PixQrCodeRequestBody
{
    /**
     * A null amount is left out of the JSON instead of being written as 0.
     */
    public void setAmount(final Long amount) {
        this.amount = amount;
    }
    
    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Replaces any earlier position with a new object.
     */
    public void setPosition(final double latitude, final double longitude) {
        this.position = new ProductPosition(latitude, longitude);
    }
    
    public void setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
    }
    
    public void setDynamic(final Boolean isDynamic) {
        // The given value is ignored.
    }
    
    @SerializedName("t")
    private Long timestamp;
    @SerializedName("amount")
    private Long amount;
    @SerializedName("numDigits")
    private int numDigits;
    @SerializedName("mtvid")
    private String deviceID;
    @SerializedName("isDynamic")
    private Boolean isDynamic;
    @SerializedName("pos")
    private ProductPosition position;
    /**
     * version starts as "0.2" and has no setter, so "v" always carries that value.
     */
    @SerializedName("v")
    private String version = "0.2";
}
