/*
 * Builds the JSON for an OTP token request: the constructor creates an empty body, callers fill it
 * through getOtpTokenRequest, and toJsonString nests it under the key mtvOtpTokenRequest.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;

final class OtpTokenRequestEnvelope {


    private OtpTokenRequestBody mtvOtpTokenRequest   ;

    public OtpTokenRequestEnvelope() {
        this.mtvOtpTokenRequest = new OtpTokenRequestBody() ;
    }

    public OtpTokenRequestBody getOtpTokenRequest() {
        return this.mtvOtpTokenRequest ;
    }


    public String toJsonString() {
        Gson gson = new Gson() ;
        return gson.toJson(this) ;
    }
}
