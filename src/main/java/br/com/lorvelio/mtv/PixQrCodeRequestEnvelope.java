package br.com.lorvelio.mtv;

import com.google.gson.Gson;

/**
 * Wraps the request so the JSON has a single "mtvPixQrCodeRequest" key holding the request body.
 */
final class PixQrCodeRequestEnvelope {


    private QrCodeRequest2 mtvPixQrCodeRequest   ;

    public PixQrCodeRequestEnvelope() {
        this.mtvPixQrCodeRequest = new QrCodeRequest2() ;
    }

    public QrCodeRequest2 getPixQrCodeRequest() {
        return this.mtvPixQrCodeRequest ;
    }


    public String toJson3() {
        Gson gson = new Gson() ;
        return gson.toJson(this) ;
    }
}
