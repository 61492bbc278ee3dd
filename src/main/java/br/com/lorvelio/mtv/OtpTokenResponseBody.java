/*
 * Gson target for an OTP response body. There is no @SerializedName here, so JSON keys must match
 * the field names, such as "otpToken".
 */
package br.com.lorvelio.mtv;

final class OtpTokenResponseBody {

    private String otpToken ;

    private String productId ;

    private long timestamp ;

    private String version ;

    private String mtvUID ;


    public String getOtpToken() {
        return otpToken;
    }

    public String getProductId() {
        return productId;
    }

}
