/*
 * Holds one QR code request message, the argument of both generateQrCodeToken and
 * generatePayeeQrCode; only the constructor sets it.
 */
package br.com.lorvelio.mtv;

/**
 * Single-message wrapper handed between the vault and the app's IssuerTSPMessage.
 */
public class QrCodeRequest {

    private String qrCodeRequestMessage;

    public QrCodeRequest(String qrCodeRequestMessage) {
        this.qrCodeRequestMessage = qrCodeRequestMessage;
    }

    public String getQrCodeRequestMessage() {
        return qrCodeRequestMessage;
    }
}
