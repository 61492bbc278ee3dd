/*
 * Each method takes a wrapper holding one JSON message and returns the issuer's reply wrapped the
 * same way. MobileTokenVault calls provision and addProduct on worker threads, so those calls may
 * block.
 */
package br.com.lorvelio.mtv;

/**
 * The messages the vault exchanges with the issuer; the app implements them over its own
 * transport and hands the implementation to MobileTokenVault.
 */
public interface IssuerTSPMessage {

    ProvisionResponse provision(ProvisionRequest request);

    ProductResponse addProduct(ProductRequest request);

    QrCodeResponse generateQrCodeToken(QrCodeRequest request);

    QrCodeResponse generatePayeeQrCode(QrCodeRequest request);

    OtpTokenResponse generateOtpToken(OtpTokenRequest request);

    ProductResponse removeProduct(ProductRequest request);
}
