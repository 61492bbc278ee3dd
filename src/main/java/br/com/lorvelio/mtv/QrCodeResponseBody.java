/*
 * Gson fills these fields from JSON keys that match their names exactly, since none are annotated;
 * only productId and otpToken are readable.
 */
package br.com.lorvelio.mtv;

final class QrCodeResponseBody
{
    public String getOtpToken() {
        return this.otpToken;
    }
    
    public String getProductId() {
        return this.productId;
    }
    
    private String version;
    private long timestamp;
    private String mtvUID;
    private int productATC;
    private String productId;
    private String otpToken;
    private String productKey;
}
