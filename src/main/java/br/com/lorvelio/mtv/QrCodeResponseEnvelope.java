/*
 * Parses JSON with Gson; without an annotation, the body must sit under the key mtvQrCodeResponse,
 * the field's own name.
 */
package br.com.lorvelio.mtv;

import com.google.gson.Gson;

final class QrCodeResponseEnvelope
{
    public static QrCodeResponseEnvelope fromJson(final String s) {
        return new Gson().fromJson(s, QrCodeResponseEnvelope.class);
    }
    
    public QrCodeResponseBody getMtvQrCodeResponse() {
        return this.mtvQrCodeResponse;
    }
    
    private QrCodeResponseBody mtvQrCodeResponse;
}
