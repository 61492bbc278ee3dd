/*
 * Holds one OTP response message string returned by IssuerTSPMessage.generateOtpToken, set by the
 * constructor with no setter.
 */
package br.com.lorvelio.mtv;

/**
 * Single-message wrapper handed between the vault and the app's IssuerTSPMessage.
 */
public class OtpTokenResponse {

    private String otpTokenResponseMessage;

    public OtpTokenResponse(String otpTokenResponseMessage) {
        this.otpTokenResponseMessage = otpTokenResponseMessage;
    }

    public String getOtpTokenResponseMessage() {
        return otpTokenResponseMessage;
    }
}
