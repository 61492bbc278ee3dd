/*
 * Holds the QR code message returned by generateQrCodeToken or generatePayeeQrCode; the
 * constructor sets it and the class has no setter.
 */
package br.com.lorvelio.mtv;

/**
 * Single-message wrapper handed between the vault and the app's IssuerTSPMessage.
 */
public class QrCodeResponse {

    private String qrCodeResponseMessage;

    public QrCodeResponse(String qrCodeResponseMessage) {
        this.qrCodeResponseMessage = qrCodeResponseMessage;
    }

    public String getQrCodeResponseMessage() {
        return qrCodeResponseMessage;
    }
}
