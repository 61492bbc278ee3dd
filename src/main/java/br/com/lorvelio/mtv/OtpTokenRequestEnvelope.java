package br.com.lorvelio.mtv;

import com.google.gson.Gson;

/**
 * Wraps the request so the JSON has a single "mtvOtpTokenRequest" key holding the request body.
 */
final class OtpTokenRequestEnvelope {


    private OtpTokenRequest2 mtvOtpTokenRequest   ;

    public OtpTokenRequestEnvelope() {
        this.mtvOtpTokenRequest = new OtpTokenRequest2() ;
    }

    public OtpTokenRequest2 getOtpTokenRequest() {
        return this.mtvOtpTokenRequest ;
    }


    public String toJson2() {
        Gson gson = new Gson() ;
        return gson.toJson(this) ;
    }
}
