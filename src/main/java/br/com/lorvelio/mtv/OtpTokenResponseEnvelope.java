/*
 * Parses an OTP token response whose JSON nests the body under mtvOtpTokenResponse;
 * getOtpTokenResponse returns null when that key is absent.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;

final class OtpTokenResponseEnvelope {

    private OtpTokenResponseBody mtvOtpTokenResponse ;

    public static OtpTokenResponseEnvelope fromJson(String json) {
        Gson gson = new Gson() ;
        return gson.fromJson(json,OtpTokenResponseEnvelope.class);
    }


    public OtpTokenResponseBody getOtpTokenResponse() {
        return this.mtvOtpTokenResponse ;
    }

}
