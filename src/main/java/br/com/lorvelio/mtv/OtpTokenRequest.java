/*
 * Holds one OTP request message string, set by the constructor with no setter, and serves as the
 * argument of IssuerTSPMessage.generateOtpToken.
 */
package br.com.lorvelio.mtv;

/**
 * Single-message wrapper handed between the vault and the app's IssuerTSPMessage.
 */
public class OtpTokenRequest {

    private String otpTokenRequestMessage;

    public OtpTokenRequest(String otpTokenRequestMessage) {
        this.otpTokenRequestMessage = otpTokenRequestMessage;
    }

    public String getOtpTokenRequestMessage() {
        return otpTokenRequestMessage;
    }
}
