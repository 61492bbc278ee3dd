/*
 * Holds the fields of a product request that Gson serializes inside ProductRequestEnvelope;
 * callers fill it through setters after construction, and only mtvUID can be read back.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class ProductRequestBody
{
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setProductID(final String productID) {
        this.productID = productID;
    }
    
    public void setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
    }
    
    public String getMtvUID() {
        return this.mtvUID;
    }
    
    public void setMtvUID(final String mtvUID) {
        this.mtvUID = mtvUID;
    }
    
    public void setProductIDList(final List<String> productIDList) {
        this.productIDList = productIDList;
    }
    
    /**
     * Builds a new ProductPosition on each call, replacing any earlier one, so latitude and
     * longitude are always set together.
     */
    public void setPosition(final double latitude, final double longitude) {
        this.position = new ProductPosition(latitude, longitude);
    }
    
    /**
     * The version is fixed at 0.1 and has no setter; string and list fields stay null until set,
     * which Gson leaves out by default, while timestamp is written as 0.
     */
    public ProductRequestBody() {
        this.version = "0.1";
    }
    
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("version")
    private String version;
    @SerializedName("deviceID")
    private String deviceID;
    @SerializedName("mtvUID")
    private String mtvUID;
    @SerializedName("productID")
    private String productID;
    @SerializedName("productIDList")
    private List<String> productIDList;
    @SerializedName("position")
    private ProductPosition position;
}
