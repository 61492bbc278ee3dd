/*
 * Request body for an OTP token: the setters fill the fields and Gson writes each one under its
 * @SerializedName key. Renaming a Java field therefore leaves the JSON as it is, while changing an
 * annotation changes what the issuer receives.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

final class OtpTokenRequestBody {

    /**
     * The int and long fields patc, numDigits and t are always written, as 0 when their setter was
     * never called.
     */
    @SerializedName("patc")
    private int productATC ;

    @SerializedName ("numDigits")
    private int numDigits ;

    @SerializedName ("pid")
    private  String productID  ;

    /**
     * The device ID goes out under the key "mtvid".
     */
    @SerializedName("mtvid")
    private String deviceID ;

    @SerializedName("pin")
    private String pin ;

    /**
     * Sent as "v" with every request unless changed here.
     */
    @SerializedName("v")
    private String version = "0.2";

    /**
     * Stays null until setPosition is called. Gson leaves null fields out by default, so "pos" is
     * then absent.
     */
    @SerializedName("pos")
    private ProductPosition position ;

    @SerializedName ("t")
    private long timestamp ;

    /**
     * Each call replaces the earlier position with a new one.
     */
    public void setPosition( double latitude, double longitude ) {
        this.position = new ProductPosition(latitude,longitude) ;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setDeviceID(String deviceId) {
        this.deviceID = deviceId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProductATC(int productATC) {
        this.productATC = productATC;
    }

    public void setNumDigits(int numDigits) {
        this.numDigits = numDigits;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp ;
    }
}
