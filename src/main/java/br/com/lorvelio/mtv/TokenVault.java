/*
 * Keeps a token vault's identity, OTP seed and a countdown of remaining tokens; TokenVaultStore
 * writes it to and reads it from a JSON file with Gson. consumeToken lowers the count by one and
 * never below zero, and resetTokens returns it to the starting count.
 */
package br.com.lorvelio.mtv;

/*****
 * This class represents the object structure of a TokenVault</br>
 * It is stored and recovered by de/serializing its data on the file system</br>
 */
final class TokenVault {

    private String tokenVaultID ;

    private String mtvUID ;

    private String deviceId ;

    private String otpSeed ;

    private int remainingTokens ;
    /**
     * Starting count that resetTokens restores; it has no setter, so only the constructor or
     * loading from JSON sets it.
     */
    private int initialTokens ;

    private long timestamp ;

    public TokenVault(String tokenVaultID, String mtvUID, String otpSeed, int remainingTokens, long timestamp, String deviceId, long thresholdToleranceForClockDriftMs) {
        this.tokenVaultID = tokenVaultID;
        this.mtvUID = mtvUID;
        this.deviceId = deviceId ;
        this.otpSeed = otpSeed;
        this.remainingTokens = remainingTokens;
        this.initialTokens = remainingTokens ;
        this.timestamp = timestamp;
    }

    public void setOtpSeed(String otpSeed) {
        this.otpSeed = otpSeed;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMtvUID() {
        return mtvUID;
    }

    public int getRemainingTokens() {
        return remainingTokens;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTokenVaultID() {
        return tokenVaultID;
    }

    public void resetTokens () {
        this.remainingTokens = this.initialTokens ;
    }

    public void consumeToken () {
        // Example: with 1 remaining, two calls leave 0, not -1.
        if (this.remainingTokens > 0) this.remainingTokens -= 1;
    }


    public String getOtpSeed() {
        return otpSeed;
    }



}
