/*
 * Holds the fields of a provision request that Gson serializes inside ProvisionRequestEnvelope;
 * callers fill contact, device and user identifiers through setters, and only mtvUID can be read
 * back.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

final class ProvisionRequestBody
{
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setEmail(final String email) {
        this.email = email;
    }
    
    public void setMtvUID(final String mtvUID) {
        this.mtvUID = mtvUID;
    }
    
    public void setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
    }
    
    public void setUserID(final String userID) {
        this.userID = userID;
    }
    
    public void setCellPhone(final String cellPhone) {
        this.cellPhone = cellPhone;
    }
    
    /**
     * Creates a new ProvisionPosition on each call, so a later call replaces the earlier
     * coordinates rather than changing them.
     */
    public void setPosition(final double latitude, final double longitude) {
        this.position = new ProvisionPosition(latitude, longitude);
    }
    
    public String getMtvUID() {
        return this.mtvUID;
    }
    
    /**
     * The version is fixed at 0.1 with no setter; unset string fields stay null, which Gson leaves
     * out by default, while timestamp defaults to 0 and is still written.
     */
    public ProvisionRequestBody() {
        this.version = "0.1";
    }
    
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("version")
    private String version;
    @SerializedName("email")
    private String email;
    @SerializedName("mtvUID")
    private String mtvUID;
    @SerializedName("deviceID")
    private String deviceID;
    @SerializedName("userID")
    private String userID;
    @SerializedName("cellPhone")
    private String cellPhone;
    @SerializedName("position")
    private ProvisionPosition position;
}
