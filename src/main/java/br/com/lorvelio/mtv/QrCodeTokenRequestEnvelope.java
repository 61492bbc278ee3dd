/*
 * Wraps a QrCodeTokenRequestBody, created with the envelope, under the key mtvQrCodeTokenRequest,
 * taken from the field name, and serializes it to JSON with Gson.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;

final class QrCodeTokenRequestEnvelope
{
    public QrCodeTokenRequestEnvelope() {
        this.mtvQrCodeTokenRequest = new QrCodeTokenRequestBody();
    }
    
    public QrCodeTokenRequestBody getMtvQrCodeTokenRequest() {
        return this.mtvQrCodeTokenRequest;
    }
    
    public String toJsonString() {
        return new Gson().toJson(this);
    }
    
    private QrCodeTokenRequestBody mtvQrCodeTokenRequest;
}
