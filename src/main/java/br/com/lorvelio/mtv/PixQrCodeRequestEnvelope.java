/*
 * Builds the JSON for a Pix QR code request: the constructor creates an empty body, callers fill
 * it through getPixQrCodeRequest, and toJsonString nests it under the key mtvPixQrCodeRequest.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;

final class PixQrCodeRequestEnvelope {


    private PixQrCodeRequestBody mtvPixQrCodeRequest   ;

    public PixQrCodeRequestEnvelope() {
        this.mtvPixQrCodeRequest = new PixQrCodeRequestBody() ;
    }

    public PixQrCodeRequestBody getPixQrCodeRequest() {
        return this.mtvPixQrCodeRequest ;
    }


    public String toJsonString() {
        Gson gson = new Gson() ;
        return gson.toJson(this) ;
    }
}
