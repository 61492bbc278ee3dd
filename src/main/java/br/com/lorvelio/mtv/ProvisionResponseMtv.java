/*
 * Gson target for a provision response carrying the OTP key, allowed drift, instance, timestamp
 * and version, each read under a JSON key of the same name and exposed read-only.
 */
package br.com.lorvelio.mtv;

import com.google.gson.annotations.SerializedName;

public class ProvisionResponseMtv {

    /**
     * Boxed, so it is null when allowedDrift is absent, while a missing timestamp reads as 0.
     */
    @SerializedName ( "allowedDrift" )
    private Integer allowedDrift ;

    @SerializedName ( "instance" )
    private String instance ;

    @SerializedName ( "otpKey" )
    private String otpKey ;

    @SerializedName ( "timestamp" )
    private long timestamp ;

    @SerializedName ( "version" )
    private String version ;



    public Integer getAllowedDrift() {
        return allowedDrift;
    }

    public String getInstance() {
        return instance;
    }

    public String getOtpKey() {
        return otpKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }


}
